/*
 * Builds the context menu for a long-pressed project list row with two actions, delete and export.
 */
package lantedor.ba.windows;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import lantedor.ba.AssManager;
import lantedor.ba.common.Labels;

public class ProjectsContext implements View.OnCreateContextMenuListener{
	
AssManager aManager;
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader(); 
		  
		  try {

		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    int position = info.position;
		    ListView lv = (ListView) v;
		    
		    if(lv!=null)
			  {
			    lv.getItemAtPosition(position);
			    // The item id carries the row position, and group 1 sets these items apart from
			    // the photo menu's group 2. If menuInfo is not an adapter menu info, the cast
			    // throws and the menu stays empty.
			    menu.add(1 ,  position, 0, Labels.Delete);
			    menu.add(1 ,  position,  1, Labels.ExportProject);
			  }
		    } catch(Exception e) {
		     
		    } 
		
	}
	
	

public ProjectsContext(AssManager aM) {
	aManager = aM;

    }
}
