/*
 * Settings screen shown inside the main activity. It inflates its layout, and once the host
 * activity exists it wires four rows: logout, change password, help and about. Logout drops the IM
 * connection and turns auto-login off, then returns to MainActivity. Password and help open their
 * screens only while the IM connection is authenticated. About shows the version read from
 * MainActivity in a message box.
 */
package com.fenrozo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenrozo.Global;
import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.UpdatePWD;
import com.fenrozo.activity.Main$LoginActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.activity.Main$WebActivity;
import com.fenrozo.service.xmpp.IM;

/**
 * setting quit fragment
 * 
 */
public class SettingFragment extends Fragment {
	public static final String TAG = "SettingFragment";
	private Button logoutBtn;
	private RelativeLayout rlUpdatePsw;
	private RelativeLayout rlHelp;
	private RelativeLayout rlAbout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_conversation_settings,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView runs here, not in onCreateView, because it calls getView(), which only returns
		// the layout after onCreateView has returned it.
		initView();

	}

	/**
	 * Clears the current chat partner and sets MainActivity's reopen flag. It then brings
	 * MainActivity forward and finishes the host activity. The view argument is never read, so
	 * logout passes null.
	 */
	public void back(View view) {
		IM.setUserWith(null);
		MainActivity.flag_ReOpenEcgFile = true;
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// REORDER_TO_FRONT moves an existing MainActivity to the top of the task instead of
		// stacking a new one. SINGLE_TOP reuses it if it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	private void initView() {

		logoutBtn = (Button) this.getView().findViewById(R.id.btn_logout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disconnects before clearing auto-login and refreshing the login view, so the
				// login screen redraws for a logged-out user.
				IM.getInstance().safeDisconnect();
				GlobalSharePerferences.setAutoLoginState(false);
				// Requires the login activity's static instance to be set when this runs.
				Main$LoginActivity.getInstance().refreshView();
				back(null);
			}
		});
		rlUpdatePsw = (RelativeLayout) this.getView().findViewById(
				R.id.update_pwd);
		rlUpdatePsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not authenticated the tap is silently ignored and nothing is shown.
				if (IM.getConnection().isAuthenticated()) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), UpdatePWD.class);
					startActivity(intent);
				}
			}
		});

		rlHelp = (RelativeLayout) this.getView().findViewById(R.id.EXinHelp);
		rlHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IM.getConnection().isAuthenticated()) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Main$WebActivity.class);
					startActivity(intent);
				}
			}
		});

		rlAbout = (RelativeLayout) this.getView().findViewById(R.id.aboutEXin);
		rlAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the VersionInfo field from the live MainActivity instance and prefixes it
				// with the verCode string resource.
				String ver = MainActivity.getInstance().VersionInfo;
				String verInfo = getString(R.string.verCode) + ver;
				Global.MessageBox(getActivity(), getString(R.string.VerInfo),
						verInfo, false);
			}

		});
	}
}
