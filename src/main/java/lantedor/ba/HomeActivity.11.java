package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static AssManager aManager;
    public Parameters myParameters;
    private ViewAnimator viewAnimator;
    public boolean isLandscape;
    private String activeProjGuid;
    private String remindAboutImport;

    /**
     * Builds the task screen for one project: a row per source position, one receiving-room row, a
     * results row with optional chart, and the import indicator. Every listener captures projGUID,
     * so handlers act on this project even if the screen is refilled later.
     */
    private void fillProjTaskWindowISO16283(final String projGUID) {
        // Remembered before anything else so other screens can tell which project is shown.
        activeProjGuid = projGUID;

        final RelativeLayout spaceTop = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);

        ImageView imageBack = (ImageView) spaceTop.findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjectsWindow();
            }
        });

        final ImageView imageTaskEdit = (ImageView) spaceTop.findViewById(R.id.imageTaskEdit);
        final ImageView imSystem = (ImageView) spaceTop.findViewById(R.id.imageSystem);

        final TextView textTitle = (TextView) spaceTop.findViewById(R.id.textView);

        Project project = mBase().GetProject(projGUID);

        // With no stored project the title is just blanked.
        if (project != null) {
            textTitle.setText(project.GetTaskName());
        }
        else {
            textTitle.setText("");
        }

        imageTaskEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjDefinitionWindow(projGUID);
            }
        });

        imSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                aManager.GetStartActivity().OpenSystemWindow(projGUID, null, 0, null);
            }
        });

        // Must run before IsConnectedDevice is read so the system icon reflects the current
        // connection.
        SetConnectioIndex();

        if (!aManager.IsConnectedDevice()) {
            // runOnUiThread runs the block at once when already on the UI thread, so the icon is
            // set before this method returns in that case.
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSystem.setImageResource(R.drawable.system_alert);

                    Drawable drawable = imSystem.getDrawable();
                    if (drawable!=null) {
                        // The alert drawable is cast to Animatable. Starting is skipped while it
                        // already runs, so refilling the screen doesn't restart the animation.
                        if (!((Animatable) drawable).isRunning()) {
                            ((Animatable)drawable).start();
                        }
                    }
                }
            });
        }
        else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSystem.setImageResource(R.drawable.ikona_slm_w);
                }
            });
        }



        ImageView imageNavigation = (ImageView) spaceTop.findViewById(R.id.imageNavigation);
        imageNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current animator child is the DrawerLayout root of this screen, so the
                // drawer opened is the one on the visible page.
                DrawerLayout drawerLay = (DrawerLayout) viewAnimator.getCurrentView();
                drawerLay.openDrawer(Gravity.LEFT);
            }
        });

        RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final ImageView imageReport = (ImageView) spaceRight.findViewById(R.id.imageReport);
        final TextView textReport = (TextView) spaceRight.findViewById(R.id.textReport);
        textReport.setText(Labels.TReport);

        RelativeLayout pReport = (RelativeLayout) spaceRight.findViewById(R.id.pReport);
        pReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OpenReport(projGUID);
                } catch (Exception ex) {
                    Log.e("Save", ex.getMessage());
                }
            }
        });

        // The dimmed report look is the default; only a finished project gets the full-colour icon
        // and text.
        imageReport.setImageResource(R.drawable.ico_results_b);
        textReport.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));

        if (project != null && project.IsDone() == Project.ProjectStatus.Done) {
            imageReport.setImageResource(R.drawable.ico_results);

            textReport.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

        }

        final ImageView imImport = (ImageView) spaceRight.findViewById(R.id.imageImport);
        RelativeLayout pImport = (RelativeLayout) spaceRight.findViewById(R.id.pImport);

        TextView textImport = (TextView) spaceRight.findViewById(R.id.textImport);
        textImport.setText(Labels.TImport);

        pImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OpenImport(projGUID);
                } catch (Exception ex) {
                    Log.e("Save", ex.getMessage());
                }
            }
        });

        pImport.setVisibility(View.VISIBLE);

        ImageView imageAddPosition = (ImageView) spaceRight.findViewById(R.id.imageAddPosition);
        RelativeLayout pAddPosition = (RelativeLayout) spaceRight.findViewById(R.id.pAddPosition);

        TextView textAddPosition = (TextView) spaceRight.findViewById(R.id.textAddPosition);
        textAddPosition.setText(Labels.TAddPosition);

        pAddPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);

                    alertDialog.setMessage(Labels.AreYouSureYouWantToAddSourcePosition)
                            .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The count is raised and saved before the screen is rebuilt,
                                    // so the new row appears at once. The dialog reads the count
                                    // after the increment.
                                    project.AddSourcePositionNumber();
                                    aManager.mBase().SaveProjectData(project);
                                    aManager.ShowDialog(Labels.AddSourcePosition + " " + project.GetSourcePositionNumber());

                                    OpenProjTaskWindow(projGUID);
                                }
                            })
                            .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                } catch (Exception ex) {
                    Log.e("AddPosition", ex.getMessage());
                }
            }
        });

        // Rows are rebuilt from scratch on every fill; without removeAllViews each refresh would
        // stack duplicates.
        TableLayout tab = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableLay);
        tab.removeAllViews();
        RelativeLayout row = null;

        // One row per source position. Layouts differ by orientation and by task type: airborne,
        // impact, and the ImpRub impact variant.
        for(int m = 0; m < project.GetSourcePositionNumber(); m++) {
            if (isLandscape) {
                if (project.IsImpact()) {
                    if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                        row = (RelativeLayout) getLayoutInflater().inflate(R.layout.source_position_row_imprub, null);
                    }
                    else {
                        row = (RelativeLayout) getLayoutInflater().inflate(R.layout.source_position_row_imp, null);
                    }
                }
                else {
                    row = (RelativeLayout) getLayoutInflater().inflate(R.layout.source_position_row, null);
                }
            }
            else {
                if (project.IsImpact()) {
                    if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                        row = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_source_position_row_imprub, null);
                    }
                    else {
                        row = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_source_position_row_imp, null);
                    }
                }
                else {
                    row = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_source_position_row, null);
                }
            }

            RelativeLayout panelSource = null;

            // Airborne tasks show a source level panel. Impact tasks show an airborne contribution
            // panel instead, except ImpRub, which shows neither.
            if (!project.IsImpact()) {
                panelSource = (RelativeLayout) row.findViewById(R.id.panelSource);

                // Copied into a final local because the anonymous listener can only capture final
                // values; m itself keeps changing.
                final int sourceNumber = m;

                panelSource.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenSourceSoundLevelWindow(projGUID, sourceNumber);
                    }
                });


                setDone(
                        panelSource,
                        project.IsDone(SoundLevel.SoundLevelType.Source, m, 0)
                );

                TextView textSource = (TextView) row.findViewById(R.id.textSource);
                textSource.setText(Labels.SourceSoundLevel);
            }
            else {
                if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) != 0) {
                    panelSource = (RelativeLayout) row.findViewById(R.id.panelContribution);
                    final int sourceNumber = m;

                    panelSource.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OpenContributionWindow(projGUID, sourceNumber);
                        }
                    });

                    setDone(
                            panelSource,
                            project.IsContributionDone(m)
                    );
                    TextView textContribution = (TextView) row.findViewById(R.id.textContribution);
                    textContribution.setText(Labels.AirborneContribution);
                }
            }

            RelativeLayout panelReceiv = (RelativeLayout) row.findViewById(R.id.panelReceiv);
            final int sourceNumber = m;
            panelReceiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenReceivingSoundLevelWindow(projGUID, sourceNumber);
                }
            });
            setDone(
                    panelReceiv,
                    project.IsDone(SoundLevel.SoundLevelType.Receiving, m, 0)
            );

            TextView textReceiving = (TextView) row.findViewById(R.id.textReceiving);

            if (!project.IsImpact()) {
                textReceiving.setText(Labels.ReceivingSoundLevel);
            }
            else {
                textReceiving.setText(Labels.ReceivingImpactSoundLevel);
            }

            TextView panelTitle = (TextView) row.findViewById(R.id.panelTitle1);
            // Positions are stored from 0 but shown from 1, e.g. m = 0 is titled "... 1".
            panelTitle.setText(Labels.SourcePosition + " " + (m + 1));

            ImageView imageCalculate = (ImageView) row.findViewById(R.id.calculation);

            // Only some row layouts contain the calculation icon, hence the null check. It is
            // shown only for facade tasks.
            if (imageCalculate!=null) {

                if(project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0 ) {
                    imageCalculate.setVisibility(View.VISIBLE);

                    imageCalculate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            facadeCalculation();
                        }
                    });
                }
                else {
                    imageCalculate.setVisibility(View.INVISIBLE);
                }
            }

            ImageView imageClose = (ImageView) row.findViewById(R.id.panelClose);

            final int i = m;

            imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // At least one source position must remain, so closing the last one is
                        // refused before the confirmation dialog.
                        if (project.GetSourcePositionNumber() == 1) {
                            aManager.ShowDialog(Labels.SourceMustBeGraderThen0);
                            return;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);

                        alertDialog.setMessage(Labels.AreYouSureYouWantToCloseSourcePosition + " " + (i + 1) + "?")
                                .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Removes position i, saves, then rebuilds the whole
                                        // screen so the indices of later rows shift down.
                                        project.ClouseSourcePositionNumber(i);
                                        aManager.mBase().SaveProjectData(project);

                                        OpenProjTaskWindow(projGUID);
                                    }
                                })
                                .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    } catch (Exception ex) {
                        Log.e("imageClose", ex.getMessage());
                    }
                }
            });

            tab.addView(row);
        }

        // Extra row for the receiving room. It reuses the airborne source-row layout: its "source"
        // panel becomes reverberation time and its "receiving" panel becomes background.
        if (isLandscape) {
            row = (RelativeLayout) getLayoutInflater().inflate(R.layout.source_position_row, null);
        }
        else {
            row = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_source_position_row, null);
        }

        tab.addView(row);

        RelativeLayout panelSource = null;
        panelSource = (RelativeLayout) row.findViewById(R.id.panelSource);

        // Reverberation time and background are measured once per project, not per source
        // position, so their status is always read at index 0.
        final int m = 0;

        panelSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenRT60Window(projGUID);
            }
        });

        setDone(panelSource,
                project.IsDone(SoundLevel.SoundLevelType.ReverberationTime, m, 0)
        );

        RelativeLayout panelReceiv = (RelativeLayout) row.findViewById(R.id.panelReceiv);
        panelReceiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenBackgroundSoundLevelWindow(projGUID);
            }
        });

        setDone(panelReceiv,
                project.IsDone(SoundLevel.SoundLevelType.Background, m, 0)
        );

        TextView panelTitle = (TextView) row.findViewById(R.id.panelTitle1);
        panelTitle.setText(Labels.Receiving + " (" + project.GetPartition().GetReceiving().GetName() + ")");

        TextView textReverberationTime = (TextView) row.findViewById(R.id.textSource);
        textReverberationTime.setText(Labels.ReverberationTime);

        TextView textBackground = (TextView) row.findViewById(R.id.textReceiving);
        textBackground.setText(Labels.Background);

        ImageView imageClose = (ImageView) row.findViewById(R.id.panelClose);
        // This row belongs to the room, not to a source position, so it offers no close action.
        imageClose.setVisibility(View.INVISIBLE);

        fillNavigationViewISO16283(projGUID, (NavigationView) findViewById(R.id.nav_view_proj_task_new));


        RelativeLayout pRefresh = (RelativeLayout) spaceRight.findViewById(R.id.pRefresh);
        pRefresh.setVisibility(View.INVISIBLE);



        // Created once and used for both the single-number results and the per-band table below.
        Excel exc = new Excel(null, "", project.GetNormFullName(), project.GetTypeFullName(), myParameters.excelWithMacro);


        // ImpRub tasks get only the chart row. Every other type gets a results row with one or two
        // single-number ratings.
        if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) != 0) {

            if (isLandscape) {
                row = (RelativeLayout) getLayoutInflater().inflate(R.layout.results_row, null);
            } else {
                row = (RelativeLayout) getLayoutInflater().inflate(R.layout.p_results_row, null);
            }



            panelTitle = (TextView) row.findViewById(R.id.panelTitle1);
            panelTitle.setText(Labels.Results);

            String rw = "";
            String ln = "";

            // Facade tasks report only the first rating, so their second line stays empty.
            if (project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
                rw = "R'45,w(C;Ctr) = " + exc.CalculateResult(project, true);
            } else if (project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
                rw = "L'n,w(C1) = " + exc.CalculateResult(project, true);
            } else if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                rw = "L'max = " + exc.CalculateResult(project, true);
            } else {
                rw = "R'w(C;Ctr) = " + exc.CalculateResult(project, true);
            }

            TextView textImportant = (TextView) row.findViewById(R.id.textR);
            textImportant.setText(rw);

            ImageView imageAlert = (ImageView) row.findViewById(R.id.imageAlert);
            // Also rebuilds the shared warnings list through verify before the alert icon is
            // chosen.
            setAlertIcon(project, imageAlert);


            if (project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) != 0) {
                if (project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
                    ln = "L'nT,w(C1) = " + exc.CalculateResult(project, false);
                } else if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                    row.removeViewInLayout(textImportant);
                } else {
                    ln = "DnT,w(C;Ctr)\' = " + exc.CalculateResult(project, false);
                }
            }

            TextView textLn = (TextView) row.findViewById(R.id.textLn);
            textLn.setText(ln);
        }
        else {
            row = (RelativeLayout) getLayoutInflater().inflate(R.layout.graph_row, null);
        }

        RelativeLayout wykres = (RelativeLayout) row.findViewById(R.id.wykres);
        ViewGroup.LayoutParams paramsW = wykres.getLayoutParams();

        // A null table means nothing can be plotted. The chart area is then collapsed to height 0
        // rather than removed.
        double[] rValues = exc.CalculateRTable(project, true);

        if (rValues != null) {
            ViewGroup.LayoutParams params = wykres.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.graphHeight);
            setLayoutParams(params, wykres);

            BarChartView bar = new BarChartView(aManager, SoundLevel.SoundLevelType.Background);
            bar.useMaxStyle = false;

            wykres.addView(bar);

            DoubleArray rr = new DoubleArray();
            DoubleArray rr2 = new DoubleArray();

            // The chart always shows 21 bands, so rValues must hold at least 21 values.
            rr.Size = 21;
            rr2.Size = 21;

            String[] xAxisDescription = new String[rr.Size];

            for (int i = 0; i < rr.Size; i++) {
                rr.Array[i] = rValues[i];

                // Each band gets the same axis label, chosen by task type: L' for impact, L'max
                // for ImpRub, R' otherwise.
                if (project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
                    xAxisDescription[i] = "L'";
                } else if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                    xAxisDescription[i] = "L'max";
                } else {
                    xAxisDescription[i] = "R'";
                }
            }

            // Called after the array is filled and before SetData, so the chart receives the table
            // as CheckTableSize leaves it.
            project.CheckTableSize(rr);

            bar.SetData(rr, xAxisDescription);
            bar.repaint();
        } else {
            paramsW.height = 0;
            setLayoutParams(paramsW, wykres);
        }

        tab.addView(row);

        RelativeLayout spaceResult = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceResult);
        ViewGroup.LayoutParams params = spaceResult.getLayoutParams();

        // The result area is collapsed to 0 by 0 on this screen.
        params.height = 0;
        params.width = 0;

        spaceResult.setLayoutParams(params);


        if (checkImport(project)) {
            // The reminder dialog appears once per project. Storing the GUID stops each refill of
            // the same project from showing it again, and a different project resets it.
            if (aManager.GetStartActivity().myParameters.checkRemindAboutImport && remindAboutImport.compareTo(project.GetGuid()) != 0) {
                remindAboutImport = project.GetGuid();
                aManager.ShowDialog(project.GetPartition().GetReceiving().GetName() + " " + Labels.HasMeasurementsTaken);
            }


            imImport.setImageResource(R.drawable.import_alert);



            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imImport.setImageResource(R.drawable.import_alert);

                    Drawable drawable = imImport.getDrawable();
                    if (drawable!=null) {
                        if (!((Animatable) drawable).isRunning()) {
                            ((Animatable)drawable).start();
                        }
                    }
                }
            });

        } else {
            imImport.setImageResource(R.drawable.import3);
        }
    }

    /**
     * Recomputes the warnings, then sets the alert icon: animated when warnings exist, static and
     * stopped when there are none.
     */
    private void setAlertIcon(Project project, final ImageView imAlert) {

        verify(project);

        imAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read when the icon is clicked, not when the listener is set, so the
                // dialog shows whatever verify stored last.
                String msg = "";

                if (aManager.WarningsList.size() == 0) {
                    msg = Labels.NoWarnings;
                }

                for(String mess : aManager.WarningsList){
                    // Warnings are joined one per line with no leading separator. An empty list
                    // shows the NoWarnings label instead.
                    if(msg.length() == 0) {
                        msg = mess;
                    }
                    else {
                        msg += (System.getProperty("line.separator") + mess);
                    }
                }

                aManager.ShowDialog(msg, 20);
            }
        });

        if (aManager.WarningsList.size() > 0) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts);

                    Drawable drawable = imAlert.getDrawable();
                    if (drawable!=null) {
                        if (!((Animatable) drawable).isRunning()) {
                            ((Animatable)drawable).start();
                        }
                    }
                }
            });
        }
        else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts_b);

                    Drawable drawable = imAlert.getDrawable();
                    if (drawable!=null) {
                        if (((Animatable) drawable).isRunning()) {
                            ((Animatable)drawable).stop();
                        }
                    }
                }
            });

        }
    }

    /**
     * Fills aManager.WarningsList from the measurements and returns true if it is non-empty. A
     * value of -100 marks a band with no measurement.
     */
    private boolean verify(Project project){
        // Cleared first so warnings from an earlier call or another project never carry over.
        aManager.WarningsList.clear();

        boolean isErrorR = true;

        SoundLevelResult RT60 = project.GetSoundLevel(0, 0, 0, SoundLevel.SoundLevelType.ReverberationTime);

        // The reverberation-time warning is raised only when all 21 bands are -100. One measured
        // band is enough to clear it.
        for(int j = 0; j < 21; j++ ) {
            if (RT60.GetVal(j) != -100) {
                isErrorR = false;
            }
        }

        if(isErrorR) {
            aManager.WarningsList.add(Labels.RT60HasNotBeenDone);
        }

        for(int i = 0; i < project.GetSourcePositionNumber(); i++ ) {

            SoundLevelResult receiving = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, i, 0);
            SoundLevelResult delReceiving = project.GetSoundLevelDEL(SoundLevel.SoundLevelType.Receiving, i, 0);

            // Bands 0 to 3 are skipped in this check and in the background check.
            for(int j = 4; j < 21; j++ ) {

                // A band whose DEL value exceeds 10 raises the warning. break keeps it to one
                // warning per position.
                if ( receiving.GetVal(j) != -100 && delReceiving.GetVal(j) > 10 ) {
                    aManager.WarningsList.add(Labels.WarringDifferenceTooHigh);
                    break;
                }
            }


            // Background is measured once for the room, so position 0 is used for every source
            // position.
            SoundLevelResult b = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);

            for(int j = 4; j < 21; j++) {

                // A receiving level less than 6 above background raises the warning, e.g.
                // receiving 40 with background 36 gives 4. Only the first such band is named.
                if ( b.GetVal(j) != -100
                        && receiving.GetVal(j) > 0
                        && receiving.GetVal(j) - b.GetVal(j) < 6 ) {
                    aManager.WarningsList.add(Labels.WarringBackgroundTooHigh + Labels.frec[j]);
                    break;
                }
            }

            // Source-versus-receiving is checked only for airborne tasks. Receiving louder than
            // source in any band measured in both raises one warning.
            if (project.IsImpact() == false) {

                SoundLevelResult source = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, i, 0);

                for(int j = 0; j < 21; j++ ) {
                    if ( receiving.GetVal(j) != -100 && source.GetVal(j) != -100 ) {
                        if (source.GetVal(j) - receiving.GetVal(j) < 0) {
                            aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
                            break;
                        }
                    }
                }
            }

            // Returns as soon as any warning exists after a position. Later positions are then not
            // checked, and an RT60 warning alone stops the loop after position 0.
            if (aManager.WarningsList.size() > 0) {
                return true;
            }
        }

        if (aManager.WarningsList.size() > 0) {
            return true;
        }

        return false;
    }
}
