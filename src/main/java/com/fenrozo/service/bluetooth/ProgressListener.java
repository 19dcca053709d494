/*
 * Receives percentage updates during an ECG transfer, then the final result.
 */
package com.fenrozo.service.bluetooth;

public interface ProgressListener {
	public void setProgressValues(int values);

	public void progressfinish(Object object);
}
