/*
 * Wires an EditText to debounced list refreshes. Each text change stamps the shared time field and
 * starts a thread that sleeps, then refreshes only if no newer change came in meanwhile. The first
 * SetWatcher rebuilds a project ListView from a query on the typed filter and the archive
 * checkbox; clicking that checkbox also refreshes at once. The second filters a given list of
 * strings into a Spinner and opens it when something matched. UI work is posted to the start
 * activity's UI thread, and the previous watcher is kept in a view tag so calling SetWatcher again
 * replaces it instead of stacking listeners.
 */
package lantedor.ba.windows;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Time;

public class MyWatcher {
AssManager aManager;
/**
 * Last activity stamp shared by both SetWatcher variants, their worker threads and the checkbox
 * handler. It is volatile so the sleeping threads read the latest stamp written from the UI
 * thread.
 */
private volatile long time = 0;

public MyWatcher(AssManager aM) {
	aManager = aM;
}

public void SetWatcher(final EditText eObject,final CheckBox chArchive, final ListView listOfProjects, final boolean isLandscape)
{
	time = Time.GetTime();
	TextWatcher t = new TextWatcher() {
		
	     @Override
	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	     }
	
	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	     }
	
	     @Override
	     public void afterTextChanged(Editable s) {
	    	 time = Time.GetTime();
	    	
	    	// Here this is the anonymous TextWatcher, so the tag keeps pointing at the watcher.
	    	// The removal step below reads that tag on the next SetWatcher call.
	    	eObject.setTag(this);
	    	// Refresh the list only once typing has paused
	    	new Thread() {
	    	    public void run() {
	    	        try {
	    	        	super.run();
	    	            // Each keystroke starts its own thread, and only a thread that wakes more
	    	            // than 500 units after the last stamp refreshes. With stamps at 0 and 800,
	    	            // the first thread checks at about 1000, sees a gap of 200 and skips; the
	    	            // second checks at about 1800, sees 1000 and refreshes.
	    	            sleep(1000);	    	       
	    	        	   // Locking on the EditText serializes this check-and-restamp with other
	    	        	   // waking threads and with the archive checkbox handler.
	    	        	   synchronized (eObject) {
	    	        		   // (Boolean) false boxes to Boolean.FALSE, so the refresh is skipped
	    	        		   // only when the tag is that exact object; the watcher stored as the
	    	        		   // tag passes.
	    	        		   if(Time.GetTime() - time > 500 && eObject.getTag()!=(Boolean) false) {
	    	        			   // The filter text and the checkbox state are read on the UI
	    	        			   // thread when the posted runnable runs, not at the time of the
	    	        			   // check.
	    	        			   aManager.GetStartActivity().runOnUiThread(new Runnable() {
							   public void run() {
								   try {
									   String filter = eObject.getText().toString();
								
								   // A fresh adapter built from the query result replaces the old
								   // one on each refresh.
								   String[] list = aManager.mBase().GetProjectsList(filter, chArchive.isChecked());
								   // Only the row layout id passed in differs between
								   // orientations; ProjectListAdapter picks its row layout again
								   // from the activity's isLandscape when it inflates.
								   if(isLandscape) {	   
 		    				        	 ProjectListAdapter adapter = new ProjectListAdapter(aManager, aManager.GetStartActivity(), R.layout.project_row, list);
		    				            listOfProjects.setAdapter(adapter);
				
								   } else {
									   ProjectListAdapter adapter = new ProjectListAdapter(aManager, aManager.GetStartActivity(), R.layout.p_project_row, list);
		    				            listOfProjects.setAdapter(adapter);
								   }
								   } catch(Exception e) {e.printStackTrace();}				
				    	        	
								}
							});
	    	        		   // Restamping after a refresh makes another thread that wakes within
	    	        		   // 500 units see a small gap and skip, so one pause yields one
	    	        		   // refresh.
	    	        		   time = Time.GetTime();
	    	        		   }
	    	        	   }
	    	            
	    	        } catch (Exception e) {
	    	        	e.printStackTrace();
	    	        }
	    	    }
	    	}.start();
	    	
	     }
	};
	
	
	// A watcher left in the tag by an earlier call is detached first, so repeated calls do not
	// stack listeners on the same EditText.
	TextWatcher tp = (TextWatcher)eObject.getTag();
    if(tp!=null)
   	    eObject.removeTextChangedListener(tp);
  
    eObject.setTag(t);
    eObject.addTextChangedListener(t);
  
    
    // Ticking the archive box refreshes at once, without the delay, using the same query as the
    // text watcher.
    chArchive.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			synchronized (eObject) {
 			   if(eObject.getTag()!=(Boolean) false) {
 				  aManager.GetStartActivity().runOnUiThread(new Runnable() {
						   public void run() {
							   try {
								   String filter = eObject.getText().toString();
							
								   String[] list = aManager.mBase().GetProjectsList(filter, chArchive.isChecked());
								   if(isLandscape) {	   
									  ProjectListAdapter adapter = new ProjectListAdapter(aManager, aManager.GetStartActivity(), R.layout.project_row, list);
									  listOfProjects.setAdapter(adapter);
							
							   } else {
								   ProjectListAdapter adapter = new ProjectListAdapter(aManager, aManager.GetStartActivity(), R.layout.p_project_row, list);
		    				       listOfProjects.setAdapter(adapter);
		    				   } } catch(Exception e) {e.printStackTrace();}				
						}
				  });
 				  // Restamping here suppresses a delayed text refresh that would wake within 500
 				  // units.
 				  time = Time.GetTime();
 			   }
 			} }
		
	});

}


