package lantedor.ba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.Labels;
import lantedor.ba.common.LabelsManager;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project;
import lantedor.ba.windows.SpinnerAdapter;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ViewAnimator viewAnimator;

    private static AssManager aManager;
    private int myWidth;
    private int myHeight;
    private int screenHeight;

    final ArrayList<String> connectionList = new ArrayList<String>();
    static final HashMap<String, Integer> connectionRSSIMap = new HashMap<String, Integer>();

    private float myDensity;

    private String workingFolder;
    private String activeProjGuid;

    private boolean firstLang;

    private void fillHomeWindow() {

        // All lookups here assume the home layout is the current child of viewAnimator.
        RelativeLayout b1 = viewAnimator.getCurrentView().findViewById(R.id.button1);
        TextView t1 = viewAnimator.getCurrentView().findViewById(R.id.textB1);
        t1.setText(Labels.Tasks);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProjectsWindow();
            }
        });

        RelativeLayout b2 = viewAnimator.getCurrentView().findViewById(R.id.button2);
        TextView t2 = viewAnimator.getCurrentView().findViewById(R.id.textB2);
        t2.setText(Labels.System);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSystemWindow("", null, 0, null);
            }
        });

        RelativeLayout sT = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        TextView title = sT.findViewById(R.id.textView);
        title.setText(Labels.AppTitle);

        //Get app version and display in the home screen
        TextView tv = viewAnimator.getCurrentView().findViewById(R.id.textVersion);
        try {
            // If the package lookup fails, the version text is left unchanged.
            PackageManager manager = aManager.GetStartActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(aManager.GetStartActivity().getPackageName(), 0);
            String version = info.versionName;
            tv.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Spinner spinner = sT.findViewById(R.id.spinnerFlag);
        ArrayList<String> langs = new ArrayList<String>();

        // Entries are added in enum order, so spinner position equals Lang ordinal.
        Lang[] langArr = HomeActivity.Lang.values();
        for (Lang lh : langArr) {
            langs.add(lh.name());
        }

        SpinnerAdapter adapter = new SpinnerAdapter(aManager.GetStartActivity(), R.layout.spinner_flag_row, langs);
        adapter.setDropDownViewResource(R.layout.spinner_flag_row);
        spinner.setAdapter(adapter);


        // The listener is detached before the saved language is applied so that this selection
        // does not reach an old listener.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(GetMyLang());
        // Set before the new listener is attached. The spinner still reports the initial selection
        // once, and this flag makes that first callback be ignored.
        firstLang = true;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Skip the callback fired by the initial setSelection
                    if (firstLang) {
                        firstLang = false;
                        return;
                    }

                    LabelsManager lm = new LabelsManager(workingFolder);

                    // The order matters: persist the choice, reload the labels, retranslate the
                    // types, then rebuild the home window so it shows the new labels.
                    SetMyLang(pos);
                    lm.ReloadLabelsFromFile(HomeActivity.Lang.values()[pos].name());
                    aManager.TranslateTypes();
                    OpenHomeWindow();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }

        });

        aManager.StartConnectionScann(new IConnectionListener() {
            @Override
            public void SetScanningStatus(boolean enable) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }

                });
            }

            @Override
            public void ItemFound(String name, int rssi) {
                // Unnamed devices are not recorded, but the list is still refreshed.
                if (name.length() > 0) {
                    int percent = convertToPercent(rssi);
                    // Keeps only the latest percentage per name. The map is static, so readings
                    // are shared by all instances.
                    connectionRSSIMap.put(name, percent);
                    aManager.AddToLog("RSSI [" + name + "]:" + Integer.toString(percent) + "%");
                    if (!connectionList.contains(name)) connectionList.add(name);
                }
                refreshList(connectionList);
            }

            @Override
            public void ItemList(String name) {
            }

            @Override
            public void ItemRemove(String name) {
                // Only the first matching entry is removed. Returning at once avoids further
                // iteration over a list that was just modified.
                for (Object o : connectionList) {
                    if (o.toString().compareTo(name) == 0) {
                        connectionList.remove(o);
                        return;
                    }
                }
                refreshList(connectionList);
            }
        });

    }

    public void ShowMessage(String msg) {

        // The message is captured by the Runnable, because Toast must be shown on the UI thread.
        // This lets ShowMessage be called from any thread.
        final String final005Msg = msg;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Context context = HomeActivity.this;
                    CharSequence text = final005Msg;
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                } catch (Exception e) {
                    Log.i("ShowMessage", e.getMessage());
                }
            }
        });

    }

    public Project GetProject(String guid) {
        return mBase().GetProject(guid);
    }

    public String GetObjectName(String guid) {
        return mBase().GetObjectName(guid);
    }

    public String GetObjectShortLabel(String guid) {
        return mBase().GetObjectShortLabel(guid);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ListView lView = viewAnimator.getCurrentView().findViewById(R.id.listView);
        // Menu item ids carry the list position of the pressed row. Group 1 is the project list:
        // order 0 deletes a project, order 1 marks it for export.
        if (item.getGroupId() == 1) {
            if (item.getOrder() == 0) {
                final String guidID = lView.getItemAtPosition(item.getItemId()).toString();
                final Project p = mBase().GetProject(guidID);

                new AlertDialog.Builder(this)
                        .setMessage(Labels.AreYouSureYouWantToDeleteProject + " " + p.GetTaskName())
                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mBase().DeleteProject(guidID);
                                OpenProjectsWindow();
                            }
                        })
                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                return true;
            } else if (item.getOrder() == 1) {
                // All projects are deselected first, so exactly one project is marked for export.
                aManager.StatusExport = !aManager.StatusExport;
                mBase().DeselectAllProjects();
                String guidID = lView.getItemAtPosition(item.getItemId()).toString();
                Project p = mBase().GetProject(guidID);
                p.IsSelected = true;
                RelativeLayout rl = viewAnimator.getCurrentView().findViewById(R.id.rlExport);
                if (rl != null) rl.setVisibility(View.VISIBLE);
                // Redraws the rows so the new selection state is visible.
                lView.invalidateViews();
            }
        } else if (item.getGroupId() == 2) {
            // Group 2 is the photo gallery of the active project. Order 3 sets the representative
            // photo, 2 opens the photo, 1 shows its description and 0 deletes it.
            String gPhotoID = lView.getItemAtPosition(item.getItemId()).toString();
            final Project p = mBase().GetProject(activeProjGuid);
            if (p != null) {
                final Photo photo = p.GetPhoto(gPhotoID);

                if (item.getOrder() == 3) {

                    p.SetRepresentativePhoto(photo);
                    OpenPhotoGallery(activeProjGuid);
                }
                if (item.getOrder() == 2) {
                    OpenPhoto(photo.Name);
                }
                if (item.getOrder() == 1) {
                    ShowPhotoDescription(photo, p);
                }
                if (item.getOrder() == 0) {

                    try {

                        new AlertDialog.Builder(this)
                                .setMessage(Labels.AreYouSureYouWantToDeletePhoto + " " + photo.Label)
                                .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The photo is removed from the project, its .jpg file is
                                        // deleted and the project data is saved before the gallery
                                        // is reopened. The result of the file deletion is ignored.
                                        p.DeletePhoto(photo);
                                        String fileName = photoFolder() + photo.Name + ".jpg";
                                        File f = new File(fileName);
                                        f.delete();
                                        mBase().SaveProjectData(p);
                                        OpenPhotoGallery(activeProjGuid);
                                    }
                                })
                                .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();

                    } catch (Exception e) {
                        Log.e("AddPosition", e.getMessage());
                    }

                }

            }
            // The event is reported as handled even when no active project is found.
            return true;
        }
        return false;
    }

    private void setParams() {

        HomeActivity ha = aManager.GetStartActivity();

        WindowManager wm = (WindowManager) ha.getSystemService(WINDOW_SERVICE);

        Display disp = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        disp.getMetrics(outMetrics);

        myWidth = outMetrics.widthPixels;
        myHeight = outMetrics.heightPixels;
        myDensity = outMetrics.density;

        // This is 0 until the animator has been laid out, so GetScreenHeightTotal keeps calling
        // setParams until a real height is available.
        screenHeight = viewAnimator.getHeight();
        Log.d("CHL", "screenHeight=" + screenHeight);

    }

    /**
     * A value of 0 means not yet measured. Each call to setParams refreshes all three sizes at
     * once.
     */
    public int GetWidthTotal() {
        if (myWidth == 0)
            setParams();

        return myWidth;
    }

    public int GetScreenHeightTotal() {
        if (screenHeight == 0)
            setParams();

        return screenHeight;
    }

    public int GetHeightTotal() {
        if (myHeight == 0)
            setParams();

        return myHeight;
    }

    public void SetTextView(int resourceID, String label) {
        TextView tv = viewAnimator.getCurrentView().findViewById(resourceID);

        if (tv != null)
            aManager.SetTextView(tv, label);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are rechecked for every result, whatever the request code or grant.
        aManager.checkPermition(null);
    }

    /**
     * The unchecked cast lets a checked exception leave a method that does not declare it. T is
     * inferred as RuntimeException at the call site, and the return type allows writing "throw
     * rethrow$(e)".
     */
    static private <T extends Throwable> RuntimeException rethrow$(Throwable checked) throws T {
        throw (T) checked;
    }

    private int GetMyLang() {
        // A missing value defaults to 0, which is the first constant, en.
        SharedPreferences preferences = getSharedPreferences("BA.Lang", MODE_PRIVATE);
        Integer raw_value = preferences.getInt("MyLang", 0);

        return raw_value.intValue();
    }

    private void SetMyLang(int lang) {
        SharedPreferences preferences = getSharedPreferences("BA.Lang", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MyLang", lang);
        // commit writes synchronously, so the choice is stored before the labels are reloaded.
        editor.commit();
    }

    private void onCancelFileExplore() {
    }

    /**
     * The spinner position, the stored preference value and the ordinal of these constants are the
     * same number. Reordering or inserting constants remaps languages that users have already
     * saved. Each name is also passed to ReloadLabelsFromFile.
     */
    private enum Lang {
        en, de, it, pl, zh
    }

    // Copies the picked file into the app folder in the background, then imports it as a project
    private class CopyFileToAppDirTask extends AsyncTask<Uri, Void, String> {
        /**
         * The dialog is created with the task and belongs to this activity.
         */
        private ProgressDialog mProgressDialog = new ProgressDialog(HomeActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage(Labels.Wait);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            try {
                // Only the first URI is copied.
                return writeFileContent(uris[0]);
            } catch (IOException e) {
                Log.i("CHL", "Failed to copy file {}" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String cachedPath) {
            mProgressDialog.dismiss();
            // null means the copy failed with an IOException, and nothing is imported.
            if (cachedPath != null) {
                importOneProject(cachedPath);
                Log.i("CHL", "Cached file path {}" + cachedPath);
            } else {
                Log.i("CHL", "Writing failed {}");
            }
        }
    }
}
