/*
 * Checked exception thrown when requested Bluetooth data has not been fetched yet.
 */
package com.fenrozo.service.bluetooth;

public class ValueNullpointException extends Exception {
	private static final long serialVersionUID = 6780585768989543198L;

	public ValueNullpointException() {
		super();
	}
}
