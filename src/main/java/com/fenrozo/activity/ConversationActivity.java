/*
 * The post-login screen switches three fragments in one container from bottom tab buttons and
 * keeps the matching button selected. A static flag set before launch chooses whether the first
 * tab shown is personal info or friends. The nested friends fragment loads users from IM and sorts
 * them by unread count. It filters them by the search box and listens for local broadcasts while
 * resumed, so roster or message changes refresh the grid. Tapping a friend records that friend in
 * IM and opens ChatActivity. Back does not finish this screen; it brings MainActivity forward.
 */
package com.fenrozo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrozo.R;
import com.fenrozo.adapter.FriendsAdapter;
import com.fenrozo.fragments.PersonalInfoFragment;
import com.fenrozo.fragments.SettingFragment;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 登录后的主界面：好友、个人信息、设置三个标签
 */
public class ConversationActivity extends FragmentActivity {

	private static final String TAG = "ConversationActivity";

	public static final int TAB_FRIENDS = 0;
	public static final int TAB_PERSONAL_INFO = 1;
	public static final int TAB_SETTING = 2;

	// 用户第一次登录，先显示个人信息
	private static boolean flagUserFirstLogin = false;

	/**
	 * Indexed by the TAB_* constants, so the constants must stay 0..2 and match the array order.
	 */
	private Button[] mTabs;
	/**
	 * Starts at -1 so the first showTab call in onCreate never hits the early return.
	 */
	private int currentTabIndex = -1;

	/**
	 * The flag is static and outlives this activity; onCreate consumes it once, clearing it so a
	 * later recreation opens on the friends tab.
	 */
	public static void setFlagUserFirstLogin(boolean flag) {
		flagUserFirstLogin = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		// 默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mTabs = new Button[3];
		mTabs[TAB_FRIENDS] = (Button) findViewById(R.id.btn_conversation);
		mTabs[TAB_PERSONAL_INFO] = (Button) findViewById(R.id.btn_address_list);
		mTabs[TAB_SETTING] = (Button) findViewById(R.id.btn_setting);

		if (flagUserFirstLogin) {
			flagUserFirstLogin = false;
			showTab(TAB_PERSONAL_INFO);
		} else {
			showTab(TAB_FRIENDS);
		}
	}

	/**
	 * 底部标签的点击
	 */
	public void onTabClicked(View view) {
		switch (view.getId()) {
		case R.id.btn_conversation:
			showTab(TAB_FRIENDS);
			break;
		case R.id.btn_address_list:
			showTab(TAB_PERSONAL_INFO);
			break;
		case R.id.btn_setting:
			showTab(TAB_SETTING);
			break;
		}
	}

	/**
	 * Returns at once when the requested tab is already current. Otherwise it builds a new
	 * fragment instance and replaces the container, so fragment state is not kept across tab
	 * switches. Any unknown index falls to the default and shows FriendsFragment; for example
	 * showTab(5) leaves no button selected and stores 5 as current.
	 */
	public final void showTab(int index) {
		if (index == currentTabIndex)
			return;

		Fragment fragment;
		switch (index) {
		case TAB_PERSONAL_INFO:
			fragment = new PersonalInfoFragment();
			break;
		case TAB_SETTING:
			fragment = new SettingFragment();
			break;
		default:
			fragment = new FriendsFragment();
			break;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment).commit();

		for (int i = 0; i < mTabs.length; i++)
			mTabs[i].setSelected(i == index);
		currentTabIndex = index;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first event of a held key. REORDER_TO_FRONT
		// brings an existing MainActivity instance forward instead of stacking a new one.
		// Returning true keeps the default back handling from finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 返回主界面，IM仍在后台运行
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 好友列表：服务里的好友，有新消息或在线状态改变时刷新
	 */
	public static class FriendsFragment extends Fragment {
		private TextView tvLoginUser;
		private EditText m_editSearch;
		private GridView m_gridFriend;
		private FriendsAdapter adapter;
		// 所有好友，搜索时从中筛选
		private List<User> users = new ArrayList<User>();
		/**
		 * A single receiver instance is kept so the same object can be registered in onResume and
		 * unregistered in onPause.
		 */
		private BroadcastReceiver mBroadcastReceiver = new LocalReceiver();

		// 有未读消息的好友排在前面
		private Comparator<User> comp = new Comparator<User>() {
			// Sorts in descending unread count. For counts 3 and 1 it returns 1 - 3 = -2, so the
			// user with 3 goes first. Collections.sort is stable, so ties keep the order of the
			// friends map's values.
			public int compare(User user0, User user1) {
				return user1.getUnreadMessageCount() - user0.getUnreadMessageCount();
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.tag_conversation_operation,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The views come from the inflated layout, so this must run after onCreateView has
			// returned a view.
			tvLoginUser = (TextView) getView().findViewById(R.id.loginUser);
			m_editSearch = (EditText) getView().findViewById(R.id.editText1);
			m_gridFriend = (GridView) getView().findViewById(R.id.converation_gv_friends);

			adapter = new FriendsAdapter(getActivity());
			m_gridFriend.setAdapter(adapter);
			m_gridFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					openChat((User) adapter.getItem(position));
				}
			});

			// 搜索功能的实现
			m_editSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Refilters on every edit, including deletions back to an empty box, which
				// restores the full list.
				@Override
				public void afterTextChanged(Editable s) {
					filterFriends();
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registration lives only between onResume and onPause, so broadcasts sent while
			// paused are missed. The refreshFriends call right after covers that gap.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(LocalService.ACTION_IM_ROSTER_CHANGE);
			intentFilter.addAction(LocalService.ACTION_IM_CHAT_NEW_MESSAGE);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mBroadcastReceiver, intentFilter);
			refreshFriends();
		}

		@Override
		public void onPause() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mBroadcastReceiver);
			super.onPause();
		}

		/**
		 * 从IM读好友，刷新列表
		 */
		private final void refreshFriends() {
			// The title is set only when IM has a current user; otherwise the text view keeps its
			// previous text.
			User userMe = IM.getuserMe();
			if (userMe != null)
				tvLoginUser.setText(userMe.getInfoRealName());

			// users is rebuilt from scratch on each refresh, so friends removed from IM disappear,
			// and the new set is then run through the current search text.
			users.clear();
			users.addAll(IM.getInstance().getFriends().values());
			Collections.sort(users, comp);
			filterFriends();
		}

		private final void filterFriends() {
			// The input is trimmed and compared case-insensitively as a substring of the display
			// name. For example "li" matches a user whose real name is "Li Wei". If that user has
			// no real name, the account is matched instead, because getInfoRealName falls back to
			// it.
			String strInput = m_editSearch.getText().toString().trim();
			// Edits the adapter's own list in place, so notifyDataSetChanged is needed afterwards
			// for the grid to redraw.
			adapter.GetUserList().clear();
			if (strInput.equals("")) {
				adapter.GetUserList().addAll(users);
			} else {
				for (User user : users) {
					if (user.getInfoRealName().toUpperCase().contains(strInput.toUpperCase())) {
						adapter.GetUserList().add(user);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}

		private final void openChat(User user) {
			// The chosen friend is stored in IM before the activity starts; the intent itself
			// carries no user data.
			IM.setUserWith(user);
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			startActivity(intent);
		}

		private final class LocalReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both actions, roster change and new message, trigger the same full reload, sort
				// and filter.
				refreshFriends();
			}
		}
	}
}
