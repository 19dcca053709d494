package com.fenrozo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrozo.Global;
import com.fenrozo.R;
import com.fenrozo.service.xmpp.User;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {
	private List<User> mUserList = new ArrayList<User>();

	private LayoutInflater mInflater;
	private int m_year = Global.GetCurrentYear();

	public FriendsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the live list, not a copy, so callers' changes show up on the next redraw.
	 */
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
		return 0;
	}

	/**
	 * Rows are recycled: the holder stored in the tag avoids repeated findViewById, and every
	 * field is reset on each call.
	 */
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder holder;
		if (converView == null) {
			holder = new ViewHolder();
			converView = mInflater.inflate(R.layout.row_friends, null);
			holder.img = (ImageView) converView.findViewById(R.id.photo);
			holder.userName = (TextView) converView.findViewById(R.id.name);
			holder.proMsgCount = (TextView) converView.findViewById(R.id.preMsgCount);
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}

		User curUser = mUserList.get(position);
		holder.userName.setText(curUser.getInfoRealName());
		int unreadCount = curUser.getUnreadMessageCount();
		// INVISIBLE rather than GONE keeps the badge's space so row layout stays the same with or
		// without unread messages.
		if (unreadCount == 0) {
			holder.proMsgCount.setVisibility(View.INVISIBLE);
			holder.proMsgCount.setTextColor(Color.BLUE);
			holder.proMsgCount.setText(String.valueOf(unreadCount));
		} else {

			holder.proMsgCount.setVisibility(View.VISIBLE);
			holder.proMsgCount.setTextColor(Color.BLUE);
			holder.proMsgCount.setText(String.valueOf(unreadCount));
		}
		if (curUser.getOnlineState()) {// 判断是否在线
			// ARGB: opaque, green channel 0x80, i.e. medium green for online users.
			holder.userName.setTextColor(0xFF008000);
		} else {
			holder.userName.setTextColor(Color.GRAY);
		}

		int age = curUser.getInfoAge();

		// Online users get the _blue icon set. Service and doctor types override sex and age.
		if (curUser.getOnlineState()) { // 在线
			if (curUser.getInfoUserType() == User.UserType.SERVICES) {
				holder.img.setImageResource(R.drawable.services_blue);
			} else if (curUser.getInfoUserType() == User.UserType.DOCTOR) {
				holder.img.setImageResource(R.drawable.doctor_blue);
			} else {
				// Sex 0 picks the male icons; any other value picks female ones. Age buckets:
				// under 40, 40–59, 60 and over, so 39 → age_m20, 40 → age_m40, 60 → age_m60.
				if (curUser.getInfoSex() == 0) { // 男
					if (age < 40) {
						holder.img.setImageResource(R.drawable.age_m20_blue);
					} else if (age < 60) {
						holder.img.setImageResource(R.drawable.age_m40_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_m60_blue);
					}
				} else { // 女
					if (age < 40) {
						holder.img.setImageResource(R.drawable.age_f20_blue);
					} else if (age < 60) {
						holder.img.setImageResource(R.drawable.age_f40_blue);
					} else {
						holder.img.setImageResource(R.drawable.age_f60_blue);
					}
				}
			}
		} else { // 离线
			if (curUser.getInfoUserType() == User.UserType.SERVICES) {
				holder.img.setImageResource(R.drawable.services);
			} else if (curUser.getInfoUserType() == User.UserType.DOCTOR) {
				holder.img.setImageResource(R.drawable.doctor);
			} else {
				if (curUser.getInfoSex() == 0) { // 男
					if (age < 40) {
						holder.img.setImageResource(R.drawable.age_m20);
					} else if (age < 60) {
						holder.img.setImageResource(R.drawable.age_m40);
					} else {
						holder.img.setImageResource(R.drawable.age_m60);
					}
				} else { // 女
					if (age < 40) {
						holder.img.setImageResource(R.drawable.age_f20);
					} else if (age < 60) {
						holder.img.setImageResource(R.drawable.age_f40);
					} else {
						holder.img.setImageResource(R.drawable.age_f60);
					}
				}
			}
		}
		return converView;
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView userName;
		public TextView proMsgCount;
	}
}
