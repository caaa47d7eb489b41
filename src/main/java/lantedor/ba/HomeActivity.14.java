package lantedor.ba;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.Labels;
import lantedor.ba.common.LabelsManager;
import lantedor.ba.common.Parameters;
import lantedor.ba.common.Time;
import lantedor.ba.data.Project;
import lantedor.ba.windows.SoundLevel;
import lantedor.ba.windows.SpinnerAdapter;
import lantedor.ba.windows.SystemListAdapter;
import lantedor.ba.windows.TaskDefinition;

// Main activity. The code below builds the system and project definition windows, handles the
// Bluetooth connection list and refreshes that list.
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static AssManager aManager;
    public boolean isLandscape;

    private ViewAnimator viewAnimator;

    private static boolean oldDataBaseDisplayed = false;
    public Parameters myParameters;
    static final HashMap<String, Integer> connectionRSSIMap = new HashMap<>();
    final ArrayList<String> connectionList = new ArrayList<>();
    final HashMap<String, String> splResultMap = new HashMap<>();
    final HashMap<String, String> leqResultMap = new HashMap<>();
    final HashMap<String, Long> connectionRefreshingMap = new HashMap<>();
    int spaceScrollHight;
    private String workingFolder;
    private String activeProjGuid;
    private TaskDefinition taskDefinition;
    private boolean firstLang;

    // Languages offered in the flag spinner, in spinner order
    private enum Lang {
        /**
         * name() is also the key passed to ReloadLabelsFromFile. Reordering the constants changes
         * which language a stored position selects.
         */
        en,
        de,
        it,
        pl,
        zh
    }

    private void fillProjDefinitionWindow(String projGUID, boolean recalculateCA_AS_AR) {
        activeProjGuid = projGUID;
        taskDefinition = new TaskDefinition(viewAnimator, mBase(), aManager);
        taskDefinition.Fill(activeProjGuid);

        if (recalculateCA_AS_AR) {
            // The task is marked changed so its derived values are recalculated.
            taskDefinition.SetIsChanged();
        }

        RelativeLayout spaceTop = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        ImageView headerOpenMenu = spaceTop.findViewById(R.id.imageNavigation);
        headerOpenMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DrawerLayout) viewAnimator.getCurrentView()).openDrawer(Gravity.LEFT);
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view_proj_def);
        navigationView.setNavigationItemSelectedListener(this);
        ScrollView scroll = viewAnimator.getCurrentView().findViewById(R.id.scrollView);
        spaceScrollHight = scroll.getHeight();

        Project project = mBase().GetProject(activeProjGuid);

        if (project != null) {
            // Only with a known project does the task name go into the header item, and the setup
            // entry gets the marker icon.
            navigationView.getMenu().getItem(0).setTitle(Labels.Task_ + " " + project.GetTaskName());
            navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setIcon(R.drawable.ic_menu_send);
            navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setIcon(null);
        }

        // Titles are set on every fill so the menu follows the current language labels.
        Menu m = navigationView.getMenu();
        m.getItem(0).getSubMenu().getItem(0).setTitle(Labels.TaskSetup);
        m.getItem(0).getSubMenu().getItem(1).setTitle(Labels.Workflow);
        m.getItem(1).setTitle(Labels.Tasks);

        final ImageView imSystem = spaceTop.findViewById(R.id.imageSystem);
        imSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aManager.GetStartActivity().OpenSystemWindow(activeProjGuid, null, 0, null);
            }
        });


        SetConnectioIndex();

        // animation
        if (!aManager.IsConnectedDevice()) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                public void run() {
                    imSystem.setImageResource(R.drawable.system_alert);
                    Drawable drawable = imSystem.getDrawable();
                    if (drawable != null) {
                        Animatable anim = (Animatable) drawable;
                        if (!anim.isRunning())
                            anim.start();
                    }
                }
            });
        } else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                public void run() {
                    imSystem.setImageResource(R.drawable.ikona_slm_w);
                }
            });
        }
    }

    private void database(String projGUID, SoundLevel.SoundLevelType typ, int positionIndex, SoundLevel.SoundLevelType lastSLTyp)
    {
        OpenDataBase(projGUID, typ, positionIndex, lastSLTyp);
    }

    private void parameters(String projGUID, SoundLevel.SoundLevelType t, int positionIndex, SoundLevel.SoundLevelType lastSLTyp)
    {
        OpenParameters(projGUID, t, positionIndex, lastSLTyp);
    }


    public void bluetoothEnable() {
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(aManager.GetStartActivity())
                        .setMessage(Labels.DoYouWantTurnBluetooth)
                        .setPositiveButton(Labels.Yes,
                                (arg0, arg1) -> showDialogBluetoothEnable())
                        .setNegativeButton(Labels.No,
                                (arg0, arg1) -> {
                                }).show();
            }
        });
    }


    private void showDialogImportOldDataBase() {

        // The flag is static, so the import runs at most once per process, even across new
        // instances of this activity.
        if (HomeActivity.oldDataBaseDisplayed)
            return;

        HomeActivity.oldDataBaseDisplayed = true;

        importOldDataBase();

    }


    private void showDialogBluetoothEnable() {
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(aManager.GetStartActivity())
                        .setMessage(Labels.TurnOnBluetoothAndReturn)
                        .setPositiveButton(Labels.Ok,
                                (arg0, arg1) -> {
                                    Intent intentOpenBluetoothSettings = new Intent();
                                    intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    // Request code 100 identifies the return from the Bluetooth
                                    // settings screen.
                                    aManager.GetStartActivity().startActivityForResult(intentOpenBluetoothSettings, 100);
                                }).show();
            }
        });
    }

    public void SetSpl(String deviceName, String newSpl) {
        try {
            // For example, "45,2 dB" becomes "45.2". An empty value or a negative one such as
            // "-3,5 dB" is stored as "--".
            String val = newSpl.replace("dB", "").replace(",", ".").trim();
            if (val.length() <= 0 || Double.valueOf(val) < 0) {
                newSpl = "--";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        splResultMap.put(deviceName, newSpl);
    }

    public void SetLeq(String deviceName, String newLeq) {
        leqResultMap.put(deviceName, newLeq);
    }

    private void fillSystemWindow(final String projGUID, final SoundLevel.SoundLevelType typ, final int positionIndex, final int stipaIndex, final SoundLevel.SoundLevelType lastSLTyp) {
        RelativeLayout spaceTop = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        ImageView back = spaceTop.findViewById(R.id.imageBack);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (projGUID.length() > 0) {
                    if (typ == null) {
                        OpenProjTaskWindow(projGUID);
                    } else if (typ == SoundLevel.SoundLevelType.Source) {
                        OpenSourceSoundLevelWindow(projGUID, positionIndex);
                    } else if (typ == SoundLevel.SoundLevelType.Receiving) {
                        OpenReceivingSoundLevelWindow(projGUID, positionIndex);
                    } else if (typ == SoundLevel.SoundLevelType.ReverberationTime) {
                        OpenRT60Window(projGUID);
                    } else if (lastSLTyp == SoundLevel.SoundLevelType.Background) {
                        OpenBackgroundSoundLevelWindow(projGUID);
                    } else if (typ == SoundLevel.SoundLevelType.ContributionImpactSource || typ == SoundLevel.SoundLevelType.ContributionAirbornSource || typ == SoundLevel.SoundLevelType.ContributionAirbornReceiving) {
                        OpenContributionWindow(projGUID, positionIndex);
                    } else if (typ == SoundLevel.SoundLevelType.Stipa) {
                        OpenSTIPAWindow(projGUID, positionIndex, stipaIndex);
                    } else if (typ == SoundLevel.SoundLevelType.Distortion) {
                        OpenDistortionWindow(projGUID, positionIndex);
                    } else if (typ == SoundLevel.SoundLevelType.Calibration) {
                        // Calibration reuses stipaIndex as its first argument.
                        OpenCalibrationWindow(stipaIndex, projGUID);
                    } else if (typ == SoundLevel.SoundLevelType.MultiConnenct || typ == SoundLevel.SoundLevelType.Background) {
                        OpenMultiConnectSoundLevelWindow(projGUID, positionIndex, lastSLTyp);
                    }

                } else {
                    OpenHomeWindow();
                }
            }
        });

        TextView main = spaceTop.findViewById(R.id.textView);
        main.setText(Labels.System);

        final TextView versionText = viewAnimator.getCurrentView().findViewById(R.id.textVersion);
        Spinner spinner = spaceTop.findViewById(R.id.spinnerFlag);
        ArrayList<String> list = new ArrayList<>();
        Lang[] languages = Lang.values();
        for (Lang l : languages) {
            list.add(l.name());
        }
        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(aManager.GetStartActivity(), R.layout.spinner_flag_row, list);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_flag_row);

        spinner.setAdapter(spinnerAdapter);
        // The listener is detached before setSelection, so restoring the saved language does not
        // go through the reload path.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(GetMyLang());
        // The spinner can still deliver one selection callback for the initial position after
        // layout. This flag swallows that first call so the labels are not reloaded on opening.
        firstLang = true;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (firstLang) {
                        firstLang = false;
                        return;
                    }

                    LabelsManager lm = new LabelsManager(workingFolder);
                    // The position is stored before reloading. The spinner position equals the
                    // Lang ordinal.
                    SetMyLang(position);
                    lm.ReloadLabelsFromFile(Lang.values()[position].name());
                    aManager.TranslateTypes();
                    // Reopening the window rebuilds every label in the new language. lastSLTyp is
                    // passed as null.
                    OpenSystemWindow(projGUID, typ, positionIndex, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        String currentVersion = "";
        try {
            currentVersion = aManager.GetStartActivity().getPackageManager().getPackageInfo(aManager.GetStartActivity().getPackageName(), 0).versionName;
            versionText.setText(currentVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView listView = viewAnimator.getCurrentView().findViewById(R.id.listViewSystem);

        final TextView tView = viewAnimator.getCurrentView().findViewById(R.id.textViewScanInProgress);
        final ProgressBar progress = viewAnimator.getCurrentView().findViewById(R.id.simpleProgressBar);
        tView.setText("");
        progress.setVisibility(View.INVISIBLE);

        // The connection names for the drone and the two devices are merged into the list,
        // skipping empty names and duplicates. Names already present keep their earlier position.
        if (aManager.GetCurentDroneConnectionName().length() > 0 &&
                !connectionList.contains(aManager.GetCurentDroneConnectionName())) {
            connectionList.add(aManager.GetCurentDroneConnectionName());
        }

        if (aManager.GetCurentDeviceConnection1Name().length() > 0 &&
                !connectionList.contains(aManager.GetCurentDeviceConnection1Name()))
            connectionList.add(aManager.GetCurentDeviceConnection1Name());

        if (aManager.GetCurentDeviceConnection2Name().length() > 0 &&
                !connectionList.contains(aManager.GetCurentDeviceConnection2Name())) {
            connectionList.add(aManager.GetCurentDeviceConnection2Name());
        }

        String[] values = new String[connectionList.size()];
        int i = 0;

        for (String str : connectionList) {
            values[i] = str;
            i++;
        }

        // Orientation chooses the row layout. Both adapters share the RSSI and SPL maps, so later
        // updates to those maps reach the rows on the next refresh.
        if (isLandscape)
            listView.setAdapter(new SystemListAdapter(aManager, this, R.layout.system_row, values, connectionRSSIMap, splResultMap));
        else
            listView.setAdapter(new SystemListAdapter(aManager, this, R.layout.p_system_row, values, connectionRSSIMap, splResultMap));

        final BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth off, the hint invites a tap, and the tap listener below then offers to
        // enable it.
        if (!a.isEnabled()) {
            tView.setText(Labels.BluetoothIsOff);
            progress.setVisibility(View.INVISIBLE);
        }

        aManager.StartConnectionScann(new IConnectionListener() {
            public void ItemFound(String itemName, int rssi) {
                // The RSSI map is static, so signal values persist across instances of this
                // activity.
                connectionRSSIMap.remove(itemName);

                // Empty names are not listed, but they still count toward the prompt check and the
                // refresh below.
                if (itemName.length() > 0) {
                    int perc = convertToPercent(rssi);
                    connectionRSSIMap.put(itemName, perc);
                    aManager.AddToLog("RSSI [" + itemName + "]:" + perc + "%");


                    if (!connectionList.contains(itemName)) {
                        connectionList.add(itemName);
                    }

                    connectionRefreshingMap.remove(itemName);
                    connectionRefreshingMap.put(itemName, Time.GetTime());

                    checkConnectionList(itemName);
                }

                // The prompt to pick an instrument appears only when nothing is connected and
                // exactly one entry is listed. lockMsg keeps it from repeating on later scan
                // results.
                if (!aManager.IsConnectedDevice() && connectionList.size() == 1 && !lockMsg) {
                    aManager.ShowDialog(Labels.IndicateInstrument, 3);
                    lockMsg = true;
                }

                refreshList(connectionList);
            }

            public void ItemRemove(String itemName) {
                for (Object item : connectionList) {
                    if (item.toString().compareTo(itemName) == 0) {
                        connectionList.remove(item);
                        // Returning right after remove keeps the for-each from continuing over the
                        // modified list.
                        return;
                    }
                }

                refreshList(connectionList);
            }

            public void ItemList(String itemName) {
                checkConnectionList(itemName);
            }

            public void SetScanningStatus(boolean isScanning) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The scanning hint is shown only while no connection is listed.
                            // isScanning is not consulted.
                            if (connectionList.size() == 0) {
                                tView.setText(Labels.Scanning);
                                progress.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        tView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!a.isEnabled()) {
                    bluetoothEnable();
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Object clickItem = parent.getItemAtPosition(position);
                    // The clicked row's text is the connection name, and Connect is called with
                    // false, unlike the auto-connect calls.
                    aManager.Connect(clickItem.toString(), false);
                } catch (Exception e) {
                    Log.e("Connect", e.getMessage());
                }
            }
        });

        RelativeLayout spaceRight = viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageDataBase = spaceRight.findViewById(R.id.imageDataBase);

        RelativeLayout pDataBase = spaceRight.findViewById(R.id.pDataBase);
        pDataBase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    database(projGUID, typ, positionIndex, lastSLTyp);
                } catch (Exception e) {
                    Log.e("Save", e.getMessage());
                }
            }
        });

        TextView tDataBase = spaceRight.findViewById(R.id.textDataBase);
        tDataBase.setText(Labels.TDataBase);

        ImageView imageParameters = spaceRight.findViewById(R.id.imageParameters);
        RelativeLayout pParameters = spaceRight.findViewById(R.id.pParameters);
        pParameters.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    parameters(projGUID, typ, positionIndex, lastSLTyp);
                } catch (Exception e) {
                    Log.e("Save", e.getMessage());
                }
            }
        });

        TextView tParameters = spaceRight.findViewById(R.id.textParameters);
        tParameters.setText(Labels.TParameters);

        RelativeLayout pScreen = spaceRight.findViewById(R.id.pScreen);
        pScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    rotation();
                } catch (Exception e) {
                    Log.e("Save", e.getMessage());
                }
            }
        });

        TextView tScreen = spaceRight.findViewById(R.id.textScreen);
        tScreen.setText(Labels.Rotation);

        RelativeLayout pTroubleshooting = spaceRight.findViewById(R.id.pTroubleshooting);
        pTroubleshooting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    aManager.Troubleshooting();
                } catch (Exception e) {
                    Log.e("Troubleshooting", e.getMessage());
                }
            }
        });

        TextView tTroubleshooting = spaceRight.findViewById(R.id.textTroubleshooting);
        tTroubleshooting.setText(Labels.Troubleshooting);

        ImageView headerOpenMenu = spaceTop.findViewById(R.id.imageNavigation);
        headerOpenMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DrawerLayout) viewAnimator.getCurrentView()).openDrawer(Gravity.LEFT);
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view_system);
        navigationView.setNavigationItemSelectedListener(this);


        Menu m = navigationView.getMenu();
        m.getItem(0).setTitle(Labels.System);

        navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setTitle(Labels.System);
        navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setIcon(R.drawable.ic_menu_send);

        navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setTitle(Labels.Parameters);
        navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setIcon(R.drawable.ico_empty);

        navigationView.getMenu().getItem(0).getSubMenu().getItem(2).setTitle(Labels.DataBase);
        navigationView.getMenu().getItem(0).getSubMenu().getItem(2).setIcon(R.drawable.ico_empty);

        m.getItem(1).setTitle(Labels.Tasks);

        refreshList(connectionList);
    }

    private boolean lockMsg = false;

    private void checkConnectionList(String itemName) {

        try {
            // Entries whose last sighting is older than 50000 Time.GetTime() units keep their
            // place in the list but show an RSSI of 0. Entries older than 120000 are dropped from
            // both the list and this map.
            synchronized (connectionRefreshingMap) {
                Long currentTime = Time.GetTime();

                for (Map.Entry<String, Long> entry : connectionRefreshingMap.entrySet()) {
                    String bluetoothName = entry.getKey();
                    Long refeshTime = entry.getValue();

                    // A currently connected instrument gets a fresh timestamp, so it never ages
                    // out. The loop stops here, so entries later in the iteration order are not
                    // aged in this call.
                    if (bluetoothName.compareTo(aManager.GetCurentDeviceConnection1Name()) == 0 || bluetoothName.compareTo(aManager.GetCurentDeviceConnection2Name()) == 0) {
                        // HashMap iterators fail fast. Every branch that changes the map is
                        // followed by a break, so the loop never advances over a map it has just
                        // modified.
                        connectionRefreshingMap.remove(bluetoothName);
                        connectionRefreshingMap.put(bluetoothName, Time.GetTime()); // aktualny instrument sa vzdy zobrazi
                        break;
                    }

                    if (currentTime - refeshTime > 50000) {
                        connectionRSSIMap.remove(bluetoothName);
                        connectionRSSIMap.put(bluetoothName, 0);
                    }

                    if (currentTime - refeshTime > 120000) {
                        connectionList.remove(bluetoothName);
                        connectionRefreshingMap.remove(bluetoothName);
                        // At most one stale entry is removed per call. Others are removed on later
                        // scan results.
                        break; // only one
                    } else {
                        // The list is redrawn once for each surviving entry visited, not once per
                        // call.
                        refreshList(connectionList);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure here, including a concurrent modification, surfaces as a message rather
            // than ending the scan callback.
            ShowMessage(e.getMessage());
        }
    }

    private Boolean lockAutoConnect1 = false;
    private Boolean lockAutoConnect2 = false;

    private void refreshList(ArrayList<String> connectionList) {
        try {

            RefreshListView();

            // The order of connectionList decides which instrument takes which slot. Entry 0 goes
            // to connection 1 and entry 1 goes to connection 2.
            if (myParameters.checkAutoConnect && connectionList.size() > 0) {
                if (aManager.GetCurentDeviceConnection1Name().length() == 0 && !lockAutoConnect1) {
                    // The lock is set before Connect, so each slot is attempted at most once no
                    // matter how often the list refreshes.
                    lockAutoConnect1 = true;
                    aManager.AddToLog("autoConnect1");
                    aManager.Connect(connectionList.get(0), true);
                }

                if (connectionList.size() > 1 && !lockAutoConnect2) {
                    // This lock is taken even when connection 2 is already in use, which spends
                    // the one attempt.
                    lockAutoConnect2 = true;
                    aManager.AddToLog("autoConnect2");
                    if (aManager.GetCurentDeviceConnection2Name().length() == 0) {
                        aManager.Connect(connectionList.get(1), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView listView = viewAnimator.getCurrentView().findViewById(R.id.listViewSystem);

        // This returns when the current view is not the system window, so scan results arriving on
        // other screens do not touch their views.
        if (listView == null)
            return;

        String[] values = new String[connectionList.size()];


        for (int i = 0; i < connectionList.size(); i++) {
            values[i] = connectionList.get(i);
        }

        // The scanning hint is cleared only once at least one instrument is listed. With an empty
        // list, the text left by SetScanningStatus stays visible.
        if (connectionList.size() > 0) {
            TextView tView = viewAnimator.getCurrentView().findViewById(R.id.textViewScanInProgress);
            ProgressBar progress = viewAnimator.getCurrentView().findViewById(R.id.simpleProgressBar);

            if (tView == null)
                return;

            if (progress == null)
                return;

            tView.setText("");
            progress.setVisibility(View.INVISIBLE);
        }

        if (isLandscape)
            listView.setAdapter(new SystemListAdapter(aManager, this, R.layout.system_row, values, connectionRSSIMap, splResultMap));
        else
            listView.setAdapter(new SystemListAdapter(aManager, this, R.layout.p_system_row, values, connectionRSSIMap, splResultMap));
    }


}
