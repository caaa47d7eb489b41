/*
 * Groups the Projects of one named object and finds or creates partitions, rooms and projects by
 * matching their fields. GetProject registers a new Project in this object, using SystemData for a
 * GUID check across all objects and for a file name; GetPartition and GetRoom return new instances
 * without storing them when nothing matches.
 */
package lantedor.ba.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class ProjectObject 
{
	ArrayList<Project> Projects = new ArrayList<>();	
	
	public String ShortLabel = "";
	String Name;
	
	ProjectObject(String _Name)
	{
		Name = _Name;
	}
	
	public String GetName()
	{
		return Name;
	}
	
	public Partition GetPartition(double _Area, String _Description, Room _Source, Room _Receiving)
	{
		for(Project item: Projects)
		{
			if(item.pPartition != null)
			{
				// A partition matches only when description, exact area and both rooms, compared
				// by name and volume, are equal.
				if(item.pPartition.Description.compareTo(_Description) == 0 &&
					item.pPartition.Area == _Area &&
					item.pPartition.Source.CompareTo(_Source) == true &&
					item.pPartition.Receiving.CompareTo(_Receiving) == true)
				{	
					return item.pPartition;
				}
			}
		}
			
		Partition partition = new Partition();
		partition.Area = _Area;
		partition.Description = _Description;
		partition.Receiving = _Receiving;
		partition.Source = _Source;
		
		return partition;
	}
	
	private boolean listRoomsContains(ArrayList<Room> rooms, Room room)
	{
		for(Room r: rooms)
		{				
			if(r.Name.compareTo(room.Name) == 0 &&
				r.Volume == room.Volume)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Collects the distinct rooms, by name and volume, used by this object's partitions, leaving
	 * out the source room of impact projects, then sorts them by name.
	 */
	public ArrayList<Room> Rooms()
	{
		ArrayList<Room> rooms = new ArrayList<>();

		for(Project pr: Projects)
		{
			if(pr.pPartition != null)
			{
				if(pr.pPartition.Source != null &&
					listRoomsContains(rooms, pr.pPartition.Source) == false &&
					pr.IsImpact() == false)
				{
						rooms.add(pr.pPartition.Source);										
				}
						
				if(pr.pPartition.Receiving != null &&
					listRoomsContains(rooms, pr.pPartition.Receiving) == false)
				{
						rooms.add(pr.pPartition.Receiving);										
				}
			}
		}
		
		Collections.sort(rooms);
		
		return rooms;
	}
	
	/**
	 * Searches only the rooms from Rooms(), so a source room used just by an impact project is not
	 * found and a fresh Room is built.
	 */
	public Room GetRoom(String Name, double Volume)
	{		
		ArrayList<Room> rooms = Rooms();
		for(Room r: rooms)
		{				
			if(r.Name.compareTo(Name) == 0 &&
				r.Volume == Volume)
				return r;
		}
		
		Room room = new Room();
		room.Name = Name;
		room.Volume = Volume;
		
		return room;
	}
	
	public Project GetProject(SystemData systemData, String taskName, String type, String norm, String guid)
	{
		
		for(Project item: Projects)
		{
			if(item.pType.GetFullName().compareTo(type) == 0 &&
				item.pNorm.GetFullName().compareTo(norm) == 0 &&
				item.pTaskName.compareTo(taskName) == 0 &&
				item.GetGuid().compareTo(guid) == 0)
			{	
				return item;
			}
		}
		
		// new project		
		Project _project;
		
		//check GUID
		
		for(ProjectObject item: systemData.PObjects)
		{
			for(Project p: item.Projects)
			{
				// A GUID already owned by a project in any object is replaced with a random UUID.
				if(p.GUID.compareTo(guid) == 0)
				{
					guid = UUID.randomUUID().toString();
				}
			}
		}
		
		_project = new Project();
    	// The GUID is set before CheckFileName, which skips projects sharing the current GUID when
    	// testing for clashes.
    	_project.GUID = guid;
    	
    	_project.pFileName = systemData.CheckFileName(taskName, _project, 0);
    	
    	_project.pTaskName = taskName;
    	_project.pType = Project.TaskType.GetType(type);
    	_project.pNorm = Project.Norm.GetNorm(norm);
    	
    	// These three norms and the STIPA type start with one source position; others keep the
    	// Project default.
    	if(_project.pNorm == Project.Norm.ISO140)
    	{
	    	_project.SourcePositionNumber = 1;
    	}
    	
    	if(_project.pNorm == Project.Norm.ISO140UK)
    	{
	    	_project.SourcePositionNumber = 1;
    	}
    	
    	if(_project.pNorm == Project.Norm.GBT19889)
    	{
	    	_project.SourcePositionNumber = 1;
    	}
    	
    	if(_project.pType == Project.TaskType.STIPA)
    	{
	    	_project.SourcePositionNumber = 1;
    	}
    	
    	_project.ObjectName = this.Name;
    	_project.ObjectShortLabel = this.ShortLabel;
    	
    	Projects.add(_project);
		
		return _project;
	}
}
