package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.StipaDisplay;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.StiResult;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static AssManager aManager;

    private String activeProjGuid;

    /**
     * SourcePosition holds a one-based source number. UnitIsSTI decides whether point rows show
     * STI or CIS.
     */
    public StipaDisplay myStipaDisplay;

    private ViewAnimator viewAnimator;
    private SoundLevel mSoundLevel;

    /**
     * Selects the landscape layouts or their portrait counterparts (the p_ prefixed ones) for
     * every row and item built here. It also decides which dimension sizes the result panel.
     */
    public boolean isLandscape;

    /**
     * Builds the task window for one project inside the view the animator is showing now: the
     * header actions, the right-hand action panel, one row per STIPA source position with its
     * points or one distortion row with its points, and then the result panel. projGUID is kept in
     * activeProjGuid so the double-tap handler below can rebuild the same project later.
     */
    private void fillProjTaskWindowSTIPA(final String projGUID) {
        activeProjGuid = projGUID;
        RelativeLayout r = (RelativeLayout)( viewAnimator.getCurrentView().findViewById(R.id.spaceTop));
        ImageView imageBack = (ImageView) (r.findViewById(R.id.imageBack));
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjectsWindow();
            }
        });
        // units 973, 971 and 975 take a different settings command
        if (!(
                (aManager.GetUnitInfo().type == 973) ||
                        (aManager.GetUnitInfo().type == 971) ||
                        (aManager.GetUnitInfo().type == 975))) {
            aManager.AddCommand("#S,IH:29;", null, 1000);
        }
        else {
            aManager.AddCommand("#S,XA:16;", null, 1000);
        }

        TextView temp = (TextView) (r.findViewById(R.id.textView));
        ImageView it = (ImageView) (r.findViewById(R.id.imageTaskEdit));

        Project proj = (Project)mBase().GetProject(projGUID);
        // When no project matches projGUID, the header task name is left blank.
        if(proj!=null) temp.setText(proj.GetTaskName());
        else temp.setText("");

        it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjDefinitionWindow(projGUID);
            }
        });
        final ImageView imSystem =(ImageView)(r.findViewById(R.id.imageSystem));
        imSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aManager.GetStartActivity().OpenSystemWindow(projGUID,null, 0,null);
            }
        });
        SetConnectioIndex();

        // Icon changes are posted to the start activity's UI thread. The alert drawable is cast to
        // Animatable and started only if it is not already running, so repeated rebuilds do not
        // restart the animation.
        if (!aManager.IsConnectedDevice())
        {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSystem.setImageResource(R.drawable.system_alert);
                    Drawable d = imSystem.getDrawable();
                    if(d!=null) {
                        Animatable animated = (Animatable) d;
                        if (!animated.isRunning())
                            animated.start();
                    }
                }});
        }
        else
        {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSystem.setImageResource(R.drawable.ikona_slm_w);
                }});
        };

        ImageView im = (ImageView)(r.findViewById(R.id.imageNavigation));
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animator's current view is cast to DrawerLayout, so the root of the task
                // layout has to be a DrawerLayout. The drawer opens from the left edge.
                DrawerLayout drawerLayout = (DrawerLayout)( viewAnimator.getCurrentView());
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        r = (RelativeLayout)( viewAnimator.getCurrentView().findViewById(R.id.spaceRight));
        ImageView im1 = (ImageView)(r.findViewById(R.id.imageReport));
        TextView t1 =(TextView)(r.findViewById(R.id.textReport));
        t1.setText(Labels.TReport);
        RelativeLayout p =(RelativeLayout)(r.findViewById(R.id.pReport));
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OpenReport(projGUID);
                } catch (Exception e1) {
                    Log.e("Save", e1.getMessage());
                }
            }
        });

        // The report entry starts dimmed (ico_results_b and whiteLight). It switches to the bright
        // icon and white text only when the project status is Done. When no project was found, it
        // stays dimmed.
        im1.setImageResource(R.drawable.ico_results_b);
        t1.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        if(proj!=null) {
            if (proj.IsDone() == Project.ProjectStatus.Done) {
                im1.setImageResource(R.drawable.ico_results);
                t1.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            }
        }

        TextView t2 =(TextView)(r.findViewById(R.id.textRefresh));
        t2.setText(Labels.TReload);

        p=(RelativeLayout)(r.findViewById(R.id.pRefresh));
        // Reload is offered only for STIPA projects with a connected device. Otherwise the entry
        // is INVISIBLE, so it still takes its place in the layout. Each click creates a new
        // SoundLevel and replaces mSoundLevel.
        if(proj.IsStipaProj(false))
        {
            if(aManager.IsConnectedDevice()) {
                p.setVisibility(View.VISIBLE);
                p.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, SoundLevel.SoundLevelType.Stipa, 0,0);
                        mSoundLevel.ReLoadStipaProject(proj);
                    }
                });
            }
            else
            {
                p.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            p.setVisibility(View.INVISIBLE);
        }
        im1 = (ImageView)(r.findViewById(R.id.imageImport));
        p =(RelativeLayout)(r.findViewById(R.id.pImport));
        t1 =(TextView)(r.findViewById(R.id.textImport));
        t1.setText(Labels.TImport);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    aManager.ShowMessage("Not implamented");
                } catch (Exception e1) {
                    Log.e("Save", e1.getMessage());
                }
            }
        });
        // The import entry gets a listener but is then hidden.
        p.setVisibility(View.INVISIBLE);

        final ScrollView scrollAll=(ScrollView)(viewAnimator.getCurrentView().findViewById(R.id.scrollAll));

        im1 = (ImageView)(r.findViewById(R.id.imageAddPosition));
        p =(RelativeLayout)(r.findViewById(R.id.pAddPosition));
        t1 =(TextView)(r.findViewById(R.id.textAddPosition));

        if(proj.IsStipaProj(false)) {
            t1.setText(Labels.TAddPosition);
        }
        else
        {
            t1.setText(Labels.AddPoint);
        }
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(proj.IsStipaProj(false)) {
                    proj.AddStiSourcePosition();
                    myStipaDisplay.SourcePosition = proj.GetStipaSourcePositionNumber();
                    OpenProjTaskWindow(projGUID);
                    // The window is rebuilt first. The scroll to the bottom is delayed by 500 ms
                    // so the newly appended position row has been laid out and can be brought into
                    // view.
                    scrollAll.postDelayed(new Runnable() {
                        public void run() {
                            scrollAll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 500);
                }
                else {
                    proj.AddStiProjPoint(0);
                    OpenProjTaskWindow(projGUID);
                }
            }
        });

        TableLayout tab=(TableLayout)(viewAnimator.getCurrentView().findViewById(R.id.tableLay));
        // The table is cleared first because the handlers below rebuild this window after every
        // change. Without this, rows would pile up.
        tab.removeAllViews();
        if (proj.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())==0)
        {
            for (int i=0; i < proj.GetStipaSourcePositionNumber();i++)
            {
                RelativeLayout newRow;
                if (isLandscape) {
                    newRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.stipa_position_row, null);
                }
                else
                {
                    newRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_stipa_position_row, null);
                }
                TextView title = (TextView) newRow.findViewById(R.id.titleSourcePosition);
                title.setText(proj.GetStipaSourceNameForUser(i));
                // Loop indexes are copied into final locals (pos1, stiSource, pointSource,
                // cutSource) because anonymous listeners can only capture final values. Each copy
                // holds the same zero-based source index i. The user sees it as i + 1.
                final int pos1 = i;
                title.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editSourceLabel(proj, pos1);
                        return true;
                    }
                });
                ImageView imageClose =(ImageView)(newRow.findViewById(R.id.panelClose));
                imageClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // A project must keep at least one source position. Deleting the last
                            // one only shows a message.
                            if (proj.GetStipaSourcePositionNumber() == 1) {
                                aManager.ShowDialog(Labels.StiSourceBeGraderThen0);
                            } else {
                                try {
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage(Labels.AreYouSureYouWantToDeleteStipaSource + " " + (pos1 + 1) + "?")
                                            .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    proj.ClouseStipaSourceNumber(pos1);
                                                    OpenProjTaskWindow(projGUID);
                                                }
                                            })
                                            .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                } catch (Exception e1) {
                                    Log.e("CloseStipaSource", e1.getMessage());
                                }
                            }
                    }
                });
                RelativeLayout pAdd=(RelativeLayout)(newRow.findViewById(R.id.pAdd));
                pAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every existing point of this source is marked done before a new one is
                        // added. The STIPA window then opens on the new point, at index count - 1;
                        // with three points after the add, that is index 2. SourcePosition is
                        // one-based and is set only when more than one source exists.
                        for (int i = 0; i < proj.GetStipaPointsNumber(pos1); i++) {
                            proj.Done(aManager, SoundLevel.SoundLevelType.Stipa, i, pos1);
                        }
                        proj.AddStiProjPoint(pos1);
                        if(proj.GetStipaSourcePositionNumber()>1) myStipaDisplay.SourcePosition = pos1 + 1;
                        OpenSTIPAWindow(projGUID, proj.GetStipaPointsNumber(pos1)-1,pos1);
                    }
                });
                TextView add =(TextView)(newRow.findViewById(R.id.textAdd));
                add.setText(Labels.Add);
                TextView ttt = (TextView)(newRow.findViewById(R.id.panelTitle1));
                ttt.setText(Labels.Stipa);
                TextView ttt1 = (TextView)(newRow.findViewById(R.id.panelTitleCalibration));
                ttt1.setText(Labels.Calibration);
                final TableLayout rCal = (TableLayout) (newRow.findViewById(R.id.tableLayCalibration));
                final ImageView iCal = (ImageView) (newRow.findViewById(R.id.imageWindow));
                ttt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeHeight(rCal, iCal);
                    }
                });
                iCal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeHeight(rCal, iCal);
                    }
                });
                // The calibration section of every source after the first is toggled once here.
                // This is the same call the title and icon make on click, so later sources start
                // in the opposite state from the first.
                if(i>0) {
                    changeHeight(rCal, iCal);
                }


                RelativeLayout panel= (RelativeLayout) (rCal.findViewById(R.id.panelP1));
                final int stiSource=i;
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenCalibrationWindow(stiSource, projGUID);
                    }
                });

                // Calibration done state is looked up per source with point index 0.
                setDone(panel,proj.IsDone(SoundLevel.SoundLevelType.Calibration,0, i));
                TextView txt= (TextView) (rCal.findViewById(R.id.textP1));
                txt.setText(Labels.AllArea);

                TableLayout tab1=(TableLayout)(newRow.findViewById(R.id.tableLay));
                // ii runs from 1 to the point count, so pos = ii - 1 is the zero-based point
                // index. The same index is used for the device commands and the store calls.
                for (int ii=1; ii <= proj.GetStipaPointsNumber(i);ii++) {
                    final int pos=ii-1;
                    RelativeLayout newRow1;
                    if (isLandscape) {
                        newRow1=(RelativeLayout) getLayoutInflater().inflate(R.layout.stipa_position_item, null);
                    }
                    else
                    {
                        newRow1=(RelativeLayout) getLayoutInflater().inflate(R.layout.p_stipa_position_item, null);
                    }
                    RelativeLayout pan = (RelativeLayout) (newRow1.findViewById(R.id.panelP1));
                    final int pointSource=i;
                    pan.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            editPointLabel(proj,pos,pointSource);
                            return true;
                        }
                    });
                    pan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OpenSTIPAWindow(projGUID, pos, pointSource);
                        }
                    });
                    setDone(pan,proj.IsDone(SoundLevel.SoundLevelType.Stipa,pos, i));
                    TextView t= (TextView) (newRow1.findViewById(R.id.textP1));
                    // GetVal(0) is read as the STI value, and a value of 0 or less is shown as
                    // "--". In CIS mode GetVal(5) is shown instead, with -1 or less shown as "--",
                    // while the category still comes from the STI value.
                    double val = proj.GetSoundLevelAVG(SoundLevel.SoundLevelType.Stipa, pos, i).GetVal(0);
                    if (myStipaDisplay.UnitIsSTI) {
                        if (val > 0) {
                            t.setText(proj.GetStipaPointNameForUser(pos, i) + " (STI: " + formatDouble(val, "%.2f") + "  " + StiResult.Category(val) + ")");
                        }
                        else {
                            t.setText(proj.GetStipaPointNameForUser(pos, i) + " (STI: --)");
                        }
                    }
                    else
                    {
                        // the category is always taken from the STI value
                        double cis = proj.GetSoundLevelAVG(SoundLevel.SoundLevelType.Stipa, pos, i).GetVal(5);
                        if (cis > -1) {
                            t.setText(proj.GetStipaPointNameForUser(pos, i) + " (CIS: " + formatDouble(cis, "%.2f") + "  " + StiResult.Category(val) + ")");
                        }
                        else {
                            t.setText(proj.GetStipaPointNameForUser(pos, i) + " (CIS: --)");
                        }
                    }

                    ImageView im2=(ImageView)(newRow1.findViewById(R.id.panelClose1));
                    final int cutSource=i;
                    im2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Each source must keep at least one measurement point. Closing
                                // the last one only shows a message.
                                if(proj.GetStipaPointsNumber(cutSource)==1)
                                {
                                    aManager.ShowDialog(Labels.MeasurementPointBeGraderThen0);
                                }
                                else {
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage(Labels.AreYouSureYouWantToCloseMeasurementPoint + " " + (pos + 1) + "?")
                                            .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The device is told to delete point pos before the
                                                    // point is removed locally. Both callbacks are
                                                    // empty, so the local removal neither waits for nor
                                                    // depends on the device reply. Only the point index
                                                    // is sent, not the source index.
                                                    aManager.AddCommand("#2,STI,DP," + pos + ";", new IStringResult() {
                                                        @Override
                                                        public void Loaded(String result) {
                                                        }

                                                        @Override
                                                        public void Warning(String result) {
                                                        }
                                                    });
                                                    proj.ClouseStipaPositionNumber(pos,cutSource);
                                                    OpenProjTaskWindow(projGUID);
                                                }
                                            })
                                            .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                }
                            } catch (Exception e1) {
                                Log.e("imageClose", e1.getMessage());
                            }

                        }
                    });

                    ImageView im3=(ImageView)(newRow1.findViewById(R.id.panelCut));
                    im3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The return value of DisableStipaPositionNumber picks the branch.
                                // false means the point is now excluded and the device gets
                                // "AP,pos,0". true means it was restored and the device gets
                                // "AP,pos,1". The command goes out only for STIPA projects. The
                                // window is rebuilt in both cases so the strike-through matches
                                // the new state.
                                if (!proj.DisableStipaPositionNumber(cutSource,pos)) {
                                    aManager.ShowDialog(Labels.Point + " " + (pos + 1) + " " + Labels.WillNotParticipate);
                                    if(proj.IsStipaProj(false)) {
                                        aManager.AddCommand("#2,STI,AP," + pos + ",0;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result) {
                                            }

                                            @Override
                                            public void Warning(String result) {
                                            }
                                        });
                                    }
                                } else {
                                    aManager.ShowDialog(Labels.Point + " " + (pos + 1) + " " + Labels.HasBeenRestored);

                                    if(proj.IsStipaProj(false)) {

                                        aManager.AddCommand("#2,STI,AP," + pos + ",1;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result) {
                                            }

                                            @Override
                                            public void Warning(String result) {
                                            }
                                        });
                                    }
                                }
                                OpenProjTaskWindow(projGUID);
                            }catch (Exception e1) {
                                Log.e("imageCut", e1.getMessage());
                            }
                        }
                    });

                    // Disabled points get strike-through text and the disabled icon. Enabled
                    // points keep what the item layout defines.
                    if(proj.IsEnableStipaPoint(pos,cutSource)==false)
                    {
                        t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        im3.setImageResource(R.drawable.disabled);
                    }
                    tab1.addView(newRow1);
                }
                tab.addView(newRow);
            }
        }
        // A distortion project gets one row listing all its distortion points. It reuses the STIPA
        // item layouts and passes source 0 wherever a source is needed.
        if (proj.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName())==0)
        {
            RelativeLayout newRow;
            if (isLandscape) {
                newRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.distortion_position_row, null);
            }
            else
            {
                newRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_distortion_position_row, null);
            }
            TextView ttt1 = (TextView)(newRow.findViewById(R.id.panelTitle1));
            ttt1.setText(Labels.Distortion);
            TableLayout tab1=(TableLayout)(newRow.findViewById(R.id.tableLay));
            for (int ii=1; ii <= proj.GetDistortionPointsNumber();ii++) {
                final int pos = ii - 1;
                RelativeLayout newRow1;
                if (isLandscape) {
                    newRow1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.stipa_position_item, null);
                }
                else
                {
                    newRow1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_stipa_position_item, null);
                }
                RelativeLayout pan = (RelativeLayout) (newRow1.findViewById(R.id.panelP1));
                pan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenDistortionWindow(projGUID, pos);
                    }
                });
                pan.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editPointLabel(proj, pos);
                        return true;
                    }
                });
                setDone(pan,proj.IsDone(SoundLevel.SoundLevelType.Distortion,pos, 0));
                TextView t= (TextView) (newRow1.findViewById(R.id.textP1));
                t.setText(proj.GetDistortionPointNameForUser(pos));

                ImageView im2=(ImageView)(newRow1.findViewById(R.id.panelClose1));
                im2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // At least one distortion point must remain. Closing the last one only
                            // shows a message.
                            if(proj.GetDistortionPointsNumber()==1)
                            {
                                aManager.ShowDialog(Labels.MeasurementPointBeGraderThen0);
                            }
                            else {
                                new AlertDialog.Builder(HomeActivity.this)
                                        .setMessage(Labels.AreYouSureYouWantToCloseMeasurementPoint + " " + (pos + 1) + "?")
                                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                proj.ClouseDistortionPositionNumber(pos);
                                                OpenProjTaskWindow(projGUID);
                                            }
                                        })
                                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        } catch (Exception e1) {
                            Log.e("imageClose", e1.getMessage());
                        }
                    }
                });

                ImageView im3=(ImageView)(newRow1.findViewById(R.id.panelCut));
                im3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!proj.DisableDistortionPositionNumber( pos)) {
                                aManager.ShowDialog(Labels.Point + " " + (pos + 1) + " " + Labels.WillNotParticipate);
                            } else {
                                aManager.ShowDialog(Labels.Point + " " + (pos + 1) + " " + Labels.HasBeenRestored);
                            }
                            OpenProjTaskWindow(projGUID);
                        }catch (Exception e1) {
                            Log.e("imageCut", e1.getMessage());
                        }
                    }
                });

                if(proj.IsEnableDistortionPoint(pos)==false)
                {
                    t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    im3.setImageResource(R.drawable.disabled);
                }
                tab1.addView(newRow1);
            }
            tab.addView(newRow);
        }

        final RelativeLayout resultLayout=(RelativeLayout)(viewAnimator.getCurrentView().findViewById(R.id.spaceResult));
        ViewGroup.LayoutParams param = resultLayout.getLayoutParams();
        // In landscape the result panel takes a fixed width from resultWidth and the full height.
        // In portrait it takes a fixed height from resultHeight and the full width.
        if (isLandscape) {
            int height = (int) getResources().getDimension(R.dimen.resultWidth);
            param.width = height;
            param.height = GetHeightTotal();
        }
        else
        {
            int height = (int) getResources().getDimension(R.dimen.resultHeight);
            param.height = height;
            param.width = GetWidthTotal();
        }

        // For distortion projects the result panel is collapsed to 0 x 0. Its results are shown in
        // the chart row added below instead.
        if (proj.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName()) == 0)
        {
            param.width =0;
            param.height =0;
        }
        resultLayout.setLayoutParams(param);

        // single tap toggles the displayed results, double tap resizes the result panel
        ((RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.panelSTIDisplay)).setOnTouchListener(new View.OnTouchListener() {
            // Tells single taps from double taps by hand. A release more than 300 ms after
            // firstClick starts a new sequence. It sets count to 0 and starts a thread that waits
            // 350 ms; if count is still 1 by then, the tap was single and the displayed results
            // are toggled. A second release within 300 ms counts as a double tap and sets count
            // back to 0, so the waiting thread does nothing.
            private int count, doubleClickIndex = 0;
            private long firstClick, lastClick;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    // Movement during the first tap moves firstClick forward, so a drag followed
                    // by a quick tap is measured from the end of the drag.
                    case MotionEvent.ACTION_MOVE:
                        if (count == 1) {
                            firstClick = System.currentTimeMillis();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - firstClick > 300) {
                            count = 0;
                            new Thread() {
                                public void run() {
                                    super.run();
                                    try {
                                        sleep(350);
                                        if (count == 1 && System.currentTimeMillis() - firstClick > 300) {
                                            displayingStipaResults(resultLayout, proj);
                                            count = 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        count++;
                        if (count == 1) {
                            firstClick = System.currentTimeMillis();
                        } else if (count == 2) {
                            lastClick = System.currentTimeMillis();
                            if (lastClick - firstClick < 300) {
                                // Only the first double tap resizes the result panel. Later double
                                // taps rebuild the whole window for activeProjGuid.
                                doubleClickIndex++;
                                if(doubleClickIndex ==1) setSizePanelResult(proj);
                                else  OpenProjTaskWindow(activeProjGuid);
                            }
                            count = 0;
                        } else {
                            count = 0;
                        }
                        break;
                }
                // Every touch on the panel is consumed here, so the panel's children and parent
                // never receive it.
                return true;
            }
        });

        // Result filling runs for every project type, including distortion, whose panel was
        // collapsed above.
        fillDisplaingStipaResults(resultLayout,proj, true);

        if (proj.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName())==0)
        {
            RelativeLayout newRow;
            if (isLandscape) {
                newRow=(RelativeLayout) getLayoutInflater().inflate(R.layout.results_row, null);
            }
            else
            {
                newRow=(RelativeLayout) getLayoutInflater().inflate(R.layout.p_results_row, null);
            }
            TextView rowText= (TextView) (newRow.findViewById(R.id.panelTitle1));
            rowText.setText(Labels.Results);
            rowText= (TextView) (newRow.findViewById(R.id.textR));
            rowText.setText("");
            rowText= (TextView) (newRow.findViewById(R.id.textLn));
            String stra = Labels.AveragerForArea;
            rowText.setText(stra);

            RelativeLayout rl = (RelativeLayout)(newRow.findViewById(R.id.wykres));
            ViewGroup.LayoutParams graphParams = rl.getLayoutParams();
            // The chart area height comes from the graphHeight dimension. It is applied before the
            // chart view is added.
            int hh = (int) this.getResources().getDimension(R.dimen.graphHeight);
            graphParams.height = hh;
            this.setLayoutParams(graphParams, rl);

            BarChartView m_ChartView = new BarChartView(aManager, SoundLevel.SoundLevelType.Background);
            m_ChartView.useMaxStyle = false;
            rl.addView(m_ChartView);
            DoubleArray inp= new DoubleArray();
            DoubleArray inp0= new DoubleArray();
            // The chart takes seven values from the project average. Only the first seven labels
            // are set to empty strings. When GetStiProjAVG returns null, the values are not
            // written, and CheckTableSize still runs before the data reaches the chart.
            inp.Size = 7;
            String[] labels = new String[21];
            Double[] StiAVG = proj.GetStiProjAVG();
            for (int ii=0; ii < 7;ii++)
            {
                if(StiAVG!=null) inp.Array[ii] = StiAVG[ii];
                labels[ii]="";
            };
            proj.CheckTableSize(inp);
            m_ChartView.SetData(inp,labels);
            m_ChartView.repaint();
            tab.addView(newRow);
        }
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view_proj_task_new);
        // The navigation drawer is filled last, after all rows exist.
        fillNavigationViewStipa(projGUID,navigationView);
    };

}
