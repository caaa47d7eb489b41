package lantedor.ba.windows;

import android.content.DialogInterface;

import lantedor.ba.AssManager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Time;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

public class SoundLevel {

    /**
     * Band status shown on the chart. It records which quantity supplied a band's value, or a
     * manual or overload state. toString returns the label text, and Normal maps to an empty
     * string.
     */
    public enum ResultStatus {
        Normal,
        Manually,
        RT30,
        RT20,
        EDT,
        Overload;

        @Override
        public String toString() {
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


    private BarChartView mBarView;
    private AssManager aManager;

    private int mPositionIndex = 0;
    private int mStipaIndex = 0;

    private SoundLevelType mSLType;

    /**
     * Start times in ms, compared with Time.GetTime() against the 2-minute limit, one per
     * connection.
     */
    private long reverberationTimeOut = 0;
    private long reverberationTimeOut2 = 0;
    private boolean isStarted = false;
    private boolean isStarted2 = false;
    /**
     * Set by the wait dialog's cancel listener or by the timeout, and checked on the next status
     * reply.
     */
    private boolean onCancelDialog = false;
    private boolean onCancelDialog2 = false;
    private boolean rtDialog = false;
    private boolean rtDialog2 = false;
    /**
     * Static, so this setting is shared by every SoundLevel instance and both connections.
     */
    private static boolean isImpulseMethod;

    /**
     * Requests T30 from the first connection and, on a full reply, chains T20 and EDT to fill the
     * gaps. It then saves the project and shows the bars. Any other reply is treated as a status
     * report and may poll again by calling this method recursively.
     */
    private void readReverberationTime1(final SoundLevelResult result,
                                        final Project project) {
        rtDialog = false;
        onCancelDialog = false;
        // Both cancel flags are cleared here, so starting a read on one connection also drops a
        // pending cancel on the other.
        onCancelDialog2 = false;
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog = true;
                aManager.StopWaiting();

            }
        };

