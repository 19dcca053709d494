package org.android.analyze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class EcgAnalyzeTest {
	/** a 15 s, 200 Hz recording with a spike at each position (1000 high, or the height given), its peaks found and HR counted */
	private static int[] Spikes(EcgAnalyze a, int[] pos, int... height) {
		int[] data = new int[3000];
		a.initAnalysis(200, data.length);
		for (int i = 0; i < pos.length; i++) {
			data[pos[i]] = i < height.length ? height[i] : 1000;
			data[pos[i] + 1] = data[pos[i]] / 2;
			// mpeakPos is static, so every instance and test shares it. Entries past pos.length
			// keep what earlier calls wrote.
			EcgAnalyze.mpeakPos[i] = pos[i];
		}
		a.num = pos.length;
		a.calculateHR(data.length);
		return data;
	}

	@Test
	public void heartRateAndRhythmVariationCountEveryRRInterval() {
		EcgAnalyze a = new EcgAnalyze();
		Spikes(a, new int[] { 300, 400, 550, 750, 870 });
		// At 200 Hz, 150 samples is 0.75 s, and 60 / 0.75 = 80 beats per minute.
		assertEquals(80, a.HR);	// RR 100, 150, 200, 120: 150 is the median's
		Spikes(a, new int[] { 300, 400, 500, 600, 800 });
		a.GetRRcvValue();
		assertEquals(0.5, a.m_cvValue, 0.001);	// RR 100, the last interval 100 longer
	}

	@Test
	public void eachBeatShapeHasItsOwnMeanWave() {
		EcgAnalyze a = new EcgAnalyze();
		int[] data = Spikes(a, new int[] { 300, 400, 500, 600, 700 }, 1000, 1000, 100, 1000, 1000);
		// The cluster positions must match the spike positions given to Spikes above.
		a.vCluster.add(new Vector<Integer>(Arrays.asList(300, 400, 600, 700)));
		a.vCluster.add(new Vector<Integer>(Arrays.asList(500)));
		a.GetPowerValue(data);
		// 0.01 is the square of 100 / 1000, the small beat's height against the others'.
		assertEquals(0.01, a.m_maxpowerRatio, 0.001);
		// the small beat is too weak to be a beat: dropped from the peaks
		a.GetPickPower(data);
		// mpickCount is static like mpeakPos.
		assertEquals(4, EcgAnalyze.mpickCount);
		assertArrayEquals(new int[] { 300, 400, 600, 700 }, Arrays.copyOf(EcgAnalyze.mpeakPos, 4));
	}

	@Test
	public void aNewAnalysisDoesNotKeepTheLastOnesResult() {
		EcgAnalyze a = new EcgAnalyze();
		int[] data = Spikes(a, new int[] { 300, 450, 600, 690, 900, 1050, 1200 });
		a.RhythmAnalysis(data, false, data.length);
		// The beat at 690 comes 90 samples after 600, where the others are 150 apart.
		assertEquals(3, a.RAresult);	// a premature beat
		data = Spikes(a, new int[] { 300, 450, 600, 750, 900, 1050, 1200 });
		a.RhythmAnalysis(data, false, data.length);
		assertEquals(2, a.RAresult);	// regular
		// The same instance is reused, so this checks the count from the first run was cleared.
		assertEquals(0, a.m_preBeatCount);
	}

	@Test
	public void energyOperatorTakesTheMiddleOfASymmetricWindow() {
		EnergyOperator e = new EnergyOperator();
		// A window of 3 takes 3 samples on each side, so output lags input by 3 samples.
		e.SetWindow(3);
		e.Init();
		e.Filter(2);
		e.Filter(0);
		e.Filter(0);
		assertEquals(4, e.Filter(0));	// 2 is three samples back, in the middle of 7
	}
}
