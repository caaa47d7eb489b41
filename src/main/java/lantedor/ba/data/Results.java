package lantedor.ba.data;

import java.util.ArrayList;

import lantedor.ba.windows.SoundLevel.SoundLevelType;

/**
 * Groups the measurement rows by type. Source, Receiving and Contribution have exactly two
 * positions, 0 and 1. Background and ReverberationTime are single lists.
 */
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
	 * The position arguments below must be 0 or 1, or ArrayList.get throws
	 * IndexOutOfBoundsException.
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
	
	public SoundLevelResult GetMaxAVG(SoundLevelType type, int position)
	{
		if(type == SoundLevelType.Source)
		{
			SoundLevelResult val = getMaxAVG(Source.get(position));
			return val;
		}
		
		if(type == SoundLevelType.Receiving)
		{
			SoundLevelResult val = getMaxAVG(Receiving.get(position));
			return val;
		}
		
		if(type == SoundLevelType.Background)
		{
			SoundLevelResult val = getMaxAVG(Background);
			return val;
		}
		
		// Types without a branch get a blank result with every cell at -100.
		SoundLevelResult val = new SoundLevelResult();
		return val;
	}

	public SoundLevelResult GetAVG(SoundLevelType type, int position) 
	{
		if(type == SoundLevelType.Source)
		{
			SoundLevelResult val = getAVG(Source.get(position));			
			return val;
		}
		
		if(type == SoundLevelType.Receiving)
		{
			SoundLevelResult val = getAVG(Receiving.get(position));
			return val;
		}
		
		if(type == SoundLevelType.Background)
		{
			SoundLevelResult val = getAVG(Background);
			return val;
		}
		
		if(type == SoundLevelType.ReverberationTime)
		{
			// Reverberation time uses the plain mean that skips -100 cells; every other type goes
			// through Averager.
			SoundLevelResult val = getAVGLin(ReverberationTime);
			return val;
		}
		
		if(type == SoundLevelType.ContributionImpactSource)
		{
			SoundLevelResult val = getAVG(Contribution.get(position).ImpactSource);
			return val;
		}
		
		if(type == SoundLevelType.ContributionAirbornReceiving)
		{
			SoundLevelResult val = getAVG(Contribution.get(position).AirborneReceiving);
			return val;
		}
		
		if(type == SoundLevelType.ContributionAirbornSource)
		{
			SoundLevelResult val = getAVG(Contribution.get(position).AirborneSource);
			return val;
		}
		
		SoundLevelResult val = new SoundLevelResult();
		return val;
	}	
	
	/**
	 * For Source and Receiving, each position is averaged first and then the results are averaged.
	 * Each position weighs equally, so 3 rows at position 0 count the same as 1 row at position 1.
	 * Other types use position 0.
	 */
	public SoundLevelResult GetAVG(SoundLevelType type)
	{
		if(type == SoundLevelType.Source)
		{
			ArrayList<SoundLevelResult> list = new ArrayList<>();
			
			// The per-position results keep UseForCalculations true, so all of them enter the
			// second pass.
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
			SoundLevelResult val = getDEL(Source.get(position));
			return val;
		}
		
		if(type == SoundLevelType.Receiving)
		{
			SoundLevelResult val = getDEL(Receiving.get(position));
			return val;
		}
		
		if(type == SoundLevelType.Background)
		{
			SoundLevelResult val = getDEL(Background);
			return val;
		}
		
		if(type == SoundLevelType.ReverberationTime)
		{
			// Here reverberation time goes through Averager.delta like the other types.
			SoundLevelResult val = getDEL(ReverberationTime);
			return val;
		}
		
		if(type == SoundLevelType.ContributionImpactSource)
		{
			SoundLevelResult val = getDEL(Contribution.get(position).ImpactSource);
			return val;
		}
		
		if(type == SoundLevelType.ContributionAirbornReceiving)
		{
			SoundLevelResult val = getDEL(Contribution.get(position).AirborneReceiving);
			return val;
		}
		
		if(type == SoundLevelType.ContributionAirbornSource)
		{
			SoundLevelResult val = getDEL(Contribution.get(position).AirborneSource);
			return val;
		}
		
		SoundLevelResult val = new SoundLevelResult();
		return val;
	}
	
	/**
	 * Always uses position 0, even for Source and Receiving.
	 */
	public SoundLevelResult GetDEL(SoundLevelType type)
	{
		return GetDEL(type, 0);
	}
}
