/*
 * Removes mains interference by chaining notch filters. The setters for base frequency, data rate
 * (800 by default), harmonic parity and order are only read by Init. Init builds one notch at the
 * base frequency plus selected odd and even harmonics, and drops any that cannot be placed below
 * half the rate. Filter passes each sample through the kept notches in order, and Reset restarts
 * each of them.
 */
package org.evvelor;

public class CFilterPowerLineInterference  implements CFilter{
		/**
		 * These are bit flags tested with &, so BOTH (3) turns on both the odd and even branches
		 * in Init.
		 */
		public static final int FILTER_PLI_POLE_ODD = 1;			///< using odd harmonic
		public static final int FILTER_PLI_POLE_EVEN = 2 ;			///< using even harmonic
		public static final int FILTER_PLI_POLE_BOTH = 3 ;			///< using even and odd harmonic
		
		protected int     m_fDataRate = 800;
		private int 	  m_fBaseFreq = 50;
		private int       m_nPole = FILTER_PLI_POLE_ODD;
		private int       m_nOrder =1;
		     
		private CFilterNotch  [] m_pFilters=null;
		private int 	         m_nFilters=0;
		
		
		public CFilterPowerLineInterference()
		{
	
		}
		@Override
		protected void finalize() throws Throwable {
			if (null == m_pFilters)
			{
				 
			}
			else
			{
				m_pFilters=null;
				m_nFilters = 0;
			}
			super.finalize();
		}
		 
		public  void SetPowerFrequency(int freq)
		{
			m_fBaseFreq = freq;
		}
		 
		public void SetHarmonicPole(int pole)
		{
			m_nPole = pole;
		}
		
		public void SetHarmonicOrder(int order)
		{
			m_nOrder = order;
		}
		
	 
		@Override
		public int Init() {
			int i = 0,idx = 0,nOdd = 0,nEven = 0;

			if (( m_nPole & FILTER_PLI_POLE_ODD)!=0)
			{
				// With order 5 and BOTH, nOdd = 6/2 - 1 = 2 (150, 250 Hz at base 50) and nEven =
				// 5/2 = 2 (100, 200 Hz). That gives 5 notches, ordered 50, 150, 250, 100, 200.
				nOdd = (m_nOrder+1)/2 - 1 ;
			}
			else
			{
				nOdd = 0 ;
			}

			if (( m_nPole & FILTER_PLI_POLE_EVEN)!=0)
			{
				nEven = m_nOrder /2  ;
			}
			else
			{
				nEven = 0 ;
			}

			m_nFilters = 1 + nOdd + nEven ;

			CFilterNotch[] pFiltersTmp = new CFilterNotch[m_nFilters];

			for(i = 0; i< pFiltersTmp.length ; i ++)
			{
			   pFiltersTmp[i]=new	CFilterNotch();			
			}
			m_pFilters = pFiltersTmp ;

			idx=0;

			m_pFilters[idx++].SetCutFreq(m_fBaseFreq);  //基频陷波放在最前面

			for(i= 1 ; i <= nOdd ;i ++)					//插入几次奇次谐波的陷波
			{
				m_pFilters[idx++].SetCutFreq(m_fBaseFreq * (2*i+1)) ;
			}

			for(i = 1 ; i <= nEven ;i ++)			    //插入几次偶次谐波的陷波
			{
				m_pFilters[idx++].SetCutFreq(m_fBaseFreq *(2*i)) ;
			}

			idx=0;
			for(i = 0 ; i < m_nFilters ;i ++)
			{              
			   m_pFilters[i].SetDataRate(m_fDataRate);
			   // This compacts the array in place; idx never passes i, so no entry is overwritten
			   // before it is tested. At rate 400 the 250 and 200 notches fail, leaving 3.
			   if (m_pFilters[i].Init() == 0)			//达到采样率一半的谐波无法陷波，不放入滤波链
				   m_pFilters[idx++] = m_pFilters[i];
			}
			// Entries past m_nFilters stay in the array, but Filter and Reset never reach them.
			m_nFilters = idx;
			return 0;
		}

		@Override
		public void Reset() {
			
			for(int i = 0 ; i < m_nFilters ;i ++)
			{             
			  m_pFilters[i].Reset();
			}
		}
		 
		@Override
		public long Filter(long data) {
			// Before Init, m_nFilters is 0, so samples come back unchanged.
			for(int i = 0 ; i < m_nFilters ;i ++)
			{             
				data = m_pFilters[i].Filter(data);
			}

			return data;
		}


		public void SetDataRate(int fRate) {
			m_fDataRate = fRate;
			
		}


		 

}
