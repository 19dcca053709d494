/*
 * Shows and edits the signed-in user's profile, which is stored as an XMPP vCard on the shared
 * connection imConnection.sXmppConnection. onCreate looks up the views, attaches the row
 * listeners, and loads the vCard into the text views and the sex and user-type flags. It then uses
 * the roster size to decide whether the job and license rows stay editable. Each row's dialog
 * changes only its own text view or flag, and nothing reaches the server until Save builds a new
 * vCard from what is on screen. Submitting saves, then sends a chat notice, and every exit through
 * finish opens MainWeixin carrying the displayed real name.
 */
package com.FenroZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ecgviewer.xmpp.imConnection;

import com.model.User;
import com.model.User.UserSex;
import com.model.User.UserType;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The sex and user-type choices live in the two enum flags rather than in text, and the dialogs,
 * InitSelfInformation and Save all read or write those same flags.
 */
public class Infomation extends Activity {

	private TextView m_selfInfo_accountNumber;
	private TextView m_selfInfo_realName;
	private TextView m_selfInfo_sex;
	private TextView m_selfInfo_born;
	private TextView m_selfInfo_job;
	private TextView m_selfInfo_license;
	private TextView m_selfInfo_address;
	private TextView m_selfInfo_mobile;
	private TextView m_selfInfo_email;
	/**
	 * Shows the verification state, set in onCreate with green text for verified and amber text
	 * for unverified.
	 */
	private TextView m_selfInfo_verityState;
	/**
	 * Label whose text switches between the insurance-number and license-number titles to follow
	 * userTypeFlag; the license dialog also uses it as its title.
	 */
	private TextView m_selfInfo_number;

	/**
	 * Edit box of whichever text dialog was opened last; each text row replaces it, and that
	 * dialog's OK handler reads it back.
	 */
	private EditText m_content;

	private RelativeLayout m_selfInfo_RuserNameLayout;
	private RelativeLayout m_selfInfo_RrealNameLayout;
	private RelativeLayout m_selfInfo_RsexLayout;
	private RelativeLayout m_selfInfo_RbornLayout;
	private RelativeLayout m_selfInfo_RjobLayout;
	private RelativeLayout m_selfInfo_RLicenseLayout;
	private RelativeLayout m_selfInfo_RAddressLayout;
	private RelativeLayout m_selfInfo_RMobileLayout;
	private RelativeLayout m_selfInfo_REmailLayout;
	private RelativeLayout m_selfInfo_RverityStateLayout;

	private Button m_selfInfo_backButton;
	private Button m_selfInfo_submitButton;
	private ImageView m_selfInfo_imageName;
	private ImageView m_selfInfo_imageLicense;
	private ImageView m_selfInfo_imageJob;

	/**
	 * Scratch calendar seeded from the birth-date text each time the date picker opens, so the
	 * picker starts at the shown date.
	 */
	private Calendar m_selfInfo_cd;
	/**
	 * Initial values used until InitSelfInformation loads the vCard; they stay in effect if
	 * loading fails.
	 */
	private UserType userTypeFlag = UserType.PATIENT;
	private UserSex sexFlag = UserSex.MALE;
	/**
	 * Most recently opened row dialog; the name and license OK handlers reach their own button
	 * through this field.
	 */
	AlertDialog alertDialog = null;

