/*
 * Keeps the setup command strings sent to the meter for each measurement kind, picks a variant by
 * device type number, merges setup edits into them and persists them in SharedPreferences. All
 * String fields except clearSetup are static, so every instance reads and writes one shared set.
 * Types 971, 973 and 975 share the 977 strings: getters rename XXB to XB and u0 to y0 on the way
 * out, and the Stipa and distortion updaters rename back before merging. load must run before the
 * getters for saved edits to apply, and save must run after updates for them to outlive the
 * process.
 */
package lantedor.ba.commands;

import android.content.SharedPreferences;

import lantedor.ba.AssManager;
import lantedor.ba.data.Project;

public class SetupString {

    /**
     * Defaults used until load finds saved values; updateCommand edits them token by token and
     * keeps the comma-separated tokens in their order.
     */
    private static String strForStipaSoundLevel = "#1,u0,T1,Z1,M19,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R2,L0,Y0,A1,Xk0,XXB0,XXC0,M?;";
    private static String strForStipaSoundLevel977 = "#1,u0,T1,Z1,M19,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R2,L0,Y0,A1,Xk0,XXB0,M?;";
    private static String strForDistortionSoundLevel = "#1,u0,T1,Z1,M2,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R1,L0,Y0,A1,Xk0,XXB0,XXC0,M?;";
    private static String strForDistortionSoundLevel977 = "#1,u0,T1,Z1,M2,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R1,L0,Y0,A1,Xk0,XXB0,M?;";
    private static String strForSourceSoundLevel = "#1,u0,T1,Z1,M3,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R2,L0,Y0,A1,Xk0,XXB0,XXC0,M?;";
    private static String strForReceivSoundLevel = "#1,u0,T1,Z1,M3,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R1,L0,Y0,A1,Xk0,XXB0,XXC0,M?;";
    private static String strForSourceSoundLevel977 = "#1,u0,T1,Z1,M3,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R2,L0,Y0,A1,Xk0,XXB0,M?;";
    private static String strForReceivSoundLevel977 = "#1,u0,T1,Z1,M3,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D15s,K1,R1,L0,Y0,A1,Xk0,XXB0,M?;";
    private static String strForStipaCalibration = "#1,u0,T1,Z1,M1,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D40s,K1,R1,L0,Y0,A1,Xk0,XXB0,XXC0,M?;";
    private static String strForStipaCalibration977 = "#1,u0,T1,Z1,M1,F2:1,f1,C1:1,B15:1,B15:2,B15:3,d1s,D40s,K1,R1,L0,Y0,A1,Xk0,XXB0,M?;";
    private static String diffFilter="#7,MC,2;";
    private static String diffFilter973="#7,FF,2;";
    private static String diffFilter977="#7,MC,1;#7,FC,2;";
    private static String strForReverberation="#1,T1,M8,B0:1,B0:2,B0:3,D1s,K0,Y0;#1,M?;";
    private static String windscreen="#7,WD,0;";
    /**
     * May be stored in either token naming; GetStrForReverbParam renames the tokens for the
     * requested type on each read.
     */
    private static String strForReverbParam = "#S,DD:2,CX:2,DC:10,CW:90;";
    /**
     * An instance field, unlike the other strings, and neither saved nor loaded.
     */
    private String clearSetup = "#7,CS;";

    public String GetWindscreen() {
    	return windscreen;
    }

