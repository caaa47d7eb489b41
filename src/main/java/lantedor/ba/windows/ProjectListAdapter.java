/*
 * Renders each project key as a list row. The key is resolved to a Project through the start
 * activity, and the row gets a title, a file and object line, a status, a type icon or photo
 * thumbnail, and an export checkbox. Thumbnails are decoded on a background thread, posted back to
 * the UI thread and cached per adapter by project guid, so rows scrolled back into view reuse the
 * bitmap. The ImageView's tag holds the guid being shown, and the loader checks it before drawing
 * into a recycled row.
 */
package lantedor.ba.windows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project;

public class ProjectListAdapter extends ArrayAdapter<String> {
	  protected Context context;
	  private AssManager aManager;
	  /**
	   * Thumbnail cache keyed by project guid; it lives only as long as this adapter, and the
	   * refresh code in MyWatcher builds a new adapter per refresh.
	   */
	  private HashMap<String, Bitmap> photoMap = new HashMap<String, Bitmap>();
	 


	  public ProjectListAdapter(AssManager aM, Context context, int textViewResourceId, String[] objects) {
	    super(context, textViewResourceId, objects);
	    aManager = aM;
	    this.context = context;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  try {
	    View view = convertView;
	    // A new row's layout is chosen from the activity's isLandscape flag.
	    if (view == null) {
	      LayoutInflater inflater = LayoutInflater.from(context);
	      if(aManager.GetStartActivity().isLandscape)
	    	  view = inflater.inflate(R.layout.project_row, parent, false);
	      else
	    	  view = inflater.inflate(R.layout.p_project_row, parent, false);
	    }


	    
	    Object item = this.getItem(position);
	    if (item != null) {
	    	// Items are project keys; an unknown key returns the row as inflated or recycled, with
	    	// none of its fields updated.
	    	final Project p = aManager.GetStartActivity().GetProject(item.toString());
	    	if(p ==null)
	    		return view;
	    	
	    	TextView text;
	    	text = (TextView) view.findViewById(R.id.textView);
	    	
	    	String stName = p.GetTaskName();
	    	// Quotes are stripped from the short label, which is appended in brackets unless it is
	    	// empty or equals the upper-cased name. Name "Hall" with label "\"H1\"" shows "Hall
	    	// [H1]", while label "HALL" adds nothing.
	    	if(p.IsStipaProj(false)) {
	    		String shortLabel = p.ShortLabel.replace("\"", "");
	    		if(stName.toUpperCase().compareTo(shortLabel)!=0 && shortLabel.length()>0)
	    			stName += " [" + shortLabel+"]";
	    	}
	    	
	    	text.setText(stName);
	    	
	    	text = (TextView) view.findViewById(R.id.textView1);
	    	// Second line: the file name in brackets plus five spaces when a file name is set,
	    	// then the object name, plus the object's short label under a rule like the title's.
	    	String stDate = (p.GetFileName().length() >0 ? "["	+ p.GetFileName()+ "]     " :"") + aManager.GetStartActivity().GetObjectName(item.toString());
	    	if(p.IsStipaProj(false)) {
	    		String shortLabel = aManager.GetStartActivity().GetObjectShortLabel(item.toString()).replace("\"", "");
	    		if(shortLabel.compareTo(aManager.GetStartActivity().GetObjectName(item.toString()).toUpperCase())!=0 && shortLabel.length()>0)
	    			stDate += " [" + shortLabel+"]";
	    	}
	    	
	    	text.setText(stDate);
	    	
	    	Project.ProjectStatus pS = p.IsDone();
	    	
	    	if(pS == Project.ProjectStatus.Done)
	    		view.setBackgroundResource(R.drawable.cell_shape_g);
	    	else view.setBackgroundResource(R.drawable.cell_shape);
	    	
	    	text = (TextView) view.findViewById(R.id.textViewStatus);
	    	
	    	// The archive flag overrides the computed status label.
	    	if(p.Archive)
				  text.setText(Labels.Archive);
			  else
				  text.setText(pS.Label());

	    	// Change icon based on the task type
	    	final ImageView icon = (ImageView) view.findViewById(R.id.image);
	    	// Tagging the icon with the guid lets the background loader tell whether this row
	    	// still shows the same project when the bitmap is ready.
	    	icon.setTag(p.GetGuid());
	    	TextView icon_text = (TextView) view.findViewById(R.id.imageText);
	    	
	    	// The type checks are separate ifs; a type matching none of them leaves the icon and
	    	// caption the row already had.
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.wall_b);
	    		icon_text.setText(Labels.STL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.facade);
	    		icon_text.setText(Labels.FacadeL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.impact);
	    		icon_text.setText(Labels.ImpactL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.ball);
	    		icon_text.setText(Labels.ImpRubL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.speaker_b);
	    		icon_text.setText(Labels.StipaL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.distortion);
	    		icon_text.setText(Labels.DistortionL);
	    	}
	    	if(p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName())==0 || p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName())==0) {
	    		icon.setImageResource(R.drawable.reverberation);
	    		icon_text.setText(Labels.ReverberationLabel);
	    	}
	    	
	    	// Rows with photos show the first photo, either from the cache at full icon size or
	    	// loaded from the photo folder in the background.
	    	if(p.GetPhotos().length >0) {
	    		Bitmap bitMap = photoMap.get(p.GetGuid());
	    		final Photo photo = p.GetPhoto(p.GetPhotos()[0]);
    			if(bitMap!=null) {
    				 	ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)icon.getLayoutParams();
    				 	params.width = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.projIconWidth);
    				 	params.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.projIconHeight);
    				 	icon.setLayoutParams(params);
    				 	icon.setImageBitmap(bitMap);
	    			
	    			icon.setOnClickListener(new View.OnClickListener() {
	    				
	    				    @Override
	   	                 public void onClick(View v)
	   	                  {
	    				    	aManager.GetStartActivity().OpenPhoto(photo.Name);
	   	                  }
	    			});
    		} else {

    			// The path is the photo folder plus the photo name and ".jpg"; if the file is
    			// missing, the icon gets no click action.
    			final File fPhoto = new File(aManager.GetStartActivity().GetPhotoFolder()+photo.Name+".jpg");
    			if(fPhoto.exists()){
    				// Load and scale the thumbnail off the UI thread, then cache it
    				new Thread() {
    					public void run() {
							super.run();
							
							Bitmap bitmap = BitmapFactory.decodeFile(fPhoto.getAbsolutePath());
							if(bitmap == null)
								return;
				        	
				        	// Scaled to a quarter per side before caching; for example 4000x3000
				        	// becomes 1000x750.
				        	final Bitmap bitMap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/4, bitmap.getHeight()/4, true);
				        	aManager.GetStartActivity().runOnUiThread(new Runnable() {
				        		public void run() {
				        			try {
				        				
					        		// The bitmap is cached even if the row has moved on to another
					        		// project, so that project's next bind uses the cache.
					        		if(p.GetGuid().equals(icon.getTag())) {
					        		// The size is set here, on the UI thread, and only while the row
					        		// still shows this project.
					        		ViewGroup.LayoutParams params = icon.getLayoutParams();
					        		params.width = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.projIconWidth);
					        		params.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.projIconHeight);
					        		icon.setLayoutParams(params);
				        	        icon.setImageBitmap(bitMap);
					        		}
				        	        
				        	        photoMap.put(p.GetGuid(), bitMap);
				        	       } catch (Exception e) {
				        		    e.printStackTrace();
				        		   }
				        		}
				        	});
				        	
						}
					}.start();
    				
    				icon.setOnClickListener(new View.OnClickListener() {
    					
    					    @Override
    					    public void onClick(View v)
    					    {
    					    	aManager.GetStartActivity().OpenPhoto(photo.Name);
    					    }
    				});
    			} else {
    				icon.setOnClickListener(null);
    			}
    		}
	    	} else {
	    		// Without photos the icon shrinks to a square of the small icon size and gets a
	    		// click listener that does nothing.
	    		int size = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.projIconSmall);
	    	
	    	 	ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)icon.getLayoutParams();
	    	 	params.width = size;
	    	 	params.height = size;
	    	 	icon.setLayoutParams(params);
	    	 	
	    	 	icon.setOnClickListener(new View.OnClickListener() {
	    			
	    			    @Override
	   	                 public void onClick(View v)
	   	                  {
	   	                  }
	    			});
	    	}
	    
	    	RelativeLayout layCheck = (RelativeLayout) view.findViewById(R.id.layCheck);
	    	 final CheckBox pCheck   = (CheckBox) view.findViewById(R.id.pCheckBox);
		      
		      // The export checkbox shows only while export selection is active; INVISIBLE keeps
		      // its space in the row.
		      if(aManager.StatusExport) {  
		    	  layCheck.setVisibility(View.VISIBLE);
		    	  if(p.GetFileName().compareTo("BA18")==0) {
		    		  boolean par = p.IsSelected;
		    	  }
 		          // Clicks flip IsSelected on the Project object from GetProject, so the selection
 		          // is kept there and shown again when the row is rebound.
 		          pCheck.setChecked(p.IsSelected);
		    	  pCheck.setOnClickListener(new View.OnClickListener()  {
			  	   @Override
			  	   public void onClick(View v) 
			  	    {
			  		   p.IsSelected = !p.IsSelected;
			   		   pCheck.setChecked(p.IsSelected);
			    	}
				  });
		      } else {
		    	  layCheck.setVisibility(View.INVISIBLE);
		      }
	    }
	    
	    return view;
		  } catch (Exception e ) {
			  e.printStackTrace();
			  return null;
		  }
		
	  }
}
