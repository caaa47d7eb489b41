package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.common.Time;
import lantedor.ba.data.Project;
import lantedor.ba.windows.MyWatcher;
import lantedor.ba.windows.ProjectListAdapter;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the manager is shared by every instance of this activity and survives until the
     * close dialog clears it.
     */
    private static AssManager aManager;
    private ViewAnimator viewAnimator;
    public boolean isLandscape;
    private String activeProjGuid;
    private String projFiltrText;
    private boolean useArchive;
    /**
     * Static, unlike the list and timestamp map below, so RSSI readings outlive this activity
     * instance.
     */
    static final HashMap<String, Integer> connectionRSSIMap = new HashMap<String, Integer>();
    final ArrayList<String> connectionList = new ArrayList<>();
    /**
     * Holds the time each connection was last reported by the scan.
     */
    final HashMap<String, Long> connectionRefreshingMap = new HashMap<String, Long>();


    public Parameters myParameters;
    private boolean saveParameters;


    /**
     * Builds the projects screen inside the view the animator is currently showing, so it must run
     * only while that view is the projects layout. Every lookup below goes through
     * getCurrentView(), and the casts fail if another screen is in front.
     */
    private void fillProjectsWindow() {

        RelativeLayout layoutLeft = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        RelativeLayout layoutRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);

        ((TextView) layoutLeft.findViewById(R.id.textView)).setText(Labels.Tasks);
        ((TextView) layoutRight.findViewById(R.id.textImport)).setText(Labels.TImport);
        ((TextView) layoutRight.findViewById(R.id.textSearch)).setText(Labels.TFilter);
        ((TextView) layoutRight.findViewById(R.id.textAdd)).setText(Labels.TAddTask);
        ((TextView) layoutRight.findViewById(R.id.textArchive)).setText(Labels.Archive);
        ((TextView) layoutRight.findViewById(R.id.textSelect)).setText(Labels.Select);
        ((TextView) layoutRight.findViewById(R.id.textDelete)).setText(Labels.Delete);
        final ImageView imBack = (ImageView) layoutLeft.findViewById(R.id.imageBack);
        imBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In export mode the back button only leaves that mode and hides the export bar.
                // The close confirmation appears only when export mode is off.
                if (aManager.StatusExport == true) {
                    aManager.StatusExport = false;
                    final ListView listview = (ListView) viewAnimator.getCurrentView().findViewById(R.id.listView);
                    listview.invalidateViews();
                    final RelativeLayout rlExport = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.rlExport);
                    if (rlExport != null) rlExport.setVisibility(View.INVISIBLE);
                } else
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setMessage(Labels.AreYouSureYouWantToCloseTheApplication).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int i) {
                                    // The static manager is cleared only after Close, so it does
                                    // not outlive this activity.
                                    aManager.Close();
                                    aManager = null;
                                    finish();
                                }
                            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int i) {

                                }
                            }).show();
                        }
                    });
            }
        });

        RelativeLayout pExport = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.pExport);
        pExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                export();
            }
        });

        RelativeLayout pDelete = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.pDelete);
        pDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delete();
            }
        });

        RelativeLayout pArchive = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.pArchive);
        pArchive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                archive();
            }
        });

        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textExport)).setText(Labels.ExportProject);


        final ListView list = (ListView) viewAnimator.getCurrentView().findViewById(R.id.listView);

        // projFiltrText must be non-null here, because its length() is read right after this call
        // and again further down.
        String[] projectsGUID = mBase().GetProjectsList(projFiltrText, useArchive);
        /* offer to import the projects from the old database when only the two default projects exist and the files directory holds files */
        if (projectsGUID.length == 2 && projFiltrText.length() == 0 && ((projectsGUID[0].compareTo("4dfeb409-07e7-4a17-841c-a3b6d35b9239") == 0 && projectsGUID[1].compareTo("868f6e2f-0f3e-4d3c-a841-251be1bdbdd3") == 0) || (projectsGUID[1].compareTo("4dfeb409-07e7-4a17-841c-a3b6d35b9239") == 0 && projectsGUID[0].compareTo("868f6e2f-0f3e-4d3c-a841-251be1bdbdd3") == 0))) {
            // The flag is set whether or not the dialog appeared. While it stays true, later fills
            // skip the directory scan.
            if (!myParameters.importOldDataBase) {
                String path = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
                File directory = new File(path);
                String[] files = directory.list();
                // More than one entry is needed, so a single leftover file does not trigger the
                // import offer.
                if (files.length > 1) showDialogImportOldDataBase();
                myParameters.importOldDataBase = true;
                saveParameters();
            }
        }
        if (isLandscape) {
            list.setAdapter(new ProjectListAdapter(aManager, this, R.layout.project_row, projectsGUID));
        } else {
            list.setAdapter(new ProjectListAdapter(aManager, this, R.layout.p_project_row, projectsGUID));
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                 try {
                    final Object item = parent.getItemAtPosition(position);
                    OpenProjTaskWindow(item.toString());
                    // The setup is saved even when no project is found, so it is written after
                    // every item click.
                    Project project = mBase().GetProject(item.toString());
                    if (project != null) {
                        if (project.IsScanningMethod()) {
                            aManager.Setup.UpdateCommandForSourceSoundLevel("D0s");
                            aManager.Setup.UpdateCommandForReceivSoundLevel("D0s");
                        } else {
                            if (!project.IsStipaProj(true)) {
                                aManager.Setup.RestoreMeasurementTime();
                            }
                        }
                    }
                    aManager.Setup.save(aManager);

                } catch (Exception ex) {
                    Log.e("OnClick", ex.getMessage());
                }
            }
        });

        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
                try {
                    // A long press toggles export mode, clears all selections, then marks only the
                    // pressed project. Entering the mode this way starts with exactly one selected
                    // task.
                    aManager.StatusExport = !aManager.StatusExport;
                    mBase().DeselectAllProjects();
                    final Object item = list.getItemAtPosition(pos);
                    String pguid = item.toString();
                    mBase().GetProject(pguid).IsSelected = true;
                    RelativeLayout rlExport = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.rlExport);

                    if (rlExport != null) rlExport.setVisibility(View.VISIBLE);
                    list.invalidateViews();
                } catch (Exception ex) {

                    ex.printStackTrace();

                }

                // Returning false leaves the long press unconsumed, so the list still goes on to
                // its context-menu handling.
                return false;
            }
        });

        final ImageView imProjAdd = (ImageView) layoutRight.findViewById(R.id.imageAdd);
        RelativeLayout pAdd = (RelativeLayout) layoutRight.findViewById(R.id.pAdd);
        pAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Adding a task is blocked while export mode is on.
                if (aManager.StatusExport == true) return;
                OpenProjDefinitionWindow("");
            }
        });

        final ImageView imProjSelect = (ImageView) layoutRight.findViewById(R.id.imageSelect);
        RelativeLayout pSelect = (RelativeLayout) layoutRight.findViewById(R.id.pSelect);
        pSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unlike the long press, this toggle leaves no project selected.
                    aManager.StatusExport = !aManager.StatusExport;
                    mBase().DeselectAllProjects();
                     RelativeLayout rlExport = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.rlExport);
                    if (rlExport != null) rlExport.setVisibility(View.VISIBLE);
                    list.invalidateViews();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        imProjSelect.setVisibility(View.VISIBLE);
        ((TextView) layoutRight.findViewById(R.id.textSelect)).setVisibility(View.VISIBLE);

        RelativeLayout pImport = (RelativeLayout) layoutRight.findViewById(R.id.pImport);
        pImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                importOneProject();
            }
        });
        final ImageView imProjImport = (ImageView) layoutRight.findViewById(R.id.imageImport);
        imProjImport.setVisibility(View.VISIBLE);
        ((TextView) layoutRight.findViewById(R.id.textImport)).setVisibility(View.VISIBLE);
        final ImageView imProjFind = (ImageView) layoutRight.findViewById(R.id.imageFind);
        imProjFind.setVisibility(View.VISIBLE);
        ((TextView) layoutRight.findViewById(R.id.textSearch)).setVisibility(View.VISIBLE);
        RelativeLayout pFind = (RelativeLayout) layoutRight.findViewById(R.id.pFind);
        pFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findProject(imProjFind);
            }
        });

        // An active filter is a non-empty text or the archive being included. It shows the
        // animated icon, matching the OK handler in findProject.
        if (projFiltrText.length() > 0 || useArchive) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                public void run() {
                    imProjFind.setImageResource(R.drawable.search_alert);
                    Drawable drw = (Drawable) imProjFind.getDrawable();
                    if (drw != null) {
                        // This cast requires the search_alert drawable to implement Animatable;
                        // otherwise it throws ClassCastException.
                        Animatable animatable = (Animatable) drw;
                        if (!animatable.isRunning()) {
                            animatable.start();
                        }
                    }
                }
            });
        } else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                public void run() {
                    imProjFind.setImageResource(R.drawable.filter);
                }
            });
        }
        ImageView imNavProj = (ImageView) layoutLeft.findViewById(R.id.imageNavigation);
        imNavProj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final DrawerLayout drawer = ((DrawerLayout) viewAnimator.getCurrentView());
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_projects);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();
        // Items are addressed by position, so the order in the navigation menu resource must stay:
        // item 0 with a three-entry submenu, then item 1.
        menu.getItem(0).setTitle(Labels.Tasks);
        menu.getItem(0).getSubMenu().getItem(0).setTitle(Labels.System);
        menu.getItem(0).getSubMenu().getItem(1).setTitle(Labels.Filter);
        menu.getItem(0).getSubMenu().getItem(1).setVisible(true);
        menu.getItem(0).getSubMenu().getItem(2).setTitle(Labels.AddTask);
        menu.getItem(0).getSubMenu().getItem(2).setVisible(true);
        menu.getItem(1).setVisible(true);
        menu.getItem(1).setTitle(Labels.VersionHistory);

        final ImageView imProjSystem = (ImageView) layoutLeft.findViewById(R.id.imageSystem);
        SetConnectioIndex();
        if (imProjSystem != null) {
            imProjSystem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    aManager.GetStartActivity().OpenSystemWindow("*", null, 0, null);
                }
            });

            // The system icon blinks its alert drawable while no device is connected.
            if (!aManager.IsConnectedDevice()) {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        imProjSystem.setImageResource(R.drawable.system_alert);
                        Drawable drw = (Drawable) imProjSystem.getDrawable();
                        if (drw != null) {
                            Animatable animatable = (Animatable) drw;
                            if (!animatable.isRunning()) {
                                animatable.start();
                            }
                        }
                    }
                });
            } else {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        imProjSystem.setImageResource(R.drawable.ikona_slm_w);
                    }
                });
            }
        }
        aManager.StartConnectionScann(new IConnectionListener() {
            @Override
            public void ItemFound(String connection, int RSSI) {

                // Empty connection names are not recorded, but the list is still refreshed.
                if (connection.length() > 0) {
                    int RSSIpercent = convertToPercent(RSSI);
                    connectionRSSIMap.put(connection, RSSIpercent);
                    aManager.AddToLog("RSSI [" + connection + "]:" + RSSIpercent + "%");
                    // The contains check keeps each connection in the list only once, however
                    // often the scan reports it.
                    if (connectionList.contains(connection) == false)
                        connectionList.add(connection);
                    // Restamps the connection with the current time on every report, so the map
                    // keeps the last time it was seen.
                    connectionRefreshingMap.remove(connection);
                    connectionRefreshingMap.put(connection, Time.GetTime());
                    checkConnectionList(connection);
                }
                refreshList(connectionList);
            }

            @Override
            public void ItemRemove(String connection) {

                // The loop stops right after the remove. Continuing a for-each over a list it has
                // just modified would throw ConcurrentModificationException.
                for (Object item : connectionList) {
                    if (item.toString().compareTo(connection) == 0) {
                        connectionList.remove(item);
                        return;
                    }
                }
                refreshList(connectionList);
            }

            @Override
            public void ItemList(String connection) {

                checkConnectionList(connection);
            }

            @Override
            public void SetScanningStatus(final boolean status) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Sends every selected project. With no selection it only shows a dialog.
     */
    private void export() {
        final ArrayList<Project> projects = mBase().GetSelectedProjectsList();
        if (projects.size() > 0) {
            aManager.SendProjectFiles(projects, new IStringResult() {
                @Override
                public void Loaded(String result) {
                    aManager.ShowMessage(result);
                }

                @Override
                public void Warning(String warning) {
                    aManager.ShowMessage("Warning:" + warning);
                }
            }, true);
        } else
            aManager.ShowDialog(Labels.NoSelectedTasks);
    }

    /**
     * Archives the selected projects after confirmation. Yes, No and the empty-selection case all
     * step back with onBackPressed.
     */
    private void archive() {
        final ArrayList<Project> projects = mBase().GetSelectedProjectsList();
        if (projects.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Labels.AreYouSureYouWantToArchiveSelectedTasks).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    // Uses the list captured when the dialog was built. Selection changes made
                    // while it is open are not seen.
                    for (Project proj : projects)
                        mBase().ArchiveProject(proj.GetGuid());

                    // Dialog clicks arrive on the UI thread, where runOnUiThread runs the action
                    // at once. So onBackPressed completes before OpenProjectsWindow reopens the
                    // list.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                    OpenProjectsWindow();
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }).show();
        } else {
            aManager.ShowDialog(Labels.NoSelectedTasks);
            runOnUiThread(new Runnable() {
                public void run() {
                    onBackPressed();
                }
            });
        }

    }

    /**
     * Deletes the selected projects after confirmation, with the same back-navigation and ordering
     * rules as archive().
     */
    private void delete() {
        final ArrayList<Project> projects = mBase().GetSelectedProjectsList();
        if (projects.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Labels.AreYouSureYouWantToDeleteSelectedTasks).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    for (Project proj : projects)
                        mBase().DeleteProject(proj.GetGuid());
                    // Runs immediately on the UI thread, before OpenProjectsWindow below.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                    OpenProjectsWindow();
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }).show();
        } else {
            aManager.ShowDialog(Labels.NoSelectedTasks);
            runOnUiThread(new Runnable() {
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Edits the project filter text and the archive flag. Both are stored in fields that
     * fillProjectsWindow reads on the next fill.
     */
    private void findProject(final ImageView imFind) {
        // Built on the start activity, not on this instance.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(aManager.GetStartActivity());
        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
        alertDialog.setTitle(Labels.FindProject);
        View dialogLayout = inflater.inflate(R.layout.dialog_find_project, null);
        alertDialog.setView(dialogLayout);
        final EditText eProjekt = (EditText) dialogLayout.findViewById(R.id.textEditProject);
        final CheckBox chArchive = (CheckBox) dialogLayout.findViewById(R.id.checkBoxArchive);
        chArchive.setText(Labels.IncludeArchive);
        chArchive.setChecked(useArchive);
        eProjekt.setTag(null);
        final ListView pListView = (ListView) viewAnimator.getCurrentView().findViewById(R.id.listView);
        new MyWatcher(aManager).SetWatcher(eProjekt, chArchive, pListView, isLandscape);
        eProjekt.setText(projFiltrText);
        // Clear resets both the dialog widgets and the stored filter, and restores the plain
        // filter icon.
        alertDialog.setNegativeButton(Labels.Clear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                eProjekt.setText("");
                chArchive.setChecked(false);
                projFiltrText = "";
                useArchive = false;
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        imFind.setImageResource(R.drawable.filter);
                    }
                });
            }
        });
        // The new filter is committed only when an icon was passed. With a null imFind, OK leaves
        // projFiltrText and useArchive unchanged.
        alertDialog.setPositiveButton(Labels.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (imFind != null) {
                    projFiltrText = eProjekt.getText().toString();
                    useArchive = chArchive.isChecked();
                    if (projFiltrText.length() > 0 || useArchive) {
                        aManager.GetStartActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                imFind.setImageResource(R.drawable.search_alert);
                                Drawable drw = (Drawable) imFind.getDrawable();
                                if (drw != null) {
                                    Animatable animatable = (Animatable) drw;
                                    if (!animatable.isRunning()) {
                                        animatable.start();
                                    }
                                }
                            }
                        });
                    } else {
                        aManager.GetStartActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                imFind.setImageResource(R.drawable.filter);
                            }
                        });
                    }
                }
            }
        });
        // Not cancelable, so the dialog closes only through Clear or OK and one of the two
        // handlers always runs.
        alertDialog.setCancelable(false);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Returning false means the tapped item is not shown as selected in the drawer. Most entries
     * act on activeProjGuid.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Assumes the current view is a DrawerLayout. The drawer closes before the chosen window
        // opens.
        final DrawerLayout drawer = ((DrawerLayout) viewAnimator.getCurrentView());
        drawer.closeDrawers();

        int id = item.getItemId();

        if (id == R.id.nav_home) {
            OpenHomeWindow();
        } else if (id == R.id.nav_task) {
            OpenProjDefinitionWindow(activeProjGuid);
        } else if (id == R.id.nav_source) {
            OpenSourceSoundLevelWindow(activeProjGuid, 0);
        } else if (id == R.id.nav_receiving) {
            OpenReceivingSoundLevelWindow(activeProjGuid, 0);
        } else if (id == R.id.nav_rt60) {
            OpenRT60Window(activeProjGuid);
        } else if (id == R.id.nav_background) {
            OpenBackgroundSoundLevelWindow(activeProjGuid);
        } else if (id == R.id.nav_report) {
            OpenReport(activeProjGuid);
        } else if (id == R.id.nav_seatch_proj) {
            RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
            ImageView imProjFind = (ImageView) spaceRight.findViewById(R.id.imageFind);
            findProject(imProjFind);
        } else if (id == R.id.nav_add_proj) {
            // The same menu id serves as "add photo" when the item's title equals Labels.AddPhoto.
            // The projects screen sets it to Labels.AddTask, so there it opens a new task
            // definition.
            if (item.getTitle().toString().compareTo(Labels.AddPhoto) == 0)
                takePhoto();
            else
                OpenProjDefinitionWindow("");
        } else if (id == R.id.nav_workflow) {
            OpenProjTaskWindow(activeProjGuid);
        } else if (id == R.id.nav_parameters) {
            OpenParameters(activeProjGuid, null, 0, null);
        } else if (id == R.id.nav_data_base) {
            OpenDataBase(activeProjGuid, null, 0, null);
        } else if (id == R.id.nav_system) {
            OpenSystemWindow(activeProjGuid, null, 0, null);
        } else if (id == R.id.nav_version_history) {
            versionHistory();
        }
        return false;
    }
}