    public void SetWindscreen(String windscreen) {
    	// Writes the static field, so the change is seen by every instance and is what save
    	// writes.
    	SetupString.windscreen = windscreen;
    }
    /**
     * Types 971, 973 and 975 share diffFilter973, type 977 uses diffFilter977, and any other type
     * uses diffFilter.
     */
    public String GetDiffFilter(int type){
    	if(type==973||type==971||type==975)
    		return diffFilter973;
		else if(type==977){
			return diffFilter977;
		}else 
			return diffFilter;
    }
    /**
     * Uses the same type test as GetDiffFilter, so a value set for 971 is the one read back for
     * 973 and 975.
     */
    public void SetDiffFilter(String param, int type){
		if(type==973||type==971||type==975)
			diffFilter973=param;
		else if(type==977){
			diffFilter977 = param;
		}else 
			diffFilter = param;
	}
    public void SetStrForReverbParam(String param){
        strForReverbParam = param;
        
    }
    /**
     * Renames the five parameter tokens to the 971/973/975 names, or back to the other names, then
     * sets the index after the DD or VG token to 1 for the ReverberationTime_1 task and to 2
     * otherwise. Replacement is plain substring replacement over the whole string. Example: the
     * default with type 973 and that task name gives "#S,VG:1,VA:2,VB:10,VF:90;". The stored
     * string itself is not changed.
     */
    public String GetStrForReverbParam(int type, String name){
    	String string = strForReverbParam;
    	if(type==973||type==971||type==975)
    		string=string.replace("CX", "VA");
		else{
			string=string.replace("VA", "CX");
		}
		if(type==973||type==971||type==975)
			string=string.replace("DC", "VB");
		else{
			string=string.replace("VB", "DC");
		}
		if(type==973||type==971||type==975)
			string=string.replace("CW", "VF");
		else{
			string=string.replace("VF", "CW");
		}
		if(type==973||type==971||type==975)
			string=string.replace("CE", "FI");
		else{
			string=string.replace("FI", "CE");
		}
		if(type==973||type==971||type==975)
			string=string.replace("DD", "VG");
		else 
			string=string.replace("VG", "DD");
    	// Only an exact match with the task's full name selects index 1.
    	if(Project.TaskType.ReverberationTime_1.GetFullName().compareTo(name)==0){
    		if(type==973||type==971||type==975)
        		string=string.replace("VG:2", "VG:1");
    		else
    			string=string.replace("DD:2", "DD:1");
    	}
    	else{
    		if(type==973||type==971||type==975)
        		string=string.replace("VG:1", "VG:2");
    		else
    			string=string.replace("DD:1", "DD:2");
    	}
        return string;
    }
	/**
	 * Writes every static setup string under a key equal to its field name; commit writes
	 * synchronously.
	 */
	public void save(AssManager a){
        SharedPreferences.Editor editor = a.GetStartActivity().getSharedPreferences("BAassistant.SetupString",
                a.GetStartActivity().MODE_PRIVATE).edit();
        editor.putString("strForReverberation",strForReverberation);
        editor.putString("strForStipaSoundLevel",strForStipaSoundLevel);
        editor.putString("strForStipaSoundLevel977",strForStipaSoundLevel977);
        editor.putString("strForDistortionSoundLevel",strForDistortionSoundLevel);
        editor.putString("strForDistortionSoundLevel977",strForDistortionSoundLevel977);
        editor.putString("strForSourceSoundLevel",strForSourceSoundLevel);
        editor.putString("strForReceivSoundLevel",strForReceivSoundLevel);
        editor.putString("strForSourceSoundLevel977",strForSourceSoundLevel977);
        editor.putString("strForReceivSoundLevel977",strForReceivSoundLevel977);
        editor.putString("strForStipaCalibration",strForStipaCalibration);
        editor.putString("strForStipaCalibration977",strForStipaCalibration977);
        editor.putString("strForReverbParam",strForReverbParam);
        editor.putString("diffFilter",diffFilter);
        editor.putString("diffFilter973",diffFilter973);
        editor.putString("diffFilter977",diffFilter977);
        editor.putString("measurementTime",measurementTime);
        editor.putString("windscreen",windscreen);
        editor.commit();
	}
	
	/**
	 * Each read falls back to the value already in memory, so a missing key leaves that string
	 * unchanged; the keys must match those used by save.
	 */
	public void load(AssManager a){
        SharedPreferences pref = a.GetStartActivity().getSharedPreferences("BAassistant.SetupString",
                a.GetStartActivity().MODE_PRIVATE);
        strForReverberation = pref.getString("strForReverberation", strForReverberation);
        strForStipaSoundLevel = pref.getString("strForStipaSoundLevel", strForStipaSoundLevel);
        strForStipaSoundLevel977 = pref.getString("strForStipaSoundLevel977", strForStipaSoundLevel977);
        strForDistortionSoundLevel = pref.getString("strForDistortionSoundLevel", strForDistortionSoundLevel);
        strForDistortionSoundLevel977 = pref.getString("strForDistortionSoundLevel977", strForDistortionSoundLevel977);
        strForSourceSoundLevel = pref.getString("strForSourceSoundLevel", strForSourceSoundLevel);
        strForReceivSoundLevel = pref.getString("strForReceivSoundLevel", strForReceivSoundLevel);
        strForSourceSoundLevel977 = pref.getString("strForSourceSoundLevel977", strForSourceSoundLevel977);
        strForReceivSoundLevel977 = pref.getString("strForReceivSoundLevel977", strForReceivSoundLevel977);
        strForStipaCalibration = pref.getString("strForStipaCalibration", strForStipaCalibration);
        strForStipaCalibration977 = pref.getString("strForStipaCalibration977", strForStipaCalibration977);
        strForReverbParam = pref.getString("strForReverbParam",strForReverbParam);
        diffFilter = pref.getString("diffFilter",diffFilter);
        diffFilter973 = pref.getString("diffFilter973",diffFilter973);
        diffFilter977 = pref.getString("diffFilter977",diffFilter977);
        measurementTime = pref.getString("measurementTime",measurementTime);
        windscreen = pref.getString("windscreen",windscreen);

	}
	
