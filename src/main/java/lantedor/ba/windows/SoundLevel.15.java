package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Time;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

public class SoundLevel {

    /**
     * Static, so every SoundLevel instance shares this value. It is cleared when a reverberation
     * recording starts.
     */
    private static boolean selectetSPLResult = true;
    private BarChartView mBarView;
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private int activeRow = 0;
    private long reverberationTimeOut = 0;
    private long reverberationTimeOut2 = 0;
    private boolean isStarted = false;
    private boolean isStarted2 = false;
    private boolean onCancelDialog = false;
    private boolean onCancelDialog2 = false;
    private int multiChartIndex = -1;
    private ViewAnimator viewAnimator;

    private AssManager aManager;
    private SoundLevelType mSLType;

    /**
     * Every constant uses the no-argument constructor, so GetIndex returns 0 for all of them.
     */
    public enum SoundLevelType {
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


        private int index;

        SoundLevelType() {
            this.index = 0;
        }

        SoundLevelType(int index) {
            this.index = index;
        }

        public int GetIndex() {
            return this.index;
        }
    }


    /**
     * Builds the measurement, filter and windscreen commands from the spinners, queues them for
     * unit 1 and, when multiconnected, for unit 2, then stores them in Setup and saves it.
     */
    private void applySettings(View view) {
        Spinner spinerRange = view.findViewById(R.id.spinerRange);
        Spinner spinerIntegPeriod = view.findViewById(R.id.spinerIntegPeriod);
        Spinner spinerDetector = view.findViewById(R.id.spinerDetector);
        Spinner spinerFilter = view.findViewById(R.id.spinerFilter);
        Spinner spinerWindscreen = view.findViewById(R.id.spinerWindscreen);

        String cmd = "#1,R";
        //range
        if (spinerRange.getSelectedItemPosition() == 0) cmd += "1";
        if (spinerRange.getSelectedItemPosition() == 1) cmd += "2";

        cmd += ",D";
        //timeConstant
        if (spinerIntegPeriod.getSelectedItemPosition() == 0) cmd += "1s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 1) cmd += "2s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 2) cmd += "3s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 3) cmd += "4s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 4) cmd += "5s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 5) cmd += "6s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 6) cmd += "7s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 7) cmd += "8s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 8) cmd += "9s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 9) cmd += "10s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 10) cmd += "11s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 11) cmd += "12s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 12) cmd += "13s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 13) cmd += "14s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 14) cmd += "15s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 15) cmd += "16s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 16) cmd += "17s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 17) cmd += "18s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 18) cmd += "19s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 19) cmd += "20s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 20) cmd += "25s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 21) cmd += "30s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 22) cmd += "40s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 23) cmd += "50s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 24) cmd += "60s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 25) cmd += "0s";
        //auto
        if (spinerIntegPeriod.getSelectedItemPosition() == 26) {
            cmd += "0s";
            this.aManager.Setup.IsAutoIntegratetTime = true;
            this.aManager.Setup.UpdateCommandForSourceSoundLevel("D0s");
            this.aManager.Setup.UpdateCommandForReceivSoundLevel("D0s");
        } else
            this.aManager.Setup.IsAutoIntegratetTime = false;

        cmd += ",XXB";
        //detector
        if (spinerDetector.getSelectedItemPosition() == 0) cmd += "0";
        if (spinerDetector.getSelectedItemPosition() == 1) cmd += "1";
        if (spinerDetector.getSelectedItemPosition() == 2) cmd += "2";

        // Calibration stores nothing. Every type other than Source, Calibration and Distortion is
        // stored as the receiving command.
        if(mSLType == SoundLevelType.Source)
            this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd);
        else if (mSLType == SoundLevelType.Calibration) {


        }
        else if (mSLType == SoundLevelType.Distortion) {
            this.aManager.Setup.UpdateCommandForDistortionSoundLevel(cmd,
                              this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);
        }
        else
            this.aManager.Setup.UpdateCommandForReceivSoundLevel(cmd);


        // The terminator is added only after Setup has stored the command, so the stored copies
        // end without ";" while the copies sent to the device carry it.
        cmd += ";";

        // units 971, 973 and 975 take the detector as "XB" instead of "XXB"
        String unit1Cmd = cmd;
        if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)
            unit1Cmd = cmd.replace("XXB", "XB");

        // Unit 1 commands are queued with a 500 ms argument. Unit 2 commands go through
        // AddCommand2, which takes no such argument.
        this.aManager.AddCommand(unit1Cmd, null, 500);

        if (this.aManager.IsMulticonnected()) {
            if (mSLType == SoundLevelType.MultiConnenct) {
                // cmd already ends in ";" here and starts with "#1,R" plus one range digit, so
                // substring(5) keeps everything after that digit. For example, "#1,R1,D5s,XXB0;"
                // becomes "#1,R2,D5s,XXB0;".
                String cmd2 = "#1,R2" + cmd.substring(5);

                this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd2);

                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = cmd2.replace("XXB", "XB");
                // cmd is replaced by the XB form of cmd2 only for types 971, 973 and 975. For any
                // other type, cmd keeps its earlier value.
                this.aManager.AddCommand2(cmd, null);
            } else {
                String unit2Cmd = cmd;
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    unit2Cmd = cmd.replace("XXB", "XB");

                this.aManager.AddCommand2(unit2Cmd, null);

                String cmd2 = "#1,R2" + cmd.substring(5);

                this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd2);
            }
        }


        // Unit type 977 gets two commands in one string, and the whole string is later stored by
        // SetDiffFilter. Types 971, 973 and 975 use FF instead of MC.
        if(spinerFilter.getSelectedItemPosition() == 0) {
            cmd = "#7,MC,1;";
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971) {
                cmd = "#7,FF,1;";
            }
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977)
                cmd = "#7,MC,1;#7,FC,1;";

        }
        else {
            cmd = "#7,MC,2;";
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971) {
                cmd = "#7,FF,2;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977)
                cmd = "#7,MC,1;#7,FC,2;";
        }

        this.aManager.AddCommand(cmd, null, 500);

        this.aManager.Setup.SetDiffFilter(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);

        if (this.aManager.IsMulticonnected()) {
            // The second unit's filter command is chosen from its own type, so the two units can
            // receive different strings for the same spinner choice.
            if (spinerFilter.getSelectedItemPosition() == 0) {
                cmd = "#7,MC,1;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = "#7,FF,1;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 977)
                    cmd = "#7,MC,1;#7,FC,1;";
            } else {
                cmd = "#7,MC,2;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = "#7,FF,2;";

                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 977)
                    cmd = "#7,MC,1;#7,FC,2;";
            }

            this.aManager.AddCommand2(cmd, null);
            this.aManager.Setup.SetDiffFilter(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type);
        }

        // Both units get the same windscreen command, because unlike the filter it does not depend
        // on unit type.
        if(spinerWindscreen.getSelectedItemPosition() == 0)
            cmd = "#7,WD,0;";
        else
            cmd = "#7,WD,1;";
        this.aManager.AddCommand(cmd, null, 500);
        if (this.aManager.IsMulticonnected())
            this.aManager.AddCommand2(cmd, null);


        this.aManager.Setup.SetWindscreen(cmd);

        // Runs last, after every command is queued and Setup is updated, so the saved setup
        // matches what was sent.
        this.aManager.Setup.save(this.aManager);
    }

    private void doubleRecordReverberationTime(Project p) {
        // With confirmation enabled, recording starts only after Yes. No closes the dialog and
        // does nothing.
        if(this.aManager.GetStartActivity().myParameters.checkConfirmOnStart)
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStartMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doubleRecordReverberationTime_(p);
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        else
            doubleRecordReverberationTime_(p);
    }

    private void doubleRecordReverberationTime_(final Project p) {
        // Clear both cancel flags so that a cancel from an earlier run does not carry into this
        // one.
        onCancelDialog = false;
        onCancelDialog2 = false;

        selectetSPLResult = false;

        // This branch starts and reads the device on connection 2, and it fills result2.
        if (this.aManager.useUnit1) {

            isStarted2 = true;
            this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).SetStarted(1);

            final SoundLevelResult result2 = p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, mPositionIndex, 0);
            result2.SetSettings(this.aManager.Setup.GetStrForReverbParam(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type, p.GetTypeFullName()));
            result2.SetDiffFilter(this.aManager.Setup.GetDiffFilter(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type));
            result2.SetWindscreen(this.aManager.Setup.GetWindscreen());
            result2.SetUnitNumber(this.aManager.GetCurentUnit2Number());

            final String unit2Code;
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                unit2Code = "DC";
            else
                unit2Code = "JT";

            // Types 971, 973 and 975 answer with "DC", and all others with "JT". The same code is
            // used to find the file name in the reply.
            this.aManager.AddCommand2("#S," + unit2Code + ";", new IStringResult() {

                @Override
                public void Warning(String msg) {
                    aManager.ShowMessage(msg);
                }

                @Override
                public void Loaded(String val) {
                    try {
                        int idx = val.indexOf(unit2Code);
                        if (idx > 0) {
                            // The reply is expected as prefix, code, one separator, file name,
                            // terminator. For "#S,JT,FILE1;", idx is 3 and substring(6, 11) gives
                            // "FILE1". If the code is missing or sits at index 0, no file name is
                            // set.
                            String val2 = val.substring(idx + 3, val.length() - 1);
                            result2.SetFileName(val2);
                        }

                        // The status query is queued ahead of other pending commands. If the reply
                        // contains "S0", the callback waits one second before reading the folder.
                        aManager.AddCommandFirst2("#1,S1,S?;", new IStringResult() {

                            @Override
                            public void Warning(String msg) {
                                aManager.ShowMessage(msg);
                            }

                            @Override
                            public void Loaded(String val) {
                                try {

                                    if (val.contains("S0")) {
                                        Thread.sleep(1000);
                                    }

                                    readFolder2(result2);
                                    isStarted2 = true;
                                    // Reset the timeout reference for connection 2 now that
                                    // recording has started.
                                    reverberationTimeOut2 = Time.GetTime();

                                    readReverberationTime2(result2, p);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // When this side is not recording, its reference data is replaced with 21 values,
            // sized through the project table.
            DoubleArray data = new DoubleArray();
            data.Size = 21;

            //extra tabele
            p.CheckTableSize(data);
            mBarView.SetReferensData(data);
        }

        // This branch starts and reads the device on connection 1, and it fills result1.
        if (this.aManager.useUnit2) {
            isStarted = true;
            this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).SetStarted(1);

            final SoundLevelResult result1 = p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, mPositionIndex, 0);
            result1.SetSettings(this.aManager.Setup.GetStrForReverbParam(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type, p.GetTypeFullName()));
            result1.SetDiffFilter(this.aManager.Setup.GetDiffFilter(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type));
            result1.SetWindscreen(this.aManager.Setup.GetWindscreen());
            result1.SetUnitNumber(this.aManager.GetCurentUnit1Number());

            final String unit1Code;
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)
                unit1Code = "DC";
            else
                unit1Code = "JT";

            this.aManager.AddCommand("#S," + unit1Code + ";", new IStringResult() {
                @Override
                public void Warning(String msg) {
                    aManager.ShowMessage(msg);
                }

                @Override
                public void Loaded(String val) {
                    try {
                        int idx = val.indexOf(unit1Code);
                        if (idx > 0) {
                            // Same parsing as the second connection: skip the two-letter code and
                            // one separator, and drop the last character.
                            String val2 = val.substring(idx + 3, val.length() - 1);
                            result1.SetFileName(val2);
                        }

                        aManager.AddCommandFirst("#1,S1,S?;", new IStringResult() {

                            @Override
                            public void Warning(String msg) {
                                aManager.ShowMessage(msg);
                            }

                            @Override
                            public void Loaded(String val) {
                                try {
                                    if (val.contains("S0")) {
                                        Thread.sleep(1000);
                                    }

                                    readFolder(result1);
                                    isStarted = true;
                                    // Reset the timeout reference for connection 1 now that
                                    // recording has started.
                                    reverberationTimeOut = Time.GetTime();

                                    readReverberationTime1(result1, p);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // When this side is not recording, the main chart is given 21 values with blank
            // frequency labels.
            DoubleArray data = new DoubleArray();
            data.Size = 21;
            String[] freq = new String[21];
            for (int i = 0; i < 21; i++)
                freq[i] = "";

            //extra tabele
            p.CheckTableSize(data);
            mBarView.SetData(data, freq);
        }


        TextView textIndex = viewAnimator.getCurrentView().findViewById(R.id.measIndex);
        multiChartIndex = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);

        // With both units recording, two results were just created, so the label shows the
        // previous and the newest index, for example "3&4". One unit shows "4/4".
        if (this.aManager.useUnit1 && this.aManager.useUnit2)
            textIndex.setText((multiChartIndex - 1) + "&" + multiChartIndex);
        else
            textIndex.setText(multiChartIndex + "/" + multiChartIndex);

        // Counted again after both results exist. activeRow and multiChartIndex both point at the
        // newest reverberation result.
        activeRow = multiChartIndex = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);

        // The record button is switched to Stop on the UI thread. Any failure is shown to the user
        // instead of being thrown.
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout relative = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);

                    ImageView imageRecord = relative.findViewById(R.id.imageRecord);
                    imageRecord.setImageResource(R.drawable.ico_stop);

                    TextView textRecord = relative.findViewById(R.id.textRec);
                    textRecord.setText(Labels.Stop);
                } catch (Exception e) {
                    aManager.ShowMessage(e.getMessage());
                }
            }
        });
    }

    private void doubleRecordBackground(Project p) {
        // Same confirmation rule as for reverberation time: No leaves everything unchanged.
        if(this.aManager.GetStartActivity().myParameters.checkConfirmOnStart)
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStartMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doubleRecordBackground_(p);
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        else
            doubleRecordBackground_(p);
    }

}
