package lantedor.ba.windows;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.StiResult;

public class SoundLevel {

    /**
     * No constant passes an index, so GetIndex always returns 0.
     */
    public enum SoundLevelType {
        Source, Receiving, Background, ReverberationTime, ContributionAirbornSource, ContributionAirbornReceiving,
        ContributionImpactSource, Stipa, Distortion, Calibration, MultiConnenct;

        private int index = 0;

        SoundLevelType() {
        }

        SoundLevelType(int index) {
            this.index = index;
        }

        public int GetIndex() {
            return index;
        }
    }

    private BarChartView mBarView;

    private int mPositionIndex = 0;
    private int mStipaIndex = 0;

    private boolean isStarted = false;
    private int activeRow = 0;
    private AssManager aManager;
    private boolean max_mode = false;
    private SoundLevelType mSLType;
    private ViewAnimator viewAnimator;
    /**
     * Counts status polls after the unit stops, before the measurement is completed.
     */
    private int repeatIndex = 0;

    private void readStipaResult(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        // The MR reply must have exactly 11 comma-separated fields. Fields 5 to 9 fill STI, LAeq,
        // LCeq, LAS and STIMeas, and field 10 holds flags. With any other count nothing is
        // updated, but the FR request below is still sent.
        String command = "#2,STI,MR," + ((StiResult) soundResult).PointIndex + ","
                + ((StiResult) soundResult).MeasurementIndex + ",STI,LAQ,LCQ,LAS,STM,FLG;";
        aManager.AddCommand(command, new IStringResult() {
            @Override
            public void Loaded(String str) {
                try {
                    String[] results = str.split(",");
                    if (results.length == 11) {
                        double val = 0;
                        // A field equal to the literal "-122.88" is skipped, so that value keeps
                        // whatever it held before.
                        if (results[5].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[5]);
                            // An STI outside the range 0 to 1 is dropped and the previous STI
                            // stays.
                            if (val <= 1 && val >= 0)
                                ((StiResult) soundResult).STI = val;
                        }
                        if (results[6].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[6]);
                            ((StiResult) soundResult).LAeq = val;
                        }
                        if (results[7].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[7]);
                            ((StiResult) soundResult).LCeq = val;
                        }
                        if (results[8].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[8]);
                            ((StiResult) soundResult).LAS = val;
                        }
                        if (results[9].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[9]);
                            ((StiResult) soundResult).STIMeas = val;
                        }
                        // The last field ends with one terminating character, which is cut off
                        // before parsing, so "5;" becomes 5. Error is OR-ed, so flag bits from
                        // earlier reads are never cleared here.
                        String strVal = results[10].substring(0, results[10].length() - 1);
                        ((StiResult) soundResult).Error |= Integer.valueOf(strVal);
                    }
                } catch (Exception ex) {
                    // A parse failure only hides the progress bar. The FR request below is still
                    // queued, so the chain of reads goes on.
                    ex.printStackTrace();
                    hideProgressBar();
                }
                // FR is queued from inside the MR callback, so the order is always MR, then FR,
                // then _readStipaResult.
                String command = "#2,STI,FR," + ((StiResult) soundResult).PointIndex + ","
                        + ((StiResult) soundResult).MeasurementIndex + ",LZQ;";
                aManager.AddCommand(command, new IStringResult() {
                    @Override
                    public void Loaded(String str) {
                        try {
                            String[] results = str.split(",");
                            // The FR reply must have 13 fields. Fields 6 to 12 are "label:value"
                            // pairs that fill tLZeq[0..6]. A pair without exactly one colon leaves
                            // its band unchanged.
                            if (results.length == 13) {
                                String[] subs = results[6].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[0] = Double.valueOf(subs[1]);
                                subs = results[7].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[1] = Double.valueOf(subs[1]);
                                subs = results[8].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[2] = Double.valueOf(subs[1]);
                                subs = results[9].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[3] = Double.valueOf(subs[1]);
                                subs = results[10].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[4] = Double.valueOf(subs[1]);
                                subs = results[11].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[5] = Double.valueOf(subs[1]);
                                subs = results[12].split(":");
                                if (subs.length == 2) {
                                    // The last pair carries the terminator, so "x:62.4;" yields
                                    // 62.4.
                                    String strVal = subs[1].substring(0, subs[1].length() - 1);
                                    ((StiResult) soundResult).tLZeq[6] = Double.valueOf(strVal);
                                }
                            }
                        } catch (Exception ex) {
                            hideProgressBar();
                            ex.printStackTrace();

                        }
                        // This runs even after a failed parse, so a bad reply does not stall the
                        // sequence.
                        _readStipaResult(project, rowViewR, soundResult);
                    }

                    @Override
                    public void Warning(String err) {

                    }
                });
            }

            @Override
            public void Warning(String err) {

            }
        });
    }

    private void readSpectrum(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        // The V? reply is checked from its first "V" onward. Only an exact "V1;" marks all 21
        // bands and the row's cells as Overload. A "V" at position 0 is not checked because of the
        // > 0 test.
        aManager.AddCommandFirst("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String str) {
                int indx = str.indexOf("V");
                if (indx > 0) {
                    if (str.substring(indx).compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            soundResult.SetStatus(ResultStatus.Overload, i);
                        for (int i = 0; i < rowViewR.getChildCount(); i++) {
                            View view = rowViewR.getChildAt(i);
                            if (view instanceof TextView) {
                                TextView textView = (TextView) view;
                                setStatusColor(textView, ResultStatus.Overload);
                            }
                        }
                    }
                }
                // The spectrum read follows either way, so an overload does not stop the
                // measurement.
                _readSpectrum(project, rowViewR, soundResult);
            }

            @Override
            public void Warning(String err) {

            }
        }, 2000);
    }

    /**
     * Reads alternate between averages ("#3,A;") and maxima ("#3,M;"). max_mode flips only after a
     * spectrum is accepted, so a rejected read retries the same kind.
     */
    private void _readSpectrum(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        final DoubleArray spectrum = new DoubleArray();
        String command = "#3,A;";
        if (max_mode)
            command = "#3,M;";
        aManager.AddCommand(command, spectrum, new IStringResult() {
            @Override
            public void Loaded(String str) {
                TableRow row = rowViewR;
                // Only these reply codes are treated as a spectrum. Any other reply starts a new
                // readSpectrum poll.
                if (str.compareTo("38") == 0
                        || str.compareTo("34") == 0
                        || str.compareTo("31") == 0
                        || str.compareTo("14") == 0
                        || str.compareTo("13") == 0
                        || str.compareTo("12") == 0)
                {
                    boolean isFill = true;
                    boolean isAutoTI = true;
                    // startIndex is where band values begin in the spectrum array. The default is
                    // 21 bands from index 4. Code "38" starts at 8, and "14", "13" and "12" give 7
                    // bands starting at 3, 2 and 2.
                    int startIndex = 4;
                    DoubleArray spectrumValues = new DoubleArray();
                    spectrumValues.Size = 21;
                    if (str.compareTo("38") == 0)
                        startIndex = 8;

                    if (str.compareTo("14") == 0) {
                        startIndex = 3;
                        spectrumValues.Size = 7;
                    }

                    if (str.compareTo("13") == 0) {
                        startIndex = 2;
                        spectrumValues.Size = 7;
                    }
                    if (str.compareTo("12") == 0) {
                        startIndex = 2;
                        spectrumValues.Size = 7;
                    }
                    String[] statuses = new String[21];
                    // The length check uses the row's cell count. With code "38" and 21 cells,
                    // spectrum.Size must be at least 29.
                    if (!checkResult(spectrum, row.getChildCount(), startIndex)) {
                        isFill = false;
                    }
                    if (isFill) {
                        isAutoTI = true;
                        for (int i = 0; i < row.getChildCount(); i++) {
                            View view = rowViewR.getChildAt(i);
                            if (view instanceof TextView) {
                                TextView textView = (TextView) view;
                                // Cell i takes entry i + startIndex, so with "38" cell 0 reads
                                // Array[8].
                                double val = spectrum.Array[i + startIndex];
                                String txt = formatDouble(val);
                                if (!max_mode) {
                                    aManager.SetTextView(textView, txt);
                                    // This comparison must come before SetVal, which overwrites
                                    // the previous value. Any band moving more than 0.5 dB clears
                                    // isAutoTI. If every band stays within 0.5, stop_() is called.
                                    if (aManager.Setup.IsAutoIntegratetTime) {
                                        double prew = soundResult.GetVal(i);
                                        if (Math.abs(prew - val) > 0.5) {
                                            isAutoTI = false;
                                        }
                                    }
                                    soundResult.SetVal(val, i);
                                } else {
                                    soundResult.SetMax(val, i);
                                }
                                spectrumValues.Array[i] = val;
                                ResultStatus resultStatus = soundResult.GetStatus(i);
                                statuses[i] = resultStatus.toString();
                            }
                        }
                        if (!max_mode)
                            refreshAVG(project);
                        if (aManager.Setup.IsAutoIntegratetTime && !max_mode) {
                            if (isAutoTI) {
                                stop_();
                            }
                        }

                        // The values pass through CheckTableSize before they reach the bar view.
                        project.CheckTableSize(spectrumValues);
                        if (max_mode)
                            mBarView.SetReferensData(spectrumValues);
                        else
                            mBarView.SetData(spectrumValues, statuses);

                        verify(project, soundResult);
                        // The flip makes the next read fetch the other kind, either averages or
                        // maxima.
                        max_mode = !max_mode;
                    }

                    // The status check runs whether or not this spectrum was accepted.
                    checkMeasuremetsStatus(new IStringResult() {
                        @Override
                        public void Loaded(String str) {
                            // "#1,S0;" is handled as a stopped unit. repeatIndex is set to 3 only
                            // if it is not already positive, so repeated stop replies do not
                            // restart the countdown.
                            if (str.compareTo("#1,S0;") == 0) {
                                aManager.GetUnitInfo().SetStarted(0);
                                isStarted = false;
                                stopImage();
                                aManager.StopSource(null);
                                if (repeatIndex <= 0) {
                                    repeatIndex = 3;
                                }
                            }
                            if (isStarted) {
                                readSpectrum(project, rowViewR, soundResult);
                            } else {
                                // Worked example: the first stop sets 3, which is decremented to 2
                                // and another read follows. The next stop takes it to 1. The third
                                // reaches 0 and finishes. So two extra spectrum reads follow the
                                // stop.
                                repeatIndex--;
                                if (repeatIndex == 0) {
                                    // Completion happens once per countdown. Progress is closed,
                                    // the optional dialog is shown, the project is saved, then
                                    // verification messages and the delete icon follow.
                                    aManager.StopWaiting();
                                    hideProgressBar();
                                    if (aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                        aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                    aManager.SaveData(project);
                                    if (verify(project, soundResult)) {
                                        showVerifyMessages(activeRow);
                                    }
                                    setDeleteIcon();
                                } else {
                                    readSpectrum(project, rowViewR, soundResult);
                                }
                            }
                        }

                        @Override
                        public void Warning(String err) {

                        }
                    });
                } else {
                    readSpectrum(project, rowViewR, soundResult);
                }
                // This is called on every reply, including rejected codes.
                showDialogProgress(true);
            }

            @Override
            public void Warning(String err) {

            }
        });

    }

    /**
     * Rejects if spectrum holds fewer than octs + startIndex entries, or if any band equals -100
     * or -122.88 or falls outside 1 to 140. For example, octs 21 with startIndex 4 needs Size of
     * at least 25.
     */
    private boolean checkResult(DoubleArray spectrum, int octs, int startIndex) {
        if (spectrum.Size < octs + startIndex)
            return false;
        for (int i = 0; i < octs; i++) {
            double val = spectrum.Array[i + startIndex];
            if (val == -100)
                return false;
            if (val == -122.88)
                return false;
            if (val < 1)
                return false;
            if (val > 140)
                return false;
        }
        return true;
    }

    /**
     * Fills cells 1 to 3 of a Stipa row: LZeq through formatDouble(val), and Mf1 and Mf2 with two
     * decimals. Band i is coloured by Err[i]. Cell 0 is left untouched.
     */
    private void fillRow(final TableRow row, int i, final DoubleArray valLZeq, final DoubleArray valMf1, final DoubleArray valMf2, final boolean Err[]) {
        View view;
        view = row.getChildAt(1);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valLZeq.Array[i]);
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
        view = row.getChildAt(2);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valMf1.Array[i], "%.2f");
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
        view = row.getChildAt(3);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valMf2.Array[i], "%.2f");
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
    }

    /**
     * Only Stipa views are filled. The header is still set to Averaged when project is null.
     */
    private void fillStipaTableAvg(int index, Project project) {
        if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
            if (project != null) {
                DoubleArray valLZeq = project.GetSoundLevelAVGStiLAZ(index, mStipaIndex);
                DoubleArray valMf1 = project.GetSoundLevelAVGStiMf1(index, mStipaIndex);
                DoubleArray valMf2 = project.GetSoundLevelAVGStiMf2(index, mStipaIndex);
                boolean Err[] = project.GetSoundLevelAVGStiErr(index, mStipaIndex);
                TableRow row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row1);
                fillRow(row, 0, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row2);
                fillRow(row, 1, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row3);
                fillRow(row, 2, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row4);
                fillRow(row, 3, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row5);
                fillRow(row, 4, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row6);
                fillRow(row, 5, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row7);
                fillRow(row, 6, valLZeq, valMf1, valMf2, Err);
            }

            TextView textView = (TextView) viewAnimator.getCurrentView().findViewById(R.id.tableHeader);
            String txt = Labels.Averaged;
            if (textView != null)
                textView.setText(txt);
        }
    }

    /**
     * sr must be a StiResult, because the casts below throw otherwise. Exactly 7 bands are copied
     * into Row1 to Row7.
     */
    private void fillStipaTable(SoundLevelResult sr) {
        DoubleArray valLZeq = new DoubleArray();
        DoubleArray valMf1 = new DoubleArray();
        DoubleArray valMf2 = new DoubleArray();
        boolean Err[] = new boolean[7];
        valLZeq.Size = 7;
        valMf1.Size = 7;
        valMf2.Size = 7;
        for (int i = 0; i < 7; i++) {
            valLZeq.Array[i] = ((StiResult) sr).tLZeq[i];
            valMf1.Array[i] = ((StiResult) sr).tMf1[i];
            valMf2.Array[i] = ((StiResult) sr).tMf2[i];
            Err[i] = ((StiResult) sr).tErr[i];
        }
        TableRow row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row1);
        fillRow(row, 0, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row2);
        fillRow(row, 1, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row3);
        fillRow(row, 2, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row4);
        fillRow(row, 3, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row5);
        fillRow(row, 4, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row6);
        fillRow(row, 5, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row7);
        fillRow(row, 6, valLZeq, valMf1, valMf2, Err);
    }

    /**
     * Without a project an empty StiResult is shown. The header is set for every type and is
     * 1-based, so index 0 shows MeasNo 1.
     */
    private void fillStipaTable(int index, Project project) {
        if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
            SoundLevelResult sr = new StiResult();
            if (project != null) {
                sr = project.GetSoundLevel(index, mPositionIndex, mStipaIndex, mSLType);
            }
            fillStipaTable(sr);
        }
        TextView textView = (TextView) viewAnimator.getCurrentView().findViewById(R.id.tableHeader);
        String txt = Labels.MeasNo + " " + (index + 1);
        if (textView != null)
            textView.setText(txt);
    }

    /**
     * The test is by identity against Boolean.FALSE, and FALSE selects the row. Tag false with
     * cell_shape_s marks a selected cell, and tag true with cell_shape marks an unselected one.
     */
    private void selectRow(TableRow row, Boolean select, int index, Project project, int stiIndex) {
        activeRow = index;
        if (select == Boolean.FALSE) {
            deselectAll();
            SoundLevelResult soundResult = new SoundLevelResult();
            if (project != null) {
                soundResult = project.GetSoundLevel(index, mPositionIndex, mStipaIndex, mSLType);
                verify(project, soundResult);
            }
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTag(false);
                    textView.setBackgroundResource(R.drawable.cell_shape_s);
                    // Strike-through marks results excluded from calculations.
                    if (soundResult.UseForCalculations)
                        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            DoubleArray spectrumValuesV = new DoubleArray();
            DoubleArray spectrumValuesM = new DoubleArray();
            spectrumValuesV.Size = 21;
            spectrumValuesM.Size = 21;
            String[] statuses = new String[21];
            for (int i = 0; i < 21; i++) {
                spectrumValuesV.Array[i] = soundResult.GetVal(i);
                spectrumValuesM.Array[i] = soundResult.GetMax(i);
                statuses[i] = soundResult.GetStatus(i).toString();
            }
            // project is dereferenced here without a null test, so it must be non-null on this
            // path.
            project.CheckTableSize(spectrumValuesV);
            project.CheckTableSize(spectrumValuesM);
            // For Stipa the 21 values are replaced by 7 tLZeq bands with empty statuses. The max
            // reference keeps 21 bands.
            if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
                spectrumValuesV = new DoubleArray();
                spectrumValuesV.Size = 7;
                statuses = new String[7];
                for (int i = 0; i < 7; i++) {
                    spectrumValuesV.Array[i] = ((StiResult) soundResult).tLZeq[i];
                    statuses[i] = "";
                }
            }
            mBarView.SetData(spectrumValuesV, statuses);

            fillStipaTable(index, project);
            mBarView.SetReferensData(spectrumValuesM);
            // The cursor is moved for every project type except STIPA.
            if (project.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName()) != 0)
                mBarView.SetCursorPosition(stiIndex);
        } else {
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTag(true);
                    textView.setBackgroundResource(R.drawable.cell_shape);
                    textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                }
            }
        }
    }

    private String formatDouble(double val, String format) {
        String txt = aManager.GetStartActivity().formatDouble(val, format);
        return txt;
    }

    /**
     * Values get one decimal, or two for ReverberationTime.
     */
    private String formatDouble(double val) {
        String txt = aManager.GetStartActivity().formatDouble(val, "%.1f");
        if (mSLType == SoundLevelType.ReverberationTime)
            txt = aManager.GetStartActivity().formatDouble(val, "%.2f");
        return txt;
    }

    /**
     * Every change is posted to the UI thread and runs after this method returns. Body cells keep
     * a status colour (see isStatusColor), while title cells in both scroll views always go back
     * to black.
     */
    private void deselectAll() {
        TableLayout tableLayout = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
        for (int j = 0; j < tableLayout.getChildCount(); j++) {
            View viewc = tableLayout.getChildAt(j);
            if (viewc instanceof TableRow) {
                TableRow rowc = (TableRow) viewc;
                for (int k = 0; k < rowc.getChildCount(); k++) {
                    View view = rowc.getChildAt(k);
                    if (view instanceof TextView) {
                        final TextView textView = (TextView) view;
                        aManager.GetStartActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setTag(true);
                                textView.setBackgroundResource(R.drawable.cell_shape);
                                if (!isStatusColor(textView.getCurrentTextColor()))
                                    textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                            }
                        });
                    }
                }
            }
        }
        final HorizontalScrollView scroll3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        final HorizontalScrollView scroll4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        TableRow row = (TableRow) scroll3.findViewById(R.id.tableTitle);
        for (int i = 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTag(true);
                        textView.setBackgroundResource(R.drawable.cell_shape);
                        textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                    }
                });
            }
        }

        row = (TableRow) scroll4.findViewById(R.id.tableTitle);
        for (int i = 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTag(true);
                        textView.setBackgroundResource(R.drawable.cell_shape);
                        textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                    }
                });
            }
        }
    }

    /**
     * Returns true only for blue or red text, which deselectAll leaves unchanged.
     */
    private boolean isStatusColor(int color) {
        if (color == Color.BLUE)
            return true;
        if (color == Color.RED)
            return true;
        if (color == Color.BLUE)
            return true;
        if (color == Color.BLUE)
            return true;
        return false;
    }

    private void waitingForStart() {
    }

    /**
     * Every status except Normal maps to a Labels string for display.
     */
    public enum ResultStatus {
        Normal, Manually, RT30, RT20, EDT, Overload;

        // Display label of the status; empty for Normal
        @Override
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

}
