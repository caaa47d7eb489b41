/*
 * Shows language codes in a spinner, each as the code text beside a flag image, using the same
 * custom row for the closed spinner and its drop-down list.
 */
package lantedor.ba.windows;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lantedor.ba.R;

public class SpinnerAdapter extends ArrayAdapter<String> {
	
	Context context;
	  public SpinnerAdapter(Activity context,  int resource, ArrayList list) {
		   super(context, resource, list);
		   this.context = context;		   
		   
		  }
	  
	  @Override
	  public View getDropDownView(int position, View convertView, ViewGroup parent) {
	  // Both the drop-down rows and the selected view go through getCustomView, so they look the
	  // same.
	  return getCustomView(position, convertView, parent);
	  }

	  @Override 
	  public View getView(int position, View convertView, ViewGroup parent) {
	  return getCustomView(position, convertView, parent);
	  }


	  /**
	   * Inflates spinner_flag_row only when no recycled view is given, then sets the text and
	   * picks the flag by exact code match.
	   */
	  public View getCustomView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    if (v == null) {
		      LayoutInflater inflater = LayoutInflater.from(context);
		      v = inflater.inflate(R.layout.spinner_flag_row, parent, false);
		    }

		    Object item = this.getItem(position);
		    if (item != null) {
		      TextView text;
		      text = (TextView) v.findViewById(R.id.text);
		      text.setText(item.toString());
		      // Flag icon for the language code
		      ImageView icon = (ImageView) v.findViewById(R.id.image);
		      // Codes must match exactly and in lower case, so "PL" gets no flag. A code not
		      // listed keeps the image the row already had: its layout default, or the last flag
		      // shown in a recycled row.
		      if(item.toString().compareTo("pl")==0)
		    	  icon.setImageResource(R.drawable.pl);
		      else 
		    	  if(item.toString().compareTo("de")==0)
		    		  icon.setImageResource(R.drawable.de);
		    	  else
		    		  if(item.toString().compareTo("en")==0)
		    			  icon.setImageResource(R.drawable.en);
		    		  else
		    			  if(item.toString().compareTo("it")==0)
		    				  icon.setImageResource(R.drawable.it);
		    			  else
		    				  if(item.toString().compareTo("ru")==0)
		    				  icon.setImageResource(R.drawable.ru);
		    				  else
		    					  if(item.toString().compareTo("es")==0)
		    						  icon.setImageResource(R.drawable.spain);
		    					  else
		    						  if(item.toString().compareTo("zh")==0)
		    							  icon.setImageResource(R.drawable.chiny);
		    }

		    return v;
	  }
}