    public String GetClearSetupCommand() {
        return clearSetup;
    }

    
    public void UpdateCommandForReverberation (String newSetupString) {
    }
    
    /**
     * Merges the edit into both the base and the 977 receiver strings, with no renaming by type.
     */
    public void UpdateCommandForReceivSoundLevel (String newSetupString) {
        strForReceivSoundLevel = updateCommand(newSetupString, strForReceivSoundLevel);
        strForReceivSoundLevel977 = updateCommand(newSetupString, strForReceivSoundLevel977);
    }
    
    public void UpdateCommandForSourceSoundLevel (String newSetupString) {
        strForSourceSoundLevel = updateCommand(newSetupString, strForSourceSoundLevel);
        strForSourceSoundLevel977 = updateCommand(newSetupString, strForSourceSoundLevel977);
        
    }
    
    /**
     * Types 971, 973 and 975 store their edits in the 977 string, so their XB and y0 tokens are
     * first renamed to XXB and u0 to match that string's spelling; the getters undo this on read.
     */
    public void UpdateCommandForStipaSoundLevel (String newSetupString, int type) {
    	if(type==977)
            strForStipaSoundLevel977 = updateCommand(newSetupString, strForStipaSoundLevel977);
    	else if(type==973||type==971||type==975){
    		newSetupString = newSetupString.replace("XB", "XXB");
    		newSetupString = newSetupString.replace("y0", "u0");
            strForStipaSoundLevel977 = updateCommand(newSetupString, strForStipaSoundLevel977);
    	}else
            strForStipaSoundLevel = updateCommand(newSetupString, strForStipaSoundLevel);
    }
    
    /**
     * Same routing and renaming as the Stipa update.
     */
    public void UpdateCommandForDistortionSoundLevel (String newSetupString, int type) {
    	if(type==977)
    		strForDistortionSoundLevel977 = updateCommand(newSetupString, strForDistortionSoundLevel977);
    	else if(type==973||type==971||type==975){
    		newSetupString = newSetupString.replace("XB", "XXB");
    		newSetupString = newSetupString.replace("y0", "u0");
    		strForDistortionSoundLevel977 = updateCommand(newSetupString, strForDistortionSoundLevel977);
    	}else
            strForDistortionSoundLevel = updateCommand(newSetupString, strForDistortionSoundLevel);

    }
    
	public String GetCommandForReverberation() {
        return strForReverberation;
    }

    /**
     * Type 977 gets the stored 977 string, types 971, 973 and 975 get a renamed copy of it, and
     * any other type gets the base string; the stored strings are not changed here.
     */
    public String GetCommandForStipaSoundLevel(int type) {
    	if(type==977)
    		return strForStipaSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForStipaSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForStipaSoundLevel;
    }

    public String GetCommandForDistortionSoundLevel(int type) {
    	if(type==977)
    		return strForDistortionSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForDistortionSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForDistortionSoundLevel;
    }

    public String GetCommandForSourceSoundLevel(int type) {
    	if(type==977)
    		return strForSourceSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForSourceSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForSourceSoundLevel;
    }

    public String GetCommandForReceivSoundLevel(int type) {
    	if(type==977)
    		return strForReceivSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForReceivSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForReceivSoundLevel;
    }
    
    /**
     * Same selection as the receiver getter, but XXB0 is first turned into XXB1; for 971, 973 and
     * 975 that then becomes XB1, and u0 becomes y0.
     */
    public String GetStrForRubberBal(int type) {
    	if(type==977)
    		return strForReceivSoundLevel977.replace("XXB0", "XXB1");
    	else if(type==973||type==971||type==975){
    		String str = strForReceivSoundLevel977.replace("XXB0", "XXB1");
    		str = str.replace("XXB1", "XB1");
    		str = str.replace("u0", "y0");
    		return str;
    	}
        return strForReceivSoundLevel.replace("XXB0", "XXB1");
    }

    public String GetStrForCalibration(int type) {
    	if(type==977)
    		return strForStipaCalibration977;
    	else if(type==973||type==971||type==975)
    		return strForStipaCalibration977.replace("XXB", "XB").replace("u0", "y0");
        return strForStipaCalibration;
    }

    /**
     * Returns exactly the same strings as GetCommandForStipaSoundLevel.
     */
    public String GetStrForStipaParam(int type) {
    	if(type==977)
    		return strForStipaSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForStipaSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForStipaSoundLevel;
    }

