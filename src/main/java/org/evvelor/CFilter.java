/*
 * Common contract for sample filters: Init prepares the state, Filter takes one long sample, and
 * Reset restarts.
 */
package org.evvelor;

public interface CFilter {
	static final float dspPI=3.1415927f;
	int  	   Init();
	long  Filter( long data);
	void	   Reset();
	
}
