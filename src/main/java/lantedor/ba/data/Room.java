/*
 * A named room with a volume and its volume calculation text; CompareTo tests equality on name and
 * exact volume, while compareTo orders rooms by name alone for sorting.
 */
package lantedor.ba.data;

public class Room implements Comparable
{
	String Name = "";
	double Volume = 25;
	String VolumeCalculation = "";
	
	public boolean CompareTo(Room room)
	{										
		if(Name.compareTo(room.Name) == 0 &&
				Volume == room.Volume)
			return true;
		
		return false;
	}
	
	public String GetName()
	{
		return Name;
	}
	
	public double GetVolume()
	{
		return Volume;
	}
	
	public String GetVolumeCalculation()
	{
		return VolumeCalculation;
	}
	
	public void SetVolumeCalculation(String volumeCalculation)
	{
		VolumeCalculation = volumeCalculation;
	}
	
	
	@Override
	public int compareTo(Object arg) {
		
		try
		{
			Room room = (Room) arg;
			return Name.compareTo(room.Name);
		}
		catch(Exception e)
		{}
		
		return 0;
	}
}
