/*
 * Renders device names as list rows showing connection state, last result, battery and signal.
 * Each row is first reset to disconnected defaults, then updated when the manager reports the
 * device, or the current drone connection, as connected. Signal strengths and results come from
 * two maps the caller passes in, looked up by device name on each bind, so the caller's later
 * changes to those maps show on the next redraw.
 */
package lantedor.ba.windows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.common.UnitInfo;

public class SystemListAdapter extends ArrayAdapter<String> {
  protected Context context;
  private AssManager aManager;
  /**
   * Signal strength per device name, shown as a percentage.
   */
  private HashMap<String , Integer> connectionRSSIMap;
  /**
   * Last result text per device name.
   */
  private HashMap<String , String> splResultMap;

  public SystemListAdapter(AssManager aM, Context context, int textViewResourceId, String[] objects, HashMap<String , Integer> RSSIMap, HashMap<String , String> resultsMap) {
    super(context, textViewResourceId, objects);
    aManager = aM;
    this.context = context;
    connectionRSSIMap = RSSIMap;
    splResultMap = resultsMap;
    
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      if(aManager.GetStartActivity().isLandscape)
    	  view = inflater.inflate(R.layout.system_row, parent, false);
      else
	      view = inflater.inflate(R.layout.p_system_row, parent, false);
      ImageView layoutIcon = (ImageView) view.findViewById(R.id.image);
      // The layout's original icon is saved in the view's own tag under R.id.image, so a recycled
      // row can be reset before the drone check below.
      layoutIcon.setTag(R.id.image, layoutIcon.getDrawable());
    }

    Object item = this.getItem(position);
    if (item != null) {
	      TextView text = (TextView) view.findViewById(R.id.textView);
	      text.setText(item.toString());
	      
	      RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.row); 
	      
	      TextView textStatus = (TextView) view.findViewById(R.id.textView1);
	      // Each bind starts from disconnected defaults, because recycled rows may still hold
	      // another device's state.
	      textStatus.setText(Labels.Disconnected);
	      ((TextView) view.findViewById(R.id.textViewResult)).setText("");
	      ((ImageView) view.findViewById(R.id.imageBattery)).setVisibility(View.INVISIBLE);
	     
	      rowLayout.setBackgroundResource(R.drawable.cell_shape_button);
	      
	      UnitInfo uInfo = aManager.GetUnitInfo(item.toString());
	      if(aManager.IsConnectedDevice(item.toString())) {
	    	  textStatus = (TextView) view.findViewById(R.id.textView1);
	  	      textStatus.setText(Labels.Connected);
	  	      
	  	      rowLayout.setBackgroundResource(R.drawable.cell_shape_s1);
	  	      TextView textResult = (TextView) view.findViewById(R.id.textViewResult);
		      
	  	      if (splResultMap.get(item.toString())!=null) {
  	        	 String res = splResultMap.get(item.toString()).toString();
  	        	 // Decimal separators follow the activity's choice: "12,5" becomes "12.5" when the
  	        	 // point is used, and "12.5" becomes "12,5" otherwise.
  	        	 textResult.setText(aManager.GetStartActivity().pointIsDecimalSeparator() ? res.replace(",", ".") : res.replace(".", ","));
	  	      } else  { 
	  	    	textResult.setText("");
	  	      }
	  	      
	  	   ImageView imageStatus_3 = (ImageView) view.findViewById(R.id.imageBattery); 
 	      // Battery icon by level: 1–30 yellow empty, 31–45 one bar, 46–65 two, 66–85 three, 86
 	      // and up five; 0 or less hides it. For example, 50 selects ico_battery_2.
 	      if(uInfo.battery >0) {
 	    	imageStatus_3.setVisibility(View.VISIBLE);
			if(uInfo.battery <31)
				imageStatus_3.setImageResource(R.drawable.ico_battery_0_yellow);
			else if(uInfo.battery<46)
				imageStatus_3.setImageResource(R.drawable.ico_battery_1);
			else if(uInfo.battery<66)
				imageStatus_3.setImageResource(R.drawable.ico_battery_2);
			else if(uInfo.battery<86)
				imageStatus_3.setImageResource(R.drawable.ico_battery_3);
			else 
				imageStatus_3.setImageResource(R.drawable.ico_battery_5);
		} else imageStatus_3.setVisibility(View.INVISIBLE);
	  	      
	      }
	      
	      // The current drone connection gets the same connected look and result, but no battery
	      // icon.
	      if(aManager.IsConnectedDrone() && item.toString().compareTo(aManager.GetCurentDroneConnectionName())==0) {
	    	  textStatus = (TextView) view.findViewById(R.id.textView1);
	  	      textStatus.setText(Labels.Connected);
	  	      
	  	      rowLayout.setBackgroundResource(R.drawable.cell_shape_s1);
	  	      TextView textResult = (TextView) view.findViewById(R.id.textViewResult);
		      if (splResultMap.get(item.toString())!=null) {
  	        	 String res = splResultMap.get(item.toString()).toString();
  	        	 textResult.setText(aManager.GetStartActivity().pointIsDecimalSeparator() ? res.replace(",", ".") : res.replace(".", ","));
	  	      } else  { 
	  	    	textResult.setText("");
	  	      }
	  	      
	      }
	      
	      TextView rssiStatus =(TextView) view.findViewById(R.id.textViewRssi);
	      ImageView imageStatus = (ImageView) view.findViewById(R.id.imageRssi); 
	      
	      // A device missing from the map shows 0%.
	      if(connectionRSSIMap.get(item.toString())!=null)
	      {
	    	  rssiStatus.setText(connectionRSSIMap.get(item.toString()).toString() + "%");
	      	  
	      } else {
	    	  rssiStatus.setText("0%");
	      }
	      
	      // Connected devices show their unit label instead of the signal strength
	      if(aManager.IsConnectedDevice(item.toString())) { 
		    // For a connected device the signal text is replaced by the unit label and the signal
		    // image is hidden.
		    imageStatus.setVisibility(View.INVISIBLE);
		    rssiStatus.setVisibility(View.VISIBLE);
		    rssiStatus.setText(uInfo.UnitLabel);	      	
	      } else {
		    rssiStatus.setVisibility(View.VISIBLE);
		    imageStatus.setVisibility(View.VISIBLE);
		    
	      }
	      
	      ImageView rowIcon = (ImageView) view.findViewById(R.id.image);
	      // Restoring the saved drawable first undoes a drone icon left by an earlier row.
	      rowIcon.setImageDrawable((Drawable) rowIcon.getTag(R.id.image));
	      // Names containing "SP 700" get the drone icon. Other rows get the layout's icon back.
	      if(item.toString().contains("SP 700"))
		   {      
	    	  ImageView icon;
	    	  icon = (ImageView) view.findViewById(R.id.image);	    
	    	  icon.setImageResource(R.drawable.dron);
	    	 
			   }	  
	      
    }
    return view;
  }
}
