/*
 * Plain holder for a photo's name, local path, label and description.
 */
package lantedor.ba.data;

public class Photo 
{
	public String Name = "";
	public String LocalPath = "";
	public String Label = "";
	public String Description = "";
}
