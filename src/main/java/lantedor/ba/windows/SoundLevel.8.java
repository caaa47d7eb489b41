package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

/**
 * Drives a sound level measurement on up to two connected units. Connection 1 uses AddCommand and
 * the fields ending in 1 (or no suffix), connection 2 uses AddCommand2 and the fields ending in 2.
 * Each unit is read by a polling loop that calls itself again from its own reply callback.
 */
public class SoundLevel {

    private AssManager aManager;
    private String mProjGUID = "";
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private boolean isStarted = false;
    private boolean isStarted2 = false;

    /**
     * When true, the next spectrum read on connection 1 asks for "#3,M;" and stores the values
     * with SetMax; when false it asks for "#3,A;" and stores them with SetVal. Every read that
     * passes checkResult flips it, so A and M reads alternate.
     */
    private boolean max_mode1 = false;
    private boolean max_mode2 = false;
    /**
     * Countdown of extra polls after the unit reports stopped. It is set to 3 only when it is not
     * already positive, so a second stop reply does not restart the count.
     */
    private int repeatIndex1 = 0;
    private int repeatIndex2 = 0;

    private int multiChartIndex = -1;
    private BarChartView mBarView;
    private ViewAnimator viewAnimator;
    private int activeCalibrationField = 1;
    private SoundLevelType mSLType;
    private SoundLevelType mLastSLType;

    int readFolderIterator = 0;
    private boolean autoRepeat = true;
    AlertDialog dialog = null;
    AlertDialog dialogProgress = null;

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

        /**
         * Every constant uses the no-argument constructor, so GetIndex returns 0 for each of them.
         */
        private int index;

        private SoundLevelType() {
            this.index = 0;
        }

        private SoundLevelType(int index) {
            this.index = index;
        }

