/*
 * Checks that at 200 Hz the 50 Hz and 100 Hz notches together still strip a 50 Hz tone from a
 * constant level.
 */
package org.evvelor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CFilterPowerLineInterferenceTest {
	@Test
	public void aHarmonicAtHalfTheSampleRateLeavesTheOtherNotchesWorking() {
		CFilterPowerLineInterference f = new CFilterPowerLineInterference();
		f.SetDataRate(200);
		f.SetHarmonicOrder(2);
		f.SetHarmonicPole(CFilterPowerLineInterference.FILTER_PLI_POLE_BOTH);	// 50 Hz and 100 Hz
		f.Init();
		long out = 0;
		for (int i = 0; i < 400; i++)
			out = f.Filter(1000 + (i % 2 == 0 ? 0 : i % 4 == 1 ? 500 : -500));	// a level with 50 Hz on it
		assertEquals(1000, out, 10);
	}
}
