package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import lantedor.ba.data.stipa.StiResult;

public class SoundLevel {
    private AssManager aManager;
    private ViewAnimator viewAnimator;
    private SoundLevelType mSLType;
    private BarChartView mBarView;
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private int activeRow = 0;
    private long reverberationTimeOut = 0;
    private boolean isStarted = false;
    private boolean onCancelDialog = false;
    private boolean onCancelDialog2 = false;
    /**
     * Static, so the choice of impulse or stabilization method is shared by every SoundLevel
     * instance.
     */
    private static boolean isImpulseMethod = false;
    private boolean autoRepeat = true;
    AlertDialog dialog = null;
    AlertDialog dialogProgress = null;


    private void readReverberationTime(final Project proj, final TableRow rowViewR, final SoundLevelResult s, final int index) {
        // Both cancel flags are reset on every poll, including each retry, so a cancel counts only
        // if it happens while this query is outstanding.
        onCancelDialog = false;
        onCancelDialog2 = false;
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog = true;
                aManager.StopWaiting();
            }
        };

        aManager.AddCommand("#2,T30;", new IStringResult() {
            @Override
            public void Loaded(final String s1) {

                try {

                    String[] res = new String[rowViewR.getChildCount()];
                    String[] ss1 = s1.split(",");
                    // Only the complete result replies have 27, 33, 13 or 15 comma-separated
                    // fields. Any other length is a status reply, and polling continues while
                    // isStarted is set.
                    if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                        if (aManager.IsClosing()) return;
                        // onCancelDialog is set by the cancel listener between polls. Once set,
                        // status codes are no longer shown and the cancel branch below handles the
                        // reply.
                        if (onCancelDialog == false) {
                            // A reply with fewer than 4 fields cannot carry a status code, so the
                            // same query is sent again.
                            if (ss1.length < 4)
                            {
                                readReverberationTime(proj, rowViewR, s, index + 1);
                                return;
                            }
                            if (ss1[0].compareTo("#2") != 0) {
                                return;
                            }
                            if (ss1[1].compareTo("T30") != 0) {
                                return;
                            }
                            // Status code in field 3, with field 2 equal to "0". "0;" means no
                            // results and abandons the measurement. "1;" and "4;" are waiting
                            // states bounded by the timeout. "2;" and "3;" only update the waiting
                            // message.
                            if (ss1[2].compareTo("0") == 0)
                            {
                                if (ss1[3].compareTo("0;") == 0)
                                {
                                    stop_();
                                    aManager.StopWaiting();
                                    aManager.ShowDialog(Labels.NoResults);

                                    proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
                                    aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
                                    return;
                                }
                                else
                                if (ss1[3].compareTo("1;") == 0)
                                {
									// reverberationTimeOut holds the start time. After 120000 ms
									// (2 minutes) in a waiting state, the result is deleted and
									// the RT60 window reopens.
									if (Time.GetTime() - reverberationTimeOut > 120000) {
										stop_();
										aManager.StopWaiting();
										aManager.ShowDialog(Labels.TimeOutTryAgain);

										proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
										aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
									} else {
										if (isImpulseMethod) {
											aManager.StartWaiting(Labels.WaitingForTrigger, onCancel);
										} else {
											aManager.StartWaiting(Labels.WaitingForStabilization, onCancel);
										}
									}
                                } else
                                if (ss1[3].compareTo("2;") == 0)
                                {
                                    aManager.StartWaiting(Labels.MeasurementInProgress, onCancel);
                                } else
                                if (ss1[3].compareTo("3;") == 0)
                                {
                                    aManager.StartWaiting(Labels.Calculations, onCancel);
                                } else
                                if (ss1[3].compareTo("4;") == 0)
                                {
									if (Time.GetTime() - reverberationTimeOut > 120000) {
										stop_();
										aManager.StopWaiting();
										aManager.ShowDialog(Labels.TimeOutTryAgain);

										proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
										aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
									} else {
										aManager.StartWaiting(Labels.StableSignal, onCancel);
										// The signal is stable, so the source is stopped after
										// 1000 ms while the meter continues.
										aManager.StopSource(1000,null);
									}
                                }
                            }
                        }

                        // Status handling falls through to here. The next poll is issued only
                        // while the measurement is marked started, and a cancel is acted on at
                        // this next reply.
                        if (isStarted)
                        {
                            if (onCancelDialog)
                            {
                                // A cancel during the calculation stage ("3;" in a 4-field reply)
                                // sends "#0,b;" to the meter first.
                                if (ss1.length == 4 && ss1[3].compareTo("3;") == 0) {
                                    aManager.AddCommandFirst("#0,b;", null, 100);
                                }
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.Cancel);

                                proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
                                aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());

                                return;
                            }
                            readReverberationTime(proj, rowViewR, s, index + 1);
                        }
                        return;
                    }

                    aManager.StopWaiting();

                    if (ss1[0].compareTo("#2") != 0) {
                        return;
                    }
                    if (ss1[1].compareTo("T30") != 0) {
                        return;
                    }

                    // Band count follows the reply length: 27 or 33 fields give 21 values, and 13
                    // or 15 give 7. Values start at field 3, so a 27-field reply carries fields
                    // 3..23. res has one slot per row child, so the row needs at least MSize
                    // children.
                    int MSize = 21;
                    if (ss1.length == 13 || ss1.length == 15) MSize = 7;
                    for (int i1 = 0; i1 < MSize; i1++) {
                        String[] ss2 = ss1[i1 + 3].split(":");
                        // The part after ':' must be longer than 3 characters to count as a value.
                        // Its last character is dropped before parsing. Shorter entries become
                        // "--" with -100.0, which marks the band as still empty for the T20 and
                        // EDT passes.
                        if (ss2[1].length() > 3) {
                            res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                            s.SetVal(Double.valueOf(res[i1]), i1);
                            s.SetStatus(ResultStatus.RT30, i1);
                        } else {
                            res[i1] = "--";
                            s.SetVal(-100.0, i1);
                        }
                    }

                    final int MSize_ = MSize;
                    // Second pass. T20 fills only bands T30 left as "--", and the status records
                    // which method supplied each value. AddCommandFirst puts this query ahead of
                    // anything already queued.
                    aManager.AddCommandFirst("#2,T20;", new IStringResult() {
                        @Override
                        public void Loaded(String s1) {
                            try {

                                String[] ss1 = s1.split(",");
                                if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                                    readReverberationTime(proj, rowViewR, s, index + 1);
                                    return;
                                }
                                if (ss1[0].compareTo("#2") != 0) {
                                    return;
                                }
                                if (ss1[1].compareTo("T20") != 0) {
                                    return;
                                }

                                for (int i1 = 0; i1 < MSize_; i1++) {
                                    String[] ss2 = ss1[i1 + 3].split(":");
                                    if (ss2[1].length() > 3) {
                                        if (res[i1].compareTo("--") == 0) {
                                            res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                                            s.SetVal(Double.valueOf(res[i1]), i1);
                                            s.SetStatus(ResultStatus.RT20, i1);
                                        }
                                    }
                                }

                                // Third pass. EDT fills whatever T30 and T20 both left empty.
                                aManager.AddCommandFirst("#2,EDT;", new IStringResult() {
                                    @Override
                                    public void Loaded(String s1) {
                                        try {

                                            String[] ss1 = s1.split(",");
                                            if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                                                readReverberationTime(proj, rowViewR, s, index + 1);
                                                return;
                                            }
                                            if (ss1[0].compareTo("#2") != 0) {
                                                return;
                                            }
                                            if (ss1[1].compareTo("EDT") != 0) {
                                                return;
                                            }

                                            for (int i1 = 0; i1 < MSize_; i1++) {
                                                String[] ss2 = ss1[i1 + 3].split(":");
                                                if (ss2[1].length() > 3) {
                                                    if (res[i1].compareTo("--") == 0) {
                                                        res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                                                        s.SetVal(Double.valueOf(res[i1]), i1);
                                                        s.SetStatus(ResultStatus.EDT, i1);
                                                    }
                                                }
                                            }

                                            // res is indexed by child position here, so the
                                            // TextViews must sit at the same positions as the
                                            // bands.
                                            for (int i1 = 0; i1 < rowViewR.getChildCount(); i1++) {
                                                View v = rowViewR.getChildAt(i1);
                                                if (v instanceof TextView) {
                                                    TextView valV = (TextView) v;

                                                    String text = res[i1];

                                                    // The device sends its own separator, and it is
                                                    // swapped for the separator the activity uses.
                                                    if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
                                                        text = text.replace(",", ".");
                                                    } else {
                                                        text = text.replace(".", ",");
                                                    }

                                                    aManager.SetTextView(valV, text);
                                                    setStatusColor(valV, s.GetStatus(i1));
                                                }
                                            }

                                            verify(proj, s);
                                            refreshAVG(proj);
                                            DoubleArray array = new DoubleArray();
                                            array.Size = MSize_;

                                            String[] sArray = new String[MSize_];

                                            for (int i1 = 0; i1 < MSize_; i1++) {
                                                array.Array[i1] = s.GetVal(i1);
                                                sArray[i1] = s.GetStatus(i1).toString();
                                            }

                                            proj.CheckTableSize(array);

                                            mBarView.SetLabelVersion(2);

                                            mBarView.SetData(array, sArray);
                                            mBarView.SetReferensData(null);

                                            // These steps run only after all three passes succeed.
                                            // Any exception in a pass is printed and swallowed,
                                            // which ends the chain with no retry.
                                            isStarted = false;
                                            stopImage();

                                            aManager.StopWaiting();
                                            hideProgressBar();

                                            aManager.ShowDialog(Labels.MeasurementCompleted, 2);

                                            aManager.SaveData(proj);

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void Warning(String s) {

                                    }
                                }, 3000);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void Warning(String s1) {

                        }
                    }, 3000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Warning(String s1) {

            }
        }, 3000);
    }

    private void setDeleteIcon() {
        // The delete icon is searched inside spaceRight first, then in the whole current view. The
        // text label is looked up only in spaceRight and may be absent.
        RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);

        if (imageDelete == null) {
            imageDelete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
        }

        if (imageDelete == null) return;

        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);

        final ImageView imDelete = imageDelete;
        // View changes are posted to the UI thread because this can be called from command
        // callbacks.
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imDelete.setImageResource(R.drawable.ico_bin);
                if (tDelete != null) {
                    tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                }
            }
        });
    }

    public enum ResultStatus {
        Normal, Manually, RT30, RT20, EDT, Overload;

        @Override
        public String toString() {
            // Normal has no label and maps to "", so unflagged bands show no status text on the
            // bar chart.
            if (this == EDT) {
                return Labels.sEDT;
            } else if (this == Overload) {
                return Labels.sOverload;
            } else if (this == RT30) {
                return Labels.sRT30;
            } else if (this == RT20) {
                return Labels.sRT20;
            } else if (this == Manually) {
                return Labels.sManually;
            }
            return "";
        }
    }

    /**
     * Polls measurement status with a 1000 ms timeout, ahead of queued commands.
     */
    private void checkMeasuremetsStatus(IStringResult resultString) {
        aManager.AddCommandFirst("#1,S?;", resultString, 1000);
    }

    private void checkMeasuremetsStatus2(IStringResult resultString) {
        aManager.AddCommandFirst2("#1,S?;", resultString, 1000);
    }

    private void _readStipaResult(final Project proj, final TableRow rowViewR, final SoundLevelResult s)
    {
        int i = 0;
        int cc = 0;
        for (int i1 = 0; i1 < rowViewR.getChildCount(); i1++)
        {
            View v = rowViewR.getChildAt(i1);

            if (v instanceof TextView)
            {
                TextView valV = (TextView) v;
                cc++;

                // TextView children are filled in order: 1 is STI or CIS (per display unit), 2 is
                // category, 3 is LAeq, 4 is LCeq and 5 is error status. Other views and extra
                // TextViews are skipped.
                if (cc == 1)
                {
                    if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                        aManager.SetTextView(valV, formatDouble(((StiResult)s).STI,"%.2f"));
                    } else {
                        aManager.SetTextView(valV, formatDouble(((StiResult)s).CIS(),"%.2f"));
                    }
                }

                if (cc == 2)
                {
                    aManager.SetTextView(valV, ((StiResult)s).CategorySti());
                }

                if (cc == 3)
                {
                    aManager.SetTextView(valV, formatDouble(((StiResult)s).LAeq,"%.1f"));
                }

                if (cc == 4)
                {
                    aManager.SetTextView(valV, formatDouble(((StiResult)s).LCeq,"%.1f"));
                }

                if (cc == 5)
                {
                    aManager.SetTextView(valV, status(((StiResult)s).Error));
                }

            }
        }

        refreshAVG(proj);

        // The bar chart gets the 7 tLZeq values with empty status labels.
        DoubleArray aTL = new DoubleArray();
        aTL.Size = 7;
        String[] sArray = new String[7];
        while (i < 7)
        {
            aTL.Array[i] = ((StiResult)s).tLZeq[i];
            sArray[i] = "";
            i++;
        }

        mBarView.SetData(aTL, sArray);
        fillStipaTable(s);
        checkMeasuremetsStatus(new IStringResult() {
            @Override
            public void Loaded(String s1) {
                // "#1,S0;" means the unit has stopped. Any other reply shows interim values, waits
                // 1000 ms on the callback thread, and polls again.
                if (s1.compareTo("#1,S0;") == 0) {

                    aManager.GetUnitInfo().SetStarted(0);

                    // The stop arrived while still marked started, so one final full read is done
                    // instead of finishing here.
                    if (isStarted) {
                        isStarted = false;

                        hideProgressBar();
                        readStipaResultAll(proj, rowViewR, s);
                    } else {
                        stopImage();
                        aManager.StopSource(null);
                        aManager.StopWaiting();
                        hideProgressBar();

                        if (aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted) {
                            aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                        }

                        aManager.SaveData(proj);

                        // For ISO60268x2 and ISO60268x3, a verified result starts another
                        // recording when autoRepeat is on. It returns before setDeleteIcon in that
                        // case.
                        if (verify(proj, s))
                        {
                            if (proj.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0 || proj.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0) {
                                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (autoRepeat) {
                                            record(proj);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        else
                        {
                            // An unverified result under these norms closes the task and returns
                            // to the project task window.
                            if (proj.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0 || proj.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0)
                            {
                                if (proj.GetNormFullName().compareTo(Project.Norm.Manual.GetFullName())!= 0)
                                {
                                    proj.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            aManager.GetStartActivity().OpenProjTaskWindow(proj.GetGuid());
                                        }
                                    });
                                }
                            }
                        }

                        setDeleteIcon();
                    }
                } else {
                    showStiDialog((StiResult) s);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readStipaResult(proj, rowViewR, s);
                }
            }

            @Override
            public void Warning(String s) {

            }
        });
    }

    private void showDialogProgress(final boolean checkTime) {
        // An open plain dialog is cancelled first so that it never stays under the progress
        // dialog.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        // The progress dialog is created at most once, and only while the unit reports started ==
        // 1.
        if (dialogProgress == null && aManager.GetUnitInfo().started() == 1) {

            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _showDialogProgress(checkTime);
                }
            });
            incrementProgressBar();
        }
    }

    private void showStiDialog(final StiResult val) {
        // If the progress dialog already exists, its fields are updated in place. Otherwise it is
        // created and the progress bar advances.
        if (dialogProgress != null) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because dialogProgress may be cleared before the posted
                        // runnable runs.
                        if (dialogProgress != null) {
                            TextView textValue = (TextView) dialogProgress.findViewById(R.id.textValue);
                            if (textValue != null)
                                textValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI ? formatDouble(val.STI, "%.2f") : formatDouble(val.CIS(), "%.2f"));

                            TextView measuredValue = (TextView) dialogProgress.findViewById(R.id.measuredValue);
                            if (measuredValue != null)
                                measuredValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI ? formatDouble(val.STIMeas, "%.2f") : formatDouble(val.CISMeasure(), "%.2f"));

                            TextView laeqValue = (TextView) dialogProgress.findViewById(R.id.laeqValue);
                            if (laeqValue != null) laeqValue.setText(formatDouble(val.LAeq));

                            TextView lasValue = (TextView) dialogProgress.findViewById(R.id.lasValue);
                            if (lasValue != null) lasValue.setText(formatDouble(val.LAS));

                            TextView stiCategory = (TextView) dialogProgress.findViewById(R.id.stiCategory);
                            if (stiCategory != null) stiCategory.setText(val.CategorySti());

                            TextView measCategory = (TextView) dialogProgress.findViewById(R.id.measCategory);
                            if (measCategory != null) measCategory.setText(val.CategoryStiMeas());

                            // A positive Error replaces the STI text with the error status.
                            if (val.Error > 0) {
                                TextView stiValue = (TextView) dialogProgress.findViewById(R.id.stiValue);
                                if (stiValue != null) stiValue.setText(status(val.Error));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _showStiDialog(val);
                }
            });
            incrementProgressBar();
        }
    }

}
