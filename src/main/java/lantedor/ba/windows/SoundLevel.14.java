package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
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

public class SoundLevel
{
    private String mProjGUID = "";
    private Base mBase;
    private AssManager aManager;

    public enum SoundLevelType
    {
        Source,
        Receiving,
        Background,
        ReverberationTime,
        ContributionAirbornSource,
        ContributionAirbornReceiving,
        ContributionImpactSource,
        Stipa,
        Distortion,
        Calibration,
        MultiConnenct;

        /**
         * Every constant is declared without an argument, so the no-argument constructor sets
         * index to 0 and GetIndex returns 0 for all of them.
         */
        private int index;
        SoundLevelType()            { this.index = 0; };
        SoundLevelType(int index)   { this.index = index; };
        public int GetIndex()       { return index; };
    }

    private SoundLevelType mSLType;

    /**
     * Fills the range, integration period, detector, filter and windscreen spinners of view l with
     * their choices and selects the current value of each. s, diff and wind are parsed in the same
     * format as the device replies. A null s means the device is queried instead.
     */
    private void fillSettings(View l, String s, String diff, String wind)
    {
        final Spinner sDetector = (Spinner)l.findViewById(R.id.spinerDetector);
        final Spinner sFilter = (Spinner)l.findViewById(R.id.spinerFilter);
        final Spinner sWindscreen = (Spinner)l.findViewById(R.id.spinerWindscreen);
        TextView r = (TextView)l.findViewById(R.id.textRange);

        // The range label gets the "L2 " prefix only when the mode is MultiConnenct and the
        // manager reports a multi-connection.
        if(mSLType == SoundLevelType.MultiConnenct && aManager.IsMulticonnected()) {
            r.setText("L2 " + Labels.Range);
        } else {
            r.setText(Labels.Range);
        }

        TextView tIntegPeriod = (TextView)l.findViewById(R.id.textIntegPeriod);
        tIntegPeriod.setText(Labels.IntPeriod);

        TextView tDetector = (TextView)l.findViewById(R.id.textDetector);
        tDetector.setText(Labels.Detector);

        TextView tFilter = (TextView)l.findViewById(R.id.textFilter);
        tFilter.setText(Labels.DiffuseFilter);

        TextView tWindscreen = (TextView)l.findViewById(R.id.textWindscreen);
        tWindscreen.setText(Labels.Windscreen);

        final Spinner sRange = (Spinner)l.findViewById(R.id.spinerRange);

        List rangeList = new ArrayList();
        rangeList.add("Low");
        // Index 1 is labelled "Normal" on type 971 and "High" otherwise. In both cases "R2"
        // selects it and "R1" selects Low.
        if(aManager.GetUnitInfo().type == 971) {
            rangeList.add("Normal");
        } else {
            rangeList.add("High");
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, rangeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sRange.setAdapter(dataAdapter);

        // The enabled state comes from the unit on connection 1, while the labels above come from
        // GetUnitInfo() without a name. When s != null the spinner is disabled again below
        // regardless.
        if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973) {
            sRange.setEnabled(false);
        } else {
            sRange.setEnabled(true);
        }

        final Spinner sIntegPeriod = (Spinner)l.findViewById(R.id.spinerIntegPeriod);

        // Both parsers below hard-code positions in this list: 1s to 20s are indexes 0 to 19, then
        // 25s=20, 30s=21, 40s=22, 50s=23, 60s=24, Inf=25 and Auto=26. Inserting or removing an
        // entry shifts every later index.
        List lUnit = new ArrayList();
        lUnit.add("1s"); lUnit.add("2s"); lUnit.add("3s"); lUnit.add("4s");
        lUnit.add("5s"); lUnit.add("6s"); lUnit.add("7s"); lUnit.add("8s");
        lUnit.add("9s"); lUnit.add("10s"); lUnit.add("11s");
        lUnit.add("12s"); lUnit.add("13s");
        lUnit.add("14s"); lUnit.add("15s");
        lUnit.add("16s"); lUnit.add("17s");
        lUnit.add("18s"); lUnit.add("19s");
        lUnit.add("20s"); lUnit.add("25s"); lUnit.add("30s");
        lUnit.add("40s"); lUnit.add("50s");
        lUnit.add("60s"); lUnit.add("Inf");lUnit.add("Auto");
        ArrayAdapter dataAdapter2 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lUnit);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sIntegPeriod.setAdapter(dataAdapter2);

