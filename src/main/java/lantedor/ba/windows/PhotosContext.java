/*
 * Builds the context menu for a long-pressed photo list row with four actions: delete, edit,
 * display and set as representative.
 */
package lantedor.ba.windows;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import lantedor.ba.AssManager;
import lantedor.ba.common.Labels;

public class PhotosContext  implements View.OnCreateContextMenuListener{

AssManager aManager;
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader(); 
		  
		  try {

		    // Each item's id is the row position, so the selection handler can recover the row;
		    // all four share group 2 and are ordered 0 to 3. If menuInfo is not an adapter menu
		    // info the cast throws and the menu stays empty.
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    int position = info.position;
		    ListView lv = (ListView) v;
		    
		    if(lv!=null)
			  {
			    lv.getItemAtPosition(position);
			    menu.add(2 ,  position, 0, Labels.Delete);
			    menu.add(2 ,  position,  1, Labels.Edit);
			    menu.add(2 ,  position,  2, Labels.Display);
			    menu.add(2 ,  position,  3, Labels.SetAsRepresentative);
			  }
		    } catch(Exception e) {
		     
		    } 
		
	}
	
	

public PhotosContext(AssManager aM) {
	aManager = aM;

    }
}