        public int GetIndex() {
            return index;
        }
    }

    public enum ResultStatus {
        Normal, Manually, RT30, RT20, EDT, Overload;

        /**
         * Normal has no label, so bands with normal status show an empty string.
         */
        public String toString() {
            if (this == ResultStatus.EDT)
                return Labels.sEDT;
            if (this == ResultStatus.Overload)
                return Labels.sOverload;
            if (this == ResultStatus.RT30)
                return Labels.sRT30;
            if (this == ResultStatus.RT20)
                return Labels.sRT20;
            if (this == ResultStatus.Manually)
                return Labels.sManually;
            return "";
        }
    }

    /**
     * Polling loop for connection 2. It works like readSpectrum1 but updates the reference bars
     * instead of the main bars and runs no placement check.
     */
    private void readSpectrum2(final SoundLevelResult result, final Project project) {
        aManager.AddCommand2("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                int pos = Value.indexOf("V");
                if (pos > 0) {
                    Value = Value.substring(pos);
                    if (Value.compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            result.SetStatus(ResultStatus.Overload, i);
                    }
                }
            }

            @Override
            public void Warning(String Value) {
            }
        });
        final DoubleArray resultSource = new DoubleArray();
        String c = "#3,A;";
        if (max_mode2) {
            c = "#3,M;";
        }
        aManager.AddCommand2(c, resultSource, new IStringResult() {
            @Override
            public void Loaded(String Value) {
                // The reply code picks where the 21 bands start in resultSource and how big the
                // table for CheckTableSize is. For example, "38" reads Array[8..28] into a
                // 21-entry table, and "13" reads Array[2..22] into a 7-entry table. Any other code
                // skips the read and only checks the status.
                int tableOffset = 0;
                if (Value.compareTo("38") == 0
                        || Value.compareTo("34") == 0
                        || Value.compareTo("31") == 0
                        || Value.compareTo("14") == 0
                        || Value.compareTo("13") == 0
                        ) {
                    tableOffset = 4;
                    DoubleArray mtable = new DoubleArray();
                    mtable.Size = 21;
                    if (Value.compareTo("38") == 0)
                        tableOffset = 8;
                    if (Value.compareTo("13") == 0) {
                        tableOffset = 2;
                        mtable.Size = 7;
                    }
                    if (Value.compareTo("14") == 0) {
                        tableOffset = 3;
                        mtable.Size = 7;
                    }
                    String[] status = new String[21];
                    if (checkResult(resultSource, 21, tableOffset)) {
                        for (int i = 0; i < 21; i++) {
                            double val = resultSource.Array[i + tableOffset];
                            formatDouble(val);
                            if (!max_mode2)
                                result.SetVal(val, i);
                            else
                                result.SetMax(val, i);

                            mtable.Array[i] = val;
                            status[i] = result.GetStatus(i).toString();
                        }
                        project.CheckTableSize(mtable);
                        if (!max_mode2)
                            mBarView.SetReferensData(mtable);
                        max_mode2 = !max_mode2;
                    }
                }

                // After the spectrum, the unit status decides whether to poll again or wind down.
                // "#1,S0;" means the unit has stopped.
                checkMeasuremetsStatus2(new IStringResult() {
                    @Override
                    public void Loaded(String Value) {
                        if (Value.compareTo("#1,S0;") == 0) {
                            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
                            isStarted2 = false;
                            stopImage();
                            if (repeatIndex2 <= 0)
                                repeatIndex2 = 3;
                        }
                        if (isStarted2) {
                            readSpectrum2(result, project);
                        } else {
                            repeatIndex2--;
                            if (repeatIndex2 == 0) {
                                aManager.StopWaiting();
                                hideProgressBar();
                                // The check is the reverse of the one in readSpectrum1, so only
                                // one of the two loops shows the completion message.
                                if(!aManager.useUnit2&&aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                    aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                aManager.SaveData(project);
                            } else {
                                readSpectrum2(result, project);
                            }
                        }
                    }

                    @Override
                    public void Warning(String Value) {
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        });
    }

    /**
     * Reads the result folder of unit 1 on a new thread, one second after the call. The command
     * depends on the unit: "#D,M;" for type 979, "#D,d,?;" otherwise, and "#D,i;" for Stipa in
     * either case.
     */
    private void readFolder(final SoundLevelResult result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                    String comm = "#D,d,?;";
                    if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979)
                        comm = "#D,M;";
                    if(mSLType==SoundLevelType.Stipa){
                        comm = "#D,i;";
                    }
                    aManager.AddCommand(comm, new IStringResult() {
                        @Override
                        public void Warning(String Value) {
                            aManager.ShowMessage(Value);
                        }

                        @Override
                        public void Loaded(String Value) {
                            try {
                                readFolderIterator = readFolderIterator + 1;
                                // These replies mean the folder is not ready yet. Each retry waits
                                // here one second and another second in the new thread. After 30
                                // retries the loop gives up and the folder is not set.
                                if (Value.compareTo("#D,M,0,0;") == 0||Value.compareTo("#D,i,0,0;") == 0) {
                                    if (readFolderIterator > 30) {
                                        readFolderIterator = 0;
                                        return;
                                    }
                                    Thread.sleep(1000);
                                    readFolder(result);
                                } else {
                                    // Any other reply is taken as the folder and resets the retry
                                    // count.
                                    readFolderIterator = 0;
                                    result.SetFolder(Value);
                                }
                            } catch (Exception ex) {
                                aManager.ShowMessage(ex.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Resets the record and delete icons on the UI thread. It returns early when the current page
     * has no such views, so it can be called whatever page is shown.
     */
    private void stopImage() {
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout spaceRightLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
                    ImageView but = (ImageView) spaceRightLayout.findViewById(R.id.imageRecord);
                    if (but == null)
                        return;
                    but.setImageResource(R.drawable.ico_record);
                    TextView j = (TextView) spaceRightLayout.findViewById(R.id.textRec);
                    j.setText(Labels.Record);

                    ImageView del = (ImageView) spaceRightLayout.findViewById(R.id.imageDelete);
                    TextView jd = (TextView) spaceRightLayout.findViewById(R.id.textDelete);
                    if (del == null)
                        return;
                    del.setImageResource(R.drawable.ico_bin);
                    jd.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

                } catch (Exception ex) {
                    aManager.ShowMessage(ex.getMessage());
                }
            }
        });
    }

    /**
     * Asks the user first only when checkConfirmOnStop is set; otherwise it stops at once.
     */
    private void stop() {
        if (aManager.GetStartActivity().myParameters.checkConfirmOnStop) {
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStopMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stop_();
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        } else
            stop_();
    }

    /**
     * Same as readFolder but for unit 2. It retries with no extra sleep, so about one second per
     * try, and gives up after 5 retries.
     */
    private void readFolder2(final SoundLevelResult result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                    String comm = "#D,d,?;";
                    if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)
                        comm = "#D,M;";
                    if(mSLType==SoundLevelType.Stipa){
                        comm = "#D,i;";
                    }
                    aManager.AddCommand2(comm, new IStringResult() {
                        @Override
                        public void Warning(String Value) {
                            aManager.ShowMessage(Value);
                        }

                        @Override
                        public void Loaded(String Value) {
                            try {
                                readFolderIterator = readFolderIterator + 1;
                                if (Value.compareTo("#D,M,0,0;") == 0||Value.compareTo("#D,i,0,0;") == 0) {
                                    if (readFolderIterator > 5) {
                                        readFolderIterator = 0;
                                        return;
                                    }
                                    readFolder2(result);
                                } else {
                                    readFolderIterator = 0;
                                    result.SetFolder(Value);
                                }
                            } catch (Exception ex) {
                                aManager.ShowMessage(ex.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * The flags are cleared before the stop commands are queued. The polling loops read isStarted
     * and isStarted2 on their next reply and then start their wind-down countdown.
     */
    private void stop_(boolean withdialog) {
        autoRepeat = false;
        isStarted = false;
        isStarted2 = false;
        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
        if (withdialog)
            if (dialog != null) {
                TextView msg = (TextView) dialog.findViewById(R.id.textTitle);
                aManager.SetTextView(msg, Labels.Stoping);
                ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar);
                if (pb != null)
                    pb.setProgress(pb.getMax());
            }
        // The reply only restores the record button on the UI thread; unit 2's stop reply is
        // ignored.
        aManager.AddCommandFirst("#1,S0,S?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            RelativeLayout spaceRightLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
                            ImageView but = (ImageView) spaceRightLayout.findViewById(R.id.imageRecord);
                            if (but == null)
                                return;
                            but.setImageResource(R.drawable.ico_record);
                            TextView j = (TextView) spaceRightLayout.findViewById(R.id.textRec);
                            j.setText(Labels.Record);
                        } catch (Exception ex) {
                            aManager.ShowMessage(ex.getMessage());
                        }
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        }, 500);
        aManager.AddCommandFirst2("#1,S0,S?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
            }

            @Override
            public void Warning(String Value) {
            }
        }, 500);
    }

    /**
     * Nulls each dialog after cancelling it, so repeated calls do nothing.
     */
    private void hideProgressBar() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if(dialogProgress!=null){
            dialogProgress.cancel();
            dialogProgress = null;
        }
    }

    private void stop_() {
        stop_(true);
    }

    /**
     * Polling loop for connection 1. It queues an overload query, a spectrum read and a status
     * check, then calls itself again until the countdown ends.
     */
    private void readSpectrum1(final SoundLevelResult result, final Project project) {
        aManager.AddCommand("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                // Only the text from the first "V" on is compared, and a "V" at the very start is
                // not accepted. An exact "V1;" marks all 21 bands as Overload.
                int pos = Value.indexOf("V");
                if (pos > 0) {
                    Value = Value.substring(pos);
                    if (Value.compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            result.SetStatus(ResultStatus.Overload, i);
                    }
                }
            }

            @Override
            public void Warning(String Value) {
            }
        }, 2000);
        final DoubleArray resultSource = new DoubleArray();
        String c = "#3,A;";
        if (max_mode1) {
            c = "#3,M;";
        }
        aManager.AddCommand(c, resultSource, new IStringResult() {
            @Override
            public void Loaded(String Value) {
                int tableOffset = 0;
                if (Value.compareTo("38") == 0
                        || Value.compareTo("34") == 0
                        || Value.compareTo("31") == 0
                        || Value.compareTo("14") == 0
                        || Value.compareTo("13") == 0
                        ) {
                    tableOffset = 4;
                    DoubleArray mtable = new DoubleArray();
                    mtable.Size = 21;
                    if (Value.compareTo("38") == 0)
                        tableOffset = 8;
                    if (Value.compareTo("13") == 0) {
                        tableOffset = 2;
                        mtable.Size = 7;
                    }
                    if (Value.compareTo("14") == 0) {
                        tableOffset = 3;
                        mtable.Size = 7;
                    }
                    // Only the A read fills the bar chart. The M read stores maxima in the result
                    // but leaves the chart alone.
                    String[] status = new String[21];
                    if (checkResult(resultSource, 21, tableOffset)) {
                        for (int i = 0; i < 21; i++) {
                            double val = resultSource.Array[i + tableOffset];
                            formatDouble(val);
                            if (!max_mode1)
                                result.SetVal(val, i);
                            else
                                result.SetMax(val, i);
                            mtable.Array[i] = val;
                            status[i] = result.GetStatus(i).toString();
                        }
                        project.CheckTableSize(mtable);
                        if (!max_mode1)
                            mBarView.SetData(mtable, status);
                        max_mode1 = !max_mode1;
                    }
                }

                checkMeasuremetsStatus(new IStringResult() {
                    @Override
                    public void Loaded(String Value) {
                        // Besides stopping the UI and the source, the countdown starts. This
                        // callback takes it from 3 to 2, and the run finishes on the third status
                        // reply counted from this one.
                        if (Value.compareTo("#1,S0;") == 0) {
                            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
                            isStarted = false;
                            stopImage();
                            aManager.StopSource(null);
                            if (repeatIndex1 <= 0)
                                repeatIndex1 = 3;
                        }
                        if (isStarted) {
                            // A placement warning ends the run right away. It stops both units,
                            // deletes the result pair for multiChartIndex-1 in MultiConnenct mode,
                            // and switches the connection device two seconds later on another
                            // thread. The return ends this polling loop.
                            if (verifyPlacement(project, result, SoundLevelType.Receiving))
                                for (String m : aManager.WarningsList) {
                                    if (m.contains(Labels.WarringDifferenceBetweenSourceAndReceiving)) {
                                        aManager.ShowDialog(Labels.PlacementWrang, 8);
                                        stop_();
                                        if(mSLType==SoundLevelType.MultiConnenct){
                                            if(mLastSLType==SoundLevelType.Source||mLastSLType==SoundLevelType.Receiving){
                                                project.DeleteSoundLevelResult(SoundLevelType.Source, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                                project.DeleteSoundLevelResult(SoundLevelType.Receiving, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                            }
                                            else { //Contribution Airborn
                                                project.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornSource, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                                project.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                            }
                                        }
                                        Thread th = new Thread() {
                                            public void run() {
                                                super.run();
                                                try {
                                                    sleep(2000);
                                                    aManager.ChangeConnectionDevice(mProjGUID, mPositionIndex,mLastSLType);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        };
                                        th.start();
                                        return;
                                    }
                                }
                            readSpectrum1(result, project);
                        } else {
                            repeatIndex1--;
                            // Finishing stops waiting, closes the dialogs and saves the project.
                            // It then sets the alert icon if verify reports a problem for the last
                            // sound level type.
                            if (repeatIndex1 == 0) {
                                aManager.StopWaiting();
                                hideProgressBar();
                                if(aManager.useUnit2&&aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                    aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                aManager.SaveData(project);
                                if(verify(project,result,mLastSLType))
                                    setAlertIcon();
                            } else {
                                readSpectrum1(result, project);
                            }
                        }
                    }

                    @Override
                    public void Warning(String Value) {
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        });
    }

    /**
     * Marks the Stipa signal cell as the active calibration field (2) and highlights it. The real
     * signal and calibration cells get the normal style.
     */
    private void setStipaSignalPoint() {
        TextView v = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textRealSignalValue);
        TextView v2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
        TextView calib = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCalibrationValue);
        activeCalibrationField = 2;
        v.setBackgroundResource(R.drawable.cell_shape_c);
        v2.setBackgroundResource(R.drawable.cell_shape_s);
        calib.setBackgroundResource(R.drawable.cell_shape_c);
    }

}
