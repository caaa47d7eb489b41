/*
 * Stores the measurement rows of one task by kind: two source and two receiving position lists
 * with matching done flags, background and reverberation lists, and two Contribution sets. GetAVG,
 * GetMaxAVG and GetDEL pick the list from a SoundLevelType and a position and hand it to the
 * BResult helpers; an unmatched type yields a new result with every band at -100.
 */
package lantedor.ba.data;

import java.util.ArrayList;

import lantedor.ba.windows.SoundLevel.SoundLevelType;

public class Results extends BResult
{
	public boolean ReverberationTimeDone = false;
	public boolean BackgroundSoundLevelDone = false;
	
	ArrayList<ArrayList<SoundLevelResult>> Source;
	public ArrayList<Boolean> SourceSoundLevelDone;
	
	ArrayList<ArrayList<SoundLevelResult>> Receiving;
	public ArrayList<Boolean> ReceivingSoundLevelDone;
	
	ArrayList<SoundLevelResult> Background;
	ArrayList<SoundLevelResult> ReverberationTime;
	
	public ArrayList<Contribution> Contribution;
	
	/**
	 * Source, Receiving and Contribution each get exactly two entries, so a position must be 0 or
	 * 1, or get throws IndexOutOfBoundsException.
	 */
	public Results()
	{
		Source = new ArrayList<>();
		Source.add(new ArrayList<SoundLevelResult>());
		Source.add(new ArrayList<SoundLevelResult>());
		
		SourceSoundLevelDone = new ArrayList<>();
		SourceSoundLevelDone.add(false);
		SourceSoundLevelDone.add(false);

		Receiving = new ArrayList<>();
		Receiving.add(new ArrayList<SoundLevelResult>());
		Receiving.add(new ArrayList<SoundLevelResult>());
		
		ReceivingSoundLevelDone = new ArrayList<>();
		ReceivingSoundLevelDone.add(false);
		ReceivingSoundLevelDone.add(false);
		
		Background = new ArrayList<>();
		
		ReverberationTime = new ArrayList<>();
		
		Contribution = new ArrayList<>();
		Contribution.add(new Contribution());
		Contribution.add(new Contribution());
	}
	
	/**
	 * Only source, receiving and background are handled here, and position matters only for the
	 * first two.
	 */
	public SoundLevelResult GetMaxAVG(SoundLevelType type, int position)
	{
		if(type == SoundLevelType.Source)
		{
			return getMaxAVG(Source.get(position));
		}
		
		if(type == SoundLevelType.Receiving)
		{
			return getMaxAVG(Receiving.get(position));
		}
		
		if(type == SoundLevelType.Background)
		{
			return getMaxAVG(Background);
		}
		
		return new SoundLevelResult();
	}

	public SoundLevelResult GetAVG(SoundLevelType type, int position) 
	{
		if(type == SoundLevelType.Source)
		{
			return getAVG(Source.get(position));
		}
		
		if(type == SoundLevelType.Receiving)
		{
			return getAVG(Receiving.get(position));
		}
		
		if(type == SoundLevelType.Background)
		{
			return getAVG(Background);
		}
		
		// Reverberation time uses the linear mean that skips -100 bands, whereas the level lists
		// go through Averager.
		if(type == SoundLevelType.ReverberationTime)
		{
			return getAVGLin(ReverberationTime);
		}
		
		if(type == SoundLevelType.ContributionImpactSource)
		{
			return getAVG(Contribution.get(position).ImpactSource);
		}
		
		if(type == SoundLevelType.ContributionAirbornReceiving)
		{
			return getAVG(Contribution.get(position).AirborneReceiving);
		}
		
		if(type == SoundLevelType.ContributionAirbornSource)
		{
			return getAVG(Contribution.get(position).AirborneSource);
		}
		
		return new SoundLevelResult();
	}	
	
	/**
	 * For source and receiving, averages each position first and then averages those per-position
	 * results with the static BResult.GetAVG; each such result keeps UseForCalculations true, so
	 * both positions count. Other types fall back to position 0.
	 */
	public SoundLevelResult GetAVG(SoundLevelType type)
	{
		if(type == SoundLevelType.Source)
		{
			ArrayList<SoundLevelResult> list = new ArrayList<>();
			
			for(int i=0 ; i<Source.size() ; i++)
				list.add(GetAVG(type, i));
			
			return GetAVG(list);
		}
		
		if(type == SoundLevelType.Receiving)
		{
			ArrayList<SoundLevelResult> list = new ArrayList<>();
			
			for(int i=0 ; i<Receiving.size() ; i++)
				list.add(GetAVG(type, i));
			return GetAVG(list);
		}
		
		return GetAVG(type, 0);
	}
	
	public SoundLevelResult GetDEL(SoundLevelType type, int position)
	{
		if(type == SoundLevelType.Source)
		{			
			return getDEL(Source.get(position));
		}
		
		if(type == SoundLevelType.Receiving)
		{
			return getDEL(Receiving.get(position));
		}
		
		if(type == SoundLevelType.Background)
		{
			return getDEL(Background);
		}
		
		if(type == SoundLevelType.ReverberationTime)
		{
			// Unlike GetAVG, the delta of reverberation time goes through Averager like the other
			// lists.
			return getDEL(ReverberationTime);
		}
		
		if(type == SoundLevelType.ContributionImpactSource)
		{
			return getDEL(Contribution.get(position).ImpactSource);
		}
		
		if(type == SoundLevelType.ContributionAirbornReceiving)
		{
			return getDEL(Contribution.get(position).AirborneReceiving);
		}
		
		if(type == SoundLevelType.ContributionAirbornSource)
		{
			return getDEL(Contribution.get(position).AirborneSource);
		}
		
		return new SoundLevelResult();
	}
	
	/**
	 * Always uses position 0, so source, receiving and contribution deltas here cover the first
	 * position only.
	 */
	public SoundLevelResult GetDEL(SoundLevelType type)
	{
		return GetDEL(type, 0);
	}
}
