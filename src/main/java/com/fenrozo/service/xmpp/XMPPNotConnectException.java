/*
 * Signals that an operation needed a connected XMPP session.
 */
package com.fenrozo.service.xmpp;

/**
 * 未连接XMPP服务器时抛出
 */
public class XMPPNotConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMPPNotConnectException() {
		super("XMPP connection is not connected");
	}
}
