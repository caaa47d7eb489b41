package lantedor.ba;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Project;
import lantedor.ba.windows.GalleryListAdapter;
import lantedor.ba.windows.PhotosContext;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/**
 * Single activity that switches screens by setting the ViewAnimator's displayed child index, so
 * each Open* method must use the index of the layout its fill method expects.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static AssManager aManager;
    /**
     * Holds each device name's last signal strength as a percentage. It is static, so entries
     * outlive this activity instance and are shared with any other instance.
     */
    static final HashMap<String, Integer> connectionRSSIMap = new HashMap<>();

    private String activeProjGuid;
    final HashMap<String, String> splResultMap = new HashMap<>();
    public boolean isLandscape;
    public Parameters myParameters;
    private String workingFolder;
    private ViewAnimator viewAnimator;
    private boolean isBigSize;
    final ArrayList<String> connectionList = new ArrayList<>();


    /**
     * The connection-1 device must already have an entry in splResultMap; otherwise get returns
     * null and toString throws.
     */
    public String GetCurrentLAS(){
        String
                activeDeviceResultText = splResultMap
                .get(aManager.GetCurentDeviceConnection1Name())
                .toString();

        // Rewrites every separator to the one the start activity uses, e.g. "45.3" becomes "45,3"
        // when a point is not the decimal separator.
        activeDeviceResultText = aManager.GetStartActivity().pointIsDecimalSeparator() ?
                activeDeviceResultText.replace(",", ".") :
                activeDeviceResultText.replace(".", ",");
        return activeDeviceResultText;
    }

    public void OpenSTIPAWindow(String projGuid, int index, int positionIndex) {
        Log.i("CHLFill:", "OpenSTIPAWindow");
        // Child 4 is the single sound level screen, shared by STIPA, Distortion, Source,
        // Receiving, Background and ContributionAirbornReceiving.
        viewAnimator.setDisplayedChild(4);
        activeProjGuid = projGuid;
        fillSoundLevelWindow(
                projGuid,
                index,
                positionIndex,
                SoundLevelType.Stipa);
    }

    public void OpenCalibrationWindow(int index, String projGuid) {
        viewAnimator.setDisplayedChild(12);
        activeProjGuid = projGuid;

        // The caller's index goes into the position slot; the index slot is fixed at 0.
        fillSoundLevelWindow(
                projGuid,
                0,
                index,
                SoundLevelType.Calibration);
    }

    public void OpenDistortionWindow(String projGuid, int index) {
        viewAnimator.setDisplayedChild(4);
        activeProjGuid = projGuid;
        fillSoundLevelWindow(
                projGuid,
                index,
                0,
                SoundLevelType.Distortion);
    }

    public void OpenContributionAirbornReceivingWindow(String projGuid, int index) {
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        // Stored results take precedence. With no connected device the stored window also opens,
        // even when it holds no results, because a measurement cannot be started.
        if (project.GetSoundLevelSize(SoundLevelType.ContributionAirbornReceiving, index, 0) > 0
                || !aManager.IsConnectedDevice()) {
            viewAnimator.setDisplayedChild(4);
            activeProjGuid = projGuid;
            fillSoundLevelWindow(
                    projGuid,
                    index,
                    0,
                    SoundLevelType.ContributionAirbornReceiving);
        } else
            OpenMultiConnectSoundLevelWindow(projGuid,
                    index,
                    SoundLevelType.ContributionAirbornReceiving
            );
    }

    public void OpenHomeWindow() {
        loadParameters();
        // Each found device is recorded once in connectionList, and the list is redrawn on every
        // report, including reports with an empty name.
        aManager.StartConnectionScann(new IConnectionListener() {
            public void ItemFound(String name, int rssi) {
                // Empty names are not stored, so unnamed devices never appear in the list.
                if (name.length() > 0) {
                    int rssiValue = convertToPercent(rssi);
                    connectionRSSIMap.put(name, rssiValue);
                    aManager.AddToLog("RSSI [" + name + "]:" + rssiValue + "%");
                    if (!connectionList.contains(name)) connectionList.add(name);
                }
                refreshList(connectionList);
            }

            public void ItemRemove(String name) {
                for (Object cName : connectionList) {
                    if (cName.toString().compareTo(name) == 0) {
                        // Removing during the for-each is only safe because the loop returns
                        // straight after; continuing would throw ConcurrentModificationException.
                        connectionList.remove(cName);
                        return;
                    }
                }
                refreshList(connectionList);
            }

            public void SetScanningStatus(boolean isScanning) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }

            public void ItemList(String log) {
            }

        });
        OpenProjectsWindow();
    }

    public void OpenProjectsWindow() {
        // View changes must run on the UI thread. Posting here lets this be called from scan
        // callbacks and other worker threads.
        runOnUiThread(new Runnable() {
            public void run() {
                viewAnimator.setDisplayedChild(2);
                fillProjectsWindow();
            }
        });
    }

    /**
     * Shows "2" when a second connection is named, otherwise "1" when a first one is, otherwise a
     * blank label. Errors are printed and not rethrown.
     */
    public void SetConnectioIndex() {
        try {
            RelativeLayout elemTop = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
            if (elemTop != null) {
                final TextView connectionIndex = elemTop.findViewById(R.id.connectionIndex);
                final ImageView imSystem = elemTop.findViewById(R.id.imageSystem);
                if (connectionIndex != null) {
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (aManager.GetCurentDeviceConnection2Name().length() > 0) {
                                connectionIndex.setText("2");
                                if (imSystem != null) imSystem.setImageResource(R.drawable.ikona_slm_w);
                            } else {
                                if (aManager.GetCurentDeviceConnection1Name().length() > 0) {
                                    connectionIndex.setText("1");
                                    if (imSystem != null)
                                        imSystem.setImageResource(R.drawable.ikona_slm_w);
                                } else {
                                    connectionIndex.setText("");
                                }
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void OpenSourceSoundLevelWindow(String projGuid, int index) {
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        if (project.GetSoundLevelSize(SoundLevelType.Source, index, 0) > 0
                || !aManager.IsConnectedDevice()) {
            viewAnimator.setDisplayedChild(4);
            activeProjGuid = projGuid;
            fillSoundLevelWindow(
                    projGuid,
                    index,
                    0,
                    SoundLevelType.Source);
        } else {
            // Imp projects measure through the background multi-connect window instead of the
            // sound level one.
            if (project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0)
                OpenMultiConnectBackgroundWindow(projGuid,
                        index,
                        SoundLevelType.Source);
            else
                OpenMultiConnectSoundLevelWindow(projGuid,
                        index,
                        SoundLevelType.Source
                );
        }
    }

    public void OpenReceivingSoundLevelWindow(String projGuid, int index) {
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        if (project.GetSoundLevelSize(SoundLevelType.Receiving, index, 0) > 0
                || !aManager.IsConnectedDevice()) {
            viewAnimator.setDisplayedChild(4);
            activeProjGuid = projGuid;
            fillSoundLevelWindow(
                    projGuid,
                    index,
                    0,
                    SoundLevelType.Receiving);
        } else {
            if (project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0)
                OpenMultiConnectBackgroundWindow(projGuid,
                        index,
                        SoundLevelType.Receiving);
            else
                OpenMultiConnectSoundLevelWindow(projGuid,
                        index,
                        SoundLevelType.Receiving
                );
        }
    }

    public void OpenRT60Window(final String projGuid) {
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        if (project.GetSoundLevelSize(SoundLevelType.ReverberationTime, 0, 0) > 0
                || !aManager.IsConnectedDevice()) {
            // Unlike the other sound level openers, this switch is posted to the UI thread.
            // Reverberation time always uses index and position 0.
            runOnUiThread(new Runnable() {
                public void run() {
                    viewAnimator.setDisplayedChild(4);
                    activeProjGuid = projGuid;
                    fillSoundLevelWindow(
                            projGuid,
                            0,
                            0,
                            SoundLevelType.ReverberationTime);
                }
            });

        } else {
            OpenMultiConnectReverberationTimeWindow(projGuid, 0
            );
        }
    }

    public void OpenImport(String projGuid) {
        viewAnimator.setDisplayedChild(6);
        fillImportWindow(projGuid);
    }

    public void OpenMultiConnectSoundLevelWindow(final String projGuid,
                                                 final int positionIndex, final SoundLevelType type) {
        // With useTwoInOneRoom set, every type goes to the background multi-connect window,
        // whatever type is asked for.
        if (myParameters.useTwoInOneRoom)
            OpenMultiConnectBackgroundWindow(projGuid, positionIndex, type);
        else {
            if (aManager.IsConnectedDevice()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        viewAnimator.setDisplayedChild(13);
                        activeProjGuid = projGuid;
                        // ContributionImpactSource switches again to the background window, which
                        // sets child 13 a second time and posts one more runnable.
                        if (type == SoundLevelType.ContributionImpactSource) {
                            OpenMultiConnectBackgroundWindow(projGuid, positionIndex, type);
                        } else {
                            // The window is filled as MultiConnenct, and the requested type is
                            // passed on as the last type.
                            fillMultiConnectSoundLevelWindow(
                                    projGuid,
                                    positionIndex,
                                    SoundLevelType.MultiConnenct,
                                    type);
                        }
                    }
                });

            } else {
                aManager.ShowDialog(Labels.NoConnectedDevice);
            }
        }
    }

    public String photoFolder() {
        // workingFolder is joined without a separator, so it must end with one, e.g. "/data/x/"
        // gives "/data/x/photos/".
        return workingFolder + "photos" + File.separator;
    }

    public void OpenBackgroundSoundLevelWindow(String projGuid) {
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        if (project.GetSoundLevelSize(SoundLevelType.Background, 0, 0) > 0
                || !aManager.IsConnectedDevice()) {
            viewAnimator.setDisplayedChild(4);
            activeProjGuid = projGuid;
            fillSoundLevelWindow(
                    projGuid,
                    0,
                    0,
                    SoundLevelType.Background);
        } else
            OpenMultiConnectBackgroundWindow(projGuid,
                    0,
                    SoundLevelType.Background
            );

    }

    public void OpenProjDefinitionWindow(String projGuid) {
        OpenProjDefinitionWindow(projGuid, false);
    }

    public void OpenProjDefinitionWindow(String projGuid, boolean fillOnly) {
        viewAnimator.setDisplayedChild(5);
        activeProjGuid = projGuid;
        fillProjDefinitionWindow(projGuid, fillOnly);
    }

    public void OpenProjTaskWindow(String projGuid) {
        // "*" stands for no project and returns to the project list. An unknown guid does the same
        // further down.
        if (projGuid.compareTo("*") == 0)
            OpenProjectsWindow();
        else {

            Base base = mBase();
            Project project = base.GetProject(projGuid);
            if (project != null) {
                // Order matters: ISO 140 impact projects are matched before the type-name checks,
                // so they never reach the STIPA or ISO 16283 screens.
                if (project.NormIs140Family() && project.IsImpact()) {
                    viewAnimator.setDisplayedChild(9);
                    activeProjGuid = projGuid;
                    fillProjTaskWindowISO140(projGuid);
                } else if (project.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName()) == 0 ||
                        project.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName()) == 0) {
                    // isBigSize is reset only for STIPA and Distortion projects; other branches
                    // leave it as it was.
                    isBigSize = false;
                    viewAnimator.setDisplayedChild(8);
                    activeProjGuid = projGuid;
                    fillProjTaskWindowSTIPA(projGuid);
                } else if (project.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 ||
                        project.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                    OpenRT60Window(projGuid);
                } else {
                    viewAnimator.setDisplayedChild(8);
                    activeProjGuid = projGuid;
                    fillProjTaskWindowISO16283(projGuid);
                }
            } else {
                OpenProjectsWindow();
            }
        }
    }

    public void OpenPhotoGallery(String projGuid) {
        viewAnimator.setDisplayedChild(2);
        fillGallery(projGuid);
    }

    public void OpenParameters(final String projGUID, final SoundLevelType type, final int positionIndex,
                               final SoundLevelType lastSLTyp) {
        runOnUiThread(new Runnable() {
            public void run() {
                viewAnimator.setDisplayedChild(7);
                fillParametersWindow(projGUID, type, positionIndex, lastSLTyp);
            }
        });
    }

    private void takePhoto() {
        File file = new File(photoFolder() + "photoTmp.jpg");
        // The old temp file is deleted so that a cancelled capture leaves no earlier image behind
        // under the same name.
        if (file.exists()) file.delete();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file) : Uri.fromFile(file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request code 1 identifies this capture when the result comes back.
        startActivityForResult(cameraIntent, 1);
    }

    public void OpenMultiConnectReverberationTimeWindow(final String projGuid, final int positionIndex) {
        if (aManager.IsConnectedDevice()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    viewAnimator.setDisplayedChild(13);
                    activeProjGuid = projGuid;

                    fillMultiConnectSoundLevelWindow(
                            projGuid,
                            positionIndex,
                            SoundLevelType.ReverberationTime,
                            SoundLevelType.ReverberationTime);
                }
            });

        } else {
            aManager.ShowDialog(Labels.NoConnectedDevice);
        }
    }

    public void OpenMultiConnectBackgroundWindow(final String projGuid,
                                                 final int positionIndex, final SoundLevelType lastSLType
    ) {
        if (aManager.IsConnectedDevice()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    viewAnimator.setDisplayedChild(13);
                    activeProjGuid = projGuid;

                    fillMultiConnectSoundLevelWindow(
                            projGuid,
                            positionIndex,
                            SoundLevelType.Background,
                            lastSLType);
                }
            });

        } else {
            aManager.ShowDialog(Labels.NoConnectedDevice);
        }
    }

    private void setImage(final MenuItem mItem, final int res) {
        runOnUiThread(new Runnable() {
            public void run() {
                mItem.setIcon(res);
            }
        });
    }

    public void OpenDataBase(final String projGUID, final SoundLevelType type, final int positionIndex,
                             final SoundLevelType lastSLTyp) {
        runOnUiThread(new Runnable() {
            public void run() {
                viewAnimator.setDisplayedChild(10);
                fillDataBaseWindow(projGUID, type, positionIndex, lastSLTyp);
            }
        });
    }

    public boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            // No launchable activity for the package returns false, and so does a failed start.
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void OpenPhoto(String item) {
        File file = new File(photoFolder() + item + ".jpg");
        // A missing photo file is ignored silently.
        if (file.exists()) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(
                                this,
                                getApplicationContext().getPackageName() + ".provider",
                                file) : Uri.fromFile(file);
                intent.setDataAndType(fileUri, "image/*");
                // The viewer app needs this grant to read the content URI from the FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                aManager.ShowMessage("E:" + e.getMessage());
            }
        }
    }

    private void fillGallery(String projGuid) {
        activeProjGuid = projGuid;

        RelativeLayout topRel = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        RelativeLayout rightRel = viewAnimator.getCurrentView().findViewById(R.id.spaceRight);

        TextView text1 = topRel.findViewById(R.id.textView);
        text1.setText(Labels.Gallery);

        TextView textSearch = rightRel.findViewById(R.id.textSearch);
        textSearch.setText(Labels.Search);

        TextView textAdd = rightRel.findViewById(R.id.textAdd);
        textAdd.setText(Labels.AddPhoto);

        TextView textSelect = rightRel.findViewById(R.id.textSelect);
        textSelect.setText(Labels.Select);

        ImageView iBack = topRel.findViewById(R.id.imageBack);
        iBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty guid means the gallery has no project, so Back goes home instead of to
                // a project definition.
                if (projGuid.length() > 0)
                    OpenProjDefinitionWindow(projGuid, true);
                else
                    OpenHomeWindow();
            }
        });
        ListView lv = viewAnimator.getCurrentView().findViewById(R.id.listView);
        Base base = mBase();
        Project project = base.GetProject(projGuid);
        // arr stays empty when the project is unknown. In that case no adapter is set and the
        // camera still opens at the end.
        String[] arr = new String[0];
        if (project != null) {
            arr = project.GetPhotos();
            // Landscape and portrait use different row layouts over the same photo names.
            if (isLandscape)
                lv.setAdapter(new GalleryListAdapter(aManager,
                        project, this, R.layout.gallery_row, arr));
            else
                lv.setAdapter(new GalleryListAdapter(aManager,
                        project, this, R.layout.p_gallery_row, arr));
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                try {
                    String item = adapter.getItemAtPosition(position).toString();
                    OpenPhoto(item);

                } catch (Exception e) {
                    Log.e("OnClick", e.getMessage());
                }
            }
        });
        lv.setOnCreateContextMenuListener(new PhotosContext(aManager));
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {
                // Returning false leaves the long press unconsumed, so the context menu set above
                // still appears.
                return false;
            }
        });
        final ImageView camera = rightRel.findViewById(R.id.imageAdd);
        final RelativeLayout pAdd = rightRel.findViewById(R.id.pAdd);
        pAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activeProjGuid = projGuid;
                takePhoto();
            }
        });


        final RelativeLayout pFind = rightRel.findViewById(R.id.pFind);
        pFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        final ImageView find = rightRel.findViewById(R.id.imageFind);
        // textFind has the same id as textSearch, so hiding it also hides the label set above.
        find.setVisibility(View.INVISIBLE);

        final TextView textFind = rightRel.findViewById(R.id.textSearch);
        textFind.setVisibility(View.INVISIBLE);

        final RelativeLayout pSelect = rightRel.findViewById(R.id.pSelect);
        pSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        ImageView select = rightRel.findViewById(R.id.imageSelect);
        select.setVisibility(View.INVISIBLE);

        TextView textSelect2 = rightRel.findViewById(R.id.textSelect);
        // Same view as textSelect above; its label was set and is now hidden.
        textSelect2.setVisibility(View.INVISIBLE);

        RelativeLayout pImport = rightRel.findViewById(R.id.pImport);
        pImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        ImageView iImport = rightRel.findViewById(R.id.imageImport);
        iImport.setVisibility(View.INVISIBLE);

        TextView textImport = rightRel.findViewById(R.id.textImport);
        textImport.setVisibility(View.INVISIBLE);

        /*********************NavMenu**********************/
        ImageView iNavigationImage = topRel.findViewById(R.id.imageNavigation);
        iNavigationImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current view's root must be a DrawerLayout or this cast throws.
                DrawerLayout bac = (DrawerLayout) viewAnimator.getCurrentView();
                bac.openDrawer(Gravity.LEFT);
            }
        });
        NavigationView navigationView = this.findViewById(R.id.nav_view_projects);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();

        // Items are addressed by position, so this depends on the menu resource's order: item 0
        // holds photo actions, item 1 holds tasks.
        menu.getItem(0).setTitle(Labels.Photo);

        menu.getItem(0).getSubMenu().getItem(0).setTitle(Labels.Search);
        menu.getItem(0).getSubMenu().getItem(0).setVisible(false);

        menu.getItem(0).getSubMenu().getItem(1).setTitle(Labels.AddPhoto);

        menu.getItem(1).setTitle(Labels.Tasks);
        /*********************NavMenu**********************/


        /********************Image System *******************/
        final ImageView imSystem = topRel.findViewById(R.id.imageSystem);
        imSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aManager.GetStartActivity().OpenSystemWindow(
                        projGuid,
                        null,
                        0,
                        null);
            }
        });
        /********************Image System *******************/

        SetConnectioIndex();
        if (!aManager.IsConnectedDevice()) {
            // The alert drawable must implement Animatable, or the cast below throws
            // ClassCastException.
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                public void run() {
                    imSystem.setImageResource(R.drawable.system_alert);
                    Drawable img = imSystem.getDrawable();
                    if (img != null) {
                        Animatable anim = (Animatable) img;
                        // Only started when idle, so repeated fills do not restart the animation.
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
        // No photos yet: start the camera right away
        if (arr.length == 0) {
            // Runs after all listeners are wired, so the gallery is usable when the camera
            // returns.
            activeProjGuid = projGuid;
            takePhoto();
        }
    }

}