/**
 * Same debounce as above, with a 2000 ms sleep and a 1500 gap, but it filters an in-memory list
 * into a Spinner. The watcher is remembered in the Spinner's tag instead of the EditText's.
 */
public void SetWatcher(final EditText eObject,final Spinner sObject, final List<String> listObject)
{
	time = Time.GetTime();
	TextWatcher t = new TextWatcher() {
		
	     @Override
	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	     }
	
	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	     }
	
	     @Override
	     public void afterTextChanged(Editable s) {
	    	 time = Time.GetTime();
	    	
	    	// In this variant the EditText's tag is cleared, since the watcher lives in the
	    	// Spinner's tag.
	    	eObject.setTag(null);
	    	// Filter the spinner entries only once typing has paused
	    	new Thread() {
	    		// Set by the first posted runnable and read by the second; both run on the UI
	    		// thread in posting order, so the second sees the result.
	    		private boolean isEmpty = true;
	    	    public void run() {
	    	        try {
	    	        	super.run();
	    	            sleep(2000);	    	       
	    	        	   // The lock here is the Spinner, not the EditText.
	    	        	   synchronized (sObject) {
	    	        		   if(Time.GetTime() - time > 1500 && eObject.getTag()!=(Boolean) false) {
	    	        			   aManager.GetStartActivity().runOnUiThread(new Runnable() {
	    	        				   public void run() {
	    	        					   try {
	    	        					   String filter = eObject.getText().toString();
	    	        					   
	    	        					  // The list always starts with an empty entry, so the
	    	        					  // spinner has a blank first choice even when nothing
	    	        					  // matches.
	    	        					  List<String> list = new ArrayList<String>();
		    				        	  list.add("");
		    				 		     
		    				              for (String project : listObject) {
		    				                // Case-insensitive substring match: filter "ab"
		    				                // against "Abc" and "xyz" gives ["", "Abc"]; an empty
		    				                // filter matches every entry.
		    				                if (project.toUpperCase().contains(filter.toUpperCase())) {
		    				                  list.add(project);
		    				                  isEmpty = false;
		    				                }
		    				              }
		    				              
		    				             String [] listArray = new String[list.size()]; 
		    				              for (int i = 0; i < list.size(); i++)
		    				            	  listArray[i] = list.get(i);
		    				             
		    				              ArrayAdapter<String> adapter = new  ArrayAdapter<String>(aManager.GetStartActivity(),android.R.layout.simple_spinner_item, list);
	  		    				          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    				              sObject.setAdapter(adapter);
		    				             
		    				             } catch(Exception e) {e.printStackTrace();} 
								}
					      });
	    	        			   
	    	        			   // Opening the spinner is posted as a second runnable, after the
	    	        			   // one that sets the new adapter.
	    	        			   sleep(100);
	    	        			   aManager.GetStartActivity().runOnUiThread(new Runnable() {
	    	        				   public void run() {
	    	        					   try {
	    	        					  // The spinner opens only when at least one real entry
	    	        					  // matched, not for the blank entry alone.
	    	        					  if(!isEmpty)
	    	        						  sObject.performClick();  
			    				              } catch(Exception e) {e.printStackTrace();} 
		    	        				   }
							      });
	    	        		   
	    	        		   time = Time.GetTime();
	    	        		   }
	    	        	   }
	    	            
	    	        } catch (Exception e) {
	    	        	e.printStackTrace();
	    	        }
	    	    }
	    	}.start();
	    	
	     }
	};
	
	
	// The previous watcher is read from the Spinner's tag but removed from the EditText it was
	// attached to.
	TextWatcher tp = (TextWatcher)sObject.getTag();
    if(tp!=null)
   	    eObject.removeTextChangedListener(tp);
  
    sObject.setTag(t);
    eObject.addTextChangedListener(t);

}

}
