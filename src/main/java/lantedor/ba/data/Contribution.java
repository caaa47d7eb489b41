package lantedor.ba.data;

import java.util.ArrayList;

/**
 * Holds the three measurement lists of one contribution. The Done flags are not changed by this
 * class.
 */
public class Contribution extends BResult
{
	public boolean ImpactSourceDone = false;
	public boolean AirborneSourceDone = false;
	public boolean AirborneReceivingDone = false;
	
	ArrayList<SoundLevelResult> ImpactSource = new ArrayList<>();
	ArrayList<SoundLevelResult> AirborneSource = new ArrayList<>();
	ArrayList<SoundLevelResult> AirborneReceiving = new ArrayList<>();
		
	public SoundLevelResult GetAirborneReceivingAVG() 
	{
		SoundLevelResult val = getAVG(AirborneReceiving);		
		return val;
	}
	
	public SoundLevelResult GetImpactSourceAVG() 
	{
		SoundLevelResult val = getAVG(ImpactSource);
		return val;
	}
	
	public SoundLevelResult GetAirborneSourceAVG() 
	{
		SoundLevelResult val = getAVG(AirborneSource);
		return val;
	}
	
	/**
	 * The DEL variants feed the same rows to Averager.delta instead of the average.
	 */
	public SoundLevelResult GetAirborneReceivingDEL() 
	{
		SoundLevelResult val = getDEL(AirborneReceiving);		
		return val;
	}
	
	public SoundLevelResult GetImpactSourceDEL() 
	{
		SoundLevelResult val = getDEL(ImpactSource);
		return val;
	}
	
	public SoundLevelResult GetAirborneSourceDEL() 
	{
		SoundLevelResult val = getDEL(AirborneSource);
		return val;
	}
}
