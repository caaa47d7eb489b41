package lantedor.ba.windows;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.StiResult;

/**
 * Drives one sound level screen: it checks results against each other and the norm, fills the
 * average and spread tables, and feeds the bar chart.
 */
public class SoundLevel {
    private AssManager aManager;

    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private ViewAnimator viewAnimator;
    private BarChartView mBarView;

    private static boolean selectetSPLResult = true;

    public enum SoundLevelType {
        Source,
        Receiving,
        Background,
        ReverberationTime,
        ContributionAirbornSource,
        ContributionAirbornReceiving,
        ContributionImpactSource,
        Stipa,
        Distortion ,
        Calibration,
        MultiConnenct;
        private int index;

        /**
         * Every constant above is declared without arguments, so this constructor is never used
         * and GetIndex returns 0 for all of them.
         */
        private SoundLevelType(int value) {
            index = value;
        }

        private SoundLevelType() {
            index = 0;
        }

        public int GetIndex() {
            return index;
        }

    }

    private SoundLevelType mSLType;
    private SoundLevelType mLastSLType;

    private int activeRow = 0;

    private int multiChartIndex = -1;


    /**
     * Adds warnings about the result being saved to aManager.WarningsList and updates the alert
     * icon. Returns true only if a comparison or STIPA check failed.
     */
    private boolean verify(Project p,SoundLevelResult FinalResultToSave, SoundLevelType colSLType)
    {
        boolean result = false;

        // Multi-connected results are read and checked under the Receiving rules.
        if (colSLType==SoundLevelType.MultiConnenct)
        {
            colSLType=SoundLevelType.Receiving;
        }

        SoundLevelResult avg = p.GetSoundLevelAVG(colSLType, mPositionIndex, mStipaIndex);
        SoundLevelResult del = p.GetSoundLevelDEL(colSLType, mPositionIndex, mStipaIndex);

        // The reverberation lookup is only a probe. Any exception means no RT60 result is
        // available, and it only adds a warning.
        try {
            p.GetSoundLevel(0, 0, 0, SoundLevelType.ReverberationTime);
        }
        catch(Exception err)
        {
            aManager.WarningsList.add(Labels.RT60HasNotBeenDone);
        }


        // The spread check is skipped for STIPA projects. Like the RT60 warning, it does not
        // change the return value, which only the checks below set. A band value of -100 means no
        // value.
        boolean IsStipa = p.IsStipaProj(true);
        if (!IsStipa) {
            for(int i=4;i<21;i++)
            {
                if(avg.GetVal(i)!=-100)
                {
                    if(del.GetVal(i)>10.0)
                    {
                        aManager.WarningsList.add(Labels.WarringDifferenceTooHigh);
                        // Setting i past the end stops the loop at the first failing band, so this
                        // warning is added at most once per call.
                        i=21;
                    }
                }
            }
        }

        // The source and receiving comparisons run only for results marked for use in
        // calculations.
        if (FinalResultToSave.UseForCalculations == true) {

            if (colSLType.compareTo(SoundLevelType.Receiving) == 0) {
                avg = p.GetSoundLevelAVG(SoundLevelType.Background, mPositionIndex, mStipaIndex);
                for(int i=4;i<21;i++)
                {
                    if(avg.GetVal(i)!=-100.0) {
                        // Receiving must exceed background by at least 6 in every band from index
                        // 4 up, and the first band that fails is named in the warning. For
                        // example, 50 over 46 gives 4 and warns. A background of -100 means no
                        // value and is skipped.
                        if (FinalResultToSave.GetVal(i) - avg.GetVal(i) < 6) {
                            aManager.WarningsList.add(Labels.WarringBackgroundTooHigh + Labels.frec[i]);
                            result = true;
                            i=21;
                        }
                    }
                }

                if(p.IsImpact() !=true)
                {
                    avg = p.GetSoundLevelAVG(SoundLevelType.Source, mPositionIndex, mStipaIndex);
                    for(int i=0;i<21;i++) {
                        if (avg.GetVal(i) > 0) {
                            // The source average must not be below receiving in any band where the
                            // source is positive.
                            if (avg.GetVal(i) - FinalResultToSave.GetVal(i) < 0) {
                                aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
                                result = true;
                                i=21;
                            }
                        }
                    }
                }
            }
            if (colSLType.compareTo(SoundLevelType.Source) == 0) {
                avg = p.GetSoundLevelAVG(SoundLevelType.Receiving, mPositionIndex, mStipaIndex);
                for(int i=0;i<21;i++) {
                    if (avg.GetVal(i) > 0) {
                        // The source result being saved must not be below the receiving average in
                        // any band where receiving is positive.
                        if (FinalResultToSave.GetVal(i) - avg.GetVal(i) < 0) {
                            aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
                            result = true;
                            i=21;
                        }
                    }
                }
                double prev = FinalResultToSave.GetVal(4);

                for(int i=4;i<21;i++) {
                    if (avg.GetVal(i) > 0) {
                        // Flags a jump of more than 8 between neighbouring bands in either
                        // direction. For example, 60 followed by 69 gives -9 and warns. Bands
                        // where the receiving average is not positive are skipped, but prev still
                        // moves on to them.
                        if (prev - FinalResultToSave.GetVal(i) > 8 || prev - FinalResultToSave.GetVal(i) < -8) {
                            aManager.WarningsList.add(Labels.WarringUnevenFrequencyResponse + Labels.frec[i] + ".");
                            result = true;
                            i=21;
                        }
                    }
                    prev = FinalResultToSave.GetVal(i);
                }
            }
        }

        if (colSLType.compareTo(SoundLevelType.Stipa) == 0)//is Stipa avg
        {
            int numberOfMas = p.GetStipaMeasurementsNumber(mStipaIndex, mPositionIndex);
            if (p.GetNormFullName().compareTo(Project.Norm.DIN0833_4.GetFullName()) == 0) {
                // A single measurement gives no spread, so only the STI value itself is checked,
                // here against 0.63.
                if (numberOfMas < 2) {
                    if (avg.GetVal(0) < 0.63) {
                        aManager.WarningsList.add(Labels.StipaWarningSTI063);
                        result = true;
                    }
                } else {
                    // With two or more measurements under DIN, a spread above 0.055 always warns.
                    // A spread above 0.035 up to 0.055 warns only while fewer than three
                    // measurements exist, so 0.04 with three measurements passes.
                    if (del.GetVal(0) > 0.035) {
                        if (del.GetVal(0) > 0.055) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta005);
                            result = true;
                        } else if (numberOfMas < 3) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003);
                            result = true;
                        }
                    }

                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0) {
                // ISO60268x2 needs at least two measurements. A spread above 0.035 warns only
                // while exactly two exist.
                if (numberOfMas < 2) {
                    aManager.WarningsList.add(Labels.StipaWarningTwoMeas);
                    result = true;

                } else if (del.GetVal(0) > 0.035) {
                    if (numberOfMas < 3) {
                        aManager.WarningsList.add(Labels.StipaWarningDelta003);
                        result = true;
                    }
                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0) {
                // ISO60268x3 needs at least three measurements. A spread above 0.035 keeps warning
                // until six exist.
                if (numberOfMas < 3) {
                    aManager.WarningsList.add(Labels.StipaWarningThreeMeas);
                    result = true;
                } else if (del.GetVal(0) > 0.035) {
                    if (numberOfMas < 6) {
                        aManager.WarningsList.add(Labels.StipaWarningDelta003);
                        result = true;
                    }
                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.AS1670_4.GetFullName()) == 0) {
                // A single measurement gives no spread, so only the STI value itself is checked,
                // here against 0.56.
                if (numberOfMas < 2) {
                    if (avg.GetVal(0) < 0.56) {
                        aManager.WarningsList.add(Labels.StipaWarningSTI056);
                        result = true;
                    }
                } else {
                    // With two measurements, a spread above 0.035 asks for another one. With three
                    // or more, the same spread gives the discard warning instead.
                    if (del.GetVal(0) > 0.035) {
                        if (numberOfMas < 3) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003);
                            result = true;
                        } else if (del.GetVal(0) > 0.035) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003_discard);
                            result = true;
                        }
                    }
                }
            }
        }
        // The warning list is not cleared here, so the icon also reflects warnings added before
        // this call.
        setAlertIcon();
        return result;
    }

    private void setAlertIcon()
    {
        // The current view may have no alert image, in which case nothing changes.
        final ImageView imAlert = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageAlert);
        if(imAlert==null) return;

        if(aManager.WarningsList.size()>0) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts);
                    Drawable myDrawable = imAlert.getDrawable();
                    if(myDrawable!=null)
                    {
                        // The drawable is cast to Animatable; a drawable that is not animatable
                        // would throw ClassCastException here.
                        Animatable anim = (Animatable) myDrawable;
                        if(true!=anim.isRunning()) {
                            anim.start();
                        }

                    }
                }
            });
        }
        else
        {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts_b);
                    Drawable myDrawable = imAlert.getDrawable();
                    if(myDrawable!=null)
                    {
                        // The drawable is cast to Animatable; a drawable that is not animatable
                        // would throw ClassCastException here.
                        Animatable anim = (Animatable) myDrawable;
                        if(true==anim.isRunning()) {
                            anim.stop();
                        }

                    }
                }
            });
        }
    }

    /**
     * Turns status bits into text: bit 4 gives "E", bit 1 a down arrow, bit 2 an up arrow, and
     * none a check mark. For example, 5 gives "E" followed by the down arrow. -100 means no value.
     */
    private String status(int bit) {
        String x = "";

        if (bit == -100)
            return "--";

        if ((bit & 0x00000004) == 4) x += "E";
        if ((bit & 0x00000001) == 1) x += Html.fromHtml("&#x2193");
        if ((bit & 0x00000002) == 2) x+= Html.fromHtml("&#x2191");
        if (x.length()==0) x= Html.fromHtml("&#x2713").toString();

        return x;
    }

    private void refreshAVG(Project p)
    {
        final SoundLevelResult slResultAVG = p.GetSoundLevelAVG(mSLType, mPositionIndex, mStipaIndex);
        final SoundLevelResult slResultDEL = p.GetSoundLevelDEL(mSLType, mPositionIndex, mStipaIndex);

        TableLayout tableAvg = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableAvg);
        TableLayout tableDel = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableDel);

        HorizontalScrollView HSCR3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        HorizontalScrollView HSCR4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        // the last table row inside each scroll view holds the value cells
        TableRow tR1 = null;

        for (int i = 0; i < HSCR3.getChildCount(); i++) {
            View v = HSCR3.getChildAt(i);
            if (v instanceof TableRow) {
                tR1 = (TableRow) v;
            }
        }

        TableRow tR2 = null;
        for (int i = 0; i < HSCR4.getChildCount(); i++) {
            View v = HSCR4.getChildAt(i);
            if (v instanceof TableRow) {
                tR2 = (TableRow) v;
            }
        }


        for (int i = 0; i < tableAvg.getChildCount(); i++) {
            View v = tableAvg.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow tR = (TableRow) v;
                for (int j = 0; j < tR.getChildCount(); j++) {
                    v = tR.getChildAt(j);
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;


                        if(textView.getTag()==null)
                        {
                            textView.setTag(true);
                        }

                        // tR1 must exist. A scroll view without a TableRow leaves it null, and
                        // this line throws NullPointerException.
                        for (int k = 0; k < tR1.getChildCount(); k++) {
                            v = tR1.getChildAt(k);
                            if (v instanceof TextView) {

                                TextView textView1 = (TextView) v;
                                // STIPA columns are as follows: 0 is STI or the value at index 5
                                // depending on the unit, 1 is the category, and 4 shows the status
                                // bits. The others show value k-1, so column 2 shows value 1.
                                if (mSLType == SoundLevelType.Stipa) {
                                    if (k == 0) {
                                        String str;
                                        if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                                            str = formatDouble(slResultAVG.GetVal(0), "%.2f");
                                        } else {
                                            str = formatDouble(slResultAVG.GetVal(5), "%.2f");
                                        }
                                        aManager.SetTextView(textView1, str);
                                    } else if (k == 1) {
                                        aManager.SetTextView(textView1, StiResult.Category( slResultAVG.GetVal(0)));


                                    } else if (k == 4) {
                                        aManager.SetTextView(textView1, status((int) slResultAVG.GetVal(4)));
                                    } else {
                                        String str = formatDouble(slResultAVG.GetVal(k - 1));
                                        aManager.SetTextView(textView1, str);
                                    }
                                } else {
                                    // Other types show band k directly, with -100 shown as "--".
                                    String str = formatDouble(slResultAVG.GetVal(k));
                                    if (-100 == slResultAVG.GetVal(k)) {
                                        str = "--";
                                    }
                                    aManager.SetTextView(textView1, str);
                                }

                                final int index = k;
                                final TableRow fRowAvg = tR1;


                                textView1.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // -1 marks the average row as the chart source, so each
                                        // refresh below redraws the chart from it.
                                        activeRow = -1;
                                        DoubleArray ar = new DoubleArray();
                                        ar.Size = 21;
                                        for (int i = 0; i < ar.Size; i++) {
                                            ar.Array[i] = slResultAVG.GetVal(i);

                                        }
                                        if (mSLType == SoundLevelType.Stipa) {
                                            ar = p.GetSoundLevelAVGStiLAZ(mPositionIndex, mStipaIndex);
                                            fillStipaTableAvg(mPositionIndex, p);
                                        }

                                        p.CheckTableSize(ar);
                                        mBarView.SetData(ar, null);
                                        mBarView.SetReferensData(null);
                                        // The cursor is not placed for STIPA tasks.
                                        if (p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())!=0) {
                                            mBarView.SetCursorPosition(index);
                                        }


                                        deselectAll();

                                        // The chosen row is marked by tag false and the
                                        // cell_shape_s background.
                                        for (int i = 0; i < fRowAvg.getChildCount(); i++) {
                                            View child = fRowAvg.getChildAt(i);
                                            if (child instanceof TextView) {
                                                TextView textView = (TextView) child;
                                                textView.setTag(false);
                                                textView.setBackgroundResource(R.drawable.cell_shape_s);
                                            }
                                        }

                                    }


                                });
                            }
                        }


                        // While the average row is the chart source, the chart is redrawn with the
                        // fresh values on every refresh.
                        if (activeRow < 0) {
                            DoubleArray ar = new DoubleArray();
                            ar.Size = 21;
                            for (int n = 0; n < ar.Size; n++)
                                ar.Array[n] = slResultAVG.GetVal(n);

                            if (mSLType == SoundLevelType.Stipa) {
                                ar = p.GetSoundLevelAVGStiLAZ(mPositionIndex, mStipaIndex);
                            }

                            p.CheckTableSize(ar);
                            mBarView.SetData(ar, null);
                            mBarView.SetReferensData(null);


                        }
                    }
                }
            }
        }

        for (int i = 0; i < tableDel.getChildCount(); i++) {
            View v = tableDel.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow tR = (TableRow) v;
                for (int j = 0; j < tR.getChildCount(); j++) {
                    v = tR.getChildAt(j);
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;
                        if(textView.getTag()==null)
                        {
                            textView.setTag(true);
                        }
                        for (int k = 0; k < tR2.getChildCount(); k++) {
                            v = tR2.getChildAt(k);
                            if (v instanceof TextView) {
                                TextView textView1 = (TextView) v;


                                // The spread table uses the same STIPA column layout as the
                                // average table.
                                if (mSLType == SoundLevelType.Stipa) {
                                    if (k == 0) {
                                        String str;
                                        if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {

                                            str = formatDouble(slResultDEL.GetVal(0), "%.2f");
                                        } else {
                                            str = formatDouble(slResultDEL.GetVal(5), "%.2f");
                                        }
                                        aManager.SetTextView(textView1, str);
                                    } else if (k == 1) {
                                        // Category does not apply to a spread, so this STIPA
                                        // column shows "-".
                                        aManager.SetTextView(textView1, "-");
                                    } else if (k == 4) {
                                        // Status bits do not apply to a spread, so this STIPA
                                        // column shows "-".
                                        aManager.SetTextView(textView1, "-");
                                    } else {

                                        String str=formatDouble(  slResultDEL.GetVal(k -1));
                                        aManager.SetTextView(textView1, str);

                                    }
                                } else {
                                    String str=formatDouble(slResultDEL.GetVal(k));
                                    if (-100 == slResultDEL.GetVal(k)) {
                                        str = "--";
                                    }
                                    aManager.SetTextView(textView1, str);
                                }

                                final int index = k;
                                final TableRow fRowDel = tR2;

                                textView1.setOnClickListener(new View.OnClickListener() {


                                    @Override
                                    public void onClick(View v) {
                                        // -1 marks the spread row as the chart source, using the
                                        // same flag as the average row.
                                        activeRow = -1;

                                        DoubleArray ar = new DoubleArray();
                                        ar.Size = 21;
                                        for (int i = 0; i < 21; i++)
                                            ar.Array[i] = slResultDEL.GetVal(i);

                                        if (mSLType == SoundLevelType.Stipa) {
                                            ar = p.GetSoundLevelDELTAStiLAZ(mPositionIndex, mStipaIndex);
                                            fillStipaTableAvg(mPositionIndex, p);
                                        }

                                        p.CheckTableSize(ar);
                                        mBarView.SetData(ar, null);
                                        mBarView.SetReferensData(null);
                                        if (p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())!=0) {
                                            mBarView.SetCursorPosition(index);
                                        }

                                        deselectAll();

                                        for (int i = 0; i < fRowDel.getChildCount(); i++) {
                                            View child = fRowDel.getChildAt(i);
                                            if (child instanceof TextView) {
                                                TextView textView = (TextView) child;
                                                textView.setTag(false);
                                                textView.setBackgroundResource(R.drawable.cell_shape_s);
                                            }
                                        }


                                    }

                                });
                            }
                        }
                        // While the chart source is the average or spread row, the chart ends up
                        // showing spread values here, because this block runs after the average
                        // one.
                        if (activeRow < 0) {
                            DoubleArray ar = new DoubleArray();
                            ar.Size = 21;
                            for (int n = 0; n < 21; n++)
                                ar.Array[n] = slResultDEL.GetVal(n);

                            if (mSLType == SoundLevelType.Stipa) {
                                ar = p.GetSoundLevelDELTAStiLAZ(mPositionIndex, mStipaIndex);
                            }

                            p.CheckTableSize(ar);
                            mBarView.SetData(ar, null);
                            mBarView.SetReferensData(null);
                        }
                    }
                }
            }
        }
    }


    /**
     * Trims the band count for the chart. The STIPA check runs last, so a project that is both
     * keeps 7.
     */
    private void checkSize(Project p,DoubleArray c) {
        if(p.IsRubberBal())
        c.Size=12;

        if(p.IsStipaProj(true))
        {
            c.Size=7;
        }
    }
    private void setDefaultSettings(View mainView1)
    {
        Spinner sp1=(Spinner)mainView1.findViewById(R.id.spinerRange);
        Spinner sp2=(Spinner)mainView1.findViewById(R.id.spinerIntegPeriod);
        Spinner sp3=(Spinner)mainView1.findViewById(R.id.spinerDetector);
        Spinner sp4=(Spinner)mainView1.findViewById(R.id.spinerFilter);
        Spinner sp5=(Spinner)mainView1.findViewById(R.id.spinerWindscreen);

        // Source-side types use range index 1, and every other case, multi-connected or not, uses
        // 0.
        if(mSLType==SoundLevelType.MultiConnenct && aManager.IsMulticonnected())
        {
            setSelection(sp1,0);
        }else if(mSLType==SoundLevelType.Source || mSLType==SoundLevelType.ContributionImpactSource || mSLType==SoundLevelType.ContributionAirbornSource)
        {
            setSelection(sp1,1);
        }else setSelection(sp1,0);

        // Calibration uses integration period index 22, and all other types use 14.
        if(mSLType==SoundLevelType.Calibration)
            setSelection(sp2,22);
        else setSelection(sp2,14);

        setSelection(sp3,0);

        setSelection(sp4,1);
        setSelection(sp5,0);
    }

    /**
     * Starts a paired recording. Only when multi-connected are a receiving and a source result
     * created together. Otherwise, and for impact source, the background path is used.
     */
    private void doubleRecord_(Project p) {

        // Static, so this is shared by every instance of this class.
        selectetSPLResult = false;


        TextView measIndex = (TextView) viewAnimator.getCurrentView().findViewById(R.id.measIndex);

        if(aManager.IsMulticonnected()) {
            final SoundLevelResult r1;
            final SoundLevelResult r2;
            if (mLastSLType == SoundLevelType.ContributionAirbornReceiving || mLastSLType== SoundLevelType.ContributionAirbornSource ) {
                r1 = p.CreateSoundLevelResult(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, 0);
                r2= p.CreateSoundLevelResult(SoundLevelType.ContributionAirbornSource, mPositionIndex, 0);
                // The list size of the last type is shown as "n/n" below, so the new pair appears
                // as the latest entry.
                multiChartIndex= p.GetSoundLevelSize(mLastSLType,mPositionIndex,mStipaIndex);

            } else if (mLastSLType == SoundLevelType.ContributionImpactSource) {
                doubleRecordBackground(p);
                return;
            } else {

                r1 = p.CreateSoundLevelResult(SoundLevelType.Receiving, mPositionIndex, 0);
                r2= p.CreateSoundLevelResult(SoundLevelType.Source, mPositionIndex, 0);
                multiChartIndex= p.GetSoundLevelSize(mLastSLType,mPositionIndex,mStipaIndex);


            }

            // 1 moves the chart source off the average row, which is -1.
            activeRow = 1;
            start(r1, r2, p, true);
            measIndex.setText(multiChartIndex + "/" + multiChartIndex);
            final ImageView imDelete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imDelete.setImageResource(R.drawable.ico_bin);
                }
            });

            showDialogProgress(true);



            return;

        }
        else
        {
            doubleRecordBackground(p);
        }



    }

}
