/*
 * Callback base for login results; success and fail do nothing unless overridden.
 */
package com.fenrozo.service.xmpp;

abstract public class ListenerLoginState {
	
	public void success(boolean flagFristLogin){
		
	}
	public void fail(int errorCode){
		
	}
	
	public enum LoginState{
		LOGINING,
		LOGIN_SUCCESS,
		LOGIN_SERVER_FAILD,
		LOGIN_AUTH_FAILD,
		LOGIN_OTHER_PHONE
	}

}
