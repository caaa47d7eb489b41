/*
 * Per-band statistics over lists of SoundLevelResult rows: each method makes a new
 * SoundLevelResult, whose bands start at -100, and fills each band from the same band of the rows
 * marked UseForCalculations. Plain averages and deltas go through Averager, while getAVGLin
 * averages directly and treats -100 as an empty reading.
 */
package lantedor.ba.data;

import java.util.ArrayList;

import lantedor.ba.calculation.Averager;

public abstract class BResult
{
	/**
	 * Arithmetic mean per band that skips -100 entries; for band values 30, 40 and -100 the sum is
	 * 70 over a count of 2, giving 35.
	 */
	protected SoundLevelResult getAVGLin(ArrayList<SoundLevelResult> list) 
	{
		SoundLevelResult result = new SoundLevelResult();
				
		// calculate average of the data
		for(int col = 0 ; col < result.table.length ; col++)
		{
			double sum = 0;
			int count = 0;
				
			for(int row = 0 ; row < list.size() ; row++)
			{
				if(list.get(row).UseForCalculations && list.get(row).table[col] != -100)
				{
					sum += list.get(row).table[col];
					count++;
				}
			}
			
			// A band with no usable rows stays at the -100 marker instead of dividing by zero.
			if(count == 0)
				result.table[col] = -100.0;
			else
				result.table[col] = sum / count;
		}
		
		return result;
	}
	
	/**
	 * Feeds each usable row's max band into Averager and stores the outcome in the table band of
	 * the new result.
	 */
	protected SoundLevelResult getMaxAVG(ArrayList<SoundLevelResult> list) 
	{
		
		SoundLevelResult result = new SoundLevelResult();

		
		// calculate average of the data (Maximum data)
		for(int col = 0 ; col < result.max.length; col++)
		{
			Averager avgr = new Averager();
			for(int row = 0 ; row < list.size() ; row++)
			{
				if(list.get(row).UseForCalculations == true)
					avgr.addValue(list.get(row).max[col]);
			}
				
			result.table[col] = avgr.avgValue();
		}
		
		return result;
	}
	
	protected SoundLevelResult getAVG(ArrayList<SoundLevelResult> list) 
	{		
		return GetAVG(list);		
	}
	
	
	public static SoundLevelResult GetAVG(ArrayList<SoundLevelResult> list) 
	{
		
		SoundLevelResult result = new SoundLevelResult();

		
		// calculate average of the data
		for(int col = 0 ; col < result.table.length; col++)
		{
			Averager avgr = new Averager();
			for(int row = 0 ; row < list.size() ; row++)
			{
				if(list.get(row).UseForCalculations == true)
					avgr.addValue(list.get(row).table[col]);
			}
				
			result.table[col] = avgr.avgValue();
		}
		
		return result;
	}
	
	protected SoundLevelResult getDEL(ArrayList<SoundLevelResult> list) 
	{
		
		SoundLevelResult result = new SoundLevelResult();

		
		// calculate delta of the data
		for(int col = 0 ; col < result.table.length; col++)
		{
			Averager avgr = new Averager();
			for(int row = 0 ; row < list.size() ; row++)
			{
				if(list.get(row).UseForCalculations == true)
					avgr.addValue(list.get(row).table[col]);
			}
				
			result.table[col] = avgr.delta();
		}
		
		return result;
	}
}
