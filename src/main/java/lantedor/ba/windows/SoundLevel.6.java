package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.StiResult;

public class SoundLevel {

    /**
     * Every constant is declared without an argument, so the no-argument constructor runs and
     * GetIndex returns 0 for each one.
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
            index = 0;
        }

        SoundLevelType(int index) {
            this.index = index;
        }

        public int GetIndex() {
            return index;
        }
    }

    private BarChartView mBarView;
    private Base mBase;
    private AssManager aManager;
    private ViewAnimator viewAnimator;
    private String mProjGUID = "";
    private boolean saved = false;
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private boolean isStarted = false;
    private boolean showTable = false;
    private boolean runLocker = false;
    private SoundLevelType mSLType;
    private SoundLevelType mLastSLType;

    /**
     * Builds the sound-level screen in the current ViewAnimator page for one project and returns
     * that project. Calibration returns right after its title and calibration events are set, so
     * none of the table, scroll, button or chart setup below runs for it.
     */
    public Project Fill(final String projGUID) {
        mProjGUID = projGUID;
        final Project p = mBase.GetProject(mProjGUID);
        checkDeviceKlass(p.GetTypeLabel());
        aManager.WarningsList.clear();

        if (p != null) {
            String objectName = mBase.GetObjectName(mProjGUID);
            String taskName = p.GetTaskName();
            String type = p.GetTypeFullName();
            saved = true;
        }

        RelativeLayout spaceTop = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        ImageView img = (ImageView) spaceTop.findViewById(R.id.imageBack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button returns the three contribution types to the contribution window
                // at the same position. Reverberation-time projects go to the project list, and
                // all others go to their task window.
                if ((mSLType == SoundLevelType.ContributionImpactSource) || (mSLType == SoundLevelType.ContributionAirbornSource) || (mSLType == SoundLevelType.ContributionAirbornReceiving)) {
                    aManager.GetStartActivity().OpenContributionWindow(projGUID, mPositionIndex);
                } else {
                    // Task types are matched by comparing full names with compareTo, where 0 means
                    // equal.
                    if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                        aManager.GetStartActivity().OpenProjectsWindow();
                    } else {
                        aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
                    }
                }
            }
        });

        /** Show Connection icons */
        final ImageView imSystem = (ImageView) spaceTop.findViewById(R.id.imageSystem);
        aManager.GetStartActivity().SetConnectioIndex();
        if (imSystem != null) {
            imSystem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aManager.GetStartActivity().OpenSystemWindow(projGUID, mSLType, mPositionIndex, mLastSLType);
                }
            });
            // Without a connected device the animated system_alert icon is shown and started if it
            // is not already running. The cast requires that drawable to implement Animatable.
            if (!aManager.IsConnectedDevice()) {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imSystem.setImageResource(R.drawable.system_alert);
                        Drawable mDrawable = imSystem.getDrawable();
                        if (mDrawable != null) {
                            Animatable mAnimatable = (Animatable) mDrawable;
                            if (!mAnimatable.isRunning()) {
                                mAnimatable.start();
                            }
                        }
                    }
                });
            } else {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imSystem.setImageResource(R.drawable.ikona_slm_w);
                    }
                });
            }
        }

        RelativeLayout layAlert = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.layAlert);
        if (layAlert != null) {
            layAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mess = "";
                    // With no warnings the dialog shows NoWarnings. Otherwise the warnings are
                    // joined with the platform line separator.
                    if (aManager.WarningsList.size() == 0) {
                        mess = Labels.NoWarnings;
                    }
                    for (String war: aManager.WarningsList) {
                        if (mess.length() == 0) {
                            mess = war;
                        } else {
                            mess += System.getProperty("line.separator") + war;
                        }
                    }
                    aManager.ShowDialog(mess, 20);
                }
            });
            setAlertIcon();
        }
        TextView textt = (TextView) spaceTop.findViewById(R.id.textView);
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            textt.setText(Labels.ReverberationTime);
        } else {
            if (mSLType == SoundLevelType.Source) {
                textt.setText(Labels.SourceSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ReverberationTime) {
                textt.setText(Labels.ReverberationTime + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.Receiving) {
                if (p.IsImpact()) {
                    textt.setText(Labels.ReceivingImpactSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
                } else {
                    textt.setText(Labels.ReceivingSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
                }
            } else if (mSLType == SoundLevelType.Background) {
                textt.setText(Labels.Background + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionImpactSource) {
                textt.setText(Labels.SourceImpactSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
                textt.setText(Labels.ContributionSourceSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
                textt.setText(Labels.ContributionReceivingSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.Stipa) {
                // Stipa and Distortion titles come from the project's own point names, not from
                // Labels.
                textt.setText(p.GetStipaPointNameForUser(mPositionIndex, mStipaIndex));
            } else if (mSLType == SoundLevelType.Distortion) {
                textt.setText(p.GetDistortionPointNameForUser(mPositionIndex));
            } else if (mSLType == SoundLevelType.Calibration) {
                textt.setText(Labels.Calibration);
                setCalibrationEvents(p);
                return p;
            }
        }

        /*Synchronised Scroll (1 & 2)*/
        final HorizontalScrollView sView1 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
        final HorizontalScrollView sView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR2);

        /*Synchronised Scroll (3 & 4)*/
        final HorizontalScrollView sView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        final HorizontalScrollView sView4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        RelativeLayout layAlertt = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.layAlert);
        // The first three TextViews in layAlert form the corner label. "\\" in the Java literal is
        // one backslash, so non-STIPA screens read "\ No Hz". Stipa shows only "No".
        for (int j = 0; j < layAlertt.getChildCount(); j++) {
            View childView = layAlertt.getChildAt(j);
            if (childView instanceof TextView) {
                TextView tvTH = (TextView) childView;
                if(mSLType == SoundLevelType.Stipa) {
                    if (j == 0) tvTH.setText("No");
                    if (j == 1) tvTH.setText("");
                    if (j == 2) tvTH.setText("");
                } else {
                    if (j == 0) tvTH.setText("\\");
                    if (j == 1) tvTH.setText("No");
                    if (j == 2) tvTH.setText("Hz");
                }
            }
        }

        /* Add Listener to ScrollViews */
        ViewTreeObserver.OnScrollChangedListener oscListener1;
        // sView2 is the only horizontal view the user can scroll. Its position is copied to sView1
        // (title), sView3 and sView4 (AVG/DEL rows), so every column stays under its header.
        sView2.getViewTreeObserver().addOnScrollChangedListener(oscListener1 = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = sView2.getScrollY(); //for verticalScrollView
                int scrollX = sView2.getScrollX(); //for horizontalScrollView

                sView1.scrollTo(scrollX, scrollY);
                sView3.scrollTo(scrollX, scrollY);
                sView4.scrollTo(scrollX, scrollY);
            }
        });

        final ScrollView sV1 = (ScrollView) viewAnimator.getCurrentView().findViewById(R.id.scrollView1);
        final ScrollView sV2 = (ScrollView) viewAnimator.getCurrentView().findViewById(R.id.scrollView2);

        // sV2 drives the vertical position and sV1 follows it.
        sV2.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = sV2.getScrollY(); //for verticalScrollView
                int scrollX = sV2.getScrollX(); //for horizontalScrollView

                sV1.scrollTo(scrollX, scrollY);
            }
        });


        /* Add Title to Table */
        HorizontalScrollView scrollView = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
        // A HorizontalScrollView takes a single direct child, and addView throws
        // IllegalStateException if one is already there. The old title row must be removed before
        // a new one is added.
        scrollView.removeAllViewsInLayout();
        TableRow tRow = (TableRow) aManager.GetStartActivity().getLayoutInflater().inflate(R.layout.title_record, null);
        scrollView.addView(tRow);
        if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
            // Every row layout arrives with 21 cells and is trimmed to the width this project
            // needs. ImpRub keeps cells 0..11 (12 + 9 = 21), Stipa keeps 0..4 (5 + 16 = 21), and
            // Distortion, Calibration and ReverberationTime_1 keep 0..6 (7 + 14 = 21). Each trim
            // runs only at exactly 21 cells, so the first rule that matches wins and a second Fill
            // on the same row does not cut it again.
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(12, 9);
            }
        }
        if (mSLType == SoundLevelType.Stipa) {
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(5, 16);
            }
            // Header labels are assigned by position and only after the trim, so index 0..4 is one
            // of the five remaining Stipa columns.
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) {
                        // The first Stipa header follows the display unit: "STI" when UnitIsSTI is
                        // true, "CIS" otherwise.
                        if(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                            tvTH.setText("STI");
                        } else {
                            tvTH.setText("CIS");
                        }
                    }
                    if (i == 1) tvTH.setText("Cat.");
                    if (i == 2) tvTH.setText("LAeq");
                    if (i == 3) tvTH.setText("LCeq");
                    if (i == 4) tvTH.setText("Status");
                }
            }
            //Fill with default values
            fillStipaTable(new StiResult());
        }

        // Distortion and Calibration keep seven band columns, labelled 125 Hz to 8 kHz.
        if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(7, 14);
            }
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) tvTH.setText("125");
                    if (i == 1) tvTH.setText("250");
                    if (i == 2) tvTH.setText("500");
                    if (i == 3) tvTH.setText("1k");
                    if (i == 4) tvTH.setText("2k");
                    if (i == 5) tvTH.setText("4k");
                    if (i == 6) tvTH.setText("8k");

                }
            }
        }

        // ReverberationTime_1 keeps seven band columns shifted one octave down, 63 Hz to 4 kHz.
        // These labels are set directly, so the separator swap below is skipped for them.
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            if (tRow.getChildCount() == 21) tRow.removeViewsInLayout(7, 14);
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) tvTH.setText("63");
                    if (i == 1) tvTH.setText("125");
                    if (i == 2) tvTH.setText("250");
                    if (i == 3) tvTH.setText("500");
                    if (i == 4) tvTH.setText("1k");
                    if (i == 5) tvTH.setText("2k");
                    if (i == 6) tvTH.setText("4k");
                }
            }
        } else {
            // Every other header has its decimal separator switched to match the app setting: ","
            // becomes "." when a point is the separator, otherwise "." becomes ",".
            if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
                for (int i = 0; i < tRow.getChildCount(); i++) {
                    View childView = tRow.getChildAt(i);
                    if (childView instanceof TextView) {
                        TextView tvTH = (TextView) childView;
                        tvTH.setText((tvTH.getText().toString()).replace(",", "."));
                    }
                }
            } else {
                for (int i = 0; i < tRow.getChildCount(); i++) {
                    View childView = tRow.getChildAt(i);
                    if (childView instanceof TextView) {
                        TextView tvTH = (TextView) childView;
                        tvTH.setText((tvTH.getText().toString()).replace(".", ","));
                    }
                }
            }
        }

        /* Select TableRow Action */
        TableLayout table = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
        for (int i = 0; i < table.getChildCount(); i++) {
            final int rowID = i;
            View tableChild = table.getChildAt(i);
            if (!(tableChild instanceof TableRow)) {
                continue;
            }
            final TableRow row = (TableRow) tableChild;
            // Table rows get the same trims as the title row so that body columns line up with the
            // headers.
            if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(12, 9);
                }
            }
            if (mSLType == SoundLevelType.Stipa) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(5, 16);
                }
            }
            if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(7, 14);
                }
            }
            if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                if (row.getChildCount() == 21) row.removeViewsInLayout(7, 14);
            }

            for (int j = 0; j < row.getChildCount(); j++) {
                View childView = row.getChildAt(j);
                if (childView instanceof TextView) {
                    TextView tv = (TextView) childView;
                    // rowID and columnIndex are final copies made per iteration, so each listener
                    // keeps its own row and column.
                    final int columnIndex = j;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // A cell tag that is still null is set to Boolean TRUE on first click.
                            // selectRow runs only while the tag holds TRUE, so a cell whose tag is
                            // FALSE ignores clicks. A tag that is not a Boolean would throw at the
                            // cast.
                            if (v.getTag() == null) {
                                v.setTag(Boolean.TRUE);
                            }
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Boolean.TRUE.booleanValue() == ((Boolean) v.getTag()).booleanValue()) {
                                        selectRow(row, Boolean.FALSE, rowID, p, columnIndex);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }


        // Returning true consumes every touch, so sV1, sView1, sView3 and sView4 can't be scrolled
        // by hand. They move only through the listeners above.
        sV1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final TableLayout tableAvg = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableAvg);
        TableLayout tableDel = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableDel);

        /* Add Title to Table */
        final HorizontalScrollView scrollView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        // Cleared for the same single-child reason before the fresh AVG and DEL rows are added.
        scrollView2.removeAllViewsInLayout();
        final HorizontalScrollView scrollView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);
        scrollView3.removeAllViewsInLayout();

        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
        final TableRow tRow2 = (TableRow) inflater.inflate(R.layout.avg_record, null);
        scrollView2.addView(tRow2);
        final TableRow tRow3 = (TableRow) inflater.inflate(R.layout.avg_record, null);
        scrollView3.addView(tRow3);
        if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(12, 9);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(12, 9);
            }
        }
        if (mSLType == SoundLevelType.Stipa) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(5, 16);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(5, 16);
            }
        }
        if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(7, 14);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(7, 14);
            }
        }
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            if (tRow2.getChildCount() == 21) tRow2.removeViewsInLayout(7, 14);
            if (tRow3.getChildCount() == 21) tRow3.removeViewsInLayout(7, 14);
        }

        // Each AVG and DEL cell gets its label through SetTextView. The layout params read before
        // that call are applied again afterwards, so the cell keeps the size it had.
        for (int i2 = 0; i2 < tableAvg.getChildCount(); i2++) {
            View childView2 = tableAvg.getChildAt(i2);
            if (childView2 instanceof TableRow) {
                TableRow tRowt = (TableRow) childView2;
                for (int j2 = 0; j2 < tRowt.getChildCount(); j2++) {
                    View childView3 = tRowt.getChildAt(j2);
                    if (childView3 instanceof TextView) {
                        TextView tVt = (TextView) childView3;
                        ViewGroup.LayoutParams lp = tVt.getLayoutParams();
                        aManager.SetTextView(tVt, Labels.AVG);
                        tVt.setLayoutParams(lp);
                    }
                }
            }
        }

        for (int i3 = 0; i3 < tableDel.getChildCount(); i3++) {
            View childView4 = tableDel.getChildAt(i3);
            if (childView4 instanceof TableRow) {
                TableRow tRowt = (TableRow) childView4;
                for (int j3 = 0; j3 < tRowt.getChildCount(); j3++) {
                    View childView5 = tRowt.getChildAt(j3);
                    if (childView5 instanceof TextView) {
                        TextView tVt = (TextView) childView5;
                        ViewGroup.LayoutParams lp = tVt.getLayoutParams();
                        aManager.SetTextView(tVt, Labels.DEL);
                        tVt.setLayoutParams(lp);
                    }
                }
            }
        }

        RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final ImageView imDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);
        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);
        tDelete.setText(Labels.Delete);
        final RelativeLayout lDelete = (RelativeLayout) spaceRight.findViewById(R.id.pDelete);
        lDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Delete only acts on a measurement that is not done and has at least one
                    // recorded level.
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex) && p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) > 0) {
                        delete(p);
                    }
                } catch (Exception ee) {
                    Log.e("Record", ee.getMessage());
                }
            }
        });
        // Delete stays disabled until thread t0 finishes its connection wait.
        lDelete.setClickable(false);
        lDelete.setEnabled(false);


        final RelativeLayout lRecord = (RelativeLayout) spaceRight.findViewById(R.id.pRecord);
        final ImageView imRecord = (ImageView) spaceRight.findViewById(R.id.imageRecord);
        final TextView tRecord = (TextView) spaceRight.findViewById(R.id.textRec);
        if(p.IsStipaProj(true)) {
            tRecord.setText(Labels.Record);
        } else {
            tRecord.setText(Labels.Measure);
        }
        // Background gate for the Record and Delete buttons, which start disabled. It runs the
        // connection wait only when this measurement is not done, then enables both buttons on the
        // UI thread. A done measurement therefore enables them almost at once. If anything throws,
        // the stack trace is printed and both buttons stay disabled.
        Thread t0 = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        // runLocker marks a connection wait as in progress. A second screen built
                        // while one is pending polls every 500 ms until the flag clears, then
                        // takes it for itself.
                        while (runLocker) {
                            sleep(500);
                        }
                        runLocker = true;
                        aManager.WaitForConnectionReady();
                        // After the connection is ready there is a fixed extra delay of 2000 ms,
                        // or 2000 + 1000 = 3000 ms for a STIPA project. runLocker stays true for
                        // that whole span.
                        sleep(2000);
                        if(p.IsStipaProj(true)) {
                            sleep(1000);
                        }
                        runLocker = false;

                        if (aManager.IsConnectedDevice()) {
                            if(p.IsStipaProj(true)) {
                                imRecord.setImageResource(R.drawable.ico_record);
                            }
                        }
                    }
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lRecord.setClickable(true);
                            lRecord.setEnabled(true);
                            lDelete.setClickable(true);
                            lDelete.setEnabled(true);
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        };
        t0.start();
        // Record is disabled for the same reason and enabled by t0 on the UI thread.
        lRecord.setClickable(false);
        lRecord.setEnabled(false);
        lRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A click while runLocker is still true goes to doRecord instead of the normal
                    // dispatch below.
                    if (runLocker) {
                        doRecord(lRecord);
                    } else {
                        if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {

                            // Receiving on an Imp project opens the background window. Other
                            // projects open the sound-level window for Receiving.
                            if (mSLType == SoundLevelType.Receiving) {
                                if (p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
                                    aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                                } else {
                                    aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                                }
                            } else if (mSLType == SoundLevelType.ContributionImpactSource) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.Source) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.Background) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ReverberationTime) {
                                aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(projGUID, mPositionIndex);
                            } else if (mLastSLType == SoundLevelType.Receiving) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mLastSLType);
                            } else if (mSLType == SoundLevelType.Stipa) {
                                // Stipa and Distortion share one button that toggles. It calls
                                // record when isStarted is false and stop when it is true.
                                if(!isStarted) {
                                    record(p);
                                } else {
                                    stop();
                                }
                            } else if (mSLType == SoundLevelType.Distortion) {
                                if(!isStarted) {
                                    record(p);
                                } else {
                                    stop();
                                }
                            }
                        }
                    }
                } catch (Exception ee) {
                    Log.e("Record", ee.getMessage());
                }
            }
        });

        // Device settings are pushed only for measurements that are not done. STIPA uses
        // checkSettings; Distortion uses the settings path for this type.
        if(mSLType == SoundLevelType.Stipa) {
            if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                checkSettings();
            }
        }
        if(mSLType == SoundLevelType.Distortion) {
            if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                aManager.SetSettings(mBase.GetSettingsPath(mSLType, false), p.GetTypeFullName(), p.GetGuid());
            }
        }
        final ImageView imSettings = (ImageView) spaceRight.findViewById(R.id.imageSettings);
        RelativeLayout lSettings = (RelativeLayout) spaceRight.findViewById(R.id.pSettings);
        RelativeLayout lExcel = (RelativeLayout) spaceRight.findViewById(R.id.pExcel);
        final TextView tSettings = (TextView) spaceRight.findViewById(R.id.textSettings);
        tSettings.setText(Labels.Settings);

        // A STIPA project shows Settings and hides Excel. Every other project does the reverse.
        if(p.IsStipaProj(true)) {
            lSettings.setVisibility(View.VISIBLE);
            lExcel.setVisibility(View.INVISIBLE);
            lSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {

                            // Settings can't be opened while several devices are connected.
                            if (aManager.IsMulticonnected()) {
                                return;
                            }

                            // Settings open directly only when no levels are recorded. Otherwise a
                            // confirmation dialog is shown first, and Cancel does nothing.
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
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showSettings(null, null, null, -1, p);
                                                    }
                                                })
                                                .setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        }
                    } catch (Exception ee) {
                        Log.e("Record", ee.getMessage());
                    }
                }
            });
        } else {
            lSettings.setVisibility(View.INVISIBLE);
            lExcel.setVisibility(View.VISIBLE);
            lExcel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Excel excell = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(),
                                p.GetNormFullName(), p.GetTypeFullName(), aManager.GetStartActivity().myParameters.excelWithMacro);
                        // The Excel export builds one flat list of strings on a background thread,
                        // with a waiting indicator shown until FillTable returns.
                        Thread t0 = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                aManager.StartWaiting(Labels.CompletingExcelReport, null);
                                HorizontalScrollView scrollView1 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
                                HorizontalScrollView scrollView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
                                HorizontalScrollView scrollView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);
                                TableLayout table = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
                                int max = 0;
                                ArrayList<String> array = new ArrayList<>();
                                TableRow row = (TableRow) scrollView1.findViewById(R.id.tableTitleHz);
                                // "No\\Hz" in the Java literal becomes the corner cell text No\Hz.
                                // The title row's cell texts follow it.
                                array.add("No\\Hz");
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    View childView = row.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                for (int i = 0; i < table.getChildCount(); i++) {
                                    TableRow row2 = (TableRow) table.getChildAt(i);
                                    // Each body row adds its 1-based number first and then its
                                    // cells. max ends as the cell count of the last row scanned
                                    // plus one for that number, for example 21 cells give 22.
                                    array.add("" + (i + 1));
                                    max = row2.getChildCount() + 1;
                                    for (int j = 0; j < row2.getChildCount(); j++) {
                                        View childView = row2.getChildAt(j);
                                        if (childView instanceof TextView) {
                                            TextView tv = (TextView) childView;
                                            String title = tv.getText().toString();
                                            // An empty cell ends the export. The last entry added
                                            // is dropped, which is the row number when the empty
                                            // cell is the row's first. Setting i to the child
                                            // count stops the outer loop after the break.
                                            if(title.length() == 0) {
                                                // first empty row ends the table
                                                array.remove(array.size()-1);
                                                i = table.getChildCount();
                                                break;
                                            } else {
                                                int flag = tv.getPaintFlags();
                                                // A cell drawn with strike-through is exported as
                                                // "--" instead of its text.
                                                if ((flag & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                                                    array.add("--");
                                                } else {
                                                    array.add(title);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The DEL row goes into the list before the AVG row, each with its
                                // own marker string first.
                                TableRow row3 = (TableRow) scrollView3.findViewById(R.id.tableTitle);
                                array.add("DEL");
                                for (int i = 0; i < row3.getChildCount(); i++) {
                                    View childView = row3.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                TableRow row4 = (TableRow) scrollView2.findViewById(R.id.tableTitle);
                                array.add("AVG");
                                for (int i = 0; i < row4.getChildCount(); i++) {
                                    View childView = row4.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                excell.FillTable(aManager, p, array, max);
                                aManager.StopWaiting();
                            }
                        };
                        t0.start();
                    } catch (Exception ee) {
                        Log.e("Record", ee.getMessage());
                    }
                }
            });
        }

        final ImageView chDone = (ImageView) spaceRight.findViewById(R.id.imageDone);
        TextView tDone = (TextView) spaceRight.findViewById(R.id.textDone);
        RelativeLayout lDone = (RelativeLayout) spaceRight.findViewById(R.id.pDone);

        tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        imDelete.setImageResource(R.drawable.ico_bin);
        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        tDone.setText(Labels.Done);
        // Icon state is set in three passes, and each later pass overrides the earlier ones. Done
        // or not done sets the base look, no device greys Record, and no recorded levels greys
        // Delete.
        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            chDone.setImageResource(R.drawable.checkbox_in);
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement_g);
            }
            imDelete.setImageResource(R.drawable.ico_bin_b);
            imSettings.setImageResource(R.drawable.ico_network_disable);
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            chDone.setImageResource(R.drawable.checkbox_out);
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement);
            }
            imDelete.setImageResource(R.drawable.ico_bin);
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            imSettings.setImageResource(R.drawable.ico_network);
        }

        if (!aManager.IsConnectedDevice()) {
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement_g);
            }
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        }

        if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
            imDelete.setImageResource(R.drawable.ico_bin_b);
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        }

        View.OnClickListener oclBtn;
        lDone.setOnClickListener(oclBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no levels and not done, the Done button does nothing.
                    if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0 && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                    } else {
                        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                            // A done STIPA point can be unlocked only if it is the last point.
                            // With 3 points only index 2 unlocks, and indices 0 and 1 show
                            // UnlockFor1Point.
                            if((p.IsStipaProj(true)) && (mPositionIndex < p.GetStipaPointsNumber(mStipaIndex) - 1)) {
                                aManager.ShowDialog(Labels.UnlockFor1Point);
                                return;
                            }
                            p.UnLock(mSLType, mPositionIndex, mStipaIndex);
                            if (aManager.IsConnectedDevice()) {
                                if(p.IsStipaProj(true)) {
                                    imRecord.setImageResource(R.drawable.ico_record);
                                } else {
                                    imRecord.setImageResource(R.drawable.measurement);
                                }
                                tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                                imSettings.setImageResource(R.drawable.ico_network);
                                tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            } else {
                                if(p.IsStipaProj(true)) {
                                    imRecord.setImageResource(R.drawable.ico_record_disable);
                                } else {
                                    imRecord.setImageResource(R.drawable.measurement_g);
                                }
                                tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                                imSettings.setImageResource(R.drawable.ico_network_disable);
                                tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            }
                            imDelete.setImageResource(R.drawable.ico_bin);
                            chDone.setImageResource(R.drawable.checkbox_out);
                            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            // The unlocked state is saved after the icons are updated. Record and
                            // settings turn active only while a device is connected.
                            mBase.SaveProjectData(p);
                        } else {
                            // The measurement is marked done and saved before the icons switch to
                            // their disabled look.
                            p.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                            mBase.SaveProjectData(p);
                            chDone.setImageResource(R.drawable.checkbox_in);
                            if(p.IsStipaProj(true)) {
                                imRecord.setImageResource(R.drawable.ico_record_disable);
                            } else {
                                imRecord.setImageResource(R.drawable.measurement_g);
                            }
                            imDelete.setImageResource(R.drawable.ico_bin_b);
                            imSettings.setImageResource(R.drawable.ico_network_disable);
                            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                        }
                    }
                } catch (Exception ee) {
                    Log.e("Done", ee.getMessage());
                }
            }
        });

        final RelativeLayout wykresL = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.wykres);
        // The portrait height is applied once per view. The Boolean tag marks it as done, so later
        // Fill calls don't reset a height the user has dragged.
        if (!aManager.GetStartActivity().isLandscape && wykresL.getTag() == null) {
            wykresL.setTag(Boolean.TRUE);
            ViewGroup.LayoutParams layoutPar = wykresL.getLayoutParams();
            layoutPar.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.graphHeight2);
            wykresL.setLayoutParams(layoutPar);
        }

        final RelativeLayout wykresR = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableStipa);
        if (!aManager.GetStartActivity().isLandscape && wykresR.getTag() == null) {
            wykresR.setTag(Boolean.TRUE);
            ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
            layoutPar.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.graphHeight2);
            wykresR.setLayoutParams(layoutPar);
        }

        // A width of 0 hides the STIPA table for every other type.
        if(mSLType != SoundLevelType.Stipa) {
            ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
            layoutPar.width = 0;
            wykresR.setLayoutParams(layoutPar);
        }

        // In portrait the chart takes the full width and the STIPA table always has width 0. In
        // landscape the table takes the full width only for Stipa.
        if (!aManager.GetStartActivity().isLandscape) {
            ViewGroup.LayoutParams layoutPar = wykresL.getLayoutParams();
            layoutPar.width = aManager.GetStartActivity().GetWidthTotal();
            wykresL.setLayoutParams(layoutPar);

            ViewGroup.LayoutParams layoutPar2 = wykresR.getLayoutParams();
            layoutPar2.width = 0;
            wykresR.setLayoutParams(layoutPar2);
            showTable = false;
        } else {
            //landscape
            if(mSLType != SoundLevelType.Stipa) {
                ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
                layoutPar.width = 0;
                wykresR.setLayoutParams(layoutPar);
            } else {
                ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
                layoutPar.width = aManager.GetStartActivity().GetWidthTotal();
                wykresR.setLayoutParams(layoutPar);

            }
        }


        final ImageView iv = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageTable);
        if(iv != null) {
            iv.setImageResource(R.drawable.table3_b);
            if (mSLType == SoundLevelType.Stipa) {
                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextView(iv, wykresL, wykresR);
                    }
                });
                // nextView runs once during setup as well as on every tap of the table icon.
                nextView(iv, wykresL, wykresR);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        final ImageView is = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageSplit);
        final TextView textA = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textTitleAvg);
        final TextView textB = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textTitleDel);

        if (is != null) {
            // Drag handle that resizes the STIPA table (wykresR) vertically.
            is.setOnTouchListener(new View.OnTouchListener() {
                float dStartY = 0;
                float dY = 0;
                float yCoOrdinate = 0;
                ViewGroup.LayoutParams param;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            dStartY = motionEvent.getRawY();
                            yCoOrdinate = view.getY();
                            param = is.getLayoutParams();
                            // While touched, the handle is 100 px taller to make it easier to
                            // hold. ACTION_UP takes the 100 px back off.
                            param.height = param.height + 100;
                            is.setLayoutParams(param);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dY = dStartY - motionEvent.getRawY();
                            // Movements within 40 px of the last anchor are ignored. Dragging up
                            // makes dY positive and grows the table.
                            if (-40 < dY && dY < 40)
                                return true;
                            param = wykresR.getLayoutParams();
                            // The table height stays between 15 % and 55 % of the total height. A
                            // total of 2000 px gives 300..1100 px, and a step that would leave
                            // that range is dropped whole.
                            if (param.height + dY < aManager.GetStartActivity().GetHeightTotal() * 0.15)
                                return true;
                            if (param.height + dY > aManager.GetStartActivity().GetHeightTotal() * 0.55)
                                return true;
                            param.height = (int) (param.height + dY);
                            wykresR.setLayoutParams(param);
                            // The anchor moves only after a step is applied, so small moves add up
                            // until they pass the 40 px threshold.
                            dStartY = motionEvent.getRawY();

                            // The title params are set again unchanged, which requests a fresh
                            // layout of both titles after the resize.
                            ViewGroup.LayoutParams paramA = textA.getLayoutParams();
                            textA.setLayoutParams(paramA);
                            ViewGroup.LayoutParams paramB = textB.getLayoutParams();
                            textB.setLayoutParams(paramB);
                            break;
                        case MotionEvent.ACTION_UP:
                            param = is.getLayoutParams();
                            param.height = param.height - 100;
                            is.setLayoutParams(param);
                            break;
                    }
                    return true;
                }
            });
        }

        /*BARCHARTVIEW*/
        mBarView = new BarChartView(aManager, mSLType);
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            mBarView.SetLabelVersion(2);
        }
        mBarView.useMaxStyle = true;

        wykresL.addView(mBarView);
        deselectAll();
        fillRecords(p);
        addEmptyRows(p);
        refreshAVG(p);
        checkMethod();
        waitingForStart();
        // The chart is repainted last, after the table fill and average calls.
        mBarView.repaint();
        return p;
    }

}
