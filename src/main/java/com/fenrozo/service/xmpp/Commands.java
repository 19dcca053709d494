/*
 * Static helpers over the shared connection IM.sXmppConnection. loginOperationExec builds a thread
 * that connects and logs in if needed. That thread reports to the listener and turns any
 * XMPPException into a LoginState ordinal; bWorking, bSuccess and loginThread hold its progress.
 * getRosterUser turns each roster entry, with its presence and vCard, into a User, and
 * praseVcardToUser reads the profile fields stored in vCard address slots. getCustomerService
 * builds a fixed service contact without any network call.
 */
package com.fenrozo.service.xmpp;

import com.fenrozo.Global;
import com.fenrozo.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

class Commands {
	private static final String TAG = "IM.Commands";
	
	/**
	 * Replaced on each loginOperationExec call and queried by isThreadAlive.
	 */
	public static Thread loginThread = null;
	static boolean bSuccess = false;
	public static boolean bWorking = false;
	
	// 登陆过程，创建登陆线程
	public static void loginOperationExec(final String name,final String password,final ListenerLoginState listener){
		loginThread = new Thread("login"){
			public void run(){
				bWorking = true;
				try {
					bSuccess = false;
					// Connect and login are each skipped when already done, so another run reuses
					// an open, authenticated session.
					if(!IM.sXmppConnection.isConnected())
						IM.sXmppConnection.connect();
					
					if (!IM.sXmppConnection.isAuthenticated()) 
					{
						// 核对用户名和密码
						IM.sXmppConnection.login(name, password);
					}
					
					SmackAndroid.init(MyApp.getInstance().getApplicationContext());
				      
					// success(true) is sent as soon as login returns without an exception, before
					// the check below sets bSuccess and the login state in IM.
					if(listener!=null)listener.success(true);
					if(IM.sXmppConnection.isAuthenticated()){
						bSuccess = true;
						IM.setLoginState(bSuccess);
					}
					
				} catch (XMPPException e) {
					// An XMPPException from either connect or login drops the connection before
					// the failure is classified.
					IM.sXmppConnection.disconnect();
					if(e.getXMPPError()==null)//用户名或密码错误
						{if(listener!=null)listener.fail(ListenerLoginState.LoginState.LOGIN_AUTH_FAILD.ordinal());}
					else if(e.getXMPPError().getCode()==409)//用户已在一台手机登陆
						{if(listener!=null)listener.fail(ListenerLoginState.LoginState.LOGIN_OTHER_PHONE.ordinal());}
					else //服务器错误
						{if(listener!=null)listener.fail(ListenerLoginState.LoginState.LOGIN_SERVER_FAILD.ordinal());}
						
				}finally{
					bWorking = false;
				}
			}
		};
		 
	}
	
	//返回通讯列表
	public static Map<String,User> getRosterUser() throws XMPPNotConnectException{
		
		// Throws instead of returning an empty map, so callers can tell an offline connection from
		// an empty roster.
		if(!IM.sXmppConnection.isConnected())
			throw new XMPPNotConnectException();
		
		Roster mRoster = IM.sXmppConnection.getRoster();
		Map<String,User> list = new HashMap<String, User>();
		for(RosterEntry entry : mRoster.getEntries()){
			Presence presence = mRoster.getPresence(entry.getUser());
			VCard	info = new VCard();
			// If the vCard fails to load, the error is printed and the entry is still added using
			// the empty VCard.
			try {
				info.load(IM.sXmppConnection, entry.getUser());
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			
			// The user is built from the presence sender and keyed by getAccount, so entries that
			// share an account collapse into one.
			User user = new User(presence.getFrom());
			// Smack gives away or busy modes the type available, so those users count as online
			// too.
			boolean onlineState = presence.getType().equals(Presence.Type.available);
			user.setOnlineState(onlineState);
			
			user = praseVcardToUser(user,info);
			list.put(user.getAccount(), user);
		}
		return list;
	}
	
	/**
	 * Profile data is packed into vCard address fields. Work STREET holds the sex, work LOCALITY
	 * the birth date, work REGION the user type and work CTRY the license. Home STREET holds the
	 * address.
	 */
	public static User praseVcardToUser(User user ,VCard info){
		String realName = info.getFirstName();
		user.setInfoRealName(realName);
		
		int sex = Global.SafeStringToInt(info.getAddressFieldWork("STREET"));
		user.setInfoSex(sex);
		
		String borndate = info.getAddressFieldWork("LOCALITY");
		// A missing or empty birth date falls back to a fixed default.
		if(borndate==null||borndate.equals(""))
			borndate =  "1985-06-06";
		user.setInfoBornDateString(borndate);
		
		// DOCTOR stays the type if the conversion throws NumberFormatException.
		User.UserType usType = User.UserType.DOCTOR;
		try{
		usType = User.UserType.IntToUserType(Global.SafeStringToInt(info.getAddressFieldWork("REGION")));
		}catch(NumberFormatException e){
			e.printStackTrace(); 
		}
		user.setInfoUserType(usType);
		
		user.setInfoLicense(info.getAddressFieldWork("CTRY"));
		
		user.setInfoAddress(info.getAddressFieldHome("STREET"));
		
		user.setInfoPhone(info.getPhoneHome("CELL"));
		
		user.setInfoEmail(info.getEmailHome());
		return user;
	}
	
	/**
	 * Built locally with fixed values and always marked online, whatever its real presence is.
	 */
	public static User getCustomerService(){
		User user = new User(Global.DMT_USER_JID);
		User.UserType usType =User.UserType.SERVICES;
		String realName = "dimetek";
		String dob = "1966-06-06";
		int sex = 3;
		boolean onlineState =true;
		user.setInfoUserType(usType);
		user.setInfoRealName(realName);
		user.setInfoBornDateString(dob);
		user.setInfoSex(sex);
		user.setOnlineState(onlineState);
		
		return user;
	}
	
	/**
	 * Returns false until a login thread has been created.
	 */
	public static boolean isThreadAlive(){
		return loginThread==null?false:loginThread.isAlive();
	}
}
