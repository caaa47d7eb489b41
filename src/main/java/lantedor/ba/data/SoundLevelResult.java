/*
 * Holds one measurement as Size bands of level values, max values and status, plus file, folder,
 * settings and unit data. Every band starts at -100, which getAVGLin in BResult treats as no
 * reading, and status starts at Normal. Getters guard the index range but setters do not, so
 * SetVal, SetMax and SetStatus need an index from 0 to Size-1.
 */
package lantedor.ba.data;

import lantedor.ba.windows.SoundLevel;

public class SoundLevelResult 
{
	public static final int Size = 21;
	
	/**
	 * Rows with this false are left out of every BResult average and delta.
	 */
	public boolean UseForCalculations = true;
	 
	String diffFilter = "#7,MC,1;";
	String windscreen = "#7,WD,0;";
	
	Double table[];
	Double max[];
	SoundLevel.ResultStatus status[];
	
	
	//measurement properties
	String fileName;
	String folder;
	String settings;
	String unitNumber;
	
	public boolean ChangeUseForCalculations()
	{
		UseForCalculations = !UseForCalculations;
		return UseForCalculations;
	}
	
	
	/**
	 * With fix true every '_' in the file name becomes 'M', otherwise every 'M' becomes '_'; a
	 * null name is left alone.
	 */
	public void ChangeStipaFileName(boolean fix)
	{
		try
		{
			if(fileName == null)
				return;
			
			if(fix)
				fileName = fileName.replace("_", "M");
			else
				fileName = fileName.replace("M", "_");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public SoundLevelResult()
	{
		table = new Double[Size];
		max = new Double[Size];
		status = new SoundLevel.ResultStatus[Size];
		
		for(int i = 0 ; i < Size ; i++)
		{
			table[i] = -100.0;
			max[i] = -100.0;
			status[i] = SoundLevel.ResultStatus.Normal;
		}
	}
	
	public void SetVal(double val, int index)
	{
		table[index] = val;
	}
	
	/**
	 * An out-of-range index gives 0, not the -100 marker.
	 */
	public double GetVal(int index)
	{
		if(index < 0 || index >= Size)
			return 0;
		
		return table[index];
	}
	
	public void SetMax(double val, int index)
	{
		max[index] = val;
	}
	
	public double GetMax(int index)
	{
		if(index < 0 || index >= Size)
			return 0;
		
		return max[index];
	}
	
	public void SetStatus(SoundLevel.ResultStatus val, int index)
	{
		status[index] = val;
	}
	
	public SoundLevel.ResultStatus GetStatus(int index)
	{
		if(index < 0 || index >= Size)
			return SoundLevel.ResultStatus.Normal;
		
		if(status[index] == null)
			return SoundLevel.ResultStatus.Normal;
		else
			return status[index];
	}
	
	public void SetFileName(String val)
	{
		fileName = val;
	}
	
	public String GetFileName()
	{
		return fileName;
	}
	
	public void SetSettings(String val)
	{
		settings = val;
	}
	
	public void SetFolder(String val)
	{
		folder = val;
	}
	
	public String GetSettings()
	{
		return settings;
	}
	
	public void SetDiffFilter(String val)
	{
		diffFilter = val;
	}
	
	public String GetDiffFilter()
	{
		return diffFilter;
	}
	
	public void SetWindscreen(String val)
	{
		windscreen = val;
	}
	
	public String GetWindscreen()
	{
		return windscreen;
	}
	
	public void SetUnitNumber(String val)
	{
		unitNumber = val;
	}
	
	public String GetUnitNumber()
	{
		return unitNumber;
	}
	
	/**
	 * Builds 'type #number' from the unit string: the type is the run after the last 'U' and the
	 * number the run after the last 'N', each ending at ',' or ';', and neither loop reads the
	 * final character. For 'UAB,N12;' the type is 'AB', the number '12' and the result 'AB #12';
	 * with no number only the type is returned, and a null unit number gives an empty string.
	 */
	public String GetUnitNumberFormated()
	{
		String result = "";
		
		try
		{
			if(unitNumber == null)
				return result;
			
			String type = "";
			String number = "";
			boolean start = false;
	    	
	    	for(int i = 0 ; i < unitNumber.length()-1 ; i++)
	    	{
	    		String substr = unitNumber.substring(i,i+1);
	    		
	    		if(substr.compareTo("U") == 0)
	    			start = true;
	    		if(substr.compareTo(",") == 0)
	    			start = false;
	    		if(substr.compareTo(";") == 0)
	    			start = false;
	    			
	    		if(start)
	    			type += substr;
	    		if(substr.compareTo("U") == 0)
	    			type = "";
	    	}
	    	
	    	if(type.length() <= 0)
	    		type = "";
	    	
	    	result = type;
	    	
	    	start = false;
	    	for(int i = 0 ; i < unitNumber.length()-1 ; i++)
	    	{
	    		String substr = unitNumber.substring(i,i+1);
	    		
	    		if(substr.compareTo("N") == 0)
	    			start = true;
	    		if(substr.compareTo(",") == 0)
	    			start = false;
	    		if(substr.compareTo(";") == 0)
	    			start = false;
	    			
	    		if(start)
	    			number += substr;
	    		if(substr.compareTo("N") == 0)
	    			number = "";
	    	}
	    	
	    	if(number.length() > 0)
	    		result = type + " #" + number;
	    	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
