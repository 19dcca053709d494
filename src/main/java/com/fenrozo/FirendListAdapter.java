/*
 * Supplies the rows of a friends list view from a list of users that callers fill through
 * GetUserList. For each row, getView reuses or inflates a friend_list layout and shows the user's
 * real name. It adds a pending-count suffix built from the user's own pending messages and
 * requests, plus the shared MyApp.fileAllList transfer entries. It picks a name colour from online
 * state and an icon from user type, message flag, sex and age.
 */
package com.FenroZo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrozo.Global;
import com.model.User;
import com.sendoutfile.fileAllElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FirendListAdapter extends BaseAdapter {
	/**
	 * Callers add and remove users through GetUserList; getCount, getItem and getView read this
	 * same list.
	 */
	private List<User> mUserList = new ArrayList<User>();
	private LayoutInflater mInflater;
	/**
	 * The year is read once when the adapter is built, and every age in getView is measured
	 * against it.
	 */
	private int m_year = Global.GetCurrentYear();

	public FirendListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public List<User> GetUserList() {
		return mUserList;
	}

	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int postion) {
		return mUserList.get(postion);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int postion, View converView, ViewGroup parent) {
		ViewHolder holder;
		// The layout is inflated and its views looked up only for a new row; a recycled row gets
		// them back from the holder stored in its tag.
		if (converView == null) {
			holder = new ViewHolder();
			converView = mInflater.inflate(R.layout.friend_list, null);
			holder.img = (ImageView) converView.findViewById(R.id.photo);
			holder.userName = (TextView) converView.findViewById(R.id.name);
			holder.proMsgCount = (TextView) converView.findViewById(R.id.preMsgCount);
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}
		
		User curUser = mUserList.get(postion);
		String dateString = curUser.GetBornDate();
		holder.userName.setText(curUser.GetRealName());
		holder.proMsgCount.setTextColor(Color.BLUE);
		String strProCount = "";
		// Pending chat messages and file requests are summed, so 2 messages and 1 request give
		// "(3) "; a sum of zero adds nothing.
		if ((curUser.GetPreChatMsgs().size() + curUser.GetPreFileTransferRequests().size()) != 0) {
			strProCount += "(" + (curUser.GetPreChatMsgs().size() + curUser.GetPreFileTransferRequests().size()) + ") ";
		}

        System.out.println("-----fileAllList.size() = " + MyApp.fileAllList.size());
        // Append the pending file count of the first transfer entry belonging to this user
        if (MyApp.fileAllList.size() > 0){
            Iterator<fileAllElement> itor=MyApp.fileAllList.iterator();
            while(itor.hasNext()){
                fileAllElement temp=itor.next();
                // Only the part before the first "@" is compared with the user name, so "abc@x"
                // matches user "abc"; the break stops at the first matching entry.
                String []usrinfoArr = temp.iuserfo.split("@");
                if (usrinfoArr[0].equals(curUser.GetName())) {
                    strProCount += ("(" + temp.ifileCount + ")");
                    break;
                }
            }
        }

		// The text is always set, even when empty, so a recycled row never keeps the previous
		// user's count.
		holder.proMsgCount.setText(strProCount);
		if (curUser.GetOnline()) {
			// Opaque green for online users.
			holder.userName.setTextColor(0xff008000);
		} else {
			holder.userName.setTextColor(Color.GRAY);
		}

		if (curUser.GetUserType() == User.UserType.SERVICES) {
			if (curUser.GetMsgFlag() == 1) {
				holder.img.setImageResource(R.drawable.services_blue);
			} else {
				holder.img.setImageResource(R.drawable.services);
			}
		} else if (curUser.GetUserType() == User.UserType.DOCTOR) {
			if (curUser.GetMsgFlag() == 1) {
				holder.img.setImageResource(R.drawable.doctor_blue);
			} else {
				holder.img.setImageResource(R.drawable.doctor);
			}
		} else {
			// The age is the stored year minus the first four characters of the born date, so a
			// date starting "1970" read in 2020 gives 50 and falls in the 40 to 59 branch.
			int realYear = m_year - Integer.parseInt(dateString.substring(0, 4));
			// The two sex branches differ only in the icon for age 60 and over; in every branch a
			// message flag of 1 picks the blue variant.
			if (curUser.GetSex() == 0) {
				if (realYear < 40) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_f20_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f20);
					}
				} else if (realYear >= 40 && realYear < 60) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_f40_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f40);
					}
				} else if (realYear >= 60) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_m60_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_m60);
					}
				}
			} else {
				if (realYear < 40) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_f20_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f20);
					}
				} else if (realYear >= 40 && realYear < 60) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_f40_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f40);
					}
				} else if (realYear >= 60) {
					if (curUser.GetMsgFlag() == 1) {
						holder.img.setImageResource(R.drawable.age_f60_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f60);
					}
				}
			}
		}
		return converView;
	}

	/**
	 * Holds the row's views so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView userName;
		public TextView proMsgCount;
	}
}
