/*
 * Keeps login settings in the private SharedPreferences file loginConfig, which getSpIM opens
 * lazily through MyApp's instance. The password is written to disk only while the
 * remember-password flag is on. Otherwise it is kept in passWordInMemory, and getKeyLoginPassWord
 * returns that copy. setRemeberPswState reads the current password before switching the flag, so
 * it can move the password between memory and storage.
 */
package com.fenrozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class GlobalSharePerferences {
	// share perferences
	public static final String SP_STATE_FILE_AUTOMATIC = "LonginAutomaticFile";
	public static final String SP_NAME_LOGIN_CONFIG = "loginConfig";
	public static final String SP_KEY_LOGIN_USER = "loginUser";
	public static final String SP_KEY_LOGIN_PASSWORD = "loginPassword";
	public static final String SP_STATE_LOGIN_AUTOMATIC = "loginAutomatic";
	// 记住密码
	public static final String SP_STATE_LOGIN_REMEMBER = "loginRememberPWD";
	//聊天账户
	public static final String SP_KEY_LOGIN_CHATUSER = "loginChatUser";
	

	public static SharedPreferences loginSp = null;
	// 没有选“记住密码”时，密码只留在内存中
	private static String passWordInMemory = "";

	public static boolean getAutoLoginState() {
		return getSpIM().getBoolean(SP_STATE_LOGIN_AUTOMATIC, false);
	}

	public static void setAutoLoginState(boolean state) {
		Editor edit = getSpIM().edit();
		edit.putBoolean(SP_STATE_LOGIN_AUTOMATIC, state);
		edit.commit();
	}
	
	public static boolean getAutoFileState() {
		return getSpIM().getBoolean(SP_STATE_FILE_AUTOMATIC, false);
	}

	public static void setAutoFileState(boolean state) {
		Editor edit = getSpIM().edit();
		edit.putBoolean(SP_STATE_FILE_AUTOMATIC, state);
		edit.commit();
	}
	
	public static boolean getRemeberPswState() {
		return getSpIM().getBoolean(SP_STATE_LOGIN_REMEMBER, false);
	}

	public static void setRemeberPswState(boolean state) {
		// This read happens while the old flag still applies. Turning remember on copies the
		// in-memory password to disk; turning it off keeps the stored password in memory and
		// blanks it on disk.
		passWordInMemory = getKeyLoginPassWord();
		Editor edit = getSpIM().edit();
		edit.putBoolean(SP_STATE_LOGIN_REMEMBER, state);
		edit.putString(SP_KEY_LOGIN_PASSWORD, state ? passWordInMemory : "");
		edit.commit();
	}
	
//聊天账户
	public static String getChatUserId() {
		return getSpIM().getString(SP_KEY_LOGIN_CHATUSER, "");
	}

	public static void setChatUserId(String user) {
		Editor edit = getSpIM().edit();
		edit.putString(SP_KEY_LOGIN_CHATUSER, user);
		edit.commit();
	}
	
	public static String getKeyLoginAccount() {
		return getSpIM().getString(SP_KEY_LOGIN_USER, "");
	}
	
	public static String getKeyLoginPassWord() {
		if (!getRemeberPswState())
			return passWordInMemory;
		return getSpIM().getString(SP_KEY_LOGIN_PASSWORD, "");
	}

	public static void updateAccountAndPassWord(String name,String password){
		passWordInMemory = password;
		SharedPreferences sp = getSpIM();
		Editor ed = sp.edit();
		ed.putString(SP_KEY_LOGIN_USER, name);
		// The flag is read at write time. With remember off, the stored password is set to empty
		// while passWordInMemory still holds it for this process.
		ed.putString(SP_KEY_LOGIN_PASSWORD, getRemeberPswState() ? password : "");
		ed.commit();
	}

	public static SharedPreferences getSpIM() {
		// Lazy initialization, checked again under the class lock so that only one instance is
		// stored. MyApp.getInstance() must return a usable context before the first call.
		if (loginSp == null) {
			synchronized (GlobalSharePerferences.class) {
				if (loginSp == null) {
					loginSp = MyApp.getInstance().getSharedPreferences(
							SP_NAME_LOGIN_CONFIG, Context.MODE_PRIVATE);
				}
			}
		}
		return loginSp;
	}

}
