/*
 * Supplies ListView rows for chat messages, choosing among four layouts by whether a message is a
 * file transfer and whether it was received (getMsgType true) or sent. getView inflates a layout
 * only for new rows. It caches that layout's child views in a ViewHolder stored as the row's tag,
 * then binds avatar, text and transfer state on every call. For file rows, the ViewHolder is also
 * the click listener: it opens, downloads or rejects the file through callbacks on the owning
 * ChatActivity.
 */
package com.fenrozo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.activity.ChatActivity;
import com.fenrozo.service.xmpp.User;

import java.io.File;
import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {

	private static final String TAG = "ChatMsgAdapter";
	/**
	 * The view type values run from 0 to 3, so getViewTypeCount must return 4 for the ListView to
	 * accept them.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_RECV_FILE = 2;
	private static final int MESSAGE_TYPE_SENT_FILE = 3;
	private static final int Message_TYPE_COUNT = 4;

	/**
	 * Read directly by position with no copy, so changes to this list appear only after
	 * notifyDataSetChanged.
	 */
	private List<ChatMsgElement> coll;// 消息数据源
	private LayoutInflater mInflater;
	private User userMe;
	private User userWith;	
	private ChatActivity context;
	
	public ChatMsgAdapter(Context context, List<ChatMsgElement> coll,
			User userMe,User userWith) {
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.userMe = userMe;
		this.userWith = userWith;
		// The context must be a ChatActivity; any other context makes this cast throw
		// ClassCastException.
		this.context = (ChatActivity) context;	
	}

	// 获取消息条数
	public int getCount() {
		return coll.size();
	}
	// 获取消息行对象
	public ChatMsgElement getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 布局类型大小
	public int getViewTypeCount() {
		return Message_TYPE_COUNT;
	}

	/**
	 * Maps each message to one of the four layouts. For example, a received file returns 2 and a
	 * sent text returns 1. The ListView relies on this to hand back only a recycled row of the
	 * same layout.
	 */
	public int getItemViewType(int position) {
		ChatMsgElement chatMsg = coll.get(position);
		int viewType = 0;
		
		if(chatMsg.GetIsFile()){
			if(chatMsg.getMsgType()) viewType = MESSAGE_TYPE_RECV_FILE;
			else viewType = MESSAGE_TYPE_SENT_FILE;
		}else{
			if(chatMsg.getMsgType()) viewType = MESSAGE_TYPE_RECV_TXT;
			else viewType = MESSAGE_TYPE_SENT_TXT;
		}
		return viewType;		
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMsgElement chatMsg = coll.get(position);// 消息对象
			ViewHolder viewHolder;
			// A new row is created only when none is recycled. A recycled row already has the
			// layout and holder matching this message's view type.
			if (convertView == null) {
				viewHolder = new ViewHolder(context);

				if(chatMsg.GetIsFile()){ // 消息体
					if (chatMsg.getMsgType()) {// 收到的消息
						convertView = mInflater.inflate(R.layout.row_received_file,null);
					} else {// 自己发送的消息
						convertView = mInflater.inflate(R.layout.row_send_file,null);
					}
				}else{ // 消息体
					if (chatMsg.getMsgType()) {// 收到的消息
						convertView = mInflater.inflate(R.layout.row_received_msg,null);
					} else {// 自己发送的消息
						convertView = mInflater.inflate(R.layout.row_send_msg, null);
					}
				}
				
				// Accept and reject views are looked up only on received file rows. For sent file
				// rows those fields stay null, so later code touches them only when getMsgType is
				// true.
				if(chatMsg.GetIsFile()){ // 判断是不是文件传输信息
					viewHolder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
					viewHolder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
					viewHolder.ll_container = (RelativeLayout) convertView.findViewById(R.id.ll_file_container);
					viewHolder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
					viewHolder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
					viewHolder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					viewHolder.tv_file_state = (TextView) convertView.findViewById(R.id.tv_file_state);
					viewHolder.tv = (TextView) convertView.findViewById(R.id.percentage);
					if(chatMsg.getMsgType()){
						viewHolder.tv_file_accept = (TextView) convertView.findViewById(R.id.tvDoload);
						viewHolder.tv_file_reject = (TextView) convertView.findViewById(R.id.tvReject);		
					}				
				}else{
					try {
						viewHolder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
						viewHolder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
						viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					} catch (Exception e) {
					}
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}			
			
			// Reassigned on every bind, because recycled rows move to other messages and the click
			// handler must act on the current one.
			viewHolder.chatMsgEle = chatMsg;		
			User userLocal;
			// Received messages show the partner's avatar; sent ones show the local user's.
			if(chatMsg.getMsgType()){
				userLocal = userWith;
			}
			else{
				userLocal = userMe;
			}
			if (userLocal.getInfoUserType() == User.UserType.SERVICES) {
				viewHolder.head_iv.setImageResource(R.drawable.services);
				} else if (userLocal.getInfoUserType() == User.UserType.DOCTOR) {
				viewHolder.head_iv.setImageResource(R.drawable.doctor);
				} else {
				// Ordinary users get an avatar chosen by sex (0 picks one set, any other value the
				// other) and by age band: below 40, 40 to 59, or 60 and above. For example, age 45
				// gets the second image.
				int age = userLocal.getInfoAge();
				int sex = userLocal.getInfoSex();
				if (sex == 0) {
					if (age < 40) {
						viewHolder.head_iv.setImageResource(R.drawable.age_m20_blue);
						} else if (age >= 40 && age < 60) {
						viewHolder.head_iv.setImageResource(R.drawable.age_m40_blue);
						} else {
						viewHolder.head_iv.setImageResource(R.drawable.age_m60_blue);
						}
					} else {
					if (age < 40) {
						viewHolder.head_iv.setImageResource(R.drawable.age_f20_blue);
						} else if (age >= 40 && age < 60) {
						viewHolder.head_iv.setImageResource(R.drawable.age_f40_blue);
						} else {
						viewHolder.head_iv.setImageResource(R.drawable.age_f60_blue);
						}
					}
			}
					
				// Text rows only set their content. The file fields below exist only in file
				// layouts.
				if(!chatMsg.GetIsFile()){ // 判断是不是文件传输信息
					viewHolder.tv.setText(chatMsg.getContext());
				}							
				if(chatMsg.GetIsFile()){
					viewHolder.tv_file_name.setText(chatMsg.getContext());
					viewHolder.tv_file_size.setText(chatMsg.getFileSize());
					if(chatMsg.getMsgType()){ // 获取到的文件信息
						// The transfer progress encodes the state: -1 cancelled, -2 waiting for
						// accept or reject, 101 file already present locally, anything else a
						// percentage.
						switch (chatMsg.getTransferProgress()) {
						case -1:
							viewHolder.pb.setVisibility(View.INVISIBLE);
							viewHolder.tv.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_accept.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_reject.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_state.setVisibility(View.VISIBLE);
							viewHolder.tv_file_state.setText(R.string.cancel);
							break;
						case -2:
							viewHolder.pb.setVisibility(View.INVISIBLE);
							viewHolder.tv.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_accept.setVisibility(View.VISIBLE);
							viewHolder.tv_file_reject.setVisibility(View.VISIBLE);
							viewHolder.tv_file_state.setVisibility(View.INVISIBLE);							
							viewHolder.tv_file_accept.setOnClickListener(viewHolder);
							viewHolder.tv_file_reject.setOnClickListener(viewHolder);
							break;
						// Java still matches case 101 even though default is written before it.
						// Any other value shows as a percentage, so 37 displays "37%".
						default:
							viewHolder.pb.setVisibility(View.VISIBLE);
							viewHolder.tv.setVisibility(View.VISIBLE);
							viewHolder.tv_file_accept.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_reject.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_state.setVisibility(View.VISIBLE);
							viewHolder.tv_file_state.setText(R.string.chat_activity_loading);
							viewHolder.tv.setText(chatMsg.getTransferProgress() + "%");
							break;
						case 101: // 文件已经存在于本地
							viewHolder.pb.setVisibility(View.INVISIBLE);
							viewHolder.tv.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_accept.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_reject.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_state.setVisibility(View.VISIBLE);
							viewHolder.tv_file_state.setText(R.string.chat_activity_existence);
							break;
						}
					}else{ // 发送的文件信息
						// Sent files show cancelled for both -1 and -2, and sent for 101. No
						// accept or reject views are touched here, since sent rows never looked
						// them up.
						switch (chatMsg.getTransferProgress()) {
						case -1:
						case -2: 
							viewHolder.pb.setVisibility(View.INVISIBLE);
							viewHolder.tv.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_state.setText(R.string.cancel);
							break;
						default:
							viewHolder.pb.setVisibility(View.VISIBLE);
							viewHolder.tv.setVisibility(View.VISIBLE);
							viewHolder.tv.setText(chatMsg.getTransferProgress() + "%");
							viewHolder.tv_file_state.setText(R.string.chat_activity_sending);
							break;
						case 101: // 文件已经成功发送
							viewHolder.pb.setVisibility(View.INVISIBLE);
							viewHolder.tv.setVisibility(View.INVISIBLE);
							viewHolder.tv_file_state.setText(R.string.chat_activity_havesent);
							break;
						}
					}	
					// Every file row's container is clickable, whatever its transfer state.
					viewHolder.ll_container.setOnClickListener(viewHolder);
				}
		return convertView;
	}

	/**
	 * Caches one row's child views, the message it currently shows, and the activity that receives
	 * file actions.
	 */
	static class ViewHolder implements View.OnClickListener {
		ImageView head_iv;
		TextView tv;
		TextView tv_userId;
		TextView tv_file_name;
		TextView tv_file_size;	
		TextView tv_file_state;
		TextView tv_file_accept;
		TextView tv_file_reject;
		ProgressBar pb;
		RelativeLayout ll_container;
		ChatMsgElement chatMsgEle;
		ChatActivity context;

		public ViewHolder(ChatActivity context) {
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_file_container:
				// Opens the local file when its path points to an existing regular file. When
				// there is no path, or the file is gone, a download starts instead, with a toast
				// in the second case.
				String filePath = chatMsgEle.getFileLocalPath();
				if (filePath != null) {
					File file = new File(filePath);
					if (file.exists() && file.isFile())
						context.onclickOpenFile(file);
					else {
						toastMessage(context.getString(R.string.chat_activity_fileNotExitLoading));
						loadFile();
					}
				} else {
					loadFile();
				}
				break;
			case R.id.tvDoload:
				loadFile();
				break;
			// Reject updates the row immediately and stores -1, so later binds of this message
			// show the cancelled state, then notifies the activity.
			case R.id.tvReject:
				pb.setVisibility(View.INVISIBLE);
				tv.setVisibility(View.INVISIBLE);
				tv_file_accept.setVisibility(View.INVISIBLE);
				tv_file_reject.setVisibility(View.INVISIBLE);
				tv_file_state.setVisibility(View.VISIBLE);
				tv_file_state.setText(R.string.cancel);
				chatMsgEle.setFileTransferProgress(-1);
				context.onclickCancel(chatMsgEle);
				break;
			default:
				break;
			}		
		}

		/**
		 * Switches the row to a 0% loading state and stores progress 0 before asking the activity
		 * to download. Later binds then take the percentage branch.
		 */
		private void loadFile() {
			pb.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			if (chatMsgEle.getMsgType()) {
				tv_file_accept.setVisibility(View.GONE);
				tv_file_reject.setVisibility(View.GONE);
			}
			tv_file_state.setVisibility(View.VISIBLE);
			tv_file_state.setText(R.string.chat_activity_loading);
			tv.setText("0%");
			chatMsgEle.setFileTransferProgress(0);
			context.onclickDoload(chatMsgEle);
		}

		@SuppressLint("ShowToast")
		private void toastMessage(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}
}
