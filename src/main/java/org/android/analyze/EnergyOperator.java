/*
 * Windowed energy operator. Init allocates a zeroed window of 2*w+1 samples, with w set by
 * SetWindow (3 by default), and must run before Filter. Each Filter call shifts the window and
 * returns the middle sample squared minus oldest times newest.
 */
package org.android.analyze;

/**
 * 
 * 			能量算子
 *
 */
public class EnergyOperator
{
	int[] m_pData;
	int  m_nSize = 7;
	int  m_idxMiddle=3;
	
	  public void SetWindow(int width)
	 {
		 m_idxMiddle = width;
	 }
		 
		 public int Init()   
		 {   
			 if (m_idxMiddle > 0)
			 {
				 m_nSize = m_idxMiddle*2 + 1;
				 m_pData  = new int [m_nSize] ;
				 for(int i=0; i< m_nSize; i++)
				 {
					m_pData[i] = 0;  	 
				 }
				return -1;
			 }
			 return -1;   
		 }   
		 
		 //滤波器重置 
		 public void Reset()   
		 {   
			 
		 }   

		 
		 public int Filter(int data)   
		 {   
			 int temp;
			 int i;
			 
			 // 窗口左移一位,新数据放在末尾
			for(i = 1; i< m_nSize; i++)  
			 {
				m_pData[i-1] = m_pData[i];
			 } 
			m_pData[i-1] = data;
		    // With w = 3 the window holds x[n-6]..x[n], so the result is x[n-3]^2 - x[n-6]*x[n].
		    temp = m_pData[m_idxMiddle] * m_pData[m_idxMiddle] - m_pData[0] * data; 
		    
		    return temp;
		 }
		 
}
