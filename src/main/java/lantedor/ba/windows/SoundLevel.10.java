package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;

/**
 * Every constant uses the no-argument constructor, so GetIndex returns 0 for all of them.
 */
public class SoundLevel {

	private AssManager aManager;
	private Base mBase;

	public enum SoundLevelType { Source, Receiving, Background, ReverberationTime, ContributionAirbornSource, ContributionAirbornReceiving, ContributionImpactSource, Stipa, Distortion, Calibration, MultiConnenct;
		private int index;
		SoundLevelType(int index){
			this.index = index;
			}	
		SoundLevelType(){
			index = 0;
			}
		public int GetIndex(){ return index; }
		}

	private SoundLevelType mSLType;
	private String mProjGUID = ""; 


	/**
	 * Builds the settings dialog for the current measurement type. A null settings string means
	 * the device is queried live and Apply/Default are offered. Otherwise the stored strings are
	 * shown read-only with Cancel only.
	 */
	private void showSettings(final String settings, final String filterSettings, final String windscreenSettings, final int row, final Project project ){		//Wyœwietlenie okna
		AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
		
		final View settingsView;
		
		String title = Labels.Settings;
			
		// row is zero-based and shown one-based; a negative row leaves the title without a row
		// suffix.
		if (row >=0) title+=" "+Labels.ForRow+" "+(row+1);	
		builder.setTitle(title);
			
		if (mSLType == SoundLevelType.ReverberationTime){
			settingsView = inflater.inflate(R.layout.dialog_settings_rt, null);
			fillSettingsRT(settingsView, settings, filterSettings, windscreenSettings);
			}
		else
		if (mSLType == SoundLevelType.Stipa){
			settingsView = inflater.inflate(R.layout.dialog_settings_stipa, null);
			// Must be set before fillSettingsStipa, which reads distortionAver to choose the
			// initial distortion entry.
			distortionAver = project.GetStipaAmbientNoise();
			
			if (distortionAver == null) distortionAver = new AmbientNoiseResult();
		    
			fillSettingsStipa(settingsView, settings, filterSettings, windscreenSettings, project);
		 }
		else{
			settingsView = inflater.inflate(R.layout.dialog_settings, null);
			fillSettings(settingsView, settings, filterSettings, windscreenSettings);
			}

		
		builder.setView(settingsView);		
		
		// Only live settings can be changed, so stored settings get no Apply or Default button.
		if (settings == null) {	
			builder.setPositiveButton(Labels.Apply, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) 
				{			
				if (mSLType == SoundLevelType.ReverberationTime)
					applySettingsRT(settingsView, project.GetTypeFullName());
				else
				if (mSLType == SoundLevelType.Stipa)
					applySettingsStipa(settingsView, project);
				else
					applySettings(settingsView);
				} });	
			// The click runs on the UI thread, so runOnUiThread inside setSelection executes at
			// once and the apply call reads the default selections just set.
			builder.setNeutralButton(Labels.Default, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { 
				if (mSLType == SoundLevelType.ReverberationTime) { 
					setDefaultSettingsRT(settingsView);	
					applySettingsRT(settingsView, project.GetTypeFullName());
					}
				else
				if (mSLType == SoundLevelType.Stipa) { 
					setDefaultSettingsStipa(settingsView);	
					applySettingsStipa(settingsView, project);
				
					}
				else { 
					setDefaultSettings(settingsView);	
					applySettings(settingsView);
					} } 
			});	
		}
		builder.setNegativeButton(Labels.Cancel, null); 	
		builder.setCancelable(true);	
		builder.create(); 	
		builder.show();
	}
  /**
   * Shared between the dialog, the spinner listener and the image click; each Stipa dialog resets
   * it from the project.
   */
  private AmbientNoiseResult distortionAver;
  /**
   * Index 1 is the second range entry, filter On and windscreen Off.
   */
  private void setDefaultSettingsStipa(final View settingsView){			        
		Spinner sRange		= (Spinner)settingsView.findViewById(R.id.spinerRange);
		Spinner sFilter 	= (Spinner)settingsView.findViewById(R.id.spinerFilter);
		Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
	
		setSelection(sRange, 		1);
		setSelection(sFilter, 		1);
		setSelection(sWindscreen, 	0);
	
  }
  
  private void fillSettingsStipa(final View settingsView, String settings, String filterSettings, String windscreenSettings, final Project project){
		((TextView)settingsView.findViewById(R.id.textFilter)).setText(Labels.DiffuseFilter);
		((TextView)settingsView.findViewById(R.id.textWindscreen)).setText(Labels.Windscreen);

		//Range
		((TextView)settingsView.findViewById(R.id.textRange)).setText(Labels.Range);
		final Spinner sRange = (Spinner)settingsView.findViewById(R.id.spinerRange);
		List<String> listRange = new ArrayList<String>();
		listRange.add("Low");
		// Type 971 labels the second range entry Normal instead of High.
		if (aManager.GetUnitInfo().type == 971){
			listRange.add("Normal");
			}
		else{
			listRange.add("High");
			}

	
		ArrayAdapter<String> adapterRange = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listRange);
		adapterRange.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sRange.setAdapter(adapterRange);
		if (settings == null){
			aManager.AddCommand( "#1,R?;", new IStringResult() {
				@Override
				public void Warning(String message) {		
					}
				
				@Override
				public void Loaded(String data) {
					// The digit after R selects the entry, so a reply of "#1,R2;" selects entry 1.
					// An R at index 0 and any digit other than 1 or 2 leave the selection
					// unchanged.
					int pos = data.indexOf("R");
					if (pos > 0){
						String s = data.substring(pos+1, pos+2);
						if (s.compareTo("1") == 0){
							setSelection(sRange, 0);	
							}
						if (s.compareTo("2") == 0){
							setSelection(sRange,1);	
							}
						}
					}
				} );
			}
		else{
			int pos = settings.indexOf("R");
			if (pos > 0){
				String s = settings.substring(pos+1, pos+2);
				if (s.compareTo("1") == 0){
					setSelection(sRange,0);	
					}
				if (s.compareTo("2") == 0){
					setSelection(sRange,1);	
					}
			}
		// Stored settings are display-only, so the range cannot be edited.
		sRange.setEnabled(false);
		}

		//Distortion
		((TextView)settingsView.findViewById(R.id.textDistortion)).setText(Labels.StipaDistortion);
		final Spinner sDistortion = (Spinner)settingsView.findViewById(R.id.spinerDistortion);
		final ImageView distortionImage = (ImageView)settingsView.findViewById(R.id.imageDistortion);
		List<String> listp = Project.MeasMethod.List(true);
    	aManager.AddDistortionList(listp, mProjGUID);
    	
    	ArrayAdapter<String> distAdapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listp);
    	distAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sDistortion.setAdapter(distAdapter);
    
    	
    	sDistortion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()        
    		{ 
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    			{ 
    			//the tag skips the initial selection made while filling the dialog
    			if (sDistortion.getTag() != null)
    				{
    				Object dist = sDistortion.getItemAtPosition(position);
    				distortionAver.label = dist.toString();
    				// Include opens the dialog on the current values. None only disables ambient
    				// noise. Any other entry is looked up by its label as a stored average.
    				if (dist.toString().compareTo(Project.MeasMethod.Include.GetFullName()) == 0){				              				             				
    					aManager.ShowDistortionDialog(distortionAver, true);      				
    					}
    				else 
    				if (dist.toString().compareTo(Project.MeasMethod.None.GetFullName()) == 0){				
    					if (distortionAver == null) distortionAver = new AmbientNoiseResult();
    					distortionAver.enabled = false;
    					}
    				else{
    					distortionAver = mBase.DistortionAverage(dist.toString()); 
    					if (distortionAver == null) distortionAver = new AmbientNoiseResult();
    					aManager.ShowDistortionDialog(distortionAver, true);  
    					}
    				}
    				// Set after every callback, so only the first, programmatic selection is
    				// skipped.
    				sDistortion.setTag((Boolean)true);
    			}
    		
    		public void onNothingSelected (AdapterView<?> arg0) {} 
    		});
    	
    	
    	if (settings != null){
    		sDistortion.setEnabled(false);
    		}
    	
    	distortionImage.setOnClickListener(new View.OnClickListener() {               
                 public void onClick(View v) {      
                	 distortionAver = project.GetStipaAmbientNoise();
                 
             		if (distortionAver == null) distortionAver = new AmbientNoiseResult();          
             		// An empty label falls back to the Include entry so the dialog has a method to
             		// show.
             		if (distortionAver.label.length() == 0) distortionAver.label = Project.MeasMethod.Include.GetFullName();
                 
                	 aManager.ShowDistortionDialog(distortionAver, true);      	                 
                 }
         });
    	
    	// Entry 0 is shown when no ambient noise exists or it is disabled, entry 1 when it is
    	// enabled.
    	if (distortionAver == null) distortionAver = project.GetStipaAmbientNoise();
    		
    	if (distortionAver != null) {
    		if (distortionAver.enabled == false ){	
    			sDistortion.setSelection(0);
    			}
    		else {
    			sDistortion.setSelection(1);
    			}
    		}
    	else{
    		sDistortion.setSelection(0);
    		}
		//Source Calibration Parameter
		((TextView)settingsView.findViewById(R.id.textCalibration)).setText(Labels.SourceCalibrationParameter);
		final EditText eCalibration = (EditText)settingsView.findViewById(R.id.eCalibration);
		eCalibration.setText(formatDouble(project.GetStipaSourceCalibrationParam()));
		
		if (settings != null){
			eCalibration.setEnabled(false);
			eCalibration.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.select));
			}
		
		// Sent whether or not stored settings are shown, so the device value can replace the
		// project value in the field.
		aManager.AddCommand( "#S,QZ;", new IStringResult() {
			@Override
			public void Warning(String message) {		
				}
			
			@Override
			public void Loaded(String data) {
				try{
					int pos = data.indexOf(":");	
					if (pos > 0){		
						// The value lies between the colon and the final terminator character and
						// is given in tenths, so a reply ending ":125;" shows 12.5.
						double dd = Double.valueOf(data.substring( pos+1, data.length()-1));
						dd /= 10.0;
						aManager.SetTextView(eCalibration, formatDouble(dd));
						}
				}catch (Exception ex){ ex.printStackTrace(); }
			}
		} );	


		
		//Filter
		
		final Spinner sFilter = (Spinner)settingsView.findViewById(R.id.spinerFilter);
				
		List<String> list = new ArrayList<String>();
		list.add("Off");	
		list.add("On");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sFilter.setAdapter(adapter);
		
		
		//checking filter setup
		String filterSet;
		
		// Types 973, 975 and 971 report the filter under FF, 977 under FC, and all others under
		// MC.
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
		    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
		    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)		
			filterSet = "FF";	
		else 
			filterSet = "MC";	
		
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			filterSet = "FC";	
		
		if (settings == null){		
			final String token = filterSet;
			final String cmd = "#7," + filterSet + ";";
					
			aManager.AddCommand( cmd, new IStringResult() {
				@Override
				public void Warning(String message) {	
					}
				
				@Override
				public void Loaded(String data) {
					int pos = data.indexOf(token);
					if (pos > 0){
						// For FF the value sits one character further on than for MC or FC.
						if (token.compareTo("FF") == 0){
							pos = pos+1;
							}
						String s = data.substring(pos+2, pos+3);
						//the value may follow a comma
						if (s.compareTo(",") == 0){
							s = data.substring(pos+3, pos+4);
							}
						
						if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977){
							if (s.compareTo("2") == 0){
								setSelection(sFilter, 1);	
								}
							else
							{
								setSelection(sFilter, 0);	
								}
							}
						else{
							
							if (s.compareTo("2") == 0){
								setSelection(sFilter, 1);	
								}
							else
								{
								setSelection(sFilter, 0);	
								}
						
						}
				}
			}
			} );
			}
		else{			
			// Starting at 0 means a null or non-matching filterSettings leaves the default
			// selection and only disables the spinner.
			int pos = 0;
			if (filterSettings != null)	pos = filterSettings.indexOf(filterSet);
			if (pos > 0){
				String s = filterSettings.substring(pos+2, pos+3);
				
				//the value may follow a comma
				if (s.compareTo(",") == 0){
					s = filterSettings.substring(pos+3, pos+4);
					}
				
				// In stored settings type 977 marks On with 1, while other types and every live
				// reply use 2.
				if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977){
					if (s.compareTo("1") == 0){
						setSelection(sFilter, 1);	
						}
					else 
					{
						setSelection(sFilter, 0);	
						}
					}
				else{
					if (s.compareTo("2") == 0){
						setSelection(sFilter, 1);	
						}else{
							setSelection(sFilter, 0);	
							}
					}
				}
			sFilter.setEnabled(false);	
			}
		
		
		//Windscreen
		final Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
		
		List<String> listWs = new ArrayList<String>();
		listWs.add("Off");		
		listWs.add("On");
		
		ArrayAdapter<String> adapterWs = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listWs);
		adapterWs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sWindscreen.setAdapter(adapterWs);
		if (settings == null){		
			aManager.AddCommand( "#7," + "WD" + ";", new IStringResult() {
				@Override
				public void Warning(String message) {		
					}
				
				@Override
				public void Loaded(String data) {
					int pos = data.indexOf("WD");
					if (pos > 0){
						String s = data.substring(pos+2, pos+3);
						
						//the value may follow a comma
						if (s.compareTo(",") == 0){
							s = data.substring(pos+3, pos+4);
							}
						
						// Only 0 and 1 change the windscreen selection; any other character leaves
						// it as it is.
						if (s.compareTo("0") == 0){
							setSelection(sWindscreen, 0);	
							}
						if (s.compareTo("1") == 0){
							setSelection(sWindscreen, 1);	
							}
						}
					}
				} );
			}
		else
		{
			int pos = 0;
			if (windscreenSettings != null)	pos = windscreenSettings.indexOf("WD");
			if (pos > 0){
				String s = windscreenSettings.substring(pos+2, pos+3);
				//the value may follow a comma
				if (s.compareTo(",") == 0){
					s = windscreenSettings.substring(pos+3, pos+4);
					}
				
				if (s.compareTo("0") == 0){
					setSelection(sWindscreen,0);	
					}
				if (s.compareTo("1") == 0){
					setSelection(sWindscreen,1);	
					}
				}
			sWindscreen.setEnabled(false);	
		}
  }	
  
  /**
   * These indices are positions in the lists filled by fillSettingsRT and must stay within their
   * sizes.
   */
  private void setDefaultSettingsRT(final View settingsView){			        
	Spinner sMethod = (Spinner)settingsView.findViewById(R.id.spinerMethod);
	Spinner sRecording = (Spinner)settingsView.findViewById(R.id.spinerRecording);
	Spinner sNoise = (Spinner)settingsView.findViewById(R.id.spinerNoise);
	Spinner sFilter = (Spinner)settingsView.findViewById(R.id.spinerFilter);
	Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
	
	setSelection(sMethod, 1);	
	setSelection(sNoise, 18);	
	setSelection(sRecording, 10);	
	setSelection(sFilter, 1);	
	setSelection(sWindscreen, 0);	
  }
	
	
	/**
	 * Device replies call this from their callbacks, so the selection is always made on the UI
	 * thread. Any exception is printed and the selection is skipped.
	 */
	private void setSelection(final Spinner sp, final int pos){
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
		
	    		try
			    	{
			    	sp.setSelection(pos);
			    	} catch(Exception ex){ex.printStackTrace();}
	            }});	
		}
  
}
