/*
 * Fourth-order IIR band-pass filter for integer samples. setSampleRate and SetCutFreq only store
 * values, 0.5 to 100 by default. Init reads them to compute the five coefficients and zero the
 * history, so it must run after them and again after any change. Filter then processes one sample
 * per call, keeping the last four inputs and outputs in fields.
 */
package org.android.analyze;

/**
 * 
 * 			带通滤波器
 *
 */
public class BandPassFilter
{
	private static final float dspPI=3.14159f;
	double bpA1 = 0,bpB1 = 0,bpB2 = 0,bpB3 = 0,bpB4 = 0;
		 double Xp0,Xp1,Xp2,Xp3;
		 double Yp0,Yp1,Yp2,Yp3; 
		 float m_fDataRate;
		 float m_fbpLowFreq = 0.5f;
		 float m_fbpHiFreq = 100f;
		 public void SetCutFreq(float LowFreq,float HiFreq )
		 {
			 m_fbpLowFreq = LowFreq;
			 m_fbpHiFreq  = HiFreq; 
		 }
		 public int Init()   
		 {   
		 double DD,EE;   
		 // DD is the cotangent of pi times the bandwidth over the sample rate. EE is twice the
		 // cosine of the sum term over the cosine of the difference term, which carries the band's
		 // centre.
		 DD = 1/Math.tan(dspPI*(m_fbpHiFreq - m_fbpLowFreq)/(m_fDataRate));   
		 EE = 2*Math.cos((m_fbpHiFreq + m_fbpLowFreq)* dspPI/(m_fDataRate))/Math.cos((m_fbpHiFreq - m_fbpLowFreq)*dspPI/(m_fDataRate));  
		 
		 // 固定的滤波器设计常数
		 double d0 = 1.4313875436782837;
		 double e0 = 1/(DD*DD + 1.4256244897842407*DD + 1.5162025690078735);
		 bpA1 = d0 * e0;  
		 
		 bpB1 = ((DD*DD*2*EE + 1.4256244897842407*DD*EE))*e0;   
		 bpB2 = ((DD*DD*2+ DD*DD*EE*EE - 3.032405138015747))*e0;   
		 bpB3 = ((1.4256244897842407*DD*EE - 2*EE*DD*DD))*e0;   
		 bpB4 = ((DD*DD - 1.4256244897842407*DD + 1.5162025690078735))*e0;   
		     
		 Yp3 = 0.0f;   
		 Yp2 = 0.0f;   
		 Yp1 = 0.0f;   
		 Yp0 = 0.0f;   
		 Xp3 = 0.0f;   
		 Xp2 = 0.0f;   
		 Xp1 = 0.0f;   
		 Xp0 = 0.0f;   
		 return 0;   

		 }   
		 
		 //滤波器重置 
		 public void Reset()   
		 {   
		 Init();   
		 }   

		 
		 public int Filter(int data)   
		 {   
		 int temp;   
		             
		 // Xp0 to Xp3 hold the previous four inputs, newest first, so the numerator is x[n] -
		 // 2x[n-2] + x[n-4]. The output is cut to int before it is stored as feedback.
		 temp = (int )(bpA1*(data - 2*Xp1 + Xp3) + (bpB1*Yp0) - (bpB2*Yp1) - (bpB3*Yp2) - (bpB4*Yp3));   
		         
		 Xp3 = Xp2;   
		 Xp2 = Xp1;   
		 Xp1 = Xp0;   
		 Xp0 = data;   
		  
		 Yp3 = Yp2;   
		 Yp2 = Yp1;   
		 Yp1 = Yp0;   
		 Yp0 = temp;   
		  
		 return temp;   
		 }
		 public void setSampleRate(int fRate)
		 {
			 m_fDataRate = fRate;
		 }
}
