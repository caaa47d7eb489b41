/*
 * Describes a partition between a source and a receiving Room with its area, area calculation text
 * and description; ProjectObject fills these package fields directly.
 */
package lantedor.ba.data;

public class Partition 
{
	double Area = 10;
	String AreaCalculation = "";
	String Description = "";
	Room Source = new Room();
	Room Receiving = new Room();
	
	public Room GetSource()
	{
		return Source;
	}
	
	public Room GetReceiving()
	{
		return Receiving;
	}
	
	public double GetArea()
	{
		return Area;
	}
	
	public void SetAreaCalculation(String areaCalculation)
	{
		AreaCalculation = areaCalculation;
	}
	
	public String GetAreaCalculation()
	{
		return AreaCalculation;
	}
	
	public String GetDescription()
	{								
		return Description;
	}
	
}