        List lDetectorMode = new ArrayList();
        lDetectorMode.add("Linear"); lDetectorMode.add("Fast"); lDetectorMode.add("Slow");

        ArrayAdapter dataAdapter4 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lDetectorMode);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sDetector.setAdapter(dataAdapter4);

        List lOff = new ArrayList();
        // The filter and windscreen adapters share lOff, so for both spinners index 0 is Off and
        // index 1 is On.
        lOff.add("Off"); lOff.add("On");

        ArrayAdapter dataAdapter5 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lOff);
        dataAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sFilter.setAdapter(dataAdapter5);

        ArrayAdapter dataAdapter6 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lOff);
        dataAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sWindscreen.setAdapter(dataAdapter6);

        // When s is null, the current settings are requested from the device and each spinner is
        // set when Loaded receives the reply. Warning ignores failures, so the spinners keep their
        // first entry. When s is given, values are parsed from s, diff and wind, and each spinner
        // is disabled so the stored settings are shown read-only.
        if(s == null) {
            // This single request asks for both R and D, so one reply sets both range and period.
            aManager.AddCommand("#1,R?,D?;", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    // indexOf finds the first "R" anywhere in the reply, and i > 0 ignores a match
                    // at position 0.
                    int i = t.indexOf("R", 0);
                    if (i > 0) {
                        String r = t.substring(i + 1, i + 2);
                        if (r.compareTo("1") == 0)
                            setSelection(sRange, 0);
                        if (r.compareTo("2") == 0)
                            setSelection(sRange, 1);
                    }
                    i = t.indexOf("D", 0);
                    if (i > 0) {
                        t = t.substring(i + 1);
                        String D = "";
                        // Copies characters up to the first comma or semicolon and drops that
                        // delimiter. With no delimiter, D is the rest of the reply. Example: in
                        // "#1,R2,D10s;" R is at 3, so range index 1 is selected, and D = "10s"
                        // selects period index 9.
                        for (int j = 0; j < t.length(); j++) {
                            D += t.substring(j, j + 1);
                            if (D.contains(",") || D.contains(";")) {
                                D = D.substring(0, D.length() - 1);
                                j = t.length();
                            }
                        }
                        if (D.compareTo("1s") == 0)
                            setSelection(sIntegPeriod, 0);
                        if (D.compareTo("2s") == 0)
                            setSelection(sIntegPeriod, 1);
                        if (D.compareTo("3s") == 0)
                            setSelection(sIntegPeriod, 2);
                        if (D.compareTo("4s") == 0)
                            setSelection(sIntegPeriod, 3);
                        if (D.compareTo("5s") == 0)
                            setSelection(sIntegPeriod, 4);
                        if (D.compareTo("6s") == 0)
                            setSelection(sIntegPeriod, 5);
                        if (D.compareTo("7s") == 0)
                            setSelection(sIntegPeriod, 6);
                        if (D.compareTo("8s") == 0)
                            setSelection(sIntegPeriod, 7);
                        if (D.compareTo("9s") == 0)
                            setSelection(sIntegPeriod, 8);
                        if (D.compareTo("10s") == 0)
                            setSelection(sIntegPeriod, 9);
                        if (D.compareTo("11s") == 0)
                            setSelection(sIntegPeriod, 10);
                        if (D.compareTo("12s") == 0)
                            setSelection(sIntegPeriod, 11);
                        if (D.compareTo("13s") == 0)
                            setSelection(sIntegPeriod, 12);
                        if (D.compareTo("14s") == 0)
                            setSelection(sIntegPeriod, 13);
                        if (D.compareTo("15s") == 0)
                            setSelection(sIntegPeriod, 14);
                        if (D.compareTo("16s") == 0)
                            setSelection(sIntegPeriod, 15);
                        if (D.compareTo("17s") == 0)
                            setSelection(sIntegPeriod, 16);
                        if (D.compareTo("18s") == 0)
                            setSelection(sIntegPeriod, 17);
                        if (D.compareTo("19s") == 0)
                            setSelection(sIntegPeriod, 18);
                        if (D.compareTo("20s") == 0)
                            setSelection(sIntegPeriod, 19);
                        if (D.compareTo("25s") == 0)
                            setSelection(sIntegPeriod, 20);
                        if (D.compareTo("30s") == 0)
                            setSelection(sIntegPeriod, 21);
                        if (D.compareTo("40s") == 0)
                            setSelection(sIntegPeriod, 22);
                        if (D.compareTo("50s") == 0)
                            setSelection(sIntegPeriod, 23);
                        if (D.compareTo("60s") == 0)
                            setSelection(sIntegPeriod, 24);
                        // The device reports an infinite period as "0s".
                        if (D.compareTo("0s") == 0) // Inf
                            setSelection(sIntegPeriod, 25);
                        // This runs after the D comparisons, so when the setup flag is on, Auto
                        // replaces whatever period the device reported. The s != null branch has
                        // no such check, so Auto is never preselected there.
                        if(aManager.Setup.IsAutoIntegratetTime)
                            setSelection(sIntegPeriod, 26); // Auto

                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = s.indexOf("R", 0);
            if (i > 0) {
                String r = s.substring(i + 1, i + 2);
                if (r.compareTo("1") == 0)
                    setSelection(sRange, 0);
                if (r.compareTo("2") == 0)
                    setSelection(sRange, 1);
            }
            // This overrides the enabled state set above, so stored settings stay read-only.
            sRange.setEnabled(false);

            i = s.indexOf("D", 0);
            if (i > 0) {
                String rest = s.substring(i + 1);
                String D = "";
                for (int j = 0; j < rest.length(); j++) {
                    D += rest.substring(j, j + 1);
                    if (D.contains(",") || D.contains(";")) {
                        D = D.substring(0, D.length() - 1);
                        j = rest.length();
                    }
                }
                if (D.compareTo("1s") == 0)
                    setSelection(sIntegPeriod, 0);
                if (D.compareTo("2s") == 0)
                    setSelection(sIntegPeriod, 1);
                if (D.compareTo("3s") == 0)
                    setSelection(sIntegPeriod, 2);
                if (D.compareTo("4s") == 0)
                    setSelection(sIntegPeriod, 3);
                if (D.compareTo("5s") == 0)
                    setSelection(sIntegPeriod, 4);
                if (D.compareTo("6s") == 0)
                    setSelection(sIntegPeriod, 5);
                if (D.compareTo("7s") == 0)
                    setSelection(sIntegPeriod, 6);
                if (D.compareTo("8s") == 0)
                    setSelection(sIntegPeriod, 7);
                if (D.compareTo("9s") == 0)
                    setSelection(sIntegPeriod, 8);
                if (D.compareTo("10s") == 0)
                    setSelection(sIntegPeriod, 9);
                if (D.compareTo("11s") == 0)
                    setSelection(sIntegPeriod, 10);
                if (D.compareTo("12s") == 0)
                    setSelection(sIntegPeriod, 11);
                if (D.compareTo("13s") == 0)
                    setSelection(sIntegPeriod, 12);
                if (D.compareTo("14s") == 0)
                    setSelection(sIntegPeriod, 13);
                if (D.compareTo("15s") == 0)
                    setSelection(sIntegPeriod, 14);
                if (D.compareTo("16s") == 0)
                    setSelection(sIntegPeriod, 15);
                if (D.compareTo("17s") == 0)
                    setSelection(sIntegPeriod, 16);
                if (D.compareTo("18s") == 0)
                    setSelection(sIntegPeriod, 17);
                if (D.compareTo("19s") == 0)
                    setSelection(sIntegPeriod, 18);
                if (D.compareTo("20s") == 0)
                    setSelection(sIntegPeriod, 19);
                if (D.compareTo("25s") == 0)
                    setSelection(sIntegPeriod, 20);
                if (D.compareTo("30s") == 0)
                    setSelection(sIntegPeriod, 21);
                if (D.compareTo("40s") == 0)
                    setSelection(sIntegPeriod, 22);
                if (D.compareTo("50s") == 0)
                    setSelection(sIntegPeriod, 23);
                if (D.compareTo("60s") == 0)
                    setSelection(sIntegPeriod, 24);
                if (D.compareTo("0s") == 0) // Inf
                    setSelection(sIntegPeriod, 25);
            }
            sIntegPeriod.setEnabled(false);
        }
        mBase.GetProject(mProjGUID);
        // Types 973, 975 and 971 are asked with "XB?", all others with "XXB?". The reply is
        // searched for the first "B", and the digit after it selects Linear (0), Fast (1) or Slow
        // (2).
        String rt = "#1,XXB?;";
        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973  ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
            rt = "#1,XB?;";

        if(s == null) {
            aManager.AddCommand(rt, new IStringResult() {
                @Override
                public void Loaded(String t) {
                    int i = t.indexOf("B", 0);
                    if (i > 0) {
                        String r = t.substring(i + 1, i + 2);
                        if (r.compareTo("0") == 0)
                            setSelection(sDetector, 0);
                        if (r.compareTo("1") == 0)
                            setSelection(sDetector, 1);
                        if (r.compareTo("2") == 0)
                            setSelection(sDetector, 2);
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            // Here the marker is "XB", so the digit sits two characters after the match.
            int i = s.indexOf("XB", 0);
            if (i > 0) {
                String r = s.substring(i + 2, i + 3);
                if (r.compareTo("0") == 0)
                    setSelection(sDetector, 0);
                if (r.compareTo("1") == 0)
                    setSelection(sDetector, 1);
                if (r.compareTo("2") == 0)
                    setSelection(sDetector, 2);
            }
            sDetector.setEnabled(false);
        }

        // The filter setting name is "FF" for 973, 975 and 971, "FC" for 977, and "MC" for all
        // other types.
        String rt2 = "MC";

        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973  ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
            rt2 = "FF";
        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
            rt2="FC";

        if(s == null) {
            // rt2 is reassigned above, so it is not effectively final and the anonymous callback
            // cannot capture it. rw holds its final value.
            final String rw = rt2;
            aManager.AddCommand("#7," + rt2 + ";", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    int i = t.indexOf(rw, 0);
                    if (i > 0) {
                        // For "FF" the value is read one character further on than for "MC" or
                        // "FC". If a comma is in that position, the next character is read
                        // instead.
                        if (rw.compareTo("FF") == 0)
                            i++;
                        String r = t.substring(i + 2, i + 3);
                        if (r.compareTo(",") == 0)
                            r = t.substring(i + 1 + 2, i + 1 + 3);
                        // In this path both branches treat "2" as On and anything else as Off. The
                        // s != null branch below uses "1" for type 977.
                        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                            if (r.compareTo("2") == 0)
                                setSelection(sFilter, 1);
                            else
                                setSelection(sFilter, 0);
                        } else {
                            if (r.compareTo("2") == 0)
                                setSelection(sFilter, 1);
                            else
                                setSelection(sFilter, 0);
                        }
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = 0;
            // When diff is null, i stays 0 and the i > 0 test skips parsing. The first entry (Off)
            // stays selected and the spinner is still disabled. A match at position 0 is skipped
            // the same way.
            if(diff != null)
                i = diff.indexOf(rt2, 0);
            if (i > 0) {
                String r = diff.substring(i + 2, i + 3);
                if (r.compareTo(",") == 0)
                    r = diff.substring(i + 1 + 2, i + 1 + 3);
                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                    if (r.compareTo("1") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                } else {
                    if (r.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                }
            }
            sFilter.setEnabled(false);
        }

        if(s == null) {
            aManager.AddCommand("#7,WD;", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    // The value follows "WD", possibly after a comma. 0 selects Off and 1 selects
                    // On; any other value leaves the selection unchanged.
                    int i = t.indexOf("WD", 0);
                    if (i > 0) {
                        String r = t.substring(i + 2, i + 3);
                        if (r.compareTo(",") == 0)
                            r = t.substring(i + 1 + 2, i + 1 + 3);
                        if (r.compareTo("0") == 0)
                            setSelection(sWindscreen, 0);
                        if (r.compareTo("1") == 0)
                            setSelection(sWindscreen, 1);
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = 0;
            // A null wind is handled like a null diff: Off stays selected and the spinner is
            // disabled.
            if(wind != null)
                i = wind.indexOf("WD", 0);
            if (i > 0) {
                String r = wind.substring(i + 2, i + 3);
                if (r.compareTo(",") == 0)
                    r = wind.substring(i + 1 + 2, i + 1 + 3);
                if (r.compareTo("0") == 0)
                    setSelection(sWindscreen, 0);
                if (r.compareTo("1") == 0)
                    setSelection(sWindscreen, 1);
            }
            sWindscreen.setEnabled(false);
        }
    }

    /**
     * Calls doubleRecord_ for p, first asking for confirmation when checkConfirmOnStart is set.
     * Choosing No only closes the dialog.
     */
    private void doubleRecord(final Project p){
        if(aManager.GetStartActivity().myParameters.checkConfirmOnStart) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(aManager.GetStartActivity());
            dlgAlert.setMessage(Labels.AreYouSureYouWantToStartMeasurement);
            dlgAlert.setPositiveButton(Labels.Yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            doubleRecord_(p);
                        }
                    });
            dlgAlert.setNegativeButton(Labels.No,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                        }
                    });
            dlgAlert.show();
        } else {
            doubleRecord_(p);
        }
    }

}
