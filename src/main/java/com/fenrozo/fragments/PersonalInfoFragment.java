/*
 * Shows and edits the user's profile. onActivityCreated takes userMe from IM.getuserMe(), binds
 * the row views in InitControl, attaches one edit dialog per row in SetOnClickEvent, then fills
 * the rows in InitSelfInformation; InitControl must run first because the other two use the fields
 * it sets. Each dialog writes an accepted value both to its row's TextView and to userMe, while
 * sexFlag and userTypeFlag hold the current choices. save() builds a VCard from the TextViews and
 * flags and stores it over the XMPP connection. If the roster has at most one entry, which is what
 * marks the account as unverified here, save() also sends a review notice.
 */
package com.fenrozo.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.Global;
import com.fenrozo.R;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.User;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class PersonalInfoFragment extends Fragment {

	private static final String TAG = "PersonalInfoFragment";
	/**
	 * When true, the lifecycle info log in onActivityCreated is written.
	 */
	private static final boolean D = true;

	/**
	 * These ten rows are the click targets for the edit dialogs, and ChangeRelativeLayoutColor
	 * restyles all ten of them.
	 */
	private RelativeLayout m_selfInfo_RuserNameLayout; // 用户账号信息区域
	private RelativeLayout m_selfInfo_RrealNameLayout; // 真名信息区域
	private RelativeLayout m_selfInfo_RsexLayout; // 性别信息区域
	private RelativeLayout m_selfInfo_RbornLayout; // 出生日期信息区域
	private RelativeLayout m_selfInfo_RjobLayout; // 用户工作类型信息区域
	private RelativeLayout m_selfInfo_RLicenseLayout;// 证件号码信息区域
	private RelativeLayout m_selfInfo_RAddressLayout;// 地址信息
	private RelativeLayout m_selfInfo_RMobileLayout; // 移动电话信息
	private RelativeLayout m_selfInfo_REmailLayout;// email信息
	private RelativeLayout m_selfInfo_RverityStateLayout; // 用户验证信息

	private TextView m_selfInfo_account; // 账号信息
	private TextView m_selfInfo_realName; // 真名信息
	private TextView m_selfInfo_sex; // 性别信息
	private TextView m_selfInfo_born; // 出生日期信息
	private TextView m_selfInfo_job; // 用户工作类型信息
	private TextView m_selfInfo_number; // 证件号码类型信息
	private TextView m_selfInfo_license; // 证件号码信息
	private TextView m_selfInfo_address;// 家庭住址信息
	private TextView m_selfInfo_mobile; // 移动电话信息
	private TextView m_selfInfo_email;// email信息
	private TextView m_selfInfo_verityState;// 用户验证信息

	/**
	 * One editor field is shared by every text dialog and is replaced each time a dialog opens, so
	 * each OK handler reads the editor of the most recently opened dialog.
	 */
	private EditText m_content;
	/**
	 * Starts null and is set from userMe in InitSelfInformation; the job dialog and save() call
	 * ordinal() on it, so both rely on that method having run first.
	 */
	private User.UserType userTypeFlag = null;// 职业flag
	/**
	 * Stays MALE unless the stored sex is 1. Its ordinal is both the preselected index in the sex
	 * dialog and the digit that save() writes.
	 */
	private User.UserSex sexFlag = User.UserSex.MALE;// 性别flag
	private User userMe;
	/**
	 * Reused on every date click to seed the picker's initial year, month and day.
	 */
	private Calendar m_selfInfo_cd;
	/**
	 * Holds the most recently built dialog, so the OK handlers can reach their own button through
	 * it.
	 */
	AlertDialog alertDialog = null;
	private ImageView m_selfInfo_imageName;
	private ImageView m_selfInfo_imageLicense;
	private ImageView m_selfInfo_imageJob;
	private boolean flagWarning = false;
	private Button m_selfinfo_saveAll_btn;

	/**
	 * attachToRoot is false because the fragment framework attaches the view returned here to the
	 * container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conversation_self_info,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (D)
			Log.i(TAG, "onActivityCreated()");

		userMe = IM.getuserMe();

		if (userMe == null)
			Log.e(TAG, "必须有用户登录才能进入这个显示登录用户信息的界面");

		// Order matters: listeners and the filler dereference the views that InitControl looks up.
		InitControl();
		SetOnClickEvent();
		// Created before any row can be clicked, because the birth-date listener writes into it.
		m_selfInfo_cd = Calendar.getInstance();
		InitSelfInformation();

		// More than one roster entry counts as verified: the job and license rows stop taking
		// clicks, their edit arrows are hidden and the button is labelled Save. For example, a
		// roster with 1 entry takes the else branch instead.
		if (IM.sXmppConnection.getRoster().getEntryCount() > 1) {
			m_selfInfo_verityState.setText(getString(R.string.VarityPass));
			m_selfInfo_verityState.setTextColor(Color.rgb(127, 187, 0));
			m_selfInfo_RjobLayout.setClickable(false);
			m_selfInfo_RLicenseLayout.setClickable(false);
			m_selfInfo_imageLicense.setVisibility(View.INVISIBLE);
			m_selfInfo_imageJob.setVisibility(View.INVISIBLE);
			m_selfinfo_saveAll_btn.setText(R.string.self_info_Save);
		} else {
			String errorStr = getString(R.string.Asking1);
			// 医生还需要执照号码
			if (userTypeFlag == User.UserType.DOCTOR) {
				// Doctors get a second line appended to the string.
				errorStr += "\r\n" + getString(R.string.Asking2);
			}

			// In the unverified state the button is labelled Commit, and every row gets the
			// highlighted background.
			m_selfInfo_verityState.setText(getString(R.string.NoVarity));
			m_selfInfo_verityState.setTextColor(Color.rgb(187, 125, 0));
			m_selfinfo_saveAll_btn.setText(R.string.self_info_Commit);
			ChangeRelativeLayoutColor();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 返回到主页面
	 */

	public void back(View view) {
		// Clears the value held through IM.setUserWith and sets MainActivity's reopen flag before
		// leaving.
		IM.setUserWith(null);
		MainActivity.flag_ReOpenEcgFile = true;

		Intent intent = new Intent(getActivity(), MainActivity.class);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
		// stacking a new one, and finishing the host activity removes this screen from the back
		// stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * 初始化控件
	 */
	public void InitControl() {
		// Relative控件
		m_selfInfo_RuserNameLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Rusername);// 用户帐号

		// Every lookup goes through getView(), so this method is only usable after onCreateView
		// has returned the inflated layout, which onActivityCreated guarantees.
		m_selfInfo_RrealNameLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_RrealName);// 真名

		m_selfInfo_RsexLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Rsex);// 性别

		m_selfInfo_RbornLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Rborn);// 出生日期

		m_selfInfo_RjobLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_RJob);// 角色

		m_selfInfo_RLicenseLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Rlicense);// 证件号码

		m_selfInfo_RAddressLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Raddress);// 家庭住址

		m_selfInfo_RMobileLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_Rmobile);// 移动电话

		m_selfInfo_REmailLayout = (RelativeLayout) getView().findViewById(
				R.id.selfInfo_REmail);// 电子邮件

		m_selfInfo_RverityStateLayout = (RelativeLayout) getView()
				.findViewById(R.id.selfInfo_RverityState);// 验证状态
		// TextView控件
		m_selfInfo_account = (TextView) getView().findViewById(
				R.id.selfInfo_accountNumber);
		m_selfInfo_realName = (TextView) getView().findViewById(
				R.id.selfInfo_realName);
		m_selfInfo_sex = (TextView) getView().findViewById(R.id.selfInfo_sex);
		m_selfInfo_born = (TextView) getView().findViewById(R.id.selfInfo_born);
		m_selfInfo_job = (TextView) getView().findViewById(R.id.selfInfo_job);
		m_selfInfo_number = (TextView) getView().findViewById(
				R.id.selfInfo_number);
		m_selfInfo_license = (TextView) getView().findViewById(
				R.id.selfInfo_license);
		m_selfInfo_address = (TextView) getView().findViewById(
				R.id.selfInfo_address);
		m_selfInfo_mobile = (TextView) getView().findViewById(
				R.id.selfInfo_mobile);
		m_selfInfo_email = (TextView) getView().findViewById(R.id.selfInfo_email);
		m_selfInfo_verityState = (TextView) getView().findViewById(
				R.id.selfInfo_verityState);
		// ImageView和按钮
		m_selfInfo_imageName = (ImageView) getView().findViewById(
				R.id.selfInfo_imagerealName);
		m_selfInfo_imageLicense = (ImageView) getView().findViewById(
				R.id.selfInfo_imageLicense);
		m_selfInfo_imageJob = (ImageView) getView().findViewById(
				R.id.selfInfo_ImageJob);
		// The save button's label (Save or Commit) is set later, in onActivityCreated, according
		// to the verification state.
		m_selfinfo_saveAll_btn = (Button) getView().findViewById(
				R.id.selfinfo_save_btn);
	}

	/**
	 * 设置点击事件，修改的信息同时保存到userMe
	 */
	public void SetOnClickEvent() {

		// 设置用户真名
		m_selfInfo_RrealNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh editor is prefilled with the name currently shown, so pressing OK
				// without editing keeps the same value.
				m_content = new EditText(getActivity());
				m_content.setText(m_selfInfo_realName.getText());
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.Name))
						.setIcon(R.drawable.arrow_up)
						.setView(m_content)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String nameValue = m_content.getText()
												.toString();
										// Empty input is not stored; only a non-empty name updates
										// both the row and userMe.
										if (nameValue.equals("")) {
											alertDialog.getButton(which)
													.setClickable(false);
										} else {
											alertDialog.getButton(which)
													.setClickable(true);
											m_selfInfo_realName
													.setText(nameValue);

											userMe.setInfoRealName(nameValue);

											dialog.dismiss();
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
				// Not cancelable, so the back key and outside touches do not close it; only the
				// buttons do.
				alertDialog.setCancelable(false);

			}
		});

		// 设置性别
		m_selfInfo_RsexLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// List positions must line up with UserSex ordinals: index 0 is Male and index 1
				// is Female, the same mapping InitSelfInformation uses.
				final String[] strItems = { getString(R.string.Male),
						getString(R.string.Female) };
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.Sex))
						.setIcon(R.drawable.arrow_up)
						.setSingleChoiceItems(strItems, sexFlag.ordinal(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The bounds check protects the values() lookup. The
										// choice reaches sexFlag and userMe as soon as an item is
										// tapped, before OK is pressed.
										if (which < User.UserSex.values().length) {
											sexFlag = User.UserSex.values()[which];
											userMe.setInfoSex(which);
										} else {
											Log.e("ParseECG",
													"int to UserSex error!");
										}
									}
								})
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// OK only refreshes the row label from sexFlag; the dialog
										// has no cancel button, so a tapped choice is already
										// kept.
										m_selfInfo_sex
												.setText(strItems[sexFlag
														.ordinal()]);
									}
								}).show();
				alertDialog.setCancelable(false);
			}
		});

		// 设置出生日期
		m_selfInfo_RbornLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown date is split on '-' into three parts. For example, "1985-06-06" gives
				// year 1985, month 6-1=5 (Calendar months count from zero) and day 6. Fewer than
				// three parts would overrun the array.
				String[] dateStr = ((String) m_selfInfo_born.getText())
						.split("-");
				// 初始化显示日期
				m_selfInfo_cd.set(Calendar.YEAR, Global.SafeStringToInt(dateStr[0]));
				m_selfInfo_cd.set(Calendar.MONTH,
						Global.SafeStringToInt(dateStr[1]) - 1);
				m_selfInfo_cd.set(Calendar.DAY_OF_MONTH,
						Global.SafeStringToInt(dateStr[2]));
				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The picker reports zero-based months, hence +1. No zero padding
								// is added, so year 2000, month 2, day 9 produces "2000-3-9".
								String bornDate = Integer.toString(year) + "-"
										+ (monthOfYear + 1) + "-" + dayOfMonth;
								m_selfInfo_born.setText(bornDate);

								userMe.setInfoBornDateString(bornDate);

							}
						}, m_selfInfo_cd.get(Calendar.YEAR), // 显示初始日期设定
						m_selfInfo_cd.get(Calendar.MONTH), m_selfInfo_cd
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// 设置用户类型
		m_selfInfo_RjobLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Doctor sits at index 0 and Patient at index 1, matching the UserType order
				// assumed by InitSelfInformation ("doctor, first").
				final String[] strItems = { getString(R.string.Doctor),
						getString(R.string.Patient) };
				alertDialog = new AlertDialog.Builder(
						getActivity())
						.setTitle(getString(R.string.UserType))
						.setIcon(R.drawable.arrow_up)
						.setSingleChoiceItems(strItems,
								userTypeFlag.ordinal(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// A tapped choice changes only userTypeFlag; userMe is
										// updated later, when OK is pressed.
										if (which < User.UserType.values().length) {
											userTypeFlag = User.UserType.values()[which];
										} else {
											Log.e("m_selfInfo_RjobLayout.setOnClickListener",
													"int to UserType error!");
										}

									}
								})
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										m_selfInfo_job
												.setText(strItems[userTypeFlag
														.ordinal()]);

										// PATIENT relabels the number row as an insurance number,
										// and any other type relabels it as a license number; the
										// matching type is then written to userMe.
										if (userTypeFlag == User.UserType.PATIENT) {
											m_selfInfo_number
													.setText(getString(R.string.InsuranceNum));
											userMe.setInfoUserType(User.UserType.PATIENT);
										} else {
											m_selfInfo_number
													.setText(getString(R.string.LicenseNum));
											userMe.setInfoUserType(User.UserType.DOCTOR);
										}
									}
								}).show();
				alertDialog.setCancelable(false);

			}
		});

		// 设置证件号码
		m_selfInfo_RLicenseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				m_content = new EditText(getActivity());
				m_content.setText(m_selfInfo_license.getText());
				// The title comes from the number row's label, so the dialog reads as insurance or
				// license number to match the current user type.
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(m_selfInfo_number.getText())
						.setIcon(R.drawable.arrow_up)
						.setView(m_content)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String licenseValue = m_content
												.getText().toString();
										if (licenseValue.equals("")) {
											alertDialog.getButton(which)
													.setClickable(false);
										} else {
											alertDialog.getButton(which)
													.setClickable(true);
											m_selfInfo_license
													.setText(licenseValue);

											userMe.setInfoLicense(licenseValue);
											dialog.dismiss();
										}
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
				alertDialog.setCancelable(false);
			}
		});

		// 设置住址信息
		m_selfInfo_RAddressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(getActivity());
				m_content.setText(m_selfInfo_address.getText());
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.Position))
						.setIcon(R.drawable.arrow_up)
						.setView(m_content)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Unlike name and license, an empty address is accepted
										// and stored.
										String address = m_content.getText()
												.toString();
										m_selfInfo_address.setText(address);

										userMe.setInfoAddress(address);
										dialog.dismiss();
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
				alertDialog.setCancelable(false);
			}
		});

		// 设置移动电话号码信息
		m_selfInfo_RMobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(getActivity());
				// The phone input type brings up a numeric keypad, but the text itself is not
				// validated.
				m_content.setInputType(InputType.TYPE_CLASS_PHONE);
				m_content.setText(m_selfInfo_mobile.getText());
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.Tel))
						.setIcon(R.drawable.arrow_up)
						.setView(m_content)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String phone = m_content.getText()
												.toString();
										m_selfInfo_mobile.setText(phone);

										userMe.setInfoPhone(phone);

										dialog.dismiss();
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
				alertDialog.setCancelable(false);
			}
		});

		// 电子邮箱信息
		m_selfInfo_REmailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(getActivity());
				m_content.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
				m_content.setText(m_selfInfo_email.getText());
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.Email))
						.setIcon(R.drawable.arrow_up)
						.setView(m_content)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Reflection reaches the private mShowing flag declared on
										// the dialog's superclass.
										Field field = null;
										try {
											field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
										} catch (NoSuchFieldException e) {
											e.printStackTrace();
										}

										// For an invalid address, mShowing is cleared so that the
										// dismissal following the button click treats the dialog
										// as already hidden, which leaves it on screen; the
										// message box then asks the user to re-enter.
										if (!CheckEmail(m_content.getText()
												.toString())) {
											try {
												// 设置mShowing值，欺骗android系统
												field.set(dialog, false);
											} catch (Exception e) {
												e.printStackTrace();
											}
											Global.MessageBox(
													getActivity(),
													getString(R.string.CheckResult),
													getString(R.string.EnterAgain),
													false);
										} else {
											// For a valid address, the flag is restored to true so
											// that dismiss() really closes the dialog.
											try {
												// 设置mShowing值，欺骗android系统
												field.set(dialog, true);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											} catch (IllegalAccessException e) {
												e.printStackTrace();
											}
											String emailStr = m_content
													.getText().toString();
											m_selfInfo_email.setText(emailStr);

											userMe.setInfoEmail(emailStr);

											dialog.dismiss();
										}
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Cancel restores mShowing to true before dismissing, so a
										// dialog left flagged by a rejected entry still closes.
										try {
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception ex) {
											ex.printStackTrace();
										}

										dialog.dismiss();
									}
								}).show();
				alertDialog.setCancelable(false);
			}
		});

		// 保存所有用户信息
		m_selfinfo_saveAll_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving reads the TextViews and flags, not userMe, so the row labels are what
				// gets stored.
				save();
			}
		});
	}

	/**
	 * 初始化个人信息
	 * */
	public void InitSelfInformation() {

		// 用户账号
		m_selfInfo_account.setText(userMe.getAccount());

		// 真名
		m_selfInfo_realName.setText(userMe.getInfoRealName());

		// 性别
		String strSex = getString(R.string.Male);
		// Stored value 0 shows Male and 1 shows Female and sets sexFlag. Any other value is logged
		// and keeps the Male label with the MALE flag.
		switch (userMe.getInfoSex()) {
		case 0:// 男
			strSex = getString(R.string.Male);
			break;
		case 1:// 女
			strSex = getString(R.string.Female);
			sexFlag = User.UserSex.FEMALE;
			break;
		default:
			Log.e(TAG, "解析性别有问题，数据源超出了范围");
			break;
		}
		m_selfInfo_sex.setText(strSex);

		// An empty or null date shows a fixed default, so the date dialog's split always finds
		// three parts.
		final String strBorn = userMe.getInfoBornDateString();
		if (strBorn == null || strBorn.equals("")) {
			m_selfInfo_born.setText("1985-06-06");
		} else {
			m_selfInfo_born.setText(strBorn);
		}
		// 职业
		userTypeFlag = userMe.getInfoUserType();
		// 医生，第一个
		if (userTypeFlag == User.UserType.DOCTOR) {

			m_selfInfo_job.setText(R.string.Doctor);
			m_selfInfo_number.setText(getString(R.string.LicenseNum));
		} else {
			m_selfInfo_job.setText(R.string.Patient);
			m_selfInfo_number.setText(getString(R.string.InsuranceNum));
		}

		m_selfInfo_license.setText(userMe.getInfoLicense());
		m_selfInfo_address.setText(userMe.getInfoAddress());
		m_selfInfo_mobile.setText(userMe.getInfoPhone());
		m_selfInfo_email.setText(userMe.getInfoEmail());
	}

	private void save() {
		// 点击commit时候可能没有连接
		if (!IM.getConnection().isAuthenticated()) {
			Toast.makeText(getActivity(), R.string.global_im_notAuthenticated,
					Toast.LENGTH_SHORT).show();
			return;
		}

		VCard selfInfoVd = new VCard();
		selfInfoVd.setFirstName(m_selfInfo_realName.getText().toString());

		// Profile fields are packed into vCard work-address slots: sex ordinal (0 male, 1 female)
		// into STREET, type ordinal into REGION, birth date into LOCALITY and license into CTRY.
		// Changing a slot changes where the value is kept on the server.
		selfInfoVd.setAddressFieldWork("STREET",
				Integer.toString(sexFlag.ordinal())); // sex女为1男为0
		selfInfoVd.setAddressFieldWork("REGION",
				Integer.toString(userTypeFlag.ordinal()));
		selfInfoVd.setAddressFieldWork("LOCALITY", m_selfInfo_born.getText()
				.toString());
		selfInfoVd.setAddressFieldWork("CTRY", m_selfInfo_license.getText()
				.toString());
		selfInfoVd.setAddressFieldHome("STREET", m_selfInfo_address.getText()
				.toString());
		selfInfoVd.setPhoneHome("CELL", m_selfInfo_mobile.getText().toString());
		selfInfoVd.setEmailHome(m_selfInfo_email.getText().toString());

		try {
			// On XMPPException the trace is printed and the method returns, so no success toast
			// and no review notice follow.
			selfInfoVd.save(IM.getConnection());

			Toast.makeText(getActivity(), R.string.self_info_saveSuccess,
					Toast.LENGTH_SHORT).show();

		} catch (XMPPException e) {
			e.printStackTrace();
			return;// 保存失败时不通知审核
		}

		// Only an account with at most one roster entry, treated as unverified, sends a chat to
		// Global.DMT_USER_JID naming its own id. A failure to send is only printed.
		if (IM.sXmppConnection.getRoster().getEntryCount() <= 1) // 表示还没有通过认证，提交审核信息
		{
			try {
				IM.sXmppConnection
						.getChatManager()
						.createChat(Global.DMT_USER_JID, null)
						.sendMessage(
								"用户" + User.getXmppIdByJid(IM.sXmppConnection.getUser()) + "提交了审核信息！");
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 改变RelativeLayout的背景色
	 */
	public void ChangeRelativeLayoutColor() {

		// Applied to all ten rows; the only call shown here is in the unverified branch of
		// onActivityCreated.
		m_selfInfo_RuserNameLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RrealNameLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RsexLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RbornLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RjobLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RLicenseLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RAddressLayout
				.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RMobileLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_REmailLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RverityStateLayout
				.setBackgroundResource(R.drawable.margincolor);
	}

	public boolean CheckEmail(String email) {
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}

}
