/*
 * Keeps the list of ProjectObjects and hands out names: objects looked up or created by name,
 * default 'BA' file names and sanitised, clash-free project file names.
 */
package lantedor.ba.data;

import java.util.ArrayList;
import java.util.Date;

public class SystemData 
{
	ArrayList<ProjectObject> PObjects = new ArrayList<>();
	
	Date LastModificationDate;
	
	public ProjectObject GetProjObject(String Name)
	{
		for(ProjectObject projectObject: PObjects)
		{
			if(projectObject.Name.compareTo(Name) == 0)
				return projectObject;
		}
		
		// An empty name is returned only when an existing object carries it; otherwise no object
		// is created and null comes back.
		if(Name.length() == 0)
			return null;
		
		ProjectObject obj = new ProjectObject(Name);
		
		PObjects.add(obj);
		
		return obj;
	}
	
	public String CreateFileName()
	{
		return createFileName(1);
	}
	
	/**
	 * Tries BA1, BA2 and so on, rescanning every project for each index until one is unused.
	 */
	private String createFileName(int Index)
	{
		for(ProjectObject projectObject: PObjects)
		{
			for(Project p: projectObject.Projects)
			{
				if(p.pFileName.compareTo("BA" + Index) == 0)
					return createFileName(Index + 1);
			}
		}
	
		return "BA" + Index;
	}
	
	
	/**
	 * Keeps ASCII letters, digits and '_', replacing other characters by '_', and cuts the name to
	 * eight characters. On a clash with another project's name it retries with a counter in the
	 * last places, so 'Hall A' becomes 'Hall_A', then 'Hall_A01', then 'Hall_A02'. An empty name
	 * becomes the count.
	 */
	public String CheckFileName(String fileName, Project currentObject, int count)
	{
		if(fileName.length() == 0)
		{
			fileName = "" + count;
		}
		
		for(int i = 0 ; i< fileName.length() ; i++)
		{
			char c = fileName.charAt(i);
			
			boolean fileNameChar = false;
			
			
	    	if(c >= 'a' && c <= 'z') fileNameChar = true;
	    	if(c >= 'A' && c <= 'Z') fileNameChar = true;
	    	if(c >= '0' && c <= '9') fileNameChar = true;
	    	if(c == '_') fileNameChar = true;
	    	
	    	if(!fileNameChar)
	    		fileName = fileName.replace(c, '_');
		}
		
		if(fileName.length() > 8)
			fileName = fileName.substring(0, 8);
		
		if(count > 0)
		{
			String string = "" + count;
			for(int i = fileName.length() ; i < 8 ; i++)
				fileName += "0";
			
			fileName = fileName.substring(0,8-string.length());
			fileName += string;
		}
		
		for(ProjectObject projectObject: PObjects)
		{
			for(Project p: projectObject.Projects)
			{
				if(p.GetGuid().compareTo(currentObject.GetGuid()) == 0)
					continue;
				if(p.pFileName.compareTo(fileName) == 0)
				{
					return CheckFileName(fileName, currentObject, count + 1);
				}
			}
		}
		
		return fileName;
	}
}
