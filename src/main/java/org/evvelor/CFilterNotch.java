/*
 * Second-order IIR notch that removes one frequency, 50 by default, from a stream of long samples.
 * Init derives its coefficients from SetDataRate and SetCutFreq, so both must be called first.
 * When the notch is at or above half the rate, Init returns -1 and leaves the coefficients
 * unchanged. Otherwise it clears the two-sample input and output histories, which Filter shifts on
 * each call.
 */
package org.evvelor;

public class CFilterNotch implements CFilter {
	  public  final int MaxNchXLen=2;
	  public  final int MaxNchYLen=2;
	  private double NchXSpace[]=new double[MaxNchXLen]; 
	  private double NchYSpace[]=new double[MaxNchYLen]; 
	  private   double nchA1=0.0f,nchA2=0.0f,nchB1=0.0f,nchB2=0.0f;  	  
	  private float m_fnotchFreq=50.0f;                                  //50hz陷波
	  protected float m_fDataRate;
	  
	  public  void SetDataRate(int fRate)
	  {
		  m_fDataRate = fRate;
	  }
	
	  @Override
	  public void Reset()
	  {
		  Init();
	  }

	  @Override
	  public int Init()   
	  {
		 float  Zz =0.96f;
		 double ZNchA=0.0f;
		 // A notch at or above the Nyquist frequency cannot be placed;
		 // CFilterPowerLineInterference drops filters that return -1 here.
		 if(m_fnotchFreq>= m_fDataRate/2)
	      return -1;
		 double z1x=Math.cos(2*dspPI*m_fnotchFreq/m_fDataRate);
		 
		 // Zeros sit on the unit circle at the notch angle and poles at radius Zz = 0.96. For 50
		 // Hz at 800 samples/s, z1x = cos(pi/8) ≈ 0.924 and ZNchA ≈ 0.96 + 0.0016/3.848 ≈ 0.9604.
		 ZNchA=((1.0F-Zz)*(1.0F-Zz))/(2*(Math.abs(z1x)+1));
		 ZNchA=Zz+ZNchA;
		 double ZNchB=Zz;
		  
		 nchA1=ZNchA;   
		 nchA2=-2*z1x*ZNchA; 
		 nchB1=-2*z1x*ZNchB; 
		 nchB2=Zz*Zz;   
		   
		 for(int i=0;i<MaxNchXLen;i++) NchXSpace[i]=0.0f;  
		 for(int i=0;i<MaxNchYLen;i++) NchYSpace[i]=0.0f;  
		 return 0;   

	  }   
	  
	  
	  @Override
	  public long Filter(long data)
	  {
		    double   temp, x0,xn,xn_1,yn_1,yn_2;   
		        	         	         
		    x0=data;
		    xn=NchXSpace[1];
		    xn_1=NchXSpace[0];
		    
		    
		    yn_1=NchYSpace[0];  
		    yn_2=NchYSpace[1];  
		    
		    // NchXSpace[0] and [1] hold x[n-1] and x[n-2], and NchYSpace does the same for
		    // outputs. So this is A1*(x[n]+x[n-2]) + A2*x[n-1] - B1*y[n-1] - B2*y[n-2]. The double
		    // is kept as feedback and only the return value is truncated.
		    temp = nchA1*(x0+xn)+nchA2*xn_1-
		                 nchB1*yn_1-nchB2*yn_2;
		    
		    NchXSpace[1]=xn_1;
		    NchXSpace[0]=x0;  
		    
		    NchYSpace[1]=NchYSpace[0];
		    NchYSpace[0]=temp;

		    return (long)temp;   
	  	
	  }



	public void SetCutFreq(int NotchFreq) {
		m_fnotchFreq = NotchFreq; 
	}
}