	@Override    
	@SuppressLint("ResourceAsColor")
	public void onCreate(Bundle savedInstanceState)     
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.self_info);
		// The views must be looked up before listeners are attached and before any text is set,
		// because both steps use the fields that InitControl fills.
		InitControl();
		SetOnClickEvent();
		m_selfInfo_accountNumber.setText(User.getNameByJid(imConnection.sXmppConnection.getUser()));
		m_selfInfo_cd = Calendar.getInstance();

		// This must run before the roster check below, because the unverified warning text depends
		// on the userTypeFlag it loads.
		InitSelfInformation();

		// more than one roster entry means the account has already been verified
		if(imConnection.sXmppConnection.getRoster().getEntryCount() > 1){
			m_selfInfo_verityState.setText(getString(R.string.VarityPass));
			m_selfInfo_verityState.setTextColor(Color.rgb(127, 187, 0));
			// Once verified, the job and license rows can no longer be clicked and the submit
			// button is hidden, so those two values can no longer be changed here.
			m_selfInfo_RjobLayout.setClickable(false);
			m_selfInfo_RLicenseLayout.setClickable(false);
			m_selfInfo_submitButton.setVisibility(View.INVISIBLE);
			m_selfInfo_imageLicense.setVisibility(View.INVISIBLE);
			m_selfInfo_imageJob.setVisibility(View.INVISIBLE);
		}else
		{
			String strMessage = getString(R.string.Asking1);
			// Doctors and patients get different warning texts, chosen from the type just read
			// from the vCard.
			if(userTypeFlag == UserType.DOCTOR)
				strMessage = getString(R.string.Asking2);
			Global.ShowAlertDialog(this, getString(R.string.wanning), strMessage, false);
			m_selfInfo_verityState.setText(getString(R.string.NoVarity));
			m_selfInfo_verityState.setTextColor(Color.rgb(187, 125, 0));
			// Only unverified users get the highlighted row backgrounds.
			ChangeRelativeLayoutColor();
		}
	}

	public void onStop(){
		Log.d("Information", "onStop");
		super.onStop();
	}

	public void onDestroy(){
		Log.d("Information", "onDestroy");
		super.onDestroy();
	}

	public void InitControl(){
		m_selfInfo_RuserNameLayout = (RelativeLayout)findViewById(R.id.selfInfo_Rusername);
		m_selfInfo_RrealNameLayout = (RelativeLayout)findViewById(R.id.selfInfo_RrealName);
		m_selfInfo_RsexLayout = (RelativeLayout)findViewById(R.id.selfInfo_Rsex);
		m_selfInfo_RbornLayout = (RelativeLayout)findViewById(R.id.selfInfo_Rborn);
		m_selfInfo_RjobLayout = (RelativeLayout)findViewById(R.id.selfInfo_RJob);
		m_selfInfo_RLicenseLayout = (RelativeLayout)findViewById(R.id.selfInfo_Rlicense);
		m_selfInfo_RAddressLayout = (RelativeLayout)findViewById(R.id.selfInfo_Raddress);
		m_selfInfo_RMobileLayout = (RelativeLayout)findViewById(R.id.selfInfo_Rmobile);
		m_selfInfo_REmailLayout = (RelativeLayout)findViewById(R.id.selfInfo_REmail);
		m_selfInfo_RverityStateLayout = (RelativeLayout)findViewById(R.id.selfInfo_RverityState);

		m_selfInfo_accountNumber = (TextView)findViewById(R.id.selfInfo_accountNumber);
		m_selfInfo_realName = (TextView)findViewById(R.id.selfInfo_realName);
		m_selfInfo_sex = (TextView)findViewById(R.id.selfInfo_sex);
		m_selfInfo_born = (TextView)findViewById(R.id.selfInfo_born);
		m_selfInfo_job = (TextView)findViewById(R.id.selfInfo_job);
		m_selfInfo_number = (TextView)findViewById(R.id.selfInfo_number);
		m_selfInfo_license = (TextView)findViewById(R.id.selfInfo_license);
		m_selfInfo_address = (TextView)findViewById(R.id.selfInfo_address);
		m_selfInfo_mobile = (TextView)findViewById(R.id.selfInfo_mobile);
		m_selfInfo_email = (TextView)findViewById(R.id.selfInfo_email);
		m_selfInfo_verityState = (TextView)findViewById(R.id.selfInfo_verityState);

		m_selfInfo_backButton = (Button)findViewById(R.id.selfInfo_reback_btn);
		m_selfInfo_submitButton = (Button)findViewById(R.id.selfInfo_submit);

		m_selfInfo_imageName = (ImageView)findViewById(R.id.selfInfo_imagerealName);
		m_selfInfo_imageLicense = (ImageView)findViewById(R.id.selfInfo_imageLicense);
		m_selfInfo_imageJob = (ImageView)findViewById(R.id.selfInfo_ImageJob);
	}

	@Override
	public void finish() {
		// Every exit path, including the back button, the OK of the submit result dialog and
		// save_info, comes through here and opens MainWeixin. The current real-name text goes
		// along as the "MyRealName" extra, even when it was never saved.
		Intent data = new Intent(Infomation.this, MainWeixin.class);
		Bundle bundle = new Bundle();
		bundle.putString("MyRealName", m_selfInfo_realName.getText().toString());
		data.putExtras(bundle);
		startActivity(data);
		super.finish();
	}

	public void SetOnClickEvent(){
		m_selfInfo_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_selfInfo_submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat notice and the result dialog are reached only after the vCard was saved
				// on the server.
				if (!Save())
					return;// 保存失败时不通知审核
				try {
					// If the notice fails to send, the exception is only printed, and the result
					// dialog below is still shown.
					Chat chat = imConnection.sXmppConnection.getChatManager().createChat(Global.DMT_USER_JID, null);
					String message = "用户" + User.getNameByJid(imConnection.sXmppConnection.getUser()) + "提交了审核信息！";
					chat.sendMessage(message);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
				new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Result))
				.setIcon(R.drawable.arrow_up)
				.setMessage(getString(R.string.WaitVarity))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closes the activity through the overridden finish, which moves on to
						// MainWeixin.
						Infomation.this.finish();
					}
				}).show().setCancelable(false);
			}
		});

		m_selfInfo_RrealNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(Infomation.this);
				m_content.setText(m_selfInfo_realName.getText());
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Name))
						.setIcon(R.drawable.arrow_up).setView(m_content).
						setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String nameValue = m_content.getText().toString();
								// An empty name only marks the OK button as not clickable, and the
								// shown name is left unchanged; a non-empty name turns the button
								// clickable again before it is applied.
								if(nameValue.equals("")) {
									alertDialog.getButton(which).setClickable(false);
								}
								else {
									alertDialog.getButton(which).setClickable(true);
									m_selfInfo_realName.setText(nameValue);
									dialog.dismiss();
								}
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				// With cancel disabled, the dialog can be left only through its OK or Cancel
				// button.
				alertDialog.setCancelable(false);
			}
		});


		m_selfInfo_RsexLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item list is indexed by sexFlag.ordinal(), both for the preselected item and
				// for the label set on OK. Its order must therefore match the UserSex declaration
				// order.
				final String[] strItems = {getString(R.string.Male), getString(R.string.Female)};
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Sex))
						.setIcon(R.drawable.arrow_up).setSingleChoiceItems(strItems, sexFlag.ordinal(),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which < UserSex.values().length)
									sexFlag = UserSex.values()[which];
								else
									Log.e("ParseECG", "int to UserSex error!");
							}
						}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								m_selfInfo_sex.setText(strItems[sexFlag.ordinal()]);
							}
						}).show();
				alertDialog.setCancelable(false);
			}
		});


		m_selfInfo_RbornLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expects "year-month-day" text; the default that InitSelfInformation sets,
				// "1985-06-06", splits into three parts.
				String str = (String) m_selfInfo_born.getText();
				String[] ss = str.split("-");
				m_selfInfo_cd.set(Calendar.YEAR, Global.SafeStringToInt(ss[0]));
				// Calendar months count from zero, so "06" becomes MONTH 5.
				m_selfInfo_cd.set(Calendar.MONTH, Global.SafeStringToInt(ss[1]) - 1);
				m_selfInfo_cd.set(Calendar.DATE, Global.SafeStringToInt(ss[2]));

				new DatePickerDialog(Infomation.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// The callback's month is zero-based, so one is added back. The parts are
						// not zero-padded, so picking 6 June 1985 writes "1985-6-6".
						m_selfInfo_born.setText(new StringBuilder()
								.append(Integer.toString(year)).append("-")
								.append(monthOfYear + 1).append("-") 
								.append(dayOfMonth).toString());
					}
				}, m_selfInfo_cd.get(Calendar.YEAR),
				m_selfInfo_cd.get(Calendar.MONTH),
				m_selfInfo_cd.get(Calendar.DATE)).show();
			}
		});

		m_selfInfo_RjobLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Indexed by userTypeFlag.ordinal() just as the sex list is, so Doctor and Patient
				// must stay in UserType declaration order.
				final String[] strItems = {getString(R.string.Doctor), getString(R.string.Patient)};
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.UserType))
						.setIcon(R.drawable.arrow_up).setSingleChoiceItems(strItems, userTypeFlag.ordinal(), 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which < UserType.values().length)
									userTypeFlag = UserType.values()[which];
								else
									Log.e("m_selfInfo_RjobLayout.setOnClickListener", "int to UserType error!");
							}
						}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								m_selfInfo_job.setText(strItems[userTypeFlag.ordinal()]);
								// Keeps the number row's title in line with the chosen type, so
								// the next license dialog is titled with the right kind of number.
								if(userTypeFlag == UserType.PATIENT)
									m_selfInfo_number.setText(getString(R.string.InsuranceNum));
								else
									m_selfInfo_number.setText(getString(R.string.LicenseNum));
							}
						}).show();
				alertDialog.setCancelable(false);
			}
		});


		m_selfInfo_RLicenseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(Infomation.this);
				m_content.setText(m_selfInfo_license.getText());
				// The dialog title comes from the number label, which shows the insurance-number
				// or license-number wording.
				alertDialog  = new AlertDialog.Builder(Infomation.this).setTitle(m_selfInfo_number.getText())
						.setIcon(R.drawable.arrow_up).setView(m_content).
						setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String licenseValue = m_content.getText().toString();
								// Like the name dialog, an empty entry marks OK as not clickable
								// and leaves the shown number unchanged.
								if(licenseValue.equals("")) {
									alertDialog.getButton(which).setClickable(false);
								}
								else {
									alertDialog.getButton(which).setClickable(true);
									m_selfInfo_license.setText(licenseValue);
									dialog.dismiss();
								}
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				alertDialog.setCancelable(false);
			}
		});

		m_selfInfo_RAddressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(Infomation.this);
				m_content.setText(m_selfInfo_address.getText());
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Position))
						.setIcon(R.drawable.arrow_up).setView(m_content)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Address and mobile accept any text, including an empty string,
								// with no check.
								m_selfInfo_address.setText(m_content.getText().toString());
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				alertDialog.setCancelable(false);
			}
		});


		m_selfInfo_RMobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(Infomation.this);
				// Brings up the phone keypad; the text itself is still stored as typed.
				m_content.setInputType(InputType.TYPE_CLASS_PHONE);
				m_content.setText(m_selfInfo_mobile.getText());
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Tel))
						.setIcon(R.drawable.arrow_up).setView(m_content)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_selfInfo_mobile.setText(m_content.getText().toString());
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				alertDialog.setCancelable(false);
			}
		});


		m_selfInfo_REmailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_content = new EditText(Infomation.this);
				m_content.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
				m_content.setText(m_selfInfo_email.getText());
				alertDialog = new AlertDialog.Builder(Infomation.this).setTitle(getString(R.string.Email))
						.setIcon(R.drawable.arrow_up).setView(m_content)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// the dialog's "mShowing" flag is toggled by reflection to keep it open on invalid input
								Field field = null;
								try {
									// The field is looked up on the superclass of the dialog's
									// runtime class. If it is not found, field stays null and the
									// set calls below fail inside their own try blocks.
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
								} catch (NoSuchFieldException e1) {
									e1.printStackTrace();
								}
								if(!CheckEmail(m_content.getText().toString())){			
									try {
										field.set(dialog, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
									Global.ShowAlertDialog(Infomation.this,getString(R.string.CheckResult),
											getString(R.string.EnterAgain) ,false);
								}
								else {
									try {
										// Putting the flag back to true before dismiss lets this
										// dismiss really close the dialog after an earlier invalid
										// attempt set it to false.
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									// A valid address is written to the view only here, so a
									// rejected entry never changes the shown email.
									m_selfInfo_email.setText(m_content.getText().toString());
									dialog.dismiss();
								}                                
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									// Resets the flag to true first, because an earlier invalid OK
									// may have left it false, and then Cancel could not close the
									// dialog.
									field.set(dialog, true);
								} catch (Exception e1) {
								    e1.printStackTrace();
								}
								dialog.dismiss();
							}
						})
						.show();
				alertDialog.setCancelable(false);
			}
		});
	}

	public void InitSelfInformation() {
		VCard infoVCard = new VCard();
		try {
			// Loads the current user's vCard over the shared connection; if this throws, no field
			// below is set and the flags keep their earlier values.
			infoVCard.load(imConnection.sXmppConnection);
			m_selfInfo_realName.setText(infoVCard.getFirstName());
			String strSex = getString(R.string.Male);
			// Sex is stored as a number in a work-address field; Save writes it as
			// sexFlag.ordinal(), so "1" maps to UserSex.values()[1].
			int enumIntValue = Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_SEX));
			// An out-of-range number is only logged, and the earlier sexFlag stays in effect.
			if(enumIntValue < UserSex.values().length)
				sexFlag = UserSex.values()[enumIntValue];
			else
				Log.e("InitSelfInformation", "int to UserSex error!");

			if(sexFlag == UserSex.WOMAN)
				strSex = getString(R.string.Female);
			String strUserType = getString(R.string.Patient);
			m_selfInfo_number.setText(getString(R.string.InsuranceNum));
			// The user type is stored the same way as sex, as an ordinal string, and is mapped
			// back through UserType.IntToUserType.
			userTypeFlag = UserType.IntToUserType(Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_USER_TYPE)));
			if(userTypeFlag == UserType.DOCTOR){
				strUserType = getString(R.string.Doctor);
				m_selfInfo_number.setText(getString(R.string.LicenseNum));
			}
			String strBorn = infoVCard.getAddressFieldWork(Global.VCARD_BORN);
			// The default keeps the birth-date text in "year-month-day" form, which the date row's
			// click handler splits into three parts.
			if(strBorn == null || strBorn.equals(""))
				strBorn = "1985-06-06";
			m_selfInfo_sex.setText(strSex);
			m_selfInfo_job.setText(strUserType);
			m_selfInfo_born.setText(strBorn);
			m_selfInfo_license.setText(infoVCard.getAddressFieldWork(Global.VCARD_LICENSE));
			m_selfInfo_address.setText(infoVCard.getAddressFieldHome("STREET"));
			m_selfInfo_mobile.setText(infoVCard.getPhoneHome("CELL"));
			m_selfInfo_email.setText(infoVCard.getEmailHome());
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves and then finishes in every case, because the result of Save is not checked here.
	 */
	public void save_info(View v) {
		this.Save();
		finish();
	}

	private boolean Save() {
		// Starts from a new vCard, so only the fields set below are sent. Sex and user type are
		// written as ordinal strings, the same form InitSelfInformation reads back.
		VCard selfInfoVd = new VCard();
		selfInfoVd.setFirstName(m_selfInfo_realName.getText().toString());
		selfInfoVd.setAddressFieldWork(Global.VCARD_SEX, Integer.toString(sexFlag.ordinal()));
		selfInfoVd.setAddressFieldWork(Global.VCARD_USER_TYPE, Integer.toString(userTypeFlag.ordinal()));
		selfInfoVd.setAddressFieldWork(Global.VCARD_BORN, m_selfInfo_born.getText().toString());
		selfInfoVd.setAddressFieldWork(Global.VCARD_LICENSE, m_selfInfo_license.getText().toString());
		selfInfoVd.setAddressFieldHome("STREET", m_selfInfo_address.getText().toString());
		selfInfoVd.setPhoneHome("CELL", m_selfInfo_mobile.getText().toString());
		selfInfoVd.setEmailHome(m_selfInfo_email.getText().toString());
		try {
			selfInfoVd.save(imConnection.sXmppConnection);
		} catch (XMPPException e) {
			e.printStackTrace();
			// False only when the server save throws; the submit handler then stops before
			// notifying.
			return false;
		}
		return true;
	}

	public void ChangeRelativeLayoutColor(){
		// Applies the same highlight background to all ten rows; this is called only on the
		// unverified path in onCreate.
		m_selfInfo_RuserNameLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RrealNameLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RsexLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RbornLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RjobLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RLicenseLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RAddressLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RMobileLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_REmailLayout.setBackgroundResource(R.drawable.margincolor);
		m_selfInfo_RverityStateLayout.setBackgroundResource(R.drawable.margincolor);
	}

	public boolean CheckEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		// matches() has to cover the whole input, so an empty string or text around the address
		// fails.
		return m.matches();
	}
}
