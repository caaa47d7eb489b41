package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Project;
import lantedor.ba.explore.FileExplore;
import lantedor.ba.explore.FileExploreEventListener;
import lantedor.ba.explore.IFileExploreReturn;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so one instance is shared by every HomeActivity instance.
     */
    private static AssManager aManager;

    public Parameters myParameters;
    private ViewAnimator viewAnimator;
    private String activeProjGuid;
    private String remindAboutImport;

    private String workingFolder;
    private FileExplore fileExplore;
    private FileExploreEventListener fileExploreEventListener;

    /**
     * Copies the database file, the data folder and the photo folder from the next-highest
     * version-named folder under the external files directory into the paths used now. It then
     * reloads the data and opens the projects window. It does nothing unless that directory has at
     * least two entries. Any exception is only printed.
     */
    private void importOldDataBase() {
        try {
            String sPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
            File dir = new File(sPath);
            String[] ff = dir.list();
            // At least two entries are needed because the copy source is the entry that sorts
            // second.
            if (ff.length > 1) {
                // Sort version-named folders (major.minor.patch) in descending order
                Arrays.sort(ff, new Comparator<String>() {
                    @Override
                    public int compare(String na, String nb) {
                        // split takes a regex, so the dot is escaped. "2.10.3" gives ["2", "10",
                        // "3"].
                        String[] aa = na.split("\\.");
                        String[] bb = nb.split("\\.");
                        // Names that are not exactly three dot-separated parts compare as equal
                        // (0) to everything. A part that is not a number makes Integer.valueOf
                        // throw NumberFormatException. The outer catch then ends the whole import
                        // after printing the trace.
                        if (aa.length == 3 && bb.length == 3) {
                            int a0 = Integer.valueOf(aa[0]);
                            int a1 = Integer.valueOf(aa[1]);
                            int a2 = Integer.valueOf(aa[2]);
                            int b0 = Integer.valueOf(bb[0]);
                            int b1 = Integer.valueOf(bb[1]);
                            int b2 = Integer.valueOf(bb[2]);
                            // Versions compare as numbers, one part at a time, larger first. For
                            // example, "2.10.0" comes before "2.9.5", while a plain string sort
                            // would put them the other way round.
                            if (a0 > b0) {
                                return -1;
                            } else if (b0 > a0) {
                                return 1;
                            } else {
                                if (a1 > b1) {
                                    return -1;
                                } else if (b1 > a1) {
                                    return 1;
                                } else {
                                    if (a2 > b2) {
                                        return -1;
                                    } else if (b2 > a2) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                });
                // The folder names were sorted highest version first, so ff[0] is the highest
                // version and ff[1] is the next one down. Everything below is copied from ff[1].
                String datafolder = sPath + ff[1];
                String iFileName = datafolder + File.separator + "DataBase.dat";
                String oFileName = mBase().GetPath();
                File iFile = new File(iFileName);
                // The database file is copied only if it exists. The folder copies below run
                // either way.
                if (iFile.exists()) {
                    File oFile = new File(oFileName);
                    HomeActivity.copyFileUsingStream(iFile, oFile);
                }
                sPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
                datafolder = sPath + ff[1];
                File df0 = new File(mBase().dataFolder());
                // The source folder is found by giving it the same name as the current data
                // folder, inside the version folder.
                String dff = datafolder + File.separator + df0.getName();
                File df = new File(dff);
                if (df.exists()) {
                    File[] pp = df.listFiles();
                    for (File sFile : pp) {
                        // The target folder is created only when there is at least one file to
                        // copy. mkdir creates just one level.
                        if (!df0.exists()) {
                            df0.mkdir();
                        }
                        File dFile = new File(aManager.mBase().dataFolder() + File.separator + sFile.getName());
                        HomeActivity.copyFileUsingStream(sFile, dFile);
                    }
                }
                sPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
                datafolder = sPath + ff[1];
                df0 = new File(photoFolder());
                dff = datafolder + File.separator + df0.getName();
                df = new File(dff);
                if (df.exists()) {
                    File[] pp = df.listFiles();
                    for (File sFile : pp) {
                        if (!df0.exists()) {
                            df0.mkdir();
                        }
                        File dFile = new File(photoFolder() + File.separator + sFile.getName());
                        HomeActivity.copyFileUsingStream(sFile, dFile);
                    }
                }

                // The reload has to come after all copies so the loaded data includes the imported
                // files.
                mBase().LoadSystemData();
                aManager.ShowDialog(Labels.DataBaseWasImported);
                OpenProjectsWindow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a .zip file browser without the new-file button. If the browser reports a new file
     * name, that path is copied over the database file and reloaded. Otherwise the path is passed
     * to importBackup. Exceptions are only printed.
     */
    private void importDataBase() {
        fileExplore = new FileExplore();
        fileExploreEventListener = new FileExploreEventListener(aManager, fileExplore);
        fileExplore.AddCustomListener(fileExploreEventListener);

        // removeDialog drops the managed dialog with id 1000, so it is built fresh the next time
        // it is shown.
        removeDialog(1000);
        fileExplore.EnableButtonNewFile(false);
        fileExplore.SetFileFilter(".zip");
        fileExplore.LoadPath(this);

        fileExploreEventListener.SetIFileExploreReturn(new IFileExploreReturn() {
            @Override
            public void Path(final String desc) {
                try {
                    if (fileExplore.GetAddNewFileParameter()) {
                        final String oFileName = mBase().GetPath();
                        File oFile = new File(oFileName);
                        File iFile = new File(desc);
                        HomeActivity.copyFileUsingStream(iFile, oFile);
                        mBase().LoadSystemData();
                        aManager.ShowDialog(Labels.CopyWasCreated);
                    } else {
                        importBackup(desc);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the current view of viewAnimator with the task screen for one project and remembers
     * its GUID in activeProjGuid. It assumes the current view is the task layout. Each tile opens
     * its measurement window and shows whether that measurement is done.
     */
    private void fillProjTaskWindowISO140(final String projGUID) {
        activeProjGuid = projGUID;
        RelativeLayout spaceTop = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        ImageView icon = spaceTop.findViewById(R.id.imageBack);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjectsWindow();
            }
        });
        TextView textView = spaceTop.findViewById(R.id.textView);
        ImageView iconEdit = spaceTop.findViewById(R.id.imageTaskEdit);
        Project proj = this.mBase().GetProject(projGUID);
        if (proj != null) {
            textView.setText(proj.GetTaskName());
        } else {
            textView.setText("");
        }
        iconEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjDefinitionWindow(projGUID);
            }
        });

        ImageView im0 = spaceTop.findViewById(R.id.imageSystem);
        im0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aManager.GetStartActivity().OpenSystemWindow(projGUID, null, 0, null);
            }
        });

        SetConnectioIndex();
        // The connection icon is updated on the start activity's UI thread.
        if (aManager.IsConnectedDevice() == false) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im0.setImageResource(R.drawable.system_alert);
                    Drawable dr = im0.getDrawable();
                    if (dr != null) {
                        // The cast assumes the system_alert drawable is animatable. If it is
                        // already running it is not started again, so refilling the window does
                        // not restart the animation.
                        Animatable isAnimatable = (Animatable) dr;
                        if (!isAnimatable.isRunning())
                            isAnimatable.start();
                    }
                }
            });
        } else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im0.setImageResource(R.drawable.ikona_slm_w);
                }
            });
        }

        // The source-room title appears only for non-impact projects. Facade tasks show "Outside"
        // instead of a room name.
        if (proj.IsImpact() == false) {
            TextView panelSourceRoom = viewAnimator.getCurrentView().findViewById(R.id.panelTitle1);
            panelSourceRoom.setText(Labels.SourceRoom);
            if (proj != null) {
                if (proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0)
                    panelSourceRoom.setText(Labels.Outside);
                else
                    panelSourceRoom.setText(Labels.SourceRoom + proj.GetPartition().GetSource().GetName());
            }
        }

        TextView panelReceivingRoom = viewAnimator.getCurrentView().findViewById(R.id.panelTitle2);
        if (proj != null) {
            panelReceivingRoom.setText(Labels.ReceivingRoom + " (" + proj.GetPartition().GetReceiving().GetName() + ")");
        } else {
            panelReceivingRoom.setText(Labels.ReceivingRoom);
        }

        icon = spaceTop.findViewById(R.id.imageNavigation);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation button assumes the root of the current view is a DrawerLayout.
                DrawerLayout nvDrawer = (DrawerLayout) viewAnimator.getCurrentView();
                nvDrawer.openDrawer(Gravity.LEFT);
            }
        });

        NavigationView coNav = viewAnimator.getCurrentView().findViewById(R.id.nav_view_proj_task);
        fillNavigationView(projGUID, coNav);

        ImageView imCalculation = viewAnimator.getCurrentView().findViewById(R.id.calculation);
        if (imCalculation != null) {
            // The calculation button is visible only for facade tasks. INVISIBLE still keeps its
            // place in the layout.
            if (proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
                imCalculation.setVisibility(View.VISIBLE);
                imCalculation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        facadeCalculation();
                    }
                });
            } else {
                imCalculation.setVisibility(View.INVISIBLE);
            }
        }

        RelativeLayout tableTitle0 = viewAnimator.getCurrentView().findViewById(R.id.tableTitle1);
        if (proj.IsImpact() == false) {
            tableTitle0.setVisibility(View.VISIBLE);
            tableTitle0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenSourceSoundLevelWindow(projGUID, 0);
                }
            });
            setDone(tableTitle0, proj.IsDone(SoundLevel.SoundLevelType.Source, 0, 0));
            TextView sourceTV = viewAnimator.getCurrentView().findViewById(R.id.sourceTV);
            sourceTV.setText(Labels.SourceSoundLevel);
        }
        TextView receivingTV = viewAnimator.getCurrentView().findViewById(R.id.receivingTV);
        if (proj.IsImpact())
            receivingTV.setText(Labels.ReceivingImpactSoundLevel);
        else
            receivingTV.setText(Labels.ReceivingSoundLevel);
        TextView reverberationTV = viewAnimator.getCurrentView().findViewById(R.id.reverberationTV);
        reverberationTV.setText(Labels.ReverberationTime);
        TextView backgroundTV = viewAnimator.getCurrentView().findViewById(R.id.backgroundTV);
        backgroundTV.setText(Labels.Background);
        TextView panelResults = viewAnimator.getCurrentView().findViewById(R.id.panelResults);
        panelResults.setText(Labels.Results);

        RelativeLayout tableTitle1 = viewAnimator.getCurrentView().findViewById(R.id.tableTitle2);
        tableTitle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenReceivingSoundLevelWindow(projGUID, 0);
            }
        });
        setDone(tableTitle1, proj.IsDone(SoundLevel.SoundLevelType.Receiving, 0, 0));

        RelativeLayout tableTitle2 = viewAnimator.getCurrentView().findViewById(R.id.tableTitle3);
        tableTitle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenRT60Window(projGUID);
            }
        });
        setDone(tableTitle2, proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0));

        RelativeLayout tableTitle3 = viewAnimator.getCurrentView().findViewById(R.id.tableTitle4);
        tableTitle3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenBackgroundSoundLevelWindow(projGUID);
            }
        });
        setDone(tableTitle3, proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0));

        RelativeLayout spaceRight = viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageReport = spaceRight.findViewById(R.id.imageReport);
        TextView textReport = spaceRight.findViewById(R.id.textReport);
        textReport.setText(Labels.TReport);
        RelativeLayout pReport = spaceRight.findViewById(R.id.pReport);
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
        // The report entry is bright only when the whole project has status Done.
        if (proj.IsDone() == Project.ProjectStatus.Done) {
            imageReport.setImageResource(R.drawable.ico_results);
            textReport.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        } else {
            imageReport.setImageResource(R.drawable.ico_results_b);
            textReport.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        }

        ImageView imageImport = spaceRight.findViewById(R.id.imageImport);
        RelativeLayout pImport = spaceRight.findViewById(R.id.pImport);
        TextView textImport = spaceRight.findViewById(R.id.textImport);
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

        RelativeLayout pRefresh = spaceRight.findViewById(R.id.pRefresh);
        // The refresh entry is hidden but keeps its place in the layout.
        pRefresh.setVisibility(View.INVISIBLE);

        // One calculator is used for both result lines. CalculateResult(proj, true) gives the
        // first line and CalculateResult(proj, false) gives the second. The first label depends on
        // the type: facade gives R'45,w, impact gives L'n,w, and otherwise R'w.
        Excel excel = new Excel(null, "", proj.GetNormFullName(), proj.GetTypeFullName(), myParameters.excelWithMacro);

        String textR;
        if (proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
            textR = "R'45,w(C;Ctr) = " + excel.CalculateResult(proj, true);
        } else {
            if (proj.IsImpact())
                textR = "L'n,w(C1) = " + excel.CalculateResult(proj, true);
            else
                textR = "R'w(C;Ctr) = " + excel.CalculateResult(proj, true);
        }
        TextView textR_ = this.viewAnimator.getCurrentView().findViewById(R.id.textR);
        textR_.setText(textR);


        String textLn = "";
        // Facade tasks have no second index, so textLn stays empty.
        if (proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {

        } else {
            if (proj.IsImpact())
                textLn = "L'nT,w(C1) = " + excel.CalculateResult(proj, false);
            else
                textLn = "DnT,w(C;Ctr)' = " + excel.CalculateResult(proj, false);
        }
        TextView textLn_ = this.viewAnimator.getCurrentView().findViewById(R.id.textLn);
        textLn_.setText(textLn);
        ImageView imageAlert = this.viewAnimator.getCurrentView().findViewById(R.id.imageAlert);

        setAlertIcon(proj, imageAlert);

        RelativeLayout pLayout = this.viewAnimator.getCurrentView().findViewById(R.id.panelWykres);
        ViewGroup.LayoutParams params = pLayout.getLayoutParams();
        // The chart is shown only when CalculateRTable returns a table. Otherwise the panel height
        // is set to 0 so it takes no space. The loop reads exactly 21 values, so the table must
        // hold at least 21.
        double[] rTable = excel.CalculateRTable(proj, true);
        if (rTable != null) {
            params = pLayout.getLayoutParams();
            params.height = (int) this.getResources().getDimension(R.dimen.graphHeight);
            this.setLayoutParams(params, pLayout);
            BarChartView pLineChart = new BarChartView(aManager, SoundLevel.SoundLevelType.Background);
            pLayout.addView(pLineChart);
            DoubleArray aRImp = new DoubleArray();
            DoubleArray aRImp_up = new DoubleArray();
            aRImp.Size = 21;
            aRImp_up.Size = 21;
            String[] tileText = new String[21];
            for (int i = 0; i < 21; i++) {
                aRImp.Array[i] = rTable[i];
                // Bar label: Imp gives "L'", ImpRub gives "L'max", and every other type gives
                // "R'". The last else belongs to the inner if.
                if (proj.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0)
                    tileText[i] = "L'";
                else
                    if (proj.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)
                        tileText[i] = "L'max";
                else
                    tileText[i] = "R'";
            }
            proj.CheckTableSize(aRImp);
            pLineChart.SetData(aRImp, tileText);
            pLineChart.repaint();
        } else {
            params.height = 0;
            setLayoutParams(params, pLayout);
        }

        // The reminder appears once per project. remindAboutImport keeps the GUID of the last
        // project reminded, so reopening that project stays quiet until another one triggers a
        // reminder. remindAboutImport must be non-null before this point, because compareTo is
        // called on it.
        if (checkImport(proj)) {
            if (aManager.GetStartActivity().myParameters.checkRemindAboutImport) {
                if (remindAboutImport.compareTo(proj.GetGuid()) != 0) {
                    remindAboutImport = proj.GetGuid();
                    aManager.ShowDialog(proj.GetPartition().GetReceiving().GetName() + " " + Labels.HasMeasurementsTaken);
                }
            }
            // The icon is set right away and then again on the UI thread, where its animation is
            // started.
            imageImport.setImageResource(R.drawable.import_alert);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageImport.setImageResource(R.drawable.import_alert);
                    Drawable dr = imageImport.getDrawable();
                    if (dr != null) {
                        Animatable isAnimatable = (Animatable) dr;
                        if (!isAnimatable.isRunning())
                            isAnimatable.start();
                    }
                }
            });
        } else {
            imageImport.setImageResource(R.drawable.import3);
        }
    }

    /**
     * Opens a .zip file browser for the backup target. The database is zipped by makeBaseZip, and
     * workingFolder + "dataBase.zip" is copied to the chosen path. A new name is written straight
     * away, while an existing file is replaced only after a yes in the dialog. workingFolder must
     * end with a separator because the file name is appended directly.
     */
    private void backupDataBase() {

        fileExplore = new FileExplore();
        fileExploreEventListener = new FileExploreEventListener(aManager, fileExplore);
        fileExplore.AddCustomListener(fileExploreEventListener);

        removeDialog(1000);
        fileExplore.EnableButtonNewFile(true);
        fileExplore.SetFileFilter(".zip");
        fileExplore.LoadPath(this);

        fileExploreEventListener.SetIFileExploreReturn(new IFileExploreReturn() {
            @Override
            public void Path(final String desc) {
                try {
                    if (fileExplore.GetAddNewFileParameter()) {
                        makeBaseZip(new IStringResult() {
                            @Override
                            public void Loaded(String result) {
                                try {
                                    File iFile = new File(workingFolder + "dataBase.zip");
                                    File oFile = new File(desc);
                                    HomeActivity.copyFileUsingStream(iFile, oFile);
                                    aManager.ShowDialog(Labels.CopyWasCreated);
                                } catch (Exception ex) {
                                    aManager.ShowMessage(ex.getMessage());
                                }
                            }

                            // Warnings from makeBaseZip are ignored.
                            @Override
                            public void Warning(String warning) {
                            }
                        });

                    } else {
                        aManager.GetStartActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(aManager.GetStartActivity())
                                        .setMessage(Labels.DoYouWantReplaceBackupFile)
                                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    makeBaseZip(new IStringResult() {
                                                        @Override
                                                        public void Loaded(String result) {
                                                            try {
                                                                File iFile = new File(workingFolder + "dataBase.zip");
                                                                File oFile = new File(desc);
                                                                HomeActivity.copyFileUsingStream(iFile, oFile);
                                                                aManager.ShowDialog(Labels.CopyWasCreated);
                                                            } catch (Exception ex) {
                                                                aManager.ShowMessage(ex.getMessage());
                                                            }
                                                        }

                                                        @Override
                                                        public void Warning(String warning) {
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    ShowMessage(ex.getMessage());
                                                }
                                            }
                                        })
                                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Unzips the chosen file into the photo folder. If unzipping fails, the file itself is copied
     * there unchanged. Then each ".spr" file in the photo folder is parsed as a Project. A project
     * with a new GUID is copied into the data folder and its file removed from the photo folder.
     * For an existing GUID the user picks Overwrite or Skip, and both choices remove the file from
     * the photo folder.
     */
    private void importOneProject(final String desc) {
        try {
            String dest = photoFolder();
            boolean unzipresult = AssManager.UnZipFolder(desc, dest);
            if (unzipresult == false) {
                File iFile = new File(desc);
                File dFile = new File(photoFolder() + File.separator + iFile.getName());
                HomeActivity.copyFileUsingStream(iFile, dFile);
            }

            File dFolder = new File(aManager.mBase().dataFolder());
            File folder = new File(photoFolder());
            File[] files = folder.listFiles();
            for (final File f : files) {
                // The length check makes sure something comes before the extension. The ".spr"
                // match is case-sensitive.
                if (f.getName().length() > 4) {
                    if (f.getName().substring(f.getName().length() - 4).compareTo(".spr") == 0) {
                        if (!dFolder.exists()) {
                            dFolder.mkdir();
                        }
                        String fn = f.getPath();
                        // The file is parsed as JSON with the data store's Gson, mainly to read
                        // the GUID and compare it with the loaded projects.
                        FileReader dataBaseFile = new FileReader(fn);
                        final Project proj = mBase().Gson().fromJson(dataBaseFile, Project.class);
                        Project icom = mBase().GetProject(proj.GetGuid());
                        // The reload, the projects window and the dialog run again for each
                        // imported file.
                        if (icom == null) {
                            File sFile = f;
                            File df = new File(aManager.mBase().dataFolder() + File.separator + f.getName());
                            HomeActivity.copyFileUsingStream(sFile, df);
                            f.delete();
                            mBase().LoadSystemData();
                            aManager.GetStartActivity().OpenProjectsWindow();
                            aManager.ShowDialog(Labels.FileWasImported);
                        } else {
                            // The dialog appears after the loop has moved on. Each one keeps its
                            // own f and proj from its iteration.
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(aManager.GetStartActivity())
                                            .setMessage(proj.GetTaskName() + " " + Labels.OlreadyExists)
                                            .setPositiveButton(Labels.Overwrite, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        File sFile = f;
                                                        File df = new File(aManager.mBase().dataFolder() + File.separator + f.getName());
                                                        HomeActivity.copyFileUsingStream(sFile, df);
                                                        f.delete();
                                                        mBase().LoadSystemData();
                                                        aManager.GetStartActivity().OpenProjectsWindow();
                                                        aManager.ShowDialog(Labels.FileWasImported);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(Labels.Skip, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    f.delete();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
            aManager.ShowMessage(ex.getMessage());
        }
    }

    private void importOneProject() {
        Intent chooseFile;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        chooseFile.setType("application/*");
        String[] mimimeTypes = {"*/*", "image/*", "application/zip"};
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimimeTypes);
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // If no app can handle the picker, this is only logged and nothing is shown.
        if (chooseFile.resolveActivity(getPackageManager()) != null) {
            Intent intent = Intent.createChooser(chooseFile, "TITLE");
            startActivityForResult(intent, 101);
        } else {
            Log.i("CHL", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
        }
    }

}
