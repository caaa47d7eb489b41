package lantedor.ba.windows;
import android.view.View;
import android.widget.Spinner;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;

public class SoundLevel {
	private AssManager aManager;

	/**
	 * This is static, so every SoundLevel instance shares the last method chosen. It stays
	 * unchanged if the method position is neither 0 nor 1.
	 */
	private static boolean isImpulseMethod;

	/**
	 * This reads the seven setup spinners and queues three commands for the first unit: the setup
	 * text, the filter and the windscreen. When multiconnected, it queues the same three for the
	 * second unit. Each command is recorded in aManager.Setup, and the setup is saved at the end.
	 */
	private void applySettingsRT(View parrentView, String name){

		Spinner spinerMethod1 					= (Spinner) parrentView.findViewById(R.id.spinerMethod);
		Spinner spinerRecording1 				= (Spinner) parrentView.findViewById(R.id.spinerRecording);
		Spinner spinerTimeStep1 				= (Spinner) parrentView.findViewById(R.id.spinerTimeStep);
		Spinner spinerNoise1 					= (Spinner) parrentView.findViewById(R.id.spinerNoise);
		Spinner spinerLevel1 					= (Spinner) parrentView.findViewById(R.id.spinerLevel);
		Spinner spinerFilter1 					= (Spinner) parrentView.findViewById(R.id.spinerFilter);
		Spinner spinerWindscreen1 				= (Spinner) parrentView.findViewById(R.id.spinerWindscreen);

		String methodCommand1					="CX";
		String recordingCommand1				="DC";
		String timeStepCommand1					="DE";
		String noiseCommand1					="CW";
		String levelCommand1					="CE";
		String reverberationTypeCommand1		="DD";

		// unit types 973, 975 and 971 use their own setup codes
		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
				|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
				|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				) {

			methodCommand1							="VA";
			recordingCommand1						="VB";
			levelCommand1							="GI";
			noiseCommand1							="VF";
			reverberationTypeCommand1				="VG";
			timeStepCommand1						="VC";
		}

		// With positions method 0, time step 2, recording 3, noise 3 and level 10 on a
		// ReverberationTime_1 task, the full command is "#S,CX:1,DD:1,DE:2,DC:3,CW:15,CE:80;". A
		// position outside a field's range adds nothing, which leaves that field empty after its
		// ":".
		String command1="#S,"+methodCommand1+":";

		if(spinerMethod1.getSelectedItemPosition()==0){command1=command1+"1";isImpulseMethod=false;}
		if(spinerMethod1.getSelectedItemPosition()==1){command1=command1+"2";isImpulseMethod=true;}

		command1=command1+","+reverberationTypeCommand1+":";

		// Type 1 is sent only on an exact match with the ReverberationTime_1 full name. Any other
		// name gives 2, and a null name throws from compareTo.
		if(Project.TaskType.ReverberationTime_1.GetFullName().compareTo(name)==0){command1=command1+"1";}
		else{command1=command1+"2";}