    /**
     * Returns exactly the same strings as GetCommandForDistortionSoundLevel.
     */
    public String GetStrForDistortionParam(int type) {
    	if(type==977)
    		return strForDistortionSoundLevel977;
    	else if(type==973||type==971||type==975)
    		return strForDistortionSoundLevel977.replace("XXB", "XB").replace("u0", "y0");
        return strForDistortionSoundLevel;
    }

    /**
     * Type 979 gets the AB form, and every other type gets the AC form.
     */
    public String GetAutoCalibrationOff(int type) {
        String command;
    	if(type == 979)
        	command = "#7,AB,0;";
        else
        	command = "#7,AC,0;";
    	
    	return command;
    }
    
    public boolean IsAutoIntegratetTime = false;
    /**
     * The last measurement-time token seen by updateCommand, such as D15s; it is shared and
     * persisted like the setup strings.
     */
    private static String measurementTime = "D15s";
    
    /**
     * Writes the remembered time token back into both variants of the source and receiver strings;
     * passing it through updateCommand stores the same value again and replaces the old token that
     * starts with D.
     */
    public void RestoreMeasurementTime() {
        strForReceivSoundLevel = updateCommand(measurementTime, strForReceivSoundLevel);
        strForReceivSoundLevel977 = updateCommand(measurementTime, strForReceivSoundLevel977);
        strForSourceSoundLevel = updateCommand(measurementTime, strForSourceSoundLevel);
        strForSourceSoundLevel977 = updateCommand(measurementTime, strForSourceSoundLevel977);
    }
    
    // Replaces the parameters of the old setup with those of the new one that share the longest prefix.
    private String updateCommand(String newSetupString, String oldSetupString) {
    	
    	String result = "";
    	
    	if (newSetupString.length() > 0) {
	    	int measurementTimeIndex = newSetupString.indexOf("D");
	    	// Only an argument that is exactly D0s is skipped. The time is copied from the first D
	    	// up to and including the next s, so "#1,M3,D30s,K1;" gives D30s. The loop relies on
	    	// an s following that D, because substring past the end throws
	    	// StringIndexOutOfBoundsException.
	    	if (newSetupString.contains("D") && (newSetupString.compareTo("D0s") != 0)) {
	            String part = newSetupString.substring(measurementTimeIndex, measurementTimeIndex+1);
	    		String resultPart = "";
	    		while (part.compareTo("s") != 0) {
	    			resultPart += part;
	    			++measurementTimeIndex;
	    			part = newSetupString.substring(measurementTimeIndex, measurementTimeIndex+1);
	    		}
	    		resultPart += part;
	    		
	    		measurementTime = resultPart;
	    	}
    	}
    	
    	
        // Semicolons are dropped so the last tokens compare without a terminator; one semicolon is
        // appended again on return.
        newSetupString = newSetupString.replace(";", "");
        oldSetupString = oldSetupString.replace(";", "");
        
        // Only a '#' after the start cuts the old setup down to the text before it; setups that
        // begin with '#' are kept whole, because indexOf returns 0 for them.
        int deviceHashIndex = oldSetupString.indexOf("#");
        if (deviceHashIndex > 0)
        	oldSetupString = oldSetupString.substring(0, deviceHashIndex); 
        
        // An empty new setup splits into a single empty token that matches nothing, so the old
        // tokens come back rebuilt with one trailing semicolon.
        String[] arrNew = newSetupString.split(",");
        String[] arrOld = oldSetupString.split(",");
        
        for (String part: arrNew) {
        	// Tokens containing '#', such as the #1 prefix, are never merged.
        	if (!part.contains("#")) {
        		int length = part.length();
	        	// Tries prefixes from longest to shortest, and the first old token in order that
	        	// shares the prefix is replaced by the whole new token. Example: new M2 against
	        	// old M19 fails at length 2 and matches at length 1, giving M2. A new token whose
	        	// first character matches no old token is dropped, not appended.
	        	for (int i = length; i > 0; --i) {
	        		
	        		for (int j = 0; j < arrOld.length; ++j) {
	        			if ((arrOld[j].length() >= i) && 
	        					(part.substring(0, i).compareTo(arrOld[j].substring(0, i)) == 0)) {
	        				
	        				arrOld[j] = part;
	        				
	        				// Setting i to 0 ends the outer loop after the break, so each new
	        				// token replaces at most one old token.
	        				i = 0;
	        				break;
	        			}
	        		}
	        	}
        	}
        }
        
		// Rejoins the old tokens, some of them replaced, in their original order.
		for (String part: arrOld) {
			
			if (result.length() > 0)
				result += ",";
			result += part;
		}
        
        
        return result + ";";
    }

}
