/*
 * Holds three lists of SoundLevelResult rows (impact source, airborne source and airborne
 * receiving), each with a done flag, and returns their per-band average and delta through the
 * BResult helpers.
 */
package lantedor.ba.data;

import java.util.ArrayList;

public class Contribution extends BResult
{
	public boolean ImpactSourceDone = false;
	public boolean AirborneSourceDone = false;
	public boolean AirborneReceivingDone = false;
	
	/**
	 * Package-visible so Results can pass these lists straight to its own averaging.
	 */
	ArrayList<SoundLevelResult> ImpactSource = new ArrayList<>();
	ArrayList<SoundLevelResult> AirborneSource = new ArrayList<>();
	ArrayList<SoundLevelResult> AirborneReceiving = new ArrayList<>();
		
	public SoundLevelResult GetAirborneReceivingAVG() 
	{
		return getAVG(AirborneReceiving);
	}
	
	public SoundLevelResult GetImpactSourceAVG() 
	{
		return getAVG(ImpactSource);
	}
	
	public SoundLevelResult GetAirborneSourceAVG() 
	{
		return getAVG(AirborneSource);
	}
	
	public SoundLevelResult GetAirborneReceivingDEL() 
	{
		return getDEL(AirborneReceiving);
	}
	
	public SoundLevelResult GetImpactSourceDEL() 
	{
		return getDEL(ImpactSource);
	}
	
	public SoundLevelResult GetAirborneSourceDEL() 
	{
		return getDEL(AirborneSource);
	}
}