		command1=command1+","+timeStepCommand1+":";
		// The time step position is sent unchanged, from 0 to 5.
		if(spinerTimeStep1.getSelectedItemPosition()==0){command1=command1+"0";}
		if(spinerTimeStep1.getSelectedItemPosition()==1){command1=command1+"1";}
		if(spinerTimeStep1.getSelectedItemPosition()==2){command1=command1+"2";}
		if(spinerTimeStep1.getSelectedItemPosition()==3){command1=command1+"3";}
		if(spinerTimeStep1.getSelectedItemPosition()==4){command1=command1+"4";}
		if(spinerTimeStep1.getSelectedItemPosition()==5){command1=command1+"5";}

		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979 || (aManager.IsMulticonnected() == true && aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)))
			if (spinerTimeStep1.getSelectedItemPosition() == 0) {
				aManager.ShowDialog(Labels.RestrictionTimeStepFor979);
				return;
			}

		command1=command1+","+recordingCommand1+":";
		// The recording position is sent unchanged, from 0 to 20.
		if(spinerRecording1.getSelectedItemPosition()==0){command1=command1+"0";}
		if(spinerRecording1.getSelectedItemPosition()==1){command1=command1+"1";}
		if(spinerRecording1.getSelectedItemPosition()==2){command1=command1+"2";}
		if(spinerRecording1.getSelectedItemPosition()==3){command1=command1+"3";}
		if(spinerRecording1.getSelectedItemPosition()==4){command1=command1+"4";}
		if(spinerRecording1.getSelectedItemPosition()==5){command1=command1+"5";}
		if(spinerRecording1.getSelectedItemPosition()==6){command1=command1+"6";}
		if(spinerRecording1.getSelectedItemPosition()==7){command1=command1+"7";}
		if(spinerRecording1.getSelectedItemPosition()==8){command1=command1+"8";}
		if(spinerRecording1.getSelectedItemPosition()==9){command1=command1+"9";}
		if(spinerRecording1.getSelectedItemPosition()==10){command1=command1+"10";}
		if(spinerRecording1.getSelectedItemPosition()==11){command1=command1+"11";}
		if(spinerRecording1.getSelectedItemPosition()==12){command1=command1+"12";}
		if(spinerRecording1.getSelectedItemPosition()==13){command1=command1+"13";}
		if(spinerRecording1.getSelectedItemPosition()==14){command1=command1+"14";}
		if(spinerRecording1.getSelectedItemPosition()==15){command1=command1+"15";}
		if(spinerRecording1.getSelectedItemPosition()==16){command1=command1+"16";}
		if(spinerRecording1.getSelectedItemPosition()==17){command1=command1+"17";}
		if(spinerRecording1.getSelectedItemPosition()==18){command1=command1+"18";}
		if(spinerRecording1.getSelectedItemPosition()==19){command1=command1+"19";}
		if(spinerRecording1.getSelectedItemPosition()==20){command1=command1+"20";}

		// The same 979 rule applies to recording position 0. Because no command has been queued
		// yet, a rejected setup leaves both units untouched.
		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979 || (aManager.IsMulticonnected() == true && aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)))
			if (spinerRecording1.getSelectedItemPosition() == 0) {
				aManager.ShowDialog(Labels.RestrictionRecordingTimeFor979);
				return;
			}

		command1=command1+","+noiseCommand1+":";
		// Position 0 sends 1, and every other position p sends 5 * p. For example, position 3
		// sends 15 and position 40 sends 200.
		if(spinerNoise1.getSelectedItemPosition()==0){command1=command1+"1";}
		if(spinerNoise1.getSelectedItemPosition()==1){command1=command1+"5";}
		if(spinerNoise1.getSelectedItemPosition()==2){command1=command1+"10";}
		if(spinerNoise1.getSelectedItemPosition()==3){command1=command1+"15";}
		if(spinerNoise1.getSelectedItemPosition()==4){command1=command1+"20";}
		if(spinerNoise1.getSelectedItemPosition()==5){command1=command1+"25";}
		if(spinerNoise1.getSelectedItemPosition()==6){command1=command1+"30";}
		if(spinerNoise1.getSelectedItemPosition()==7){command1=command1+"35";}
		if(spinerNoise1.getSelectedItemPosition()==8){command1=command1+"40";}
		if(spinerNoise1.getSelectedItemPosition()==9){command1=command1+"45";}
		if(spinerNoise1.getSelectedItemPosition()==10){command1=command1+"50";}
		if(spinerNoise1.getSelectedItemPosition()==11){command1=command1+"55";}
		if(spinerNoise1.getSelectedItemPosition()==12){command1=command1+"60";}
		if(spinerNoise1.getSelectedItemPosition()==13){command1=command1+"65";}
		if(spinerNoise1.getSelectedItemPosition()==14){command1=command1+"70";}
		if(spinerNoise1.getSelectedItemPosition()==15){command1=command1+"75";}
		if(spinerNoise1.getSelectedItemPosition()==16){command1=command1+"80";}
		if(spinerNoise1.getSelectedItemPosition()==17){command1=command1+"85";}
		if(spinerNoise1.getSelectedItemPosition()==18){command1=command1+"90";}
		if(spinerNoise1.getSelectedItemPosition()==19){command1=command1+"95";}
		if(spinerNoise1.getSelectedItemPosition()==20){command1=command1+"100";}
		if(spinerNoise1.getSelectedItemPosition()==21){command1=command1+"105";}
		if(spinerNoise1.getSelectedItemPosition()==22){command1=command1+"110";}
		if(spinerNoise1.getSelectedItemPosition()==23){command1=command1+"115";}
		if(spinerNoise1.getSelectedItemPosition()==24){command1=command1+"120";}
		if(spinerNoise1.getSelectedItemPosition()==25){command1=command1+"125";}
		if(spinerNoise1.getSelectedItemPosition()==26){command1=command1+"130";}
		if(spinerNoise1.getSelectedItemPosition()==27){command1=command1+"135";}
		if(spinerNoise1.getSelectedItemPosition()==28){command1=command1+"140";}
		if(spinerNoise1.getSelectedItemPosition()==29){command1=command1+"145";}
		if(spinerNoise1.getSelectedItemPosition()==30){command1=command1+"150";}
		if(spinerNoise1.getSelectedItemPosition()==31){command1=command1+"155";}
		if(spinerNoise1.getSelectedItemPosition()==32){command1=command1+"160";}
		if(spinerNoise1.getSelectedItemPosition()==33){command1=command1+"165";}
		if(spinerNoise1.getSelectedItemPosition()==34){command1=command1+"170";}
		if(spinerNoise1.getSelectedItemPosition()==35){command1=command1+"175";}
		if(spinerNoise1.getSelectedItemPosition()==36){command1=command1+"180";}
		if(spinerNoise1.getSelectedItemPosition()==37){command1=command1+"185";}
		if(spinerNoise1.getSelectedItemPosition()==38){command1=command1+"190";}
		if(spinerNoise1.getSelectedItemPosition()==39){command1=command1+"195";}
		if(spinerNoise1.getSelectedItemPosition()==40){command1=command1+"200";}

		command1=command1+","+levelCommand1+":";
		// The value sent is 70 plus the position, so position 0 sends 70 and position 66 sends
		// 136.
		if(spinerLevel1.getSelectedItemPosition()==0){command1=command1+"70";}
		if(spinerLevel1.getSelectedItemPosition()==1){command1=command1+"71";}
		if(spinerLevel1.getSelectedItemPosition()==2){command1=command1+"72";}
		if(spinerLevel1.getSelectedItemPosition()==3){command1=command1+"73";}
		if(spinerLevel1.getSelectedItemPosition()==4){command1=command1+"74";}
		if(spinerLevel1.getSelectedItemPosition()==5){command1=command1+"75";}
		if(spinerLevel1.getSelectedItemPosition()==6){command1=command1+"76";}
		if(spinerLevel1.getSelectedItemPosition()==7){command1=command1+"77";}
		if(spinerLevel1.getSelectedItemPosition()==8){command1=command1+"78";}
		if(spinerLevel1.getSelectedItemPosition()==9){command1=command1+"79";}
		if(spinerLevel1.getSelectedItemPosition()==10){command1=command1+"80";}
		if(spinerLevel1.getSelectedItemPosition()==11){command1=command1+"81";}
		if(spinerLevel1.getSelectedItemPosition()==12){command1=command1+"82";}
		if(spinerLevel1.getSelectedItemPosition()==13){command1=command1+"83";}
		if(spinerLevel1.getSelectedItemPosition()==14){command1=command1+"84";}
		if(spinerLevel1.getSelectedItemPosition()==15){command1=command1+"85";}
		if(spinerLevel1.getSelectedItemPosition()==16){command1=command1+"86";}
		if(spinerLevel1.getSelectedItemPosition()==17){command1=command1+"87";}
		if(spinerLevel1.getSelectedItemPosition()==18){command1=command1+"88";}
		if(spinerLevel1.getSelectedItemPosition()==19){command1=command1+"89";}
		if(spinerLevel1.getSelectedItemPosition()==20){command1=command1+"90";}
		if(spinerLevel1.getSelectedItemPosition()==21){command1=command1+"91";}
		if(spinerLevel1.getSelectedItemPosition()==22){command1=command1+"92";}
		if(spinerLevel1.getSelectedItemPosition()==23){command1=command1+"93";}
		if(spinerLevel1.getSelectedItemPosition()==24){command1=command1+"94";}
		if(spinerLevel1.getSelectedItemPosition()==25){command1=command1+"95";}
		if(spinerLevel1.getSelectedItemPosition()==26){command1=command1+"96";}
		if(spinerLevel1.getSelectedItemPosition()==27){command1=command1+"97";}
		if(spinerLevel1.getSelectedItemPosition()==28){command1=command1+"98";}
		if(spinerLevel1.getSelectedItemPosition()==29){command1=command1+"99";}
		if(spinerLevel1.getSelectedItemPosition()==30){command1=command1+"100";}
		if(spinerLevel1.getSelectedItemPosition()==31){command1=command1+"101";}
		if(spinerLevel1.getSelectedItemPosition()==32){command1=command1+"102";}
		if(spinerLevel1.getSelectedItemPosition()==33){command1=command1+"103";}
		if(spinerLevel1.getSelectedItemPosition()==34){command1=command1+"104";}
		if(spinerLevel1.getSelectedItemPosition()==35){command1=command1+"105";}
		if(spinerLevel1.getSelectedItemPosition()==36){command1=command1+"106";}
		if(spinerLevel1.getSelectedItemPosition()==37){command1=command1+"107";}
		if(spinerLevel1.getSelectedItemPosition()==38){command1=command1+"108";}
		if(spinerLevel1.getSelectedItemPosition()==39){command1=command1+"109";}
		if(spinerLevel1.getSelectedItemPosition()==40){command1=command1+"110";}
		if(spinerLevel1.getSelectedItemPosition()==41){command1=command1+"111";}
		if(spinerLevel1.getSelectedItemPosition()==42){command1=command1+"112";}
		if(spinerLevel1.getSelectedItemPosition()==43){command1=command1+"113";}
		if(spinerLevel1.getSelectedItemPosition()==44){command1=command1+"114";}
		if(spinerLevel1.getSelectedItemPosition()==45){command1=command1+"115";}
		if(spinerLevel1.getSelectedItemPosition()==46){command1=command1+"116";}
		if(spinerLevel1.getSelectedItemPosition()==47){command1=command1+"117";}
		if(spinerLevel1.getSelectedItemPosition()==48){command1=command1+"118";}
		if(spinerLevel1.getSelectedItemPosition()==49){command1=command1+"119";}
		if(spinerLevel1.getSelectedItemPosition()==50){command1=command1+"120";}
		if(spinerLevel1.getSelectedItemPosition()==51){command1=command1+"121";}
		if(spinerLevel1.getSelectedItemPosition()==52){command1=command1+"122";}
		if(spinerLevel1.getSelectedItemPosition()==53){command1=command1+"123";}
		if(spinerLevel1.getSelectedItemPosition()==54){command1=command1+"124";}
		if(spinerLevel1.getSelectedItemPosition()==55){command1=command1+"125";}
		if(spinerLevel1.getSelectedItemPosition()==56){command1=command1+"126";}
		if(spinerLevel1.getSelectedItemPosition()==57){command1=command1+"127";}
		if(spinerLevel1.getSelectedItemPosition()==58){command1=command1+"128";}
		if(spinerLevel1.getSelectedItemPosition()==59){command1=command1+"129";}
		if(spinerLevel1.getSelectedItemPosition()==60){command1=command1+"130";}
		if(spinerLevel1.getSelectedItemPosition()==61){command1=command1+"131";}
		if(spinerLevel1.getSelectedItemPosition()==62){command1=command1+"132";}
		if(spinerLevel1.getSelectedItemPosition()==63){command1=command1+"133";}
		if(spinerLevel1.getSelectedItemPosition()==64){command1=command1+"134";}
		if(spinerLevel1.getSelectedItemPosition()==65){command1=command1+"135";}
		if(spinerLevel1.getSelectedItemPosition()==66){command1=command1+"136";}

		aManager.Setup.UpdateCommandForReverberation(command1);

		command1=command1+";";

		aManager.AddCommand(command1, null, 500);

		// By this point command1 already ends with ";" and has been queued for the first unit.
		if(aManager.IsMulticonnected() == true)
		{
			// translate the setup codes to the ones the second unit understands
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
			{
				command1=command1.replace("CX", "VA").replace("DC", "VB").replace("CW", "VF").replace("CE", "GI").replace("DD", "VG").replace("DE", "VC");
			}
			else if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
					)
			{
				command1=command1.replace("VA", "CX").replace("VB", "DC").replace("VF", "CW").replace("GI", "CE").replace("VG", "DD").replace("VC", "DE");
			}
			aManager.AddCommand2(command1, null);

		}

		// When multiconnected, the text stored here ends with ";" and may already be in the second
		// unit's codes. It is not always the same text that went to the first unit.
		aManager.Setup.SetStrForReverbParam(command1);

		// The filter command is chosen from the first unit's type. For 977, the later check
		// replaces the single MC command with a pair in which MC is always 1 and FC carries the
		// selection.
		if(spinerFilter1.getSelectedItemPosition()==0)
		{
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				command1="#7,FF,1;";
			else
				command1="#7,MC,1;";

			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			{
				command1="#7,MC,1;#7,FC,1;";
			}
		}
		else
		{
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				command1="#7,FF,2;";
			else
				command1="#7,MC,2;";

			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			{
				command1="#7,MC,1;#7,FC,2;";
			}

		}
		aManager.AddCommand(command1, null, 500);
		aManager.Setup.SetDiffFilter(command1,aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type);


		if(aManager.IsMulticonnected() == true)
		{
			// The second unit gets its own filter command, based on its own type rather than the
			// first unit's. The same spinner selection drives both.
			if(spinerFilter1.getSelectedItemPosition()==0)
			{
				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
					command1="#7,FF,1;";
				else
					command1="#7,MC,1;";

				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 977)
				{
					command1="#7,MC,1;#7,FC,1;";
				}

			}
			else
			{
				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
					command1="#7,FF,2;";
				else
					command1="#7,MC,2;";

				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 977)
				{
					command1="#7,MC,1;#7,FC,2;";
				}

			}
			aManager.AddCommand2(command1, null);
			aManager.Setup.SetDiffFilter(command1,aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type);

		}


		// The windscreen command has no per-type codes, so the same text goes to both units.
		if(spinerWindscreen1.getSelectedItemPosition()==0)
		{
			command1="#7,WD,0;";
		}
		else
		{
			command1="#7,WD,1;";
		}


		aManager.AddCommand(command1, null, 500);

		if(aManager.IsMulticonnected() == true) aManager.AddCommand2(command1, null);

		aManager.Setup.SetWindscreen(command1);

		// This saves once, after the setup, filter and windscreen have all been recorded.
		aManager.Setup.save(aManager);
	}

}
