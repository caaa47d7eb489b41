package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.common.StipaDisplay;
import lantedor.ba.data.Base;
import lantedor.ba.explore.FileExplore;
import lantedor.ba.explore.FileExploreEventListener;
import lantedor.ba.windows.SoundLevel;
import lantedor.ba.windows.TaskDefinition;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    final static public int BlUETOOTH_SETTINGS_REQUEST_CODE = 100;
    final static public int OPEN_DIRECTORY_REQUEST_CODE = 101;
    final static public int CHOOSE_DIRECTORY_REQUEST_CODE = 102;

    public static SoundLevel.SoundLevelType defaultSettingType = SoundLevel.SoundLevelType.Background;
    static private boolean oldDataBaseDisplayed = false;
    private final static int REQUEST_CODE_FOTO = 1;
    public boolean isLandscape;
    public Parameters myParameters = new Parameters();
    public StipaDisplay myStipaDisplay = new StipaDisplay();
    public final static String FILE_BROWSER_CACHE_DIR = "CertCache";
    private final String photoTmp = "photoTmp.jpg";
    private final String nameLang = "BA.Lang";
    private final String keyLang = "MyLang";
    private TaskDefinition taskDefinition;
    private float myDensity;
    private int myWidth;
    private int myHeight;
    private int screenHeight;
    private long lockerRefreshing;
    private boolean a;
    private SoundLevel mSoundLevel;
    private FileExplore fileExplore;
    private FileExploreEventListener fileExploreEventListener;
    private ViewAnimator viewAnimator;
    int spaceScrollHight = 0;
    private String workingFolder = "";
    private String relativePath = "";
    private String activeProjGuid = "";
    private SoundLevel.SoundLevelType activeSLType = null;
    private int activePositionIndex = 0;
    private int activeStipaIndex = 0;
    private boolean sourceIsStarted = false;
    private boolean firstLang = true;
    private long rssiLastReadTime = 0;
    private boolean lockOnDestroy = false;
    private Boolean lockAutoConnect1 = new Boolean(false);
    private Boolean lockAutoConnect2 = new Boolean(false);
    private boolean isRegistered = false;
    private boolean saveParameters = false;
    private boolean useArchive = false;
    private String projFiltrText = "";
    private boolean isBigSize = false;
    private String remindAboutImport = "";
    private boolean lockMsg = false;
    static final HashMap<String, Integer> connectionRSSIMap = new HashMap<>();
    private static AssManager aManager;
    private static double gZ = 0;
    private static double gD = 5;
    final ArrayList<String> connectionList = new ArrayList<>(); // actual connections
    final HashMap<String, String> splResultMap = new HashMap<>(); // spl results from devices
    final HashMap<String, String> leqResultMap = new HashMap<>(); // leq results from devices
    final HashMap<String, Long> connectionRefreshingMap = new HashMap<>(); // last refreshing results

    /**
     * Copies a file to a different location.
     *
     * @param source file to copy.
     * @param destination where to copy the file.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void copyFileUsingStream(File source, File destination) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of file, which ends the loop. The destination is overwritten,
            // not appended to.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            // Closing in finally releases both streams even when the copy fails. The output is
            // flushed before it is closed.
            if (input != null)
                input.close();
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    private String photoRelativeFolder(){
        // The folder name is appended directly, so relativePath must be empty or end with a
        // separator. The result ends with one, so file names can be appended.
        return relativePath + "photos" + File.separator;
    }

    private Base mBase (){
        return aManager.mBase();
    }

    /**
     * Switches to the opposite orientation and loads the matching layout: view_all for landscape,
     * p_view_all for portrait.
     */
    private void rotation() {
        lockOnDestroy = true; //avoid destroy
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = true;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.view_all);
        } else {
            isLandscape = false;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.p_view_all);
        }
    }

    public String GetWorkingFolder() {
        return workingFolder;
    }

    public String GetPhotoFolder() {
        return photoFolder();
    }

    public String Version() {
        // "0" is returned when the package info cannot be read.
        String version = "0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public boolean pointIsDecimalSeparator() {
        // Only Polish uses a comma as the decimal separator. GetMyLang must return a valid index
        // into Lang.
        return !Lang.values()[GetMyLang()].equals(Lang.pl);
    }

    @Override
    public void onBackPressed() {
        // If the current screen has its own back image, its click handler decides where Back goes.
        // Only screens without one offer to close the app.
        ImageView imageBack = null;
        RelativeLayout spaceTop = viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        if (spaceTop != null )
            imageBack = spaceTop.findViewById(R.id.imageBack);
        if(imageBack != null) {
            imageBack.callOnClick();
            return;
        }
        aManager.GetStartActivity().runOnUiThread(new Runnable() {			// run this block on UI thread
            public void run() {
                new AlertDialog.Builder(HomeActivity.this)
                        .setMessage(Labels.AreYouSureYouWantToCloseTheApplication)
                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The manager is static, so it is cleared after Close before the
                                // activity finishes.
                                aManager.Close();
                                aManager = null;
                                HomeActivity.this.finish();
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

    private void splash() {
        // The flag lives on the static manager and is set before the layout lookup. The splash
        // therefore appears at most once per manager, even when rotation reloads the layout, and
        // is never retried if the layout is missing.
        if(aManager.splashed) return;
        aManager.splashed = true;
        RelativeLayout spLayout = viewAnimator.getCurrentView().findViewById(R.id.splashLayout);
        if(spLayout == null) return;
        new Thread() {
            public void run() {
                try {
                    // show splash and wait 5 sec
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        public void run() {spLayout.setVisibility(View.VISIBLE);}
                    });
                    sleep(5000);
                    int time = 0;
                    // The first 5 s sleep only covers the splash. This loop polls every 500 ms
                    // until setParams yields a layout height. If none arrives, the forced value of
                    // 1 ends the loop on the twelfth pass, so the extra wait is about 6 s at most.
                    while(myHeight == 0){ // wait until the layout size is known
                        if(time > 10) myHeight = 1; // no more than 5 sec
                        setParams();
                        sleep(500);
                        time++;
                    }
                    // Skips the UI work if the app began closing during the wait, since the
                    // manager is being shut down.
                    if(aManager.IsClosing()) return;
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            spLayout.setVisibility(View.INVISIBLE);
                            // Version history is shown only once. The flag is stored through
                            // saveParameters so later starts skip it.
                            if(myParameters.versionHistory) return;
                            versionHistory();
                            myParameters.versionHistory = true;
                            saveParameters();
                        }
                    });
                } catch (Exception e) {
                    aManager.Exception(this, e);
                }
            }
            public String toString() {return "Splash Thread";};
        }.start();
    }

    /**
     * The order of these constants must not change, because a language is selected by its position
     * through values().
     */
    private enum Lang {en, de, it, pl, zh}
}
