package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;

/**
 * This class drives the STIPA calibration view: the real and STIPA signal cells, their difference,
 * the record, delete, settings and done controls, and the settings commands sent to the connected
 * device.
 */
public class SoundLevel {

    private ViewAnimator viewAnimator;
    private AssManager aManager;
    private Base mBase;
    private SoundLevelType mSLType;
    private AmbientNoiseResult distortionAver;

    /**
     * A value of 1 selects the real-signal cell and 2 selects the STIPA-signal cell. Delete clears
     * whichever is selected.
     */
    private int activeCalibrationField = 1;
    private boolean isStarted = false;
    private boolean runLocker = false;
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private String command;

    /**
     * Reads all widgets from the animator's current view, so that view must be the calibration
     * layout when this is called.
     */
    private void setCalibrationEvents(final Project p) {
        final TextView tRealSignal = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textRealSignalValue);
        final TextView tStipaSignal = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
        final TextView tCalibration = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationValue);
        RelativeLayout buttonParam = (RelativeLayout) this.viewAnimator.getCurrentView().findViewById(R.id.buttonParam);
        TextView textB1 = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textB1);

        tRealSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeCalibrationField = 1;
                tRealSignal.setBackgroundResource(R.drawable.cell_shape_s);
                tStipaSignal.setBackgroundResource(R.drawable.cell_shape_c);
                tCalibration.setBackgroundResource(R.drawable.cell_shape_c);
            }
        });

        tStipaSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeCalibrationField = 2;
                tRealSignal.setBackgroundResource(R.drawable.cell_shape_c);
                tStipaSignal.setBackgroundResource(R.drawable.cell_shape_s);
                tCalibration.setBackgroundResource(R.drawable.cell_shape_c);
            }
        });

        tRealSignal.setText(formatDouble(p.GetStipaRealSignal(mStipaIndex), "%.1f dB"));

        tStipaSignal.setText(formatDouble(p.GetStipaStipaSignal(mStipaIndex), "%.1f dB"));

        tCalibration.setText(formatDouble(p.GetStipaStipaDifference(mStipaIndex), "%.1f dB"));

        textB1.setText(Labels.SendSourceCalibration);

        buttonParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = "";
                try {
                    // Decimal commas become points so the text parses whatever the locale.
                    str = tCalibration.getText().toString().replace(",", ".");
                    // drop the " dB" unit suffix before parsing
                    str = str.substring(0, str.length() - 2);
                    // The value sent is the shown difference plus 3. For example, "2.5 dB" is cut
                    // to "2.5 ", which Double.valueOf accepts because it trims surrounding
                    // whitespace, and 5.5 is sent.
                    Double value = Double.valueOf(str) + 3;

                    aManager.SetDoubleValue(Labels.SendSourceCalibration, formatDouble(value), new IStringResult() {

                        @Override
                        public void Loaded(String result) {
                            try {
                                result = result.replace(",", ".");
                                Double rval = Double.valueOf(result);
                                p.SetStipaSourceCalibrationParam(rval);
                                command = "#S,QZ:";
                                // The device takes the value in tenths, truncated toward zero. For
                                // example, 5.55 becomes 55 and -1.27 becomes -12, giving
                                // "#S,QZ:55;".
                                command += String.valueOf((int)(Double.valueOf(rval) * 10));
                                command += ";";
                                aManager.AddCommand(command, new IStringResult() {

                                    @Override
                                    public void Loaded(String result) {

                                    }

                                    @Override
                                    public void Warning(String message) {

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void Warning(String message) {
                        }
                    });
                } catch (Exception e1) {
                    aManager.ShowMessage(e1.getMessage());
                }
            }
        });

        // Each time the view is set up, the real-signal cell is selected again.
        activeCalibrationField = 1;
        tRealSignal.setBackgroundResource(R.drawable.cell_shape_s);
        tStipaSignal.setBackgroundResource(R.drawable.cell_shape_c);
        tCalibration.setBackgroundResource(R.drawable.cell_shape_c);

        TextView textRealSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textRealSignalLabel);
        TextView textStipaSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalLabel);
        TextView textCalibrationDLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationDLabel);
        TextView textCalibrationStandard = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationStandard);
        TextView textCurrentSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalLabel);

        textRealSignalLabel.setText(Labels.sRealSignal);
        textStipaSignalLabel.setText(Labels.sStipaSignal);
        textCalibrationDLabel.setText(Labels.sDifference);
        textCalibrationStandard.setText(Labels.sExpectedValue);
        textCurrentSignalLabel.setText(Labels.sCurrentSignal);


        RelativeLayout spaceRight = (RelativeLayout) this.viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final RelativeLayout lRecord = (RelativeLayout) spaceRight.findViewById(R.id.pRecord);
        final ImageView imRecord = (ImageView) spaceRight.findViewById(R.id.imageRecord);
        final TextView tRecord = (TextView) spaceRight.findViewById(R.id.textRec);
        tRecord.setText(Labels.Record);
        Thread checkConnection = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // This waits until no other connection wait holds runLocker. It then holds the
                    // flag while WaitForConnectionReady blocks, and the Record button reads that
                    // flag.
                    while (runLocker) {
                        sleep(500);
                    }
                    runLocker = true;
                    aManager.WaitForConnectionReady();
                    runLocker = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        checkConnection.start();
        lRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While the connection wait holds the flag, a click goes to doRecord and never
                    // starts or stops recording here.
                    if (runLocker) {
                        doRecord(lRecord);
                        return;
                    }

                    // Recording toggles only with a device connected and the point not done.
                    if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        if (!isStarted) {
                            record(p);
                        } else {
                            stop();
                        }
                    }
                } catch (Exception e) {
                    Log.e("Record", e.getMessage());
                }
            }
        });

        final ImageView imDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);
        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);
        tDelete.setText(Labels.Delete);
        RelativeLayout lDelete = (RelativeLayout) spaceRight.findViewById(R.id.pDelete);
        lDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A point marked done is read-only. Only the selected field is cleared to the
                    // -100 marker. All three cells are redrawn because the difference derives from
                    // both signals.
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        if (activeCalibrationField == 1) {
                            p.SetStipaRealSignal(mStipaIndex, -100d);
                        }
                        if (activeCalibrationField == 2) {
                            p.SetStipaStipaSignal(mStipaIndex, -100d);
                        }

                        tRealSignal.setText(formatDouble(p.GetStipaRealSignal(mStipaIndex), "%.1f dB"));
                        tStipaSignal.setText(formatDouble(p.GetStipaStipaSignal(mStipaIndex), "%.1f dB"));
                        tCalibration.setText(formatDouble(p.GetStipaStipaDifference(mStipaIndex), "%.1f dB"));
                    }
                } catch (Exception e) {
                    Log.e("Record", e.getMessage());

                }
            }
        });

        final ImageView imSettings = (ImageView) spaceRight.findViewById(R.id.imageSettings);
        RelativeLayout lSettings = (RelativeLayout) spaceRight.findViewById(R.id.pSettings);
        final TextView tSettings = (TextView) spaceRight.findViewById(R.id.textSettings);
        tSettings.setText(Labels.Settings);
        lSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        // Settings open directly only while nothing has been recorded for this
                        // point. Otherwise the user must confirm first.
                        if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
                            showSettings(null, null, null, -1, p);
                        } else {
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(aManager.GetStartActivity())
                                            .setMessage(Labels.CanNotEditSettings)
                                            .setPositiveButton(Labels.Continue, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    showSettings(null, null, null, -1, p);
                                                }
                                            })
                                            .setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e("Record", e.getMessage());
                }
            }
        });

        final ImageView chDone = (ImageView) spaceRight.findViewById(R.id.imageDone);
        final TextView tDone = (TextView) spaceRight.findViewById(R.id.textDone);
        RelativeLayout lDone = (RelativeLayout) spaceRight.findViewById(R.id.pDone);

        imRecord.setImageResource(R.drawable.ico_record);
        tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

        imDelete.setImageResource(R.drawable.ico_bin);
        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

        tDone.setText(Labels.Done);

        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            chDone.setImageResource(R.drawable.checkbox_in);
            imRecord.setImageResource(R.drawable.ico_record_disable);
            imDelete.setImageResource(R.drawable.ico_bin_b);
            imSettings.setImageResource(R.drawable.ico_network_disable);

            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            chDone.setImageResource(R.drawable.checkbox_out);
            imSettings.setImageResource(R.drawable.ico_network);

            if (aManager.IsConnectedDevice()) {
                // Settings are pushed to the device only for an open point while a device is
                // connected.
                aManager.SetSettings(mBase.GetSettingsPath(mSLType, p.IsRubberBal()), p.GetTypeFullName(), p.GetGuid());
            }
        }

        // This runs after the done/not-done block and overrides its Settings and Record icons.
        // Both are disabled whenever there is no device or the point is done.
        if (!aManager.IsConnectedDevice() || p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            imSettings.setImageResource(R.drawable.ico_network_disable);
            imRecord.setImageResource(R.drawable.ico_record_disable);
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            imSettings.setImageResource(R.drawable.ico_network);
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        }

        lDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Done toggles. Unlocking restores the enabled controls, saves, and rechecks
                    // settings. Marking done saves, then reopens the calibration window for this
                    // STIPA index.
                    if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        p.UnLock(mSLType, mPositionIndex, mStipaIndex);
                        if (aManager.IsConnectedDevice()) {
                            imRecord.setImageResource(R.drawable.ico_record);
                            imSettings.setImageResource(R.drawable.ico_network);
                            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                        } else {
                            imRecord.setImageResource(R.drawable.ico_record_disable);
                            imSettings.setImageResource(R.drawable.ico_network_disable);
                        }
                        imDelete.setImageResource(R.drawable.ico_bin);
                        chDone.setImageResource(R.drawable.checkbox_out);
                        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                        tDone.setText(Labels.Done);
                        mBase.SaveProjectData(p);
                        checkSettings();
                    } else {
                        p.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                        mBase.SaveProjectData(p);
                        aManager.GetStartActivity().OpenCalibrationWindow(mStipaIndex, p.GetGuid());
                    }
                } catch (Exception e) {
                    Log.e("Done", e.getMessage());

                }
            }
        });

        try {
            Thread updateCurrentSignal = new Thread() {
                @Override
                public void run() {
                    try {
                        super.run();

                        // refresh the current level while the view is still shown
                        TextView textCurrentSignalValue = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalValue);
                        // The refresh runs every 2 s and stops once the current view no longer
                        // holds textCurrentSignalValue, that is, after the animator has switched
                        // away.
                        boolean isLoop = textCurrentSignalValue != null;
                        while (isLoop) {
                            aManager.SetTextView(textCurrentSignalValue, aManager.GetStartActivity().GetCurrentLAS());
                            sleep(2000);
                            textCurrentSignalValue = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalValue);
                            isLoop = textCurrentSignalValue != null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            updateCurrentSignal.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            // The instruction is shown only for a point not yet done.
            this.aManager.ShowDialog(Labels.StipaCalibrationInstruction, 15);
        }
    }

    /**
     * Builds range, ambient noise, calibration, filter and windscreen commands from the settings
     * view and queues them. Each is also stored on the project or in Setup.
     */
    private void applySettingsStipa(View v, Project p) {
        Spinner spinerFilter = (Spinner) v.findViewById(R.id.spinerFilter);
        Spinner spinerWindscreen = (Spinner) v.findViewById(R.id.spinerWindscreen);
        Spinner spinerRange = (Spinner) v.findViewById(R.id.spinerRange);

        String cmd = "#1,R";
        // Range position 0 maps to R1 and position 1 to R2. Any other position leaves the command
        // as a bare "#1,R".
        if (spinerRange.getSelectedItemPosition() == 0) {
            cmd += "1";
        }

        if (spinerRange.getSelectedItemPosition() == 1) {
            cmd += "2";
        }

        // This call receives the command before the terminating ";" is appended.
        this.aManager.Setup.UpdateCommandForStipaSoundLevel(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);
        cmd += ";";
        this.aManager.AddCommand(cmd, null, 500);

        // This is stored even when null. The noise command below is only built and queued for a
        // non-null result.
        p.SetStipaAmbientNoise(distortionAver);

        if (distortionAver != null) {
            String stringDistortionRes = "";
            if (distortionAver.enabled) {
                stringDistortionRes = "#2,STI,SN" + "," + "1";
            } else {
                stringDistortionRes = "#2,STI,SN" + "," + "0";
            }
            // Exactly seven values are always sent, so Values needs at least seven entries. The
            // -100 "no value" marker, which Delete also writes, goes out as 0.0. For example,
            // enabled with only 45.26 set gives "#2,STI,SN,1,45.3,0.0,0.0,0.0,0.0,0.0,0.0;".
            for (int i = 0; i < 7; i++) {
                stringDistortionRes += ",";
                if (distortionAver.Values[i] == -100d) {
                    stringDistortionRes += "0.0";
                } else {
                    // String.format uses the default locale, so a decimal comma is turned back
                    // into a point for the device.
                    stringDistortionRes += String.format("%.1f", distortionAver.Values[i]).replace(",", ".");
                }
            }

            stringDistortionRes += ";";
            this.aManager.AddCommand(stringDistortionRes, new IStringResult() {

                @Override
                public void Loaded(String result) {

                }

                @Override
                public void Warning(String message) {

                }
            }, 4000);
        }

        EditText eCalibration = (EditText) v.findViewById(R.id.eCalibration);
        // A "--" placeholder is read as 0.0, and decimal commas become points so the text parses
        // whatever the locale.
        String sCalibrationValue = eCalibration.getText().toString().replace(",", ".").replace("--", "0.0");
        Double val = 0.0;

        try {
            val = Double.valueOf(sCalibrationValue);
        } catch (Exception ex) {
            this.aManager.ShowMessage(ex.getMessage());
        }

        p.SetStipaSourceCalibrationParam(val);
        // This uses the same tenths encoding as the calibration button: 2.34 becomes "#S,QZ:23;".
        // A value that failed to parse is still stored and sent as 0.
        String sCal = "#S,QZ:" + (int) (val * 10);
        sCal += ";";

        this.aManager.AddCommand(sCal, new IStringResult() {

            @Override
            public void Loaded(String result) {
            }

            @Override
            public void Warning(String message) {
            }
        });


        String rec;
        // The filter position is 0 for setting 1 and anything else for setting 2. Types 971, 973
        // and 975 use FF, type 977 sends MC,1 followed by FC with the setting, and all other types
        // use MC.
        if (spinerFilter.getSelectedItemPosition() == 0) {
            if ((this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)) {
                rec = "#7,FF,1;";
            } else {
                rec = "#7,MC,1;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977) {
                rec = "#7,MC,1;#7,FC,1;";
            }
        } else {
            if ((this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)) {
                rec = "#7,FF,2;";
            } else {
                rec = "#7,MC,2;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977) {
                rec = "#7,MC,1;#7,FC,2;";
            }

        }

        this.aManager.AddCommand(rec, null, 500);
        // Setup is given the exact string that was queued, so it records what the device was sent.
        this.aManager.Setup.SetDiffFilter(rec, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);

        // windscreen
        if (spinerWindscreen.getSelectedItemPosition() == 0) {
            rec = "#7,WD,0;";
        } else {
            rec = "#7,WD,1;";
        }

        this.aManager.AddCommand(rec, null, 500);
        this.aManager.Setup.SetWindscreen(rec);
        // This saves only after both the filter and the windscreen have been recorded in Setup.
        this.aManager.Setup.save(this.aManager);
    }

}