        // Every callback catches its own exceptions and only prints them. After a parse error the
        // chain stops and nothing retries.
        aManager.AddCommand("#2,T30;", new IStringResult() {

            @Override
            public void Loaded(String result1) {
                try {

                    String[] dividedString = result1.split(",");
                    // A full reply has 27 or 33 fields (21 bands) or 13 or 15 fields (7 bands).
                    // Bands start at field 3, so a 13-field reply is read from fields 3 to 9. Any
                    // other length is treated as a status reply and handled after this block.
                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;
                        int SimpleCount = 21;
                        if (dividedString.length == 13 || dividedString.length == 15)
                            SimpleCount = 7;
                        for (int i = 0; i < SimpleCount; i++) {
                            // Only the part after ':' is used. If it has 3 characters or fewer,
                            // the band gets no value. Otherwise its last character is dropped
                            // before parsing, so a 4-character part yields its first 3 characters
                            // as the double. A field without ':' throws at div[1] and ends in the
                            // catch below without a retry.
                            String div[] = dividedString[i + 3].split(":");
                            if (div[1].length() > 3) {
                                String outS = div[1].substring(0, div[1].length() - 1);
                                result.SetVal(Double.valueOf(outS), i);
                                result.SetStatus(ResultStatus.RT30, i);
                            }else{
                                // -100.0 marks a band with no value yet. The T20 and EDT passes
                                // fill only bands still holding it, so each band keeps T30 if
                                // present, else T20, else EDT. A band none of them fills stays at
                                // -100.0 and keeps whatever status the result already had.
                                result.SetVal(-100.0, i);
                            }
                        }
                        // The band count is fixed by the T30 reply and copied to a final local for
                        // the inner callbacks. The T20 and EDT replies are read for that many
                        // bands whatever their own length, as long as it is one of the four
                        // accepted lengths.
                        final int TMPSC = SimpleCount;
                        // T20 is requested only after a complete T30 reply, and EDT only after a
                        // complete T20 reply, so the three reads always run in the order T30, T20,
                        // EDT.
                        aManager.AddCommandFirst("#2,T20;", new IStringResult() {
                            @Override
                            public void Loaded(String result1) {
                                try {
                                    String[] dividedString = result1.split(",");
                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                                        if (dividedString[0].compareTo("#2") != 0)
                                            return;
                                        if (dividedString[1].compareTo("T20") != 0)
                                            return;

                                        for (int i = 0; i < TMPSC; i++) {
                                            String div[] = dividedString[i + 3].split(":");
                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                result.SetVal(Double.valueOf(outS), i);
                                                result.SetStatus(ResultStatus.RT20, i);
                                            }
                                        }

                                        int SimpleCount = TMPSC;
                                        aManager.AddCommandFirst("#2,EDT;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result1) {
                                                try {
                                                    String[] dividedString = result1.split(",");
                                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                                                        if (dividedString[0].compareTo("#2") != 0)
                                                           return;
                                                        if (dividedString[1].compareTo("EDT") != 0)
                                                           return;

                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            String div[] = dividedString[i + 3].split(":");
                                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                                result.SetVal(Double.valueOf(outS), i);
                                                                result.SetStatus(ResultStatus.EDT, i);
                                                            }
                                                        }
                                                        // Clearing isStarted ends the timeout and cancel
                                                        // checks for unit 1.
                                                        isStarted = false;
                                                        aManager.SaveData(project);
                                                        DoubleArray a = new DoubleArray();
                                                        a.Size = SimpleCount;
                                                        String[] s = new String[SimpleCount];
                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            a.Array[i] = result.GetVal(i);
                                                            // A band with Normal status gets an empty label,
                                                            // since toString returns "" for it.
                                                            s[i] = result.GetStatus(i).toString();
                                                        }
                                                        project.CheckTableSize(a);
                                                        mBarView.SetLabelVersion(2);
                                                        // Unit 1 feeds the main data with per-band status
                                                        // labels. Unit 2 feeds the reference data without
                                                        // labels.
                                                        mBarView.SetData(a, s);
                                                        // For unit 1 the image and wait indicator are
                                                        // stopped only when useUnit2 is set.
                                                        // readReverberationTime2 does this only when it is
                                                        // clear.
                                                        if (aManager.useUnit2) {
                                                            stopImage();
                                                            aManager.StopWaiting();
                                                        }
                                                        // Marks the first connection's unit as no longer
                                                        // started once the results are shown.
                                                        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
                                                        // rtDialog is reset on each call, so the completion
                                                        // dialog appears at most once per read.
                                                        if (!rtDialog)
                                                            aManager.ShowDialog(Labels.MeasurementCompleted,
                                                                    2);
                                                        rtDialog = true;
                                                    } else {
                                                        // An EDT reply of unexpected length also restarts
                                                        // from T30 rather than repeating EDT alone.
                                                        readReverberationTime1(result, project);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void Warning(String result) {

                                            }
                                        }, 3000);
                                    } else {
                                        // A T20 reply of unexpected length restarts the whole
                                        // chain from T30. The new T30 pass overwrites every band,
                                        // including those already filled.
                                        readReverberationTime1(result, project);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void Warning(String result) {

                            }
                        }, 3000);
                        return;
                    }


                    if (aManager.IsClosing())
                        return;
                    if (isStarted) {
                        // 120000 ms is the 2-minute limit counted from reverberationTimeOut. Going
                        // past it is handled exactly like the user cancelling the wait dialog.
                        if (Time.GetTime() - reverberationTimeOut > 120000)
                            onCancelDialog = true;
                        if (onCancelDialog) {
                            // If the cancel comes while the device reports state 3, one extra
                            // command is queued ahead of the rest before stopping.
                            if (dividedString.length == 4 && dividedString[3].compareTo("3;") == 0)
                                aManager.AddCommandFirst("#0,b;", null, 100);
                            stop_();
                            aManager.StopWaiting();
                            aManager.ShowDialog(Labels.Cancel);
                            // One result is removed per active unit. With two connections and
                            // useUnit2 set, the last result is removed twice.
                            deleteLastResult(project);
                            if (aManager.IsMulticonnected() && aManager.useUnit2)
                                deleteLastResult(project);
                            aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                    mPositionIndex);
                        } else {
                            readReverberationTime1(result, project);
                        }
                    }
                    // This cancel flag is set either by the timeout above or by the wait dialog's
                    // cancel listener. Once set, the status reply is not processed further.
                    if (onCancelDialog)
                        return;
                    // A short reply triggers a new poll, except the exact reply "#2,?;", which
                    // ends polling for this read.
                    if (dividedString.length < 4) {
                        if (result1.compareTo("#2,?;") == 0)
                            return;
                        readReverberationTime1(result, project);

                    } else {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;

                        // Field 3 holds the state code. 0 means no results, 1 means waiting (for a
                        // trigger or for stabilisation, per isImpulseMethod), 2 means measuring, 3
                        // means calculating and 4 means stable signal. For replies of 4 or more
                        // fields, polling is repeated only from the isStarted branch above, not
                        // from these branches.
                        if (dividedString[2].compareTo("0") == 0) {
                            if (dividedString[3].compareTo("0;") == 0) {
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.NoResults);
                                return;
                            }
                            if (dividedString[3].compareTo("1;") == 0) {
                                // A timeout in state 1 or 4 always removes the last result. Only
                                // when useUnit2 is set does it also stop waiting, show the dialog
                                // and reopen the window.
                                if (Time.GetTime() - reverberationTimeOut > 120000) {
                                    stop_();
                                    if (aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);
                                } else {
                                    if (isImpulseMethod) {
                                        if (aManager.useUnit2)
                                            aManager.StartWaiting(Labels.WaitingForTrigger,
                                                    onCancel);
                                    } else {
                                        if (aManager.useUnit2)
                                            aManager
                                                    .StartWaiting(
                                                            Labels.WaitingForStabilization,
                                                            onCancel);
                                    }
                                }
                            } else if (dividedString[3].compareTo("2;") == 0) {
                                if (aManager.useUnit2)
                                    aManager.StartWaiting(Labels.MeasurementInProgress,
                                            onCancel);
                            } else if (dividedString[3].compareTo("3;") == 0) {
                                if (aManager.useUnit2)
                                    aManager.StartWaiting(Labels.Calculations,
                                            onCancel);
                            } else if (dividedString[3].compareTo("4;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut > 120000) {// 2 minuty
                                    stop_();
                                    if (aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);

                                } else {

                                    if (aManager.useUnit2)
                                        aManager.StartWaiting(Labels.StableSignal,
                                                onCancel);
                                    // In state 4 the source is stopped within the time limit. The
                                    // wait text changes only when useUnit2 is set.
                                    aManager.StopSource(1000, null);
                                }
                            }
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void Warning(String result) {

            }
        });

    }

    /**
     * Counterpart of readReverberationTime1 for the second connection, using the *2 command
     * methods. It sends results to SetReferensData, inverts the useUnit2 conditions for UI
     * updates, and on cancel reopens the window at position 0.
     */
    private void readReverberationTime2(final SoundLevelResult result,
                                              final Project project) {
        rtDialog2 = false;
        // Like readReverberationTime1, this clears both cancel flags.
        onCancelDialog = false;
        onCancelDialog2 = false;
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog2 = true;
                aManager.StopWaiting();

            }
        };

        aManager.AddCommand2("#2,T30;", new IStringResult() {

            @Override
            public void Loaded(String result1) {
                try {

                    String[] dividedString = result1.split(",");

                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;

                        int SimpleCount = 21;
                        if (dividedString.length == 13 || dividedString.length == 15)
                            SimpleCount = 7;

                        for (int i = 0; i < SimpleCount; i++) {
                            String div[] = dividedString[i + 3].split(":");
                            if (div[1].length() > 3) {
                                String outS = div[1].substring(0, div[1].length() - 1);
                                result.SetVal(Double.valueOf(outS), i);
                                result.SetStatus(ResultStatus.RT30, i);
                            }else{
                                result.SetVal(-100.0, i);
                            }
                        }
                        final int TMPSC = SimpleCount;
                        aManager.AddCommandFirst2("#2,T20;", new IStringResult() {
                            @Override
                            public void Loaded(String result1) {
                                try {
                                    String[] dividedString = result1.split(",");
                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                                        if (dividedString[0].compareTo("#2") != 0)
                                            return;
                                        if (dividedString[1].compareTo("T20") != 0)
                                            return;
                                        for (int i = 0; i < TMPSC; i++) {
                                            String div[] = dividedString[i + 3].split(":");
                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                result.SetVal(Double.valueOf(outS), i);
                                                result.SetStatus(ResultStatus.RT20, i);
                                            }
                                        }

                                        int SimpleCount = TMPSC;
                                        aManager.AddCommandFirst2("#2,EDT;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result1) {
                                                try {
                                                    String[] dividedString = result1.split(",");
                                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                                                        if (dividedString[0].compareTo("#2") != 0)
                                                            return;
                                                        if (dividedString[1].compareTo("EDT") != 0)
                                                            return;

                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            String div[] = dividedString[i + 3].split(":");
                                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                                result.SetVal(Double.valueOf(outS), i);
                                                                result.SetStatus(ResultStatus.EDT, i);
                                                            }

                                                        }

                                                        // Clearing isStarted2 ends the timeout and cancel
                                                        // checks for unit 2.
                                                        isStarted2 = false;
                                                        aManager.SaveData(project);
                                                        DoubleArray a = new DoubleArray();
                                                        a.Size = SimpleCount;
                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            a.Array[i] = result.GetVal(i);
                                                        }
                                                        project.CheckTableSize(a);
                                                        mBarView.SetLabelVersion(2);
                                                        mBarView.SetReferensData(a);
                                                        // Only when useUnit2 is clear does this reader stop
                                                        // the wait indicator and show the completion dialog,
                                                        // at most once per read.
                                                        if (!aManager.useUnit2) {
                                                            stopImage();
                                                            aManager.StopWaiting();
                                                            if (!rtDialog2)
                                                                aManager.ShowDialog(Labels.MeasurementCompleted,
                                                                        2);
                                                            rtDialog2 = true;
                                                        }
                                                        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
                                                    } else {
                                                        readReverberationTime2(result, project);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void Warning(String result) {

                                            }
                                        }, 3000);
                                    } else {
                                        readReverberationTime2(result, project);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void Warning(String result) {

                            }
                        }, 3000);
                        return;
                    }

                    if (aManager.IsClosing())
                        return;
                    if (isStarted2) {
                        if (Time.GetTime() - reverberationTimeOut2 > 120000)
                            onCancelDialog2 = true;
                        if (onCancelDialog2) {
                            if (dividedString.length == 4 && dividedString[3].compareTo("3;") == 0)
                                aManager.AddCommandFirst2("#0,b;", null, 100);
                            stop_();
                            aManager.StopWaiting();
                            aManager.ShowDialog(Labels.Cancel);
                            deleteLastResult(project);
                            // A second result is removed only when useUnit1 is set, one per active
                            // unit.
                            if (aManager.useUnit1)
                                deleteLastResult(project);
                            aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                    0);
                        } else {
                            readReverberationTime2(result, project);
                        }
                    }
                    if (onCancelDialog2)
                        return;
                    if (dividedString.length < 4) {
                        if (result1.compareTo("#2,?;") == 0)
                            return;
                        readReverberationTime2(result, project);

                    } else {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;
                        if (dividedString[2].compareTo("0") == 0) {
                            if (dividedString[3].compareTo("0;") == 0) {
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.NoResults);
                                return;
                            }
                            if (dividedString[3].compareTo("1;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut2 > 120000) {
                                    stop_();
                                    if (!aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (!aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (!aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);

                                } else {
                                    if (isImpulseMethod) {
                                        if (!aManager.useUnit2)
                                            aManager.StartWaiting(Labels.WaitingForTrigger,
                                                    onCancel);
                                    } else {
                                        if (!aManager.useUnit2)
                                            aManager
                                                    .StartWaiting(
                                                            Labels.WaitingForStabilization,
                                                            onCancel);
                                    }

                                }
                            } else if (dividedString[3].compareTo("2;") == 0) {
                                if (!aManager.useUnit2)
                                    aManager.StartWaiting(Labels.MeasurementInProgress,
                                            onCancel);
                            } else if (dividedString[3].compareTo("3;") == 0) {
                                if (!aManager.useUnit2)
                                    aManager.StartWaiting(Labels.Calculations,
                                            onCancel);
                            } else if (dividedString[3].compareTo("4;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut2 > 120000) {// 2 minuty
                                    stop_();
                                    if (!aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (!aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (!aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);
                                } else {
                                    if (!aManager.useUnit2)
                                        aManager.StartWaiting(Labels.StableSignal,
                                                onCancel);
                                    aManager.StopSource(1000, null);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void Warning(String result) {

            }
        });
    }



    /**
     * Removes the newest result for the current type, position and STIPA index, meaning the entry
     * at size - 1. For an empty list the index passed is -1.
     */
    private void deleteLastResult(Project project) {
        int i;
        i = project.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex);
        project.DeleteSoundLevelResult(mSLType,
                mPositionIndex, i - 1,
                mStipaIndex);

    }
}
