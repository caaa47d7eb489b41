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
import android.app.Dialog;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.webkit.WebView;
import java.io.StringWriter;
import lantedor.ba.windows.SoundLevel.SoundLevelType;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.data.Project;
import lantedor.ba.windows.GalleryListAdapter;
import lantedor.ba.windows.PhotosContext;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.widget.EditText;
import java.util.UUID;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project.TaskType;
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.LabelsManager;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.explore.IFileExploreReturn;
import lantedor.ba.windows.BarChartView;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import java.util.List;
import android.view.MotionEvent;
import android.widget.ScrollView;
import lantedor.ba.common.IStringResult;
import lantedor.ba.data.stipa.StiResult;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.common.Time;
import lantedor.ba.windows.Import;
import lantedor.ba.windows.SystemListAdapter;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import java.util.Map;
import lantedor.ba.windows.SpinnerAdapter;
import android.view.ContextMenu;
import lantedor.ba.windows.MyWatcher;
import lantedor.ba.windows.ProjectListAdapter;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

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
                        setParams();
                        if(time > 10) myHeight = 1; // no more than 5 sec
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

	/**
	 * Shows the version history in a title-less dialog owned by the activity from aManager, so
	 * aManager must be set before this is called. Text from the VersionHistory.html resource comes
	 * first, then the entries built below.
	 */
	private void versionHistory() {
		final Dialog dialog = new Dialog(aManager.GetStartActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.version_history);

		WebView textView = ((WebView) dialog.findViewById(R.id.textMessage));

		ImageView buttonBack = (ImageView) dialog.findViewById(R.id.imageBack);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				return;
			}
		});

		// Fallback heading, kept only when the resource is missing or reading it throws. It is
		// built after the loop, so a failed read never leaves partial text behind.
		String vh = "<h2>BA Assistant</h2><br>";
		try {
			// Loaded through the class loader as a Java resource on the classpath, not through
			// Android assets.
			InputStream is = getClass().getClassLoader().getResourceAsStream("VersionHistory.html");
			if (is != null) {
				StringWriter writer = new StringWriter();
				byte[] buffer = new byte[1048576];
				int length = is.read(buffer);
				// Stops when read returns -1 at end of stream, and also on a 0-byte read.
				while (length > 0) {
					writer.write(new String(buffer, 0, length));
					length = is.read(buffer);
				}
				// Replaces the fallback heading entirely rather than appending to it.
				vh = writer.toString();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The entries are appended after the resource text and the method ends by closing body and
		// html, so the resource is expected to leave both open.
		vh += System.lineSeparator();
		vh += "<h2>" + Labels.AppTitle + "</h2>";
		vh += System.lineSeparator();
		vh += "<h3>" + Labels.VersionHistory + "</h3>";
		vh += System.lineSeparator();

		// Newest version first. Each block is a cite heading followed by a borderless table with
		// one top-aligned bullet row per label.
		vh += "<p><cite>&ensp;2.2.35</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_35_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_35_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		// The labels here are named h_2_2_27 while the heading reads 2.2.33, so match blocks by
		// the heading, not by the label name.
		vh += "<p><cite>&ensp;2.2.33</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_27_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.26</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_25 while the heading reads 2.2.26.
		vh += "<td>" + Labels.h_2_2_25_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_25_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_25_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.23</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_10 while the heading reads 2.2.23.
		vh += "<td>" + Labels.h_2_2_10_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_4 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.8</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.3</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_1 while the heading reads 2.2.3.
		vh += "<td>" + Labels.h_2_2_1_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_4 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.18</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_18_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.17</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_17_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_17_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.16</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_16_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.15</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_15_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_15_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.14</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_14_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_14_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "</body>";
		vh += System.lineSeparator();

		vh += "</html>";

		// The string is handed over as text/html decoded as UTF-8, so label text with non-ASCII
		// characters must stay UTF-8.
		textView.loadDataWithBaseURL("", vh, "text/html", "UTF-8", "");

		dialog.show();
	}

	/**
	 * Called to command the display to handle unexpected disconnection
	 * 
	 * @param message
	 * @param quiet
	 */
	public void Disconnected(String message, boolean quiet) {
		// Any exception is printed and swallowed, and the steps after the one that threw are
		// skipped.
		try {
			// The source is stopped before any UI change, so it is stopped even if the dialog or
			// icon update fails.
			aManager.StopSource(null);

			// With quiet set, only the dialog is suppressed. The source stop, connection index and
			// alert icon still happen.
			if (!quiet) {
				aManager.ShowDialog(Labels.Disconnected + " " + message, 12);
			}

			SetConnectioIndex();

			// Only the view currently shown by viewAnimator gets the alert icon. A view without
			// spaceTop or imageSystem is left unchanged.
			RelativeLayout spaceT = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
			if (spaceT != null) {
				final ImageView imSystem = (ImageView) spaceT.findViewById(R.id.imageSystem);
				if (imSystem != null) {
					// The icon change is posted to the UI thread whatever thread calls
					// Disconnected. An exception inside the Runnable happens later and is not
					// caught by the catch below.
					aManager.GetStartActivity().runOnUiThread(new Runnable() {
						public void run() {
							imSystem.setImageResource(R.drawable.system_alert);
							Drawable alertD = imSystem.getDrawable();
							if (alertD != null) {
								// The cast assumes system_alert yields an Animatable drawable. Any
								// other drawable type throws ClassCastException on the UI thread.
								Animatable anim = (Animatable) alertD;
								// An alert already animating is not restarted by a repeated
								// disconnect.
								if ((!anim.isRunning())) {
									anim.start();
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

	/**
	 * Called to command the display to open the System Window
	 * 
	 * @param projGUID
	 * @param type
	 * @param positionIndex
	 * @param lastSLTyp
	 */
	public void OpenSystemWindow(String projGUID, SoundLevelType type, int positionIndex, SoundLevelType lastSLTyp) {
		// Child 1 is shown before parameters are loaded and the window is filled. Unlike the other
		// Open methods, activeProjGuid is not updated here.
		viewAnimator.setDisplayedChild(1);

		loadParameters();

		// The 0 is passed in the same slot the sound level windows fill with 0 as the sub-index.
		fillSystemWindow(projGUID, type, positionIndex, 0, lastSLTyp);

		RefreshListView();
	}

	/**
	 * Called to command the display to open the Contribution window
	 * 
	 * @param projGUID
	 * @param sourcePositionIndex
	 */
	public void OpenContributionWindow(String projGUID, int sourcePositionIndex) {
		// activeProjGuid is set before the fill, so it already points at this project while
		// fillContributionWindow runs.
		viewAnimator.setDisplayedChild(11);

		this.activeProjGuid = projGUID;

		fillContributionWindow(projGUID, sourcePositionIndex);
	}

	/**
	 * Called to command the display to open the Contribution Impact Source window
	 * 
	 * @param projGUID
	 * @param positionIndex
	 */
	public void OpenContributionImpactSourceWindow(String projGUID, int positionIndex) {
		// With no stored impact-source levels at this position (sub-index 0) and a device
		// connected, the multi-connect window opens instead. Without a device, child 4 opens even
		// when it is empty. activeProjGuid changes only on the child 4 path.
		if (mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.ContributionImpactSource, positionIndex, 0) <= 0 && aManager.IsConnectedDevice()) {
			OpenMultiConnectSoundLevelWindow(projGUID, positionIndex, SoundLevelType.ContributionImpactSource);
		} else {
			viewAnimator.setDisplayedChild(4);

			this.activeProjGuid = projGUID;

			fillSoundLevelWindow(projGUID, positionIndex, 0, SoundLevelType.ContributionImpactSource);
		}
	}

	/**
	 * Called to command the display to open the Contribution Airborn Source window
	 * 
	 * @param projGUID
	 * @param positionIndex
	 */
	public void OpenContributionAirbornSourceWindow(String projGUID, int positionIndex) {
		// Same rule as the impact source: no stored airborne levels at this position plus a
		// connected device opens the multi-connect window, otherwise child 4 opens and
		// activeProjGuid is updated.
		if (mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.ContributionAirbornSource, positionIndex,
				0) <= 0 && aManager.IsConnectedDevice()) {
			OpenMultiConnectSoundLevelWindow(projGUID, positionIndex, SoundLevelType.ContributionAirbornSource);
		} else {
			viewAnimator.setDisplayedChild(4);

			this.activeProjGuid = projGUID;

			fillSoundLevelWindow(projGUID, positionIndex, 0, SoundLevelType.ContributionAirbornSource);
		}
	}


    /**
     * "--" while the connection-1 device has no entry in splResultMap yet.
     */
    public String GetCurrentLAS(){
        Object las = splResultMap.get(aManager.GetCurentDeviceConnection1Name());
        String activeDeviceResultText = las == null ? "--" : las.toString();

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
                        // Removing during the for-each is only safe because the loop stops
                        // straight after; continuing would throw ConcurrentModificationException.
                        connectionList.remove(cName);
                        break;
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
        startActivityForResult(cameraIntent, REQUEST_CODE_FOTO);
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
                    Log.e("OnClick", String.valueOf(e.getMessage()));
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

        menu.getItem(0).getSubMenu().getItem(1).setTitle(Labels.Search);
        menu.getItem(0).getSubMenu().getItem(1).setVisible(false);

        menu.getItem(0).getSubMenu().getItem(2).setTitle(Labels.AddPhoto);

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

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts, so cancelled pickers and the camera are ignored. REQUEST_CODE_FOTO is the
        // camera photo written to photoTmp.jpg, and 101 is the file picker.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_FOTO) {
                try {
                    // photoFolder() is concatenated directly, so it must end with a separator.
                    String photoFileName = photoFolder() + "photoTmp.jpg";
                    File f2 = new File(photoFileName);
                    // The temp file is rotated in place before it is copied or scaled, so both
                    // branches read the already-turned image. The returned path is the same one
                    // and is ignored.
                    getRightAngleImage(photoFileName);
                    String uuid = UUID.randomUUID().toString();
                    // If the camera wrote no temp file, nothing is stored or added to the project.
                    if (f2.exists()) {
                        photoFileName = photoFolder() + uuid + ".jpg";
                        // Without compression the rotated temp file is copied byte for byte under
                        // the uuid name.
                        if (!myParameters.compressPhotos) {
                            try (InputStream in = new FileInputStream(f2);
                                 OutputStream out = new FileOutputStream(new File(photoFileName))) {
                                byte[] buf = new byte[1024];
                                while (true) {
                                    int len = in.read(buf);
                                    if (len <= 0) {
                                        break;
                                    }
                                    out.write(buf, 0, len);
                                }
                            }
                        } else {
                            double scale;
                            Bitmap bmp = BitmapFactory.decodeFile(f2.getAbsolutePath());
                            // The bitmap is scaled so its width becomes 1200 for landscape or 900
                            // for portrait. For example, 4000x3000 gives scale 0.3 and 1200x900,
                            // and 3000x4000 gives 900/3000 = 0.3 and 900x1200. A narrower source
                            // gets a scale above 1 and is enlarged.
                            scale = 1200.0d / ((double) bmp.getWidth());
                            if (bmp.getWidth() < bmp.getHeight()) {
                                scale = 900.0d / ((double) bmp.getWidth());
                            }
                            OutputStream out = new FileOutputStream(new File(photoFileName));
                            // The image is written as JPEG at quality 80, whatever the source
                            // format was.
                            Bitmap.createScaledBitmap(bmp, (int) (((double) bmp.getWidth()) * scale), (int) (((double) bmp.getHeight()) * scale), true).compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                            out.close();
                        }
                        Project proj = mBase().GetProject(activeProjGuid);
                        // The same uuid names the file and is passed to AddPhoto. LocalPath holds
                        // only the folder.
                        Photo photo = proj.AddPhoto(uuid);
                        photo.LocalPath = photoFolder();
                        photo.Label = proj.GetPhotoName();
                        photo.Description = Labels.Note;
                        OpenPhotoGallery(activeProjGuid);
                        ShowPhotoDescription(photo, proj);
                    }
                } catch (Exception e) {
                    // Failures are only printed. If one happens before AddPhoto, no photo is
                    // recorded.
                    e.printStackTrace();
                }
            } else if (requestCode == 101) {
                try {
                    if (data == null) {
                        Log.i("CHL", "File uri not found {}");
                        return;
                    }
                    HomeActivity.CopyFileToAppDirTask copyFileToAppDirTask;
                    // A multi-selection arrives as ClipData and a single pick arrives via getData.
                    // Each Uri gets its own task, because an AsyncTask instance can execute only
                    // once. Each task shows its own progress dialog and imports its file
                    // separately.
                    if (data.getClipData() != null) {
                        for (int i2 = 0; i2 < data.getClipData().getItemCount(); i2++) {
                            Uri uri = data.getClipData().getItemAt(i2).getUri();

                            copyFileToAppDirTask = new HomeActivity.CopyFileToAppDirTask();
                            Uri[] uriArr = new Uri[]{uri};
                            copyFileToAppDirTask.execute(uriArr);

                        }
                        return;
                    }
                    Uri uri2 = data.getData();
                    copyFileToAppDirTask = new HomeActivity.CopyFileToAppDirTask();
                    Uri[] uriArr2 = new Uri[]{uri2};
                    copyFileToAppDirTask.execute(uriArr2);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private String getRightAngleImage(String photoPath) {
        try {
            int degree;
            // These are the EXIF orientation codes: 1 is normal, 3 is 180, 6 is 90 and 8 is 270
            // degrees, and 0 means undefined. Any other value falls back to 90.
            switch (new ExifInterface(photoPath).getAttributeInt("Orientation", 1)) {
                case 0:
                case 1:
                    degree = 0;
                    break;
                case 3:
                    degree = 180;
                    break;
                case 6:
                    degree = 90;
                    break;
                case 8:
                    degree = 270;
                    break;
                default:
                    degree = 90;
                    break;
            }
            return rotateImage(degree, photoPath);
        } catch (Exception e) {
            e.printStackTrace();
            return photoPath;
        }
    }

    private String rotateImage(int degree, String imagePath) {
        // Degree 0 (orientation 0 or 1) leaves the file untouched.
        if (degree <= 0) {
            return imagePath;
        }
        try {
            Bitmap b = BitmapFactory.decodeFile(imagePath);
            Matrix matrix = new Matrix();
            // Rotation is applied only when the decoded bitmap is wider than tall. An image that
            // is already portrait is re-encoded at quality 100 without turning.
            if (b.getWidth() > b.getHeight()) {
                matrix.setRotate((float) degree);
                b =  Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
            // The extension is taken after the last slash and then after the last dot, so
            // "photoTmp.jpg" gives "jpg". Only png, jpg and jpeg are compressed.
            String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            OutputStream os  = new FileOutputStream(imagePath);
            if (ext.equalsIgnoreCase("png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            } else if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
                b.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            os.flush();
            os.close();
            b.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    private String writeFileContent(Uri uri) throws IOException {
        // openInputStream may return null for a provider, and that case is treated like a failed
        // copy.
        InputStream sourceInputStream = getContentResolver().openInputStream(uri);
        if (sourceInputStream == null) {
            return null;
        }
        // The copy goes to CertCache under the app-specific external files folder. If that folder
        // cannot be created, null is returned and the stream is closed.
        File cacheDirectory = new File(getExternalFilesDir(null), "CertCache");
        boolean isFolderCreated = cacheDirectory.exists();
        if (!isFolderCreated) {
            isFolderCreated = cacheDirectory.mkdirs();
        }
        if (!isFolderCreated) {
            sourceInputStream.close();
            return null;
        }
        // getName keeps only the last path segment of the provider's display name, so "a/b/c.xml"
        // becomes "c.xml". A second file with the same name overwrites the earlier copy.
        String fileName = new File(getFileDisplayName(uri)).getName();
        String output = cacheDirectory.getAbsolutePath() + "/" + fileName;
        String cachePath = cacheDirectory.getCanonicalPath() + File.separator;
        // The separator is appended so that only files strictly inside CertCache pass. A sibling
        // folder such as "CertCacheX" fails, and so does the folder itself. An empty display name
        // gives ".../CertCache/", whose canonical form ".../CertCache" lacks the trailing
        // separator. A name of ".." resolves to the parent. Both cases return null, and no import
        // follows.
        if (!new File(output).getCanonicalPath().startsWith(cachePath)) {
            sourceInputStream.close();
            return null;
        }
        OutputStream outputStream = new FileOutputStream(output);

        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream. A count of 0 is also treated as the end.
        while (true) {
            int byteCount = sourceInputStream.read(buffer);
            if (byteCount > 0) {
                outputStream.write(buffer, 0, byteCount);
            } else {
                outputStream.flush();
                outputStream.close();
                sourceInputStream.close();
                return output;
            }
        }
    }

    /**
     * This returns the provider's "_display_name" for the Uri, or an empty string when the query
     * gives no cursor or no rows. The cursor is closed on both paths. On failure the close error
     * is attached as suppressed and the original is rethrown.
     */
    private String getFileDisplayName(Uri uri) {
        String displayName;
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {
                    displayName = returnCursor.getString(returnCursor.getColumnIndex("_display_name"));
                    Log.i("CHL", "Display Name {}" + displayName);
                } else {
                    displayName = "";
                }
            } catch (Throwable e) {
                try {
                    returnCursor.close();
                } catch (Throwable th) {
                    e.addSuppressed(th);
                }
                throw e;
            }
        } else {
            displayName = "";
        }
        if (returnCursor != null) {
            returnCursor.close();
        }
        return displayName;
    }

    /**
     * OK copies the edited label and note back into the Photo and reopens the gallery. Cancel
     * leaves the defaults set by the caller.
     */
    private void ShowPhotoDescription(final Photo photo, Project project) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(Labels.Photo);
        builder.setCancelable(false);
        View dialogView = inflater.inflate(R.layout.dialog_photo_descr, null);
        final EditText elText = (EditText) dialogView.findViewById(R.id.textName);
        elText.setText(photo.Label);
        final EditText eDescr = (EditText) dialogView.findViewById(R.id.textDescription);
        eDescr.setText(photo.Description);
        builder.setView(dialogView);
        builder.setPositiveButton(Labels.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                photo.Label = elText.getText().toString();
                photo.Description = eDescr.getText().toString();
                OpenPhotoGallery(activeProjGuid);
            }
        });
        builder.setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Only the last setCancelable call takes effect. The dialog can then be dismissed without
        // either button, and the photo keeps its default label and note.
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * This builds the contribution menu for a position. Items show ico_ok64 when IsDone reports
     * the step finished for posIndex, and ico_empty otherwise.
     */
    private void fillNavigationViewContribution(String projGuid, SoundLevelType activeSoundLevel, final int posIndex) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_measurement);
        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) this.viewAnimator.getCurrentView()).closeDrawers();
        Project proj = mBase().GetProject(projGuid);
        if (proj != null) {
            // The menu is cleared first so repeated calls rebuild it instead of stacking duplicate
            // entries.
            navigationView.getMenu().clear();
            Menu menu = navigationView.getMenu();
            SubMenu subMenu = menu.addSubMenu(Labels.Task_ + " " + proj.GetTaskName() + " " + Labels.ContributionTitle);
            MenuItem schedule = subMenu.add(Labels.Schedule);
            schedule.setIcon(R.drawable.ico_empty);
            schedule.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                // Returning false lets the click fall through to onNavigationItemSelected. The
                // Tasks item returns true, which consumes it.
                public boolean onMenuItemClick(MenuItem item) {
                    // This reads the field activeProjGuid at click time, not projGuid, so the
                    // window opens for whichever project is active then.
                    OpenProjTaskWindow(activeProjGuid);
                    return false;
                }
            });
            SubMenu impactNoise = menu.addSubMenu(Labels.ImpactNoise);
            MenuItem noise = impactNoise.add(Labels.SourceImpactSoundLevel);
            if (proj.IsDone(SoundLevelType.ContributionImpactSource, posIndex, 0)) {
                noise.setIcon(R.drawable.ico_ok64);
            } else {
                noise.setIcon(R.drawable.ico_empty);
            }
            // The active step's icon overrides the done or empty icon set just above. The overload
            // without activeSoundLevel shows no active marker.
            if (activeSoundLevel.compareTo(SoundLevelType.ContributionImpactSource) == 0) {
                noise.setIcon(R.drawable.ico_this64);
            }
            noise.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionImpactSourceWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            SubMenu aSub = menu.addSubMenu(Labels.Airborne);
            MenuItem source = aSub.add(Labels.ContributionSourceSoundLevel);
            if (proj.IsDone(SoundLevelType.ContributionAirbornSource, posIndex, 0)) {
                source.setIcon(R.drawable.ico_ok64);
            } else {
                source.setIcon(R.drawable.ico_empty);
            }
            if (activeSoundLevel.compareTo(SoundLevelType.ContributionAirbornSource) == 0) {
                source.setIcon(R.drawable.ico_this64);
            }
            source.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionAirbornSourceWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            MenuItem receiving = aSub.add(Labels.ContributionReceivingSoundLevel);
            MenuItem tasksItem;
            if (proj.IsDone(SoundLevelType.ContributionAirbornReceiving, posIndex, 0)) {
                receiving.setIcon(R.drawable.ico_ok64);
            } else {
                receiving.setIcon(R.drawable.ico_empty);
            }
            if (activeSoundLevel.compareTo(SoundLevelType.ContributionAirbornReceiving) == 0) {
                receiving.setIcon(R.drawable.ico_this64);
            }
            receiving.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionAirbornReceivingWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            tasksItem = menu.add(Labels.Tasks);
            tasksItem.setIcon(R.drawable.ico_tasks64);
            tasksItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    aManager.GetStartActivity().OpenHomeWindow();
                    return true;
                }
            });
        }
    }

    /**
     * This does the same for the task-contribution drawer, without marking an active step.
     */
    private void fillNavigationViewContribution(String projGuid, final int posIndex) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_proj_task_contr);
        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) this.viewAnimator.getCurrentView()).closeDrawers();
        Project proj = mBase().GetProject(projGuid);
        if (proj != null) {
            navigationView.getMenu().clear();
            Menu menu = navigationView.getMenu();
            SubMenu subMenu = menu.addSubMenu(Labels.Task_ + " " + proj.GetTaskName() + " " + Labels.ContributionTitle);
            MenuItem schedule = subMenu.add(Labels.Schedule);
            schedule.setIcon(R.drawable.ico_empty);
            schedule.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenProjTaskWindow(activeProjGuid);
                    return false;
                }
            });
            SubMenu impactNoise = menu.addSubMenu(Labels.ImpactNoise);
            MenuItem noise = impactNoise.add(Labels.SourceImpactSoundLevel);
            if (proj.IsDone(SoundLevelType.ContributionImpactSource, posIndex, 0)) {
                noise.setIcon(R.drawable.ico_ok64);
            } else {
                noise.setIcon(R.drawable.ico_empty);
            }
            noise.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionImpactSourceWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            SubMenu aSub = menu.addSubMenu(Labels.Airborne);
            MenuItem source = aSub.add(Labels.ContributionSourceSoundLevel);
            if (proj.IsDone(SoundLevelType.ContributionAirbornSource, posIndex, 0)) {
                source.setIcon(R.drawable.ico_ok64);
            } else {
                source.setIcon(R.drawable.ico_empty);
            }
            source.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionAirbornSourceWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            MenuItem receiving = aSub.add(Labels.ContributionReceivingSoundLevel);
            MenuItem tasksItem;
            if (proj.IsDone(SoundLevelType.ContributionAirbornReceiving, posIndex, 0)) {
                receiving.setIcon(R.drawable.ico_ok64);
            } else {
                receiving.setIcon(R.drawable.ico_empty);
            }
            receiving.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenContributionAirbornReceivingWindow(activeProjGuid, posIndex);
                    return false;
                }
            });
            tasksItem = menu.add(Labels.Tasks);
            tasksItem.setIcon(R.drawable.ico_tasks64);
            tasksItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    aManager.GetStartActivity().OpenHomeWindow();
                    return true;
                }
            });
        }
    }

    /**
     * The Tasks item is always appended last, after the type-specific entries.
     */
    private void fillNavigationViewStipa(final String projGUID, NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) this.viewAnimator.getCurrentView()).closeDrawers();
        Project proj = mBase().GetProject(projGUID);
        if (proj != null) {
            navigationView.getMenu().clear();
            Menu menu = navigationView.getMenu();
            SubMenu projMenu = menu.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());
            MenuItem projDefinition = projMenu.add(Labels.TaskSetup);
            projDefinition.setIcon(R.drawable.ico_ok64);
            projDefinition.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });
            // The project type is matched by full-name string. Types other than STIPA and
            // Distortion get only the setup entry and Tasks.
            if (proj.GetTypeFullName().compareTo(TaskType.STIPA.GetFullName()) == 0) {
                for (int mStiIndex = 0; mStiIndex < proj.GetStipaSourcePositionNumber(); mStiIndex++) {
                    // Labels are 1-based while indices stay 0-based, so source 0 is shown as "[1]"
                    // and point i maps to index i - 1.
                    SubMenu stipaMenu = menu.addSubMenu("[" + (mStiIndex + 1) + "]" + Labels.Calibration);
                    MenuItem calibration = stipaMenu.add(Labels.AllArea);
                    if (proj.IsDone(SoundLevelType.Calibration, 0, mStiIndex)) {
                        calibration.setIcon(R.drawable.ico_ok64);
                    } else {
                        calibration.setIcon(R.drawable.ico_empty);
                    }
                    // These final copies are needed because the anonymous listeners cannot capture
                    // the changing loop variables.
                    final int finalI = mStiIndex;
                    calibration.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenCalibrationWindow(finalI, projGUID);
                            return false;
                        }
                    });
                    SubMenu measurementPoints = menu.addSubMenu("[" + (mStiIndex + 1) + "]" + Labels.MeasurementPoints);
                    int i = 1;
                    while (i <= proj.GetStipaPointsNumber(mStiIndex)) {
                        MenuItem point = measurementPoints.add(Labels.StipaTitle + " " + i);
                        final int pointIndex = i - 1;
                        // Point index comes before source index here. Calibration instead passes 0
                        // for the point and mStiIndex for the source.
                        if (proj.IsDone(SoundLevelType.Stipa, pointIndex, finalI)) {
                            point.setIcon(R.drawable.ico_ok64);
                        } else {
                            point.setIcon(R.drawable.ico_empty);
                        }
                        // A disabled point shows not_use even when done, yet remains clickable.
                        if (!proj.IsEnableStipaPoint(pointIndex, finalI)) {
                            point.setIcon(R.drawable.not_use);
                        }
                        point.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                OpenSTIPAWindow(projGUID, pointIndex, finalI);
                                return false;
                            }
                        });
                        i++;
                    }
                }
            } else if (proj.GetTypeFullName().compareTo(TaskType.Distortion.GetFullName()) == 0) {
                SubMenu stipaMenu = menu.addSubMenu(Labels.MeasurementPoints);
                for (int i = 1; i <= proj.GetDistortionPointsNumber(); i++) {
                    MenuItem point = stipaMenu.add(Labels.DistortionTitle + " " + i);
                    final int index = i - 1;
                    if (proj.IsDone(SoundLevelType.Distortion, index, 0)) {
                        point.setIcon(R.drawable.ico_ok64);
                    } else {
                        point.setIcon(R.drawable.ico_empty);
                    }
                    if (!proj.IsEnableDistortionPoint(index)) {
                        point.setIcon(R.drawable.not_use);
                    }
                    point.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenDistortionWindow(projGUID, index);
                            return false;
                        }
                    });
                }
            }
            MenuItem tasksItem = menu.add(Labels.Tasks);
            tasksItem.setIcon(R.drawable.ico_tasks64);
            tasksItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    aManager.GetStartActivity().OpenHomeWindow();
                    return true;
                }
            });
        }
    }

    /**
     * Test-and-set guard. The first call after construction or after ClearRegistred() returns
     * false and sets the flag. Every later call returns true until the flag is cleared again.
     */
    public boolean IsRegistred() {

        if (!isRegistered) {

            isRegistered = true;
            return false;

        } else return true;

    }

    /**
     * Re-arms the guard, so the next IsRegistred() call returns false once more.
     */
    public void ClearRegistred() {
        isRegistered = false;
    }

    /**
     * Builds the menu with one submenu per source position. The current child of viewAnimator must
     * be a DrawerLayout, or the cast below throws ClassCastException.
     */
    private void fillNavigationViewISO16283(final String projGUID, NavigationView navigationView) {

        // Items whose handler returns false also reach this listener. Items whose handler returns
        // true are consumed and do not.
        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        // If no project matches the GUID, the method returns without clearing, so the previous
        // menu stays visible.
        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            // Cleared before rebuilding so that repeated calls do not append duplicate items.
            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();


            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());


            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // Uses activeProjGuid rather than the projGUID parameter.
                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    // Returning false lets the click also reach onNavigationItemSelected.
                    return false;
                }
            });

            // One submenu per source position. A count of zero or less adds none, and the menu
            // goes straight to the Receiving submenu.
            for (int i = 0; i < proj.GetSourcePositionNumber(); i++) {

                // Labels count from 1 while indices count from 0. With 3 positions the labels end
                // in 1, 2 and 3, and the handlers get indices 0, 1 and 2.
                SubMenu topChannelMenu_2 = m.addSubMenu(Labels.SourcePosition + " " + (i + 1));

                MenuItem spl;
                if (!proj.IsImpact()) {
                    spl = topChannelMenu_2.add(Labels.SourceSoundLevel);
                    if (proj.IsDone(SoundLevel.SoundLevelType.Source, i, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Each handler needs its own final copy of the loop index. Otherwise it could
                    // not capture i.
                    final int fi = i;
                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            OpenSourceSoundLevelWindow(activeProjGuid, fi);
                            return false;
                        }
                    });

                    // spl now points at the receiving item, so the icon and handler below apply to
                    // it. Impact projects get no source item, only the impact variant.
                    spl = topChannelMenu_2.add(Labels.ReceivingSoundLevel);
                } else {
                    spl = topChannelMenu_2.add(Labels.ReceivingImpactSoundLevel);
                }

                // Runs for both branches above, on whichever receiving item spl holds.
                if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, i, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                final int fi_1 = i;
                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReceivingSoundLevelWindow(activeProjGuid, fi_1);
                        return false;
                    }
                });
            }

            SubMenu topChannelMenu_3 = m.addSubMenu(Labels.Receiving);

            MenuItem spl3 = topChannelMenu_3.add(Labels.ReverberationTime);
            if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                spl3.setIcon(R.drawable.ico_ok64);
            } else spl3.setIcon(R.drawable.ico_empty);

            spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Captures the projGUID parameter, unlike the items that read activeProjGuid
                    // at click time.
                    OpenRT60Window(projGUID);
                    return false;
                }
            });

            spl3 = topChannelMenu_3.add(Labels.Background);
            if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                spl3.setIcon(R.drawable.ico_ok64);
            } else spl3.setIcon(R.drawable.ico_empty);

            spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenBackgroundSoundLevelWindow(projGUID);
                    return false;
                }
            });

            // The report entry appears only when the whole project is Done. It goes at the top
            // level, after the submenus, with no icon.
            if(proj.IsDone() == Project.ProjectStatus.Done)
            {
                m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReport(activeProjGuid);
                        return false;
                    }
                });
            }

            MenuItem tasksMenu = m.add(Labels.Tasks);
            tasksMenu.setIcon(R.drawable.ico_tasks64);

            tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenHomeWindow();
                    // Returns true to consume the click, so onNavigationItemSelected is not called
                    // for this item.
                    return true;
                }
            });
        }
    }

    // for Stipa
    private void fillNavigationViewStipa(final String projGUID, int position) {

        // Looks up the measurement drawer inside the current view of viewAnimator. That view must
        // contain R.id.nav_view_measurement.
        NavigationView navigationView = viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement);

        navigationView.setNavigationItemSelectedListener(this);
        fillNavigationViewStipa(projGUID, navigationView);
    }

    /**
     * Single-position menu with no highlighted item. Unlike the other builders, it does not close
     * the drawers, and it uses the NavigationView it is given.
     */
    private void fillNavigationView(final String projGUID, NavigationView navigationView) {

        navigationView.setNavigationItemSelectedListener(this);

        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());

            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            if (!proj.IsImpact()) {
                MenuItem spl = topChannelMenu.add(Labels.SourceSoundLevel);
                if (proj.IsDone(SoundLevel.SoundLevelType.Source, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenSourceSoundLevelWindow(activeProjGuid, 0);
                        return false;
                    }
                });
            }
            MenuItem spl;
            if (proj.IsImpact()) {
                spl = topChannelMenu.add(Labels.ReceivingImpactSoundLevel);
            } else {
                spl = topChannelMenu.add(Labels.ReceivingSoundLevel);
            }

            if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);
            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenReceivingSoundLevelWindow(activeProjGuid, 0);
                    return false;
                }
            });

            spl = topChannelMenu.add(Labels.ReverberationTime);
            if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);

            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenRT60Window(projGUID);
                    return false;
                }
            });

            spl = topChannelMenu.add(Labels.Background);
            if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);

            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenBackgroundSoundLevelWindow(projGUID);
                    return false;
                }
            });

            if(proj.IsDone() == Project.ProjectStatus.Done)
            {
                m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReport(activeProjGuid);
                        return false;
                    }
                });
            }

            MenuItem tasksMenu = m.add(Labels.Tasks);
            tasksMenu.setIcon(R.drawable.ico_tasks64);

            tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenHomeWindow();
                    return true;
                }
            });
        }
    }

    /**
     * Like the ISO16283 menu, but marks the item for the given type, and for Source and Receiving
     * also the given position, with the "this" icon. Reverberation-time task types get a reduced
     * menu instead.
     */
    private void fillNavigationView(final String projGUID, SoundLevel.SoundLevelType active, int sourcePos) {

        NavigationView navigationView = (NavigationView) (viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement));

        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        Project proj =  mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());

            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            // The two reverberation-time task types are matched by full name with compareTo == 0,
            // which means exact string equality. This branch adds no report item and no background
            // item.
            if (proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                MenuItem spl3 = topChannelMenu.add(Labels.ReverberationTime);
                // Always marked as the current item, whatever active is and whatever its done
                // state.
                spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });

            } else {

                for (int i = 0; i < proj.GetSourcePositionNumber(); i++) {
                    SubMenu topChannelMenu_2 = m.addSubMenu(Labels.SourcePosition + " " + (i + 1));

                    if (!proj.IsImpact()) {
                        MenuItem spl = topChannelMenu_2.add(Labels.SourceSoundLevel);
                        if (proj.IsDone(SoundLevel.SoundLevelType.Source, i, 0)) {
                            spl.setIcon(R.drawable.ico_ok64);
                        } else spl.setIcon(R.drawable.ico_empty);

                        // Must run after the done/empty choice so that the "this" icon replaces
                        // it.
                        if (active == SoundLevel.SoundLevelType.Source && i == sourcePos)
                            spl.setIcon(R.drawable.ico_this64);
                        final int fi = i;
                        spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                OpenSourceSoundLevelWindow(activeProjGuid, fi);
                                return false;
                            }
                        });
                    }

                    MenuItem spl;

                    if (proj.IsImpact()) {
                        spl = topChannelMenu_2.add(Labels.ReceivingImpactSoundLevel);
                    } else {
                        spl = topChannelMenu_2.add(Labels.ReceivingSoundLevel);
                    }

                    if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, i, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Uses the same position index as the source item, so only the receiving item
                    // under the active position is marked.
                    if (active == SoundLevel.SoundLevelType.Receiving && i == sourcePos)
                        spl.setIcon(R.drawable.ico_this64);
                    final int fi_1 = i;
                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReceivingSoundLevelWindow(activeProjGuid, fi_1);
                            return false;
                        }
                    });
                }

                SubMenu topChannelMenu_3 = m.addSubMenu(Labels.Receiving);

                MenuItem spl3 = topChannelMenu_3.add(Labels.ReverberationTime);
                if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                    spl3.setIcon(R.drawable.ico_ok64);
                } else spl3.setIcon(R.drawable.ico_empty);

                // Reverberation time and background are per project, so they are marked whenever
                // the type matches, regardless of sourcePos.
                if (active == SoundLevel.SoundLevelType.ReverberationTime) spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                spl3 = topChannelMenu_3.add(Labels.Background);
                if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                    spl3.setIcon(R.drawable.ico_ok64);
                } else spl3.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.Background) spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenBackgroundSoundLevelWindow(projGUID);
                        return false;
                    }
                });

                if(proj.IsDone() == Project.ProjectStatus.Done)
                {
                    m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReport(activeProjGuid);
                            return false;
                        }
                    });
                }

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Single-position version of the menu above. Source and receiving use position 0, and the item
     * for the active type gets the "this" icon.
     */
    private void fillNavigationView(final String projGUID, SoundLevel.SoundLevelType active) {

        NavigationView navigationView = viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement);

        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());


            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            if (proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                MenuItem spl3 = topChannelMenu.add(Labels.ReverberationTime);
                spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            } else {

                if (!proj.IsImpact()) {
                    MenuItem spl = topChannelMenu.add(Labels.SourceSoundLevel);
                    if (proj.IsDone(SoundLevel.SoundLevelType.Source, 0, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Overrides the done/empty icon that was just set, so it must stay after that
                    // choice.
                    if (active == SoundLevel.SoundLevelType.Source) spl.setIcon(R.drawable.ico_this64);

                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            OpenSourceSoundLevelWindow(activeProjGuid, 0);


                            return false;
                        }
                    });
                }

                MenuItem spl;
                if (proj.IsImpact()) {
                    spl = topChannelMenu.add(Labels.ReceivingImpactSoundLevel);
                } else {
                    spl = topChannelMenu.add(Labels.ReceivingSoundLevel);
                }

                if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);
                if (active == SoundLevel.SoundLevelType.Receiving) spl.setIcon(R.drawable.ico_this64);
                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReceivingSoundLevelWindow(activeProjGuid, 0);
                        return false;
                    }
                });


                spl = topChannelMenu.add(Labels.ReverberationTime);
                if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.ReverberationTime) spl.setIcon(R.drawable.ico_this64);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        OpenRT60Window(projGUID);


                        return false;
                    }
                });

                spl = topChannelMenu.add(Labels.Background);
                if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.Background) spl.setIcon(R.drawable.ico_this64);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenBackgroundSoundLevelWindow(projGUID);
                        return false;
                    }
                });


                if(proj.IsDone() == Project.ProjectStatus.Done)
                {
                    m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReport(activeProjGuid);
                            return false;
                        }
                    });
                }

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            }
        }
    }


	private void fillMultiConnectSoundLevelWindow(String projGUID, int positionIndex, SoundLevel.SoundLevelType type, SoundLevel.SoundLevelType type2) {

		// A new SoundLevel replaces mSoundLevel on every call.
		mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, type, positionIndex, 0);
		Project proj = mSoundLevel.FillMultiConnect(projGUID, splResultMap, leqResultMap, type2);
		RelativeLayout spaceTop = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
		ImageView imNavigation = (ImageView) spaceTop.findViewById(R.id.imageNavigation);
		imNavigation.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Assumes the current child of viewAnimator is the DrawerLayout.
				DrawerLayout drawer = (DrawerLayout) viewAnimator.getCurrentView();
				drawer.openDrawer(Gravity.LEFT);
			}
		});

		// With more than one source position, the overload taking positionIndex is used.
		if (proj.GetSourcePositionNumber() > 1) {
			fillNavigationView(projGUID, type2, positionIndex);
		} else {
			fillNavigationView(projGUID, type2);
		}

	}

	private void setLayoutParams(final LayoutParams lp, final RelativeLayout rl) {
		rl.setLayoutParams(lp);
	}

	protected void onStop() {
		try {
			super.onStop();



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onResume() {
		try {
			super.onResume();



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finish() {
		super.finish();
	}

	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
	}

	protected void onDestroy() {
		try {
			super.onDestroy();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onPause() {
		try {
			super.onPause();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			lockOnDestroy = false;

			// requestWindowFeature must run before setContentView; Android throws once content is
			// set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			// Keeps the screen on, and turns it on, while this activity is shown.
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Orientation is read once, then locked, so the layout picked here (p_view_all or
			// view_all) stays for the activity's lifetime.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				isLandscape = false;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setContentView(R.layout.p_view_all);

			} else {
				isLandscape = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setContentView(R.layout.view_all);

			}
			viewAnimator = (ViewAnimator) findViewById(R.id.ViewAnimator);
			// If getExternalFilesDir returns null, the exception lands in the outer catch and the
			// rest of onCreate is skipped.
			workingFolder = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
			workingFolder = workingFolder + Version() + File.separator;
			// Keeps the last five path segments. For
			// "/storage/emulated/0/Android/data/lantedor.ba/files/V/", split drops the trailing
			// empty piece and relativePath becomes "Android/data/lantedor.ba/files/V", with no
			// trailing separator. With five or fewer segments, relativePath keeps its previous
			// value.
			final String[] tab = workingFolder.split("/");
			if (tab.length > 5)
				relativePath = tab[tab.length - 5] + File.separator + tab[tab.length - 4] + File.separator + tab[tab.length - 3]
						+ File.separator + tab[tab.length - 2] + File.separator + tab[tab.length - 1];

			// aManager is static, so it outlives this activity instance. Only the first creation
			// loads the labels, shows child 2 and the projects window. Any later creation
			// re-registers this activity as the start activity and shows child 1, the system
			// window.
			if (aManager == null) {
				aManager = new AssManager(this);

				loadParameters();

				try {
					LabelsManager labelsManager = new LabelsManager(workingFolder);
					labelsManager.CheckLabels();
					// GetMyLang() indexes the Lang enum, so it must be 0..4 and the constant order
					// must not change. Reordering remaps languages. An index outside the range
					// lands in the catch below, leaving labels unloaded and TranslateTypes
					// skipped.
					labelsManager.ReloadLabelsFromFile(Lang.values()[GetMyLang()].name());
					aManager.TranslateTypes();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				viewAnimator.setDisplayedChild(2);
				fillProjectsWindow();
			} else {
				loadParameters();
				aManager.SetStartActivity(this);
				viewAnimator.setDisplayedChild(1);
				fillSystemWindow("*", null, 0, 0, null);
			}


			// SoundLevel is built off the UI thread. Until run() finishes, mSoundLevel holds its
			// previous value or null.
			new java.lang.Thread() {
				public void run() {

					try {
						super.run();


						mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, SoundLevel.SoundLevelType.Source, 0, 0);


					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();


			// The splash and the delayed projects window run only once per aManager lifetime, not
			// on every recreation.
			if (aManager.splashed) {
				return;
			}

			splash();
			// Wait 1000 ms after the splash, then open the projects window.
			new java.lang.Thread() {
				public void run() {

					try {
						super.run();
						sleep(1000);

						OpenProjectsWindow();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Toggles the table height, using the view's tag to hold the other height. The first call
	 * stores the full height and shrinks to a fifth, e.g. 500 → 100. Later calls swap the current
	 * and stored heights. The tag must stay an Integer or the cast below throws.
	 */
	private void changeHeight(TableLayout tableBack, ImageView imageDown) {
		ViewGroup.LayoutParams att = tableBack.getLayoutParams();
		if (tableBack.getTag() == null) {
			tableBack.setTag(att.height);
			att.height /= 5;
			tableBack.setLayoutParams(att);
			imageDown.setImageResource(R.drawable.w_down);
		} else {
			int tmp = att.height;
			att.height = (Integer) tableBack.getTag();
			tableBack.setTag(tmp);
			tableBack.setLayoutParams(att);
			if (att.height > tmp)
				imageDown.setImageResource(R.drawable.w_down);
			else
				imageDown.setImageResource(R.drawable.w_up);

		}
	}

	private void editSourceLabel(final Project proj, final int index) {
		try {
			final Activity activity = aManager.GetStartActivity();
			LayoutInflater li = LayoutInflater.from(activity);
			View promptsView = li.inflate(R.layout.input_dialog, null);
			final EditText editText = (EditText) promptsView
					.findViewById(R.id.editText1);
			editText.setText(proj.GetStipaSourceNameForUser(index));

			new AlertDialog.Builder(aManager.GetStartActivity())
					.setView(promptsView)
					.setMessage(Labels.EditSourceName)
					.setPositiveButton(Labels.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										String txt = editText.getText().toString();
										// Argument order here is (index, text). The point setters
										// take the text first.
										proj.SetStipaSourceNameForUser(index,
												txt);
										OpenProjTaskWindow(activeProjGuid);
									} catch (Exception e) {
									}
								}
							}).setNegativeButton(Labels.Cancel, null).show();

		} catch (Exception e) {
		}

	}

	private void editPointLabel(final Project proj, final int index) {
		try {
			final Activity activity = aManager.GetStartActivity();
			LayoutInflater li = LayoutInflater.from(activity);
			View promptsView = li.inflate(R.layout.input_dialog, null);
			final EditText editText = (EditText) promptsView
					.findViewById(R.id.editText1);

			editText.setText(proj.GetDistortionPointNameForUser(index));




			new AlertDialog.Builder(aManager.GetStartActivity())
					.setView(promptsView)
					.setMessage(Labels.EditPointName)
					.setPositiveButton(Labels.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										String txt = editText.getText().toString();
										proj.SetDistortionPointNameForUser(
												txt, index);
										OpenProjTaskWindow(activeProjGuid);
									} catch (Exception e) {
									}
								}
							}).setNegativeButton(Labels.Cancel, null).show();

		} catch (Exception e) {
		}

	}

	private void editPointLabel(final Project proj, final int pointIndex, final int stipaIndex) {
		try {
			final Activity activity = aManager.GetStartActivity();
			LayoutInflater li = LayoutInflater.from(activity);
			View promptsView = li.inflate(R.layout.input_dialog, null);
			final EditText editText = (EditText) promptsView
					.findViewById(R.id.editText1);
			editText.setText(proj.GetStipaPointNameForUser(pointIndex, stipaIndex));
			new AlertDialog.Builder(aManager.GetStartActivity())
					.setView(promptsView)
					.setMessage(Labels.EditPointName)
					.setPositiveButton(Labels.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										String txt = editText.getText().toString();
										proj.SetStipaPointNameForUser(txt, pointIndex, stipaIndex);
										// This overload saves the project before reopening the
										// task window. The two-argument overloads do not call
										// SaveData. All three swallow exceptions silently, so a
										// failed rename leaves no trace.
										aManager.SaveData(proj);
										OpenProjTaskWindow(activeProjGuid);
									} catch (Exception e) {
									}
								}
							}).setNegativeButton(Labels.Cancel, null).show();

		} catch (Exception e) {
		}

	}

	private void fillContributionWindow(final String projGUID, final int sourcePositionIndex) {
		activeProjGuid = projGUID;
		RelativeLayout spaceTop = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
		ImageView imBack = (ImageView) spaceTop.findViewById(R.id.imageBack);

		imBack.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				OpenProjTaskWindow(projGUID);
			}
		});
		TextView title = (TextView) spaceTop.findViewById(R.id.textView);
		Project proj = mBase().GetProject(projGUID);
		if (proj != null) {


			title.setText(proj.GetTaskName() + " " + Labels.ContributionTitle);


		} else {
			title.setText("");
		}
		final ImageView imSystem = (ImageView) spaceTop.findViewById(R.id.imageSystem);

		imSystem.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				aManager.GetStartActivity().OpenSystemWindow(projGUID, SoundLevel.SoundLevelType.ContributionImpactSource, sourcePositionIndex, null);
			}
		});
		SetConnectioIndex();
		// Icon changes are posted to the start activity's UI thread. The alert drawable is cast to
		// Animatable and started only if it is not already running.
		if (!aManager.IsConnectedDevice()) {

			aManager.GetStartActivity().runOnUiThread(new Runnable() {
				public void run() {

					imSystem.setImageResource(R.drawable.system_alert);
					Drawable dr = imSystem.getDrawable();
					if (dr != null) {
						Animatable aobj = (Animatable) dr;
						if (!aobj.isRunning())
							aobj.start();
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
		ImageView imNavigation = (ImageView) spaceTop.findViewById(R.id.imageNavigation);

		imNavigation.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				DrawerLayout drawer = (DrawerLayout) viewAnimator.getCurrentView();


				drawer.openDrawer(Gravity.LEFT);
			}
		});


		fillNavigationViewContribution(projGUID, sourcePositionIndex);

		RelativeLayout rlSourceImpact = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle1);
		rlSourceImpact.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				OpenContributionImpactSourceWindow(projGUID, sourcePositionIndex);
			}
		});
		setDone(rlSourceImpact, proj.IsDone(SoundLevel.SoundLevelType.ContributionImpactSource, sourcePositionIndex, 0));
		TextView sd = (TextView) rlSourceImpact.findViewById(R.id.sourceTV);
		sd.setText(Labels.SourceImpactSoundLevel);
		TextView tvPanelTitle1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.panelTitle1);
		tvPanelTitle1.setText(Labels.ImpactNoise);

		TextView tvPanelTitle2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.panelTitle2);
		tvPanelTitle2.setText(Labels.Airborne);

		RelativeLayout rlSourceAirborne = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle2);
		rlSourceAirborne.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				OpenContributionAirbornSourceWindow(projGUID, sourcePositionIndex);
			}
		});
		setDone(rlSourceAirborne, proj.IsDone(SoundLevel.SoundLevelType.ContributionAirbornSource, sourcePositionIndex, 0));
		TextView as = (TextView) rlSourceAirborne.findViewById(R.id.sourceAirborneTV);
		as.setText(Labels.ContributionSourceSoundLevel);

		RelativeLayout rlReceivingAirborne = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle3);
		rlReceivingAirborne.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				OpenContributionAirbornReceivingWindow(projGUID, sourcePositionIndex);
			}
		});
		setDone(rlReceivingAirborne, proj.IsDone(SoundLevel.SoundLevelType.ContributionAirbornReceiving, sourcePositionIndex, 0));
		TextView ar = (TextView) rlReceivingAirborne.findViewById(R.id.receivingAirborneTV);
		ar.setText(Labels.ContributionReceivingSoundLevel);


		RelativeLayout rightSpaceLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
		ImageView imageOK = (ImageView) rightSpaceLayout.findViewById(R.id.imageOK);
		TextView tvOK = (TextView) rightSpaceLayout.findViewById(R.id.textOK);
		tvOK.setText(Labels.Ok);
		RelativeLayout okPlaceHolder = (RelativeLayout) rightSpaceLayout.findViewById(R.id.pOk);
		okPlaceHolder.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				try {


					OpenProjTaskWindow(projGUID);
				} catch (Exception e) {
					Log.e("Save", String.valueOf(e.getMessage()));
				}
			}
		});

		Excel excel = new Excel(null, "", proj.GetNormFullName(), proj.GetTypeFullName(), myParameters.excelWithMacro);
		SoundLevelResult result = new SoundLevelResult();

		RelativeLayout wykres = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.wykres);
		LayoutParams layoutParams = wykres.getLayoutParams();
		// When the difference can be calculated, the chart gets a fixed height. It is hidden by
		// zero height otherwise.
		if (excel.CalculateContributionDifference(proj, sourcePositionIndex, result)) {
			LayoutParams rlParams = wykres.getLayoutParams();
			rlParams.height = (int) getResources().getDimension(R.dimen.graphHeight);
			setLayoutParams(rlParams, wykres);

			BarChartView mBarChartView = new BarChartView(aManager, SoundLevel.SoundLevelType.Background);
			mBarChartView.useMaxStyle = true;

			wykres.addView(mBarChartView);
			DoubleArray ds = new DoubleArray();
			DoubleArray ref = new DoubleArray();
			// 21 bands, each compared against a constant reference of 10. Bands whose value is
			// below 10 get the ContributionTitle label. The rest stay blank.
			ds.Size = 21;
			ref.Size = 21;
			String[] ts = new String[21];
			for (int i = 0; i < ds.Size; i++) {
				ds.Array[i] = result.GetVal(i);
				ref.Array[i] = 10;
				if (ds.Array[i] < 10)
					ts[i] = Labels.ContributionTitle;
				else
					ts[i] = "";

			}
			// Both arrays are passed through CheckTableSize before being handed to the chart.
			proj.CheckTableSize(ds);
			proj.CheckTableSize(ref);
			mBarChartView.SetData(ds, ts);
			mBarChartView.SetReferensData(ref);
			mBarChartView.repaint();
		} else {
			layoutParams.height = 0;
			setLayoutParams(layoutParams, wykres);
		}
	}

	/**
	 * True if either RT60 or background data exists. The initial true values are always
	 * overwritten.
	 */
	private boolean checkImport(Project proj) {
		boolean foundRT = true;
		boolean foundBack = true;
		foundRT = aManager.mBase().GetRT60(proj) != null;
		foundBack = aManager.mBase().GetBackground(proj) != null;
		return foundRT || foundBack;
	}

	private void customReport(final String projGUID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(aManager
				.GetStartActivity());
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
		LayoutParams rlParams;
		builder.setTitle(Labels.ModyfiReportTemplate);
		builder.setCancelable(false);

		final View view = inflater.inflate(R.layout.dialog_report_type, null);
		RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
		final RadioButton radioButton = (RadioButton) view
				.findViewById(R.id.radioButtonR);
		radioButton.setChecked(myParameters.useR);
		final RadioButton radioButton2 = (RadioButton) view
				.findViewById(R.id.radioButtonD);
		radioButton2.setChecked(!myParameters.useR);
		// Only the first button has a listener, and useR simply follows its checked state. Both
		// dialog buttons pass the useR value current at click time.
		radioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
												 boolean isChecked) {
						myParameters.useR = isChecked;

					}
				});

		final CheckBox chbox = (CheckBox) view.findViewById(R.id.checkBox);
		chbox.setVisibility(View.INVISIBLE);
		LinearLayout storeLayout = (LinearLayout) view.findViewById(R.id.storeLayout);
		rlParams = storeLayout.getLayoutParams();
		rlParams.height = 0;
		storeLayout.setLayoutParams(rlParams);
		Project proj = mBase().GetProject(projGUID);
		// Fac and ImpRub projects offer only the first option. STIPA projects also hide that one
		// and collapse the whole group to zero height.
		if ((proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName())) == 0 ||
				(proj.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName())) == 0) {

			radioButton.setVisibility(View.VISIBLE);
			radioButton2.setVisibility(View.INVISIBLE);
		} else {
			radioButton.setVisibility(View.VISIBLE);
			radioButton2.setVisibility(View.VISIBLE);
		}
		if (proj.IsStipaProj(true)) {
			radioButton.setVisibility(View.INVISIBLE);
			radioButton2.setVisibility(View.INVISIBLE);
			rlParams = group.getLayoutParams();
			rlParams.height = 0;
			group.setLayoutParams(rlParams);

		}

		if ((proj.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName())) == 0) {
			radioButton.setText(Labels.NormalizedImpactLevel);
			radioButton2.setText(Labels.StandardizedImpactLevel);
		} else if ((proj.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName())) == 0) {
			radioButton.setText(Labels.MaxImpactLevel);
		} else if ((proj.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName())) == 0) {
			radioButton.setText(Labels.ApparentSoundReductionForFacade);
		} else {
			radioButton.setText(Labels.ApparentSoundReduction);
			radioButton2.setText(Labels.StandardizedLevelDifference);
		}

		builder.setView(view);

		builder.setPositiveButton(Labels.CustomiseReportTemplatre,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						customiseReportTemplate(projGUID, myParameters.useR);

					}
				});

		builder.setNegativeButton(Labels.RestoreToDefault,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreReportTemplate(projGUID, myParameters.useR);
					}
				});
		builder.setCancelable(true);
		builder.create();
		builder.show();

	}

	public String formatDouble(double toFormat, String format) {
		// These two exact values print as "--" instead of a number. Values that are merely close
		// to them are formatted normally.
		if (toFormat == -100.0)
			return "--";
		if (toFormat == -122.88)
			return "--";
		// Adds 1e-10 before formatting so a value lying a hair under a rounding boundary rounds as
		// if it sat on it. The nudge is far smaller than any printed digit. The separator is then
		// forced to ',' or '.' by pointIsDecimalSeparator(), whatever String.format produced. Any
		// grouping separators in the format are swapped too.
		String tmp = String.format(format, (toFormat + 0.0000000001));
		if (!pointIsDecimalSeparator())
			tmp = tmp.replace(".", ",");
		else
			tmp = tmp.replace(",", ".");
		return tmp;
	}

	private void restoreReportTemplate(String projGUID, boolean useR) {
		Project proj = mBase().GetProject(projGUID);
		Excel.RestoreTemplate(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(),
				proj.GetNormFullName(), proj.GetTypeFullName(), useR, myParameters.excelWithMacro);
		aManager.ShowDialog(Labels.TemplateHasBeenRestored);
	}

	private void customiseReportTemplate(final String projGUID, final boolean useR) {
		fileExplore = new FileExplore();
		fileExploreEventListener = new FileExploreEventListener(aManager,
				fileExplore);
		fileExplore.AddCustomListener(fileExploreEventListener);
		fileExplore.EnableButtonNewFile(false);
		// Removing the cached dialog forces onCreateDialog to rebuild it with the current file
		// list. The id must match the 1000 checked there.
		removeDialog(1000); // Dialog id
		fileExplore.SetFileFilter(".xlsx");
		fileExplore.LoadPath(this);

		fileExploreEventListener
				.SetIFileExploreReturn(new IFileExploreReturn() {

					@Override
					public void Path(String path) {
						try {
							Project proj = mBase().GetProject(projGUID);
							if (proj != null) {

								String newReport = Excel.GetTemplatePath(aManager.GetStartActivity().GetWorkingFolder(),
										proj.GetNormFullName(), proj.GetTypeFullName(), useR, myParameters.excelWithMacro);
								// The chosen .xlsx overwrites the template file for this project's
								// norm, type and useR. The copy only happens when the project
								// still exists.
								copyFileUsingStream(new File(path), new File(
										newReport));
								aManager.ShowDialog(Labels.TemplateHasBeenReplaced);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// fileExplore is set only in customiseReportTemplate, so this dialog must not be requested
		// before that runs. An empty list gives a plain dialog with no cancel handling.
		if (fileExplore.IsEmptyList()) {
			return builder.create();
		}
		if (id == FileExplore.DIALOG_LOAD_FILE) {
			fileExplore.CreateDialog(builder);

		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				onCancelFileExplore();
			}
		});

		return builder.show();
	}

    /**
     * Slot 0 holds the header and slots 1 to 10 take one enabled result each, in the fixed order
     * of the blocks below. Whatever is left after the last filled slot is cleared, so turning a
     * flag off never leaves a stale value on screen.
     */
    private void fillDisplaingStipaResults(RelativeLayout rL, final Project p, boolean change){

        TextView tv = getTextView(rL, 0);
        // A stored position larger than the project's position count falls back to 0 (averaged).
        // For example, a saved 5 on a project with 3 positions shows the average.
        if (myStipaDisplay.SourcePosition > p.GetStipaSourcePositionNumber()) myStipaDisplay.SourcePosition = 0;
        // Position 0 means averaged, so iSource is -1 in that case and 0-based otherwise.
        int iSource = myStipaDisplay.SourcePosition - 1;
        if (tv != null) tv.setText((myStipaDisplay.SourcePosition == 0) ? Labels.Averaged + ":" : Labels.Position + " " + myStipaDisplay.SourcePosition + ":");

        // Only when change is set are the font sizes reset (slot 1 at 30, the rest at 18) and the
        // fullscreen icon restored. The enlarged panel passes false so it keeps the sizes it has
        // just chosen.
        if (change) {
            for(int i = 0; i < 11; i++) {
                TextView textView = getTextView(rL, i);

                if(textView != null){
                    if(i == 1){
                        textView.setTextSize((float) 30.0);
                    } else {
                        textView.setTextSize(18);
                    }
                }
            }
            ImageView imageView = (ImageView) rL.findViewById(R.id.panelMax);
            imageView.setImageResource(R.drawable.ico_fullscreen_w);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSizePanelResult(p);
                }
            });
        }
        // This sums the pixel line height (bottom minus top) of every filled row and sets the
        // portrait panel height from it. Each addition is truncated to int.
        int textSum = 0;
        int indexNotEmpty = 0;
        // Each enabled flag takes the next free slot. The first enabled result therefore always
        // lands in slot 1, which gets the large font.
        if (myStipaDisplay.STI) {
            indexNotEmpty++;
            TextView tv1 = getTextView(rL, indexNotEmpty);
            if (tv1 != null) {
                // When the unit is CIS, the STI flag shows the CIS value and the CIS flag shows
                // the STI value. This matches the checkbox labels, which swap the same way in the
                // settings dialog.
                if (myStipaDisplay.UnitIsSTI) tv1.setText(p.GetSTIResult(Labels.SSTI, true, iSource, pointIsDecimalSeparator()));
                else tv1.setText(p.GetSTIResult(Labels.SCIS, true, iSource, pointIsDecimalSeparator()));

                Paint paint = tv1.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.CIS) {
            indexNotEmpty++;
            TextView tv2 = getTextView(rL, indexNotEmpty);
            if (tv2 != null) {
                if (myStipaDisplay.UnitIsSTI) tv2.setText(p.GetSTIResult(Labels.SCIS, true, iSource, pointIsDecimalSeparator()));
                else tv2.setText(p.GetSTIResult(Labels.SSTI, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv2.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Deviation) {
            indexNotEmpty++;

            TextView tv3 = getTextView(rL, indexNotEmpty);
            if (tv3 != null) {
                if (myStipaDisplay.UnitIsSTI)
                    tv3.setText(p.GetSTIResult(Labels.SDeviation, true, iSource, pointIsDecimalSeparator()));
                else
                    tv3.setText(p.GetSTIResult("DeviationCis", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv3.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.STI_Deviation) {
            indexNotEmpty++;

            TextView tv4 = getTextView(rL, indexNotEmpty);
            if (tv4 != null) {
                if (myStipaDisplay.UnitIsSTI)
                    tv4.setText(p.GetSTIResult(Labels.SSTI_Deviation, true, iSource, pointIsDecimalSeparator()));
                else
                    tv4.setText(p.GetSTIResult("CIS-Deviation", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv4.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.STImin) {
            indexNotEmpty++;
            TextView tv5 = getTextView(rL, indexNotEmpty);
            if (tv5 != null) {
                if (myStipaDisplay.UnitIsSTI) tv5.setText(p.GetSTIResult(Labels.SSTImin, true, iSource, pointIsDecimalSeparator()));
                else tv5.setText(p.GetSTIResult("CIS min", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv5.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Delta) {
            indexNotEmpty++;
            TextView tv6 = getTextView(rL, indexNotEmpty);
            if (tv6 != null) {
                if (myStipaDisplay.UnitIsSTI) tv6.setText(p.GetSTIResult(Labels.DEL, true, iSource, pointIsDecimalSeparator()));
                else tv6.setText(p.GetSTIResult("DELCis", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv6.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.LAeq) {
            indexNotEmpty++;
            TextView tv7 = getTextView(rL, indexNotEmpty);
            if (tv7 != null) {
                tv7.setText(p.GetSTIResult(Labels.SLAeq, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv7.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.LCeq) {
            indexNotEmpty++;
            TextView tv8 = getTextView(rL, indexNotEmpty);
            if (tv8 != null) {
                tv8.setText(p.GetSTIResult(Labels.SLCeq, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv8.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Points) {
            indexNotEmpty++;
            TextView tv9 = getTextView(rL, indexNotEmpty);
            if (tv9 != null) {
                tv9.setText(p.GetSTIResult(Labels.SPoints, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv9.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.ToleranceLimits) {
            indexNotEmpty++;
            TextView tv10 = getTextView(rL, indexNotEmpty);
            if (tv10 != null) {
                tv10.setText(p.GetSTIResult(Labels.SToleranceLimits, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv10.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        // indexNotEmpty now equals the last filled slot, so it is moved one past it. For example,
        // with three flags on, slots 1 to 3 are filled and slots 4 to 10 are cleared.
        indexNotEmpty++;
        // In portrait the panel height follows its content, with 40 px added to the text heights.
        // In landscape the layout height is left as it is.
        if(!isLandscape){
            ViewGroup.LayoutParams pr = rL.getLayoutParams();
            textSum = textSum + 40;
            pr.height = textSum;
            rL.setLayoutParams(pr);
        }

        // Distortion tasks collapse the panel to 0 by 0. This runs after the portrait sizing so
        // that it always wins.
        if(p.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName()) == 0){
            ViewGroup.LayoutParams pr = rL.getLayoutParams();
            pr.height = 0;
            pr.width = 0;
            rL.setLayoutParams(pr);
        }

        // clear the text views left unused
        for(int i = indexNotEmpty; i < 11; i++){
            TextView tV = getTextView(rL, i);
            if(tV != null){

                tV.setText("");
            }
        }
    }

    /**
     * Enlarges the result panel. In landscape it takes half the screen width. Slot 1 shrinks in
     * steps of 2 until a header-length sample fits myWidth, and the other slots shrink until a
     * value-length sample fits half of it.
     */
    private void setSizePanelResult(Project p){
        RelativeLayout spaceResult = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceResult);
        final ImageView imageView = (ImageView) spaceResult.findViewById(R.id.panelMax);
        //now is Big size

        isBigSize = true;

        int width = 0;
        int heigth = 0;
        if(isLandscape){

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            heigth = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams paramsS = spaceResult.getLayoutParams();
            paramsS.width = width/2;
            spaceResult.setLayoutParams(paramsS);
        }

        int fourText = (int) this.getResources().getDimension(R.dimen.sBig);
        int normalText = (int) this.getResources().getDimension(R.dimen.sMedium);

        // normalText is shared across slots. Once one slot has shrunk it, every later slot starts
        // from the smaller size.
        for(int i = 0; i < 11; i++) {
            TextView textView = getTextView(spaceResult, i);

            if(textView != null){
                if(i == 1){
                    textView.setTextSize(fourText);
                    // This sample stands in for the widest expected header line, so the loop sizes
                    // for the worst case rather than for the current text.
                    float widthPanel = textView.getPaint().measureText("Averaged: STI = 0.00 A++  ");
                    while(myWidth < widthPanel){
                        fourText = fourText - 2;
                        textView.setTextSize(fourText);
                        widthPanel = textView.getPaint().measureText("Averaged: STI = 0.00 A++  ");
                    }
                } else {
                    textView.setTextSize(normalText);
                    float widthPanel = textView.getPaint().measureText("STI = 0.00 A++ ");
                    while(myWidth/2 < widthPanel){
                        normalText = normalText - 2;
                        textView.setTextSize(normalText);
                        widthPanel = textView.getPaint().measureText("STI = 0.00 A++ ");
                    }
                }
            }
        }

        imageView.setImageResource(R.drawable.ico_minimize);
        // Minimizing rebuilds the task window for the active project instead of restoring the old
        // sizes one by one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //minimize panel
                OpenProjTaskWindow(activeProjGuid);
            }
        });

        // Pass false so the enlarged sizes and the minimize icon are not overwritten.
        fillDisplaingStipaResults(spaceResult, p, false);
    }

    /**
     * The dialog is always built on the start activity's UI thread, so callers may use this from
     * any thread.
     */
    private void displayingStipaResults(final RelativeLayout rL, final Project p){
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _displayingStipaResults(rL, p);
            }
        });
    }

    /**
     * Right-triangle helper: y = sqrt(d² − z²). With the defaults z = 0 and d = 5 the dialog opens
     * showing y = 5.00. If z is greater than d, the square root of a negative gives NaN.
     */
    private void facadeCalculation()
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(aManager.GetStartActivity());
        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();

        dialog.setTitle(Labels.GeometryOfLoudspeaker);

        final View dialogView = inflater.inflate(R.layout.facade_calculation, null);
        dialog.setView(dialogView);

        // This is a view inside the dialog, not a dialog button, so pressing Calculate leaves the
        // dialog open for more input.
        final Button btnCalculate = (Button) dialogView.findViewById(R.id.button4);
        btnCalculate.setText(Labels.Calculate);

        final EditText etZ = (EditText) dialogView.findViewById(R.id.textZ);
        final EditText etD = (EditText) dialogView.findViewById(R.id.textD);
        final EditText etY = (EditText) dialogView.findViewById(R.id.textY);

        etZ.setText(formatDouble(gZ, "%.2f"));
        etD.setText(formatDouble(gD, "%.2f"));
        double _s = Math.pow(gD*gD - gZ*gZ, 0.5);
        etY.setText(formatDouble(_s, "%.2f"));

        btnCalculate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try
                {
                    String s_z = etZ.getText().toString();

                    String s_s = etD.getText().toString();

                    // Commas are turned into points, so both "2,5" and "2.5" parse as 2.5.
                    Double z = Double.valueOf(s_z.replace(",", "."));
                    Double s = Double.valueOf(s_s.replace(",", "."));
                    // Both values are parsed before either is stored, so a bad entry in either
                    // field leaves gZ, gD and the shown y unchanged. Because they are static, the
                    // next dialog opens with the last accepted values.
                    gZ = z;
                    gD = s;

                    double y = Math.pow(s*s - z*z, 0.5);

                    etY.setText(formatDouble(y, "%.2f"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        dialog.setNegativeButton(Labels.Close, null);

        dialog.setCancelable(true);
        dialog.create();
        dialog.show();

    }

    /**
     * Builds the STIPA display settings dialog. Checkbox n maps positionally to one flag. The
     * labels on checkboxes 1, 2, 4 and 5 follow the current unit, but the flags they write do not
     * change.
     */
    private void _displayingStipaResults(final RelativeLayout rL, final Project p) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(aManager.GetStartActivity());
        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();

        dialog.setTitle(Labels.Stipa);

        final View view = inflater.inflate(R.layout.stipa_displaying, null);
        dialog.setView(view);

        TextView label = (TextView) view.findViewById(R.id.text1);
        label.setText(Labels.SCheckWhatToDisplay);

        label = (TextView) view.findViewById(R.id.textSource);
        label.setText(Labels.SourcePosition);

        final Spinner source = (Spinner) view.findViewById(R.id.spinerSource);
        List<String> listSource = new ArrayList<String>();
        listSource.add(Labels.AVG);
        // Spinner item 0 is the average and item i is position i. This is the same encoding as
        // SourcePosition, so the index is stored without conversion.
        for (int i = 0; i < p.GetStipaSourcePositionNumber();i++) listSource.add("" + (i+1));
        ArrayAdapter<String> adaperSource = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item,listSource);
        adaperSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        source.setAdapter(adaperSource);

        label = (TextView) view.findViewById(R.id.textUnit);
        label.setText(Labels.MeasurementUnit);

        final Spinner unit = (Spinner) view.findViewById(R.id.spinerUnit);
        List<String> listUnit = new ArrayList<String>();
        listUnit.add("STI");
        listUnit.add("CIS");
        ArrayAdapter<String> adaperUnit = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item,listUnit);
        adaperUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adaperUnit);

        if (myStipaDisplay.UnitIsSTI)
        {
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
            cb.setText(Labels.SSTI);
            // STI is forced on before the dialog opens, so the first result always starts checked.
            // Cancel does not undo this change in myStipaDisplay.
            myStipaDisplay.STI = true; cb.setChecked(myStipaDisplay.STI);
            cb = (CheckBox) view.findViewById(R.id.checkBox2);
            cb.setText(Labels.SCIS);
            cb.setChecked(myStipaDisplay.CIS);
            cb = (CheckBox) view.findViewById(R.id.checkBox3);
            cb.setText(Labels.SDeviation);
            cb.setChecked(myStipaDisplay.Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox4);
            cb.setText(Labels.SSTI + "-" +Labels.SDeviation);
            cb.setChecked(myStipaDisplay.STI_Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox5);
            cb.setText(Labels.SSTImin);
            cb.setChecked(myStipaDisplay.STImin);
            cb = (CheckBox) view.findViewById(R.id.checkBox6);
            cb.setText(Labels.DEL);
            cb.setChecked(myStipaDisplay.Delta);
            cb = (CheckBox) view.findViewById(R.id.checkBox7);
            cb.setText(Labels.SLAeq);
            cb.setChecked(myStipaDisplay.LAeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox8);
            cb.setText(Labels.SLCeq);
            cb.setChecked(myStipaDisplay.LCeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox9);
            cb.setText(Labels.SPoints);
            cb.setChecked(myStipaDisplay.Points);
            cb = (CheckBox) view.findViewById(R.id.checkBox10);
            cb.setText(Labels.SToleranceLimits);
            cb.setChecked(myStipaDisplay.ToleranceLimits);

            source.setSelection(myStipaDisplay.SourcePosition);
            if (myStipaDisplay.UnitIsSTI) unit.setSelection(0);
            else unit.setSelection(1);
        }
        else
        {
            // Same as the STI branch, with the first two labels swapped and CIS names used for the
            // deviation and minimum rows.
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
            cb.setText(Labels.SCIS);
            myStipaDisplay.STI = true; cb.setChecked(myStipaDisplay.STI);
            cb = (CheckBox) view.findViewById(R.id.checkBox2);
            cb.setText(Labels.SSTI);
            cb.setChecked(myStipaDisplay.CIS);
            cb = (CheckBox) view.findViewById(R.id.checkBox3);
            cb.setText(Labels.SDeviation);
            cb.setChecked(myStipaDisplay.Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox4);
            cb.setText(Labels.SCIS + "-" +Labels.SDeviation);
            cb.setChecked(myStipaDisplay.STI_Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox5);
            cb.setText("CIS min");
            cb.setChecked(myStipaDisplay.STImin);
            cb = (CheckBox) view.findViewById(R.id.checkBox6);
            cb.setText(Labels.DEL);
            cb.setChecked(myStipaDisplay.Delta);
            cb = (CheckBox) view.findViewById(R.id.checkBox7);
            cb.setText(Labels.SLAeq);
            cb.setChecked(myStipaDisplay.LAeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox8);
            cb.setText(Labels.SLCeq);
            cb.setChecked(myStipaDisplay.LCeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox9);
            cb.setText(Labels.SPoints);
            cb.setChecked(myStipaDisplay.Points);
            cb = (CheckBox) view.findViewById(R.id.checkBox10);
            cb.setText(Labels.SToleranceLimits);
            cb.setChecked(myStipaDisplay.ToleranceLimits);

            source.setSelection(myStipaDisplay.SourcePosition);
            if (myStipaDisplay.UnitIsSTI) unit.setSelection(0);
            else unit.setSelection(1);
        }

        // Flags are read back in the same checkbox order that fillDisplaingStipaResults uses to
        // assign slots.
        dialog.setPositiveButton(Labels.Apply,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
                        myStipaDisplay.STI = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox2);
                        myStipaDisplay.CIS = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox3);
                        myStipaDisplay.Deviation = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox4);
                        myStipaDisplay.STI_Deviation = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox5);
                        myStipaDisplay.STImin = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox6);
                        myStipaDisplay.Delta = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox7);
                        myStipaDisplay.LAeq = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox8);
                        myStipaDisplay.LCeq = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox9);
                        myStipaDisplay.Points = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox10);
                        myStipaDisplay.ToleranceLimits = cb.isChecked();

                        myStipaDisplay.SourcePosition = source.getSelectedItemPosition();
                        // Only spinner item 0 means STI; any other item means CIS.
                        myStipaDisplay.UnitIsSTI = unit.getSelectedItemPosition() == 0;

                        // Save first, then rebuild the task window with the new flags.
                        saveParameters();

                        fillProjTaskWindowSTIPA(p.GetGuid());

                        // The rebuild happens at normal size, so an enlarged panel is enlarged
                        // again.
                        if(isBigSize){
                            setSizePanelResult(p);
                        }
                    }
                });

        dialog.setNegativeButton(Labels.Cancel, null);

        dialog.setCancelable(true);
        dialog.create();
        dialog.show();
    }

    /**
     * Maps slot 0..10 to text1..text11 in the given layout. Any other index returns null, and
     * every caller checks for null.
     */
    private TextView getTextView(RelativeLayout spaceResult, int i){

        if(i == 0){
            return (TextView) spaceResult.findViewById(R.id.text1);
        } else if(i == 1){
            return (TextView) spaceResult.findViewById(R.id.text2);
        } else if(i == 2){
            return (TextView) spaceResult.findViewById(R.id.text3);
        } else if(i == 3){
            return (TextView) spaceResult.findViewById(R.id.text4);
        } else if(i == 4){
            return (TextView) spaceResult.findViewById(R.id.text5);
        } else if(i == 5){
            return (TextView) spaceResult.findViewById(R.id.text6);
        } else if(i == 6){
            return (TextView) spaceResult.findViewById(R.id.text7);
        } else if(i == 7){
            return (TextView) spaceResult.findViewById(R.id.text8);
        } else if(i == 8){
            return (TextView) spaceResult.findViewById(R.id.text9);
        } else if(i == 9){
            return (TextView) spaceResult.findViewById(R.id.text10);
        } else if(i == 10){
            return (TextView) spaceResult.findViewById(R.id.text11);
        }
        return null;
    }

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

        Project proj = mBase().GetProject(projGUID);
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
                    Log.e("Save", String.valueOf(e1.getMessage()));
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
                    Log.e("Save", String.valueOf(e1.getMessage()));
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
                                    Log.e("CloseStipaSource", String.valueOf(e1.getMessage()));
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
                TextView stipaTitle = (TextView)(newRow.findViewById(R.id.panelTitle1));
                stipaTitle.setText(Labels.Stipa);
                TextView calibrationTitle = (TextView)(newRow.findViewById(R.id.panelTitleCalibration));
                calibrationTitle.setText(Labels.Calibration);
                final TableLayout rCal = (TableLayout) (newRow.findViewById(R.id.tableLayCalibration));
                final ImageView iCal = (ImageView) (newRow.findViewById(R.id.imageWindow));
                calibrationTitle.setOnClickListener(new View.OnClickListener() {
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
                                Log.e("imageClose", String.valueOf(e1.getMessage()));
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
                                if (!proj.DisableStipaPositionNumber(pos,cutSource)) {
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
                                Log.e("imageCut", String.valueOf(e1.getMessage()));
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
            TextView distortionTitle = (TextView)(newRow.findViewById(R.id.panelTitle1));
            distortionTitle.setText(Labels.Distortion);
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
                            Log.e("imageClose", String.valueOf(e1.getMessage()));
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
                            Log.e("imageCut", String.valueOf(e1.getMessage()));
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
	
	/**
	 * Marks a row as done or not done: swaps the row background and toggles only its ImageView
	 * children, with untagged images shown when done and tagged ones shown when not done. Other
	 * child views are left as they are.
	 */
	private void setDone(RelativeLayout list, boolean isDone){
		for (int j=0; j<list.getChildCount();j++){
			View view = list.getChildAt(j);
			if(view instanceof ImageView){
				if(isDone)
					view.setVisibility(View.VISIBLE);
				else
					view.setVisibility(View.INVISIBLE);
				// Tagged images show the opposite state
				if (view.getTag()!=null){
					if(!isDone)
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.INVISIBLE);
				}
			}
		}	
		if(isDone)
			list.setBackgroundResource(R.drawable.cell_shape_g);
		else
			list.setBackgroundResource(R.drawable.cell_shape);
	}

	/**
	 * Does nothing unless the project status is Done. A project with an empty file name gets a new
	 * one before any report is built.
	 */
	private void OpenReport(final String a_GUID) {
        final Project p = mBase().GetProject(a_GUID);

        if(p.IsDone() == Project.ProjectStatus.Done) {
			if( p.GetFileName().length() == 0)
				p.SetFileName( mBase().GetNewFileName());
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			LayoutInflater inflater = getLayoutInflater();

			builder.setTitle(Labels.YouWantToDisplayOrSend);
			builder.setCancelable(false);

			View view = inflater.inflate(R.layout.dialog_report_type, null);
			RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);

			final RadioButton rb = (RadioButton) view.findViewById(R.id.radioButtonR);
			rb.setChecked( myParameters.useR);
			final RadioButton rb1 = (RadioButton) view.findViewById(R.id.radioButtonD);
			rb1.setChecked( ! myParameters.useR);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			checkBox.setText(Labels.StoreDataInInstrument);
			// INVISIBLE alone keeps the row's space, so the store row is also shrunk to zero
			// height. The checkbox still exists and is still read by both buttons.
			if(!aManager.IsConnectedDevice()){
				checkBox.setVisibility(View.INVISIBLE);
				LinearLayout llp = (LinearLayout) view.findViewById(R.id.storeLayout);
				ViewGroup.LayoutParams params = llp.getLayoutParams();
				params.height=0;	
				llp.setLayoutParams(params);
			}
					
			if (p.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0||p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
				rb.setVisibility(View.VISIBLE);
				rb1.setVisibility(View.INVISIBLE);
			} else {
				rb.setVisibility(View.VISIBLE);
				rb1.setVisibility(View.VISIBLE);				
			}
			// This runs after the task-type visibility check, so for Stipa projects it overrides
			// it. Both choices are hidden and the group is collapsed to zero height.
			if(p.IsStipaProj( true )) {
				rb.setVisibility(View.INVISIBLE);
				rb1.setVisibility(View.INVISIBLE);		

				ViewGroup.LayoutParams params = rg.getLayoutParams();
				params.height=0;	
				rg.setLayoutParams(params);
			}

			if (p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
				rb.setText(Labels.NormalizedImpactLevel);
				rb1.setText(Labels.StandardizedImpactLevel);				
			} else if (p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
				rb.setText(Labels.MaxImpactLevel);
			} else if (p.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
				rb.setText(Labels.ApparentSoundReductionForFacade);
			} else {
				rb.setText(Labels.ApparentSoundReduction);
				rb1.setText(Labels.StandardizedLevelDifference);
			}
			// Only rb writes useR. Selecting the other choice reaches it as rb becoming unchecked,
			// which stores false.
			rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					myParameters.useR = isChecked;
				}
			});
			builder.setView(view);

			builder.setPositiveButton(Labels.Display, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing to the instrument happens only when the box is ticked. The box is
					// only shown while a device is connected.
					if (checkBox.isChecked())
						aManager.SaveProjectFile( p, new IStringResult() {
							@Override
							public void Loaded(String string) {
								aManager.ShowMessage(string);
							}

							@Override
							public void Warning(String string) {
								aManager.ShowMessage("Warning:" + string);
							}
						}, false );
					final Excel e = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(), p.GetNormFullName(), p.GetTypeFullName(), myParameters.excelWithMacro);
					// Filling the report runs off the UI thread, bracketed by the waiting
					// indicator.
					new Thread() {
						public void run() {
							super.run();
							aManager.StartWaiting(Labels.CompletingExcelReport, null );
							e.FillFile( aManager, p, false);
							aManager.StopWaiting();
						};
					}.start();
				}
			});
			// Same as Display except FillFile gets true, which is the only difference between
			// sending and displaying.
			builder.setNegativeButton(Labels.Send, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (checkBox.isChecked())
						aManager.SaveProjectFile( p, new IStringResult() {
							@Override
							public void Loaded(String string) {
								aManager.ShowMessage(string);
							}

							@Override
							public void Warning(String string) {
								aManager.ShowMessage("Warning:" + string);
							}
						}, false);
					final Excel e = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(), p.GetNormFullName(), p.GetTypeFullName(), myParameters.excelWithMacro);
					new Thread() {
						public void run() {
							super.run();
							aManager.StartWaiting(Labels.CompletingExcelReport, null );
							e.FillFile( aManager, p, true);
							aManager.StopWaiting();
						};
					}.start();
				}
			});
			// This later call overrides the setCancelable(false) above, so the dialog can be
			// cancelled.
			builder.setCancelable(true);
			builder.create();
			builder.show();
		}
	}
	
	/**
	 * Both back and OK return to the system window with the same arguments. Only OK calls
	 * saveParameters first, so leaving by back does not save edits.
	 */
	private void fillDataBaseWindow(final String projGUID, final SoundLevel.SoundLevelType type, final int sourcePositionIndex, SoundLevel.SoundLevelType sourceSoundLevelType){
		RelativeLayout topLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
		RelativeLayout okLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
		ImageView imageNavigation = (ImageView) topLayout.findViewById(R.id.imageNavigation);
		imageNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Assumes the animator's current view is a DrawerLayout. Any other root fails the
				// cast.
				DrawerLayout dl = (DrawerLayout) viewAnimator.getCurrentView();
				dl.openDrawer(Gravity.LEFT);
			}
		});
		NavigationView navView = (NavigationView) findViewById(R.id.nav_view_database);

		navView.setNavigationItemSelectedListener(this);
		Menu menu = navView.getMenu();
		
		// The menu is addressed by position. It needs item 0 with a submenu of at least three
		// entries, plus an item 1, or the call throws.
		menu.getItem(0).setTitle(Labels.DataBase);
		menu.getItem(0).getSubMenu().getItem(0).setTitle( Labels.System);
		menu.getItem(0).getSubMenu().getItem(0).setIcon(R.drawable.ico_empty);
		menu.getItem(0).getSubMenu().getItem(1).setTitle( Labels.Parameters);
		menu.getItem(0).getSubMenu().getItem(1).setIcon(R.drawable.ico_empty);		
		menu.getItem(0).getSubMenu().getItem(2).setTitle(Labels.DataBase);
		menu.getItem(0).getSubMenu().getItem(2).setIcon(R.drawable.ic_menu_send);		
		menu.getItem(1).setTitle(Labels.Tasks);
		TextView appName = (TextView) topLayout.findViewById(R.id.textView);
		appName.setText(Labels.ApplicationDataBase);
		TextView projectName1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textProject);
		projectName1.setText(Labels.DataBase);		

		TextView tb1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB1);
		tb1.setText(Labels.SendDB);
		TextView tb2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB2);
		tb2.setText(Labels.BackupDB);
		TextView tb3 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB3);
		tb3.setText(Labels.RestoreDB);
		TextView textOK = (TextView) okLayout.findViewById(R.id.textOK);		
		textOK.setText(Labels.Ok);

		ImageView back=(ImageView) topLayout.findViewById(R.id.imageBack);		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenSystemWindow(projGUID, type, sourcePositionIndex, sourceSoundLevelType);
			}
		});

		loadParameters();
		
		ImageView image = (ImageView) okLayout.findViewById(R.id.imageOK);
		RelativeLayout pok = (RelativeLayout) okLayout.findViewById(R.id.pOk);
		pok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveParameters();
				OpenSystemWindow(projGUID, type, sourcePositionIndex, sourceSoundLevelType);				
			}
		});	
		
		RelativeLayout b1=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button1);
		RelativeLayout b2=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button2);
		RelativeLayout b3=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button3);		


		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				sendDataBase();				
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupDataBase();					
			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importDataBase();				
			}
		});		
	}
	
	/**
	 * Before SoundLevel is built, the second connection is dropped for Stipa, Distortion and
	 * Calibration whenever several connections are open.
	 */
	private void fillSoundLevelWindow(final String projGUID, final int sourcePositionIndex, int index, SoundLevel.SoundLevelType soundLevelType){
		try{
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Stipa)
			aManager.DisconnectSecondConnection();
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Distortion)
			aManager.DisconnectSecondConnection();
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Calibration)
			aManager.DisconnectSecondConnection();
		mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, soundLevelType, sourcePositionIndex, index);
		Project p = mSoundLevel.Fill( projGUID );
		
		RelativeLayout topLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);		
		ImageView imageNavigation = (ImageView) topLayout.findViewById(R.id.imageNavigation);
		imageNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				DrawerLayout dl = (DrawerLayout) viewAnimator.getCurrentView();
				dl.openDrawer(Gravity.LEFT);
			}
		});
		
		// The order of these checks matters. The three contribution types win over the Stipa
		// check, and Stipa wins over the source-count check.
		if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionImpactSource)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionAirbornReceiving)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionAirbornSource)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if (p.IsStipaProj( true ))
			fillNavigationViewStipa(projGUID, sourcePositionIndex);
		else if (p.GetSourcePositionNumber() > 1)
			fillNavigationView(projGUID, soundLevelType, sourcePositionIndex);
		else
			fillNavigationView(projGUID, soundLevelType);
		}
		catch(Exception e){
			aManager.AddToLog( e.getMessage() );
			ShowMessage(e.getMessage());
		}
	}

    /**
     * Fills the parameters screen shown by viewAnimator's current child and wires its controls.
     * The four arguments are never used here except to be passed unchanged to OpenSystemWindow, so
     * every exit (OK, back, dialog choices) returns to the same system window state.
     */
    private void fillParametersWindow(final String projGUID, final SoundLevel.SoundLevelType type, final int sourcePositionIndex, final SoundLevel.SoundLevelType lastSLTyp) {
        // Dirty flag that decides whether back asks to save. It is reset on every fill and set
        // only by the checkbox listeners below.
        saveParameters = false;
        RelativeLayout topLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        final RelativeLayout rightLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ((ImageView) topLayout.findViewById(R.id.imageNavigation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrawerLayout) viewAnimator.getCurrentView()).openDrawer(Gravity.LEFT);
            }
        });

        // Looked up on the whole activity, not on the current animator child like the other views.
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_parameters);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu entries are addressed by position. Item 0 must have a submenu with at least three
        // items, and item 1 must exist; reordering the menu resource changes which label goes
        // where.
        Menu menu = navigationView.getMenu();
        menu.getItem(0).setTitle(Labels.Parameters);
        menu.getItem(0).getSubMenu().getItem(0).setTitle(Labels.System);
        // Only the Parameters entry (submenu index 1) gets a visible icon; System and DataBase get
        // ico_empty.
        menu.getItem(0).getSubMenu().getItem(0).setIcon(R.drawable.ico_empty);
        menu.getItem(0).getSubMenu().getItem(1).setTitle(Labels.Parameters);
        menu.getItem(0).getSubMenu().getItem(1).setIcon(R.drawable.ic_menu_send);
        menu.getItem(0).getSubMenu().getItem(2).setTitle(Labels.DataBase);
        menu.getItem(0).getSubMenu().getItem(2).setIcon(R.drawable.ico_empty);
        menu.getItem(1).setTitle(Labels.Tasks);

        ((TextView) topLayout.findViewById(R.id.textView)).setText(Labels.ApplicationParameters);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textMeasurements)).setText(Labels.Measurements);

        ((TextView) rightLayout.findViewById(R.id.textOK)).setText(Labels.Ok);
        // Final because the back dialog's Save handler captures it to trigger OK.
        final RelativeLayout lOk = (RelativeLayout) rightLayout.findViewById(R.id.pOk);
        ((ImageView) topLayout.findViewById(R.id.imageBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If nothing changed, back goes straight to the system window without a dialog.
                if (saveParameters) {
                    // The dialog is built on the start activity returned by aManager, and shown on
                    // that activity's UI thread.
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(aManager.GetStartActivity())
                                    .setMessage(Labels.DoSave)
                                    .setPositiveButton(Labels.Save, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reuses the OK handler so saving happens the same way
                                            // as pressing OK.
                                            lOk.performClick();
                                            OpenSystemWindow(projGUID, type, sourcePositionIndex, lastSLTyp);
                                        }
                                    })
                                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            OpenSystemWindow(projGUID, type, sourcePositionIndex, lastSLTyp);
                                        }
                                    })
                                    .show();
                        }
                    });
                } else
                    OpenSystemWindow(projGUID, type, sourcePositionIndex, lastSLTyp);
            }
        });
        // Runs before any checkbox below copies its initial state from myParameters.
        loadParameters();
        ImageView imageOk = (ImageView) rightLayout.findViewById(R.id.imageOK);
        lOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the method saveParameters(), not the field of the same name; the field is
                // not reset here.
                saveParameters();
                OpenSystemWindow(projGUID, type, sourcePositionIndex, lastSLTyp);
            }
        });

        CheckBox checkAllData = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkExportAllData);
        checkAllData.setText(Labels.ExportAllData);
        // setChecked runs before the listener is attached, so filling the screen does not fire it
        // and the dirty flag stays false.
        checkAllData.setChecked(myParameters.checkAllData);
        checkAllData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.checkAllData = isChecked;
                // Any toggle marks the screen dirty, even if it is toggled back to its first
                // value, so back will still ask to save.
                saveParameters = true;
            }
        });

        CheckBox checkConfirmOnStop = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkConfirmOnStop);
        checkConfirmOnStop.setText(Labels.ConfirmOnStop);
        checkConfirmOnStop.setChecked(myParameters.checkConfirmOnStop);
        checkConfirmOnStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.checkConfirmOnStop = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkConfirmOnStart = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkConfirmOnStart);
        checkConfirmOnStart.setText(Labels.ConfirmOnStart);
        checkConfirmOnStart.setChecked(myParameters.checkConfirmOnStart);
        checkConfirmOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.checkConfirmOnStart = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkMessageOnMeasurementComplete = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkMessageOnMeasurementComplete);
        checkMessageOnMeasurementComplete.setText(Labels.ShowMessageOnMeasurementComplete);
        checkMessageOnMeasurementComplete.setChecked(myParameters.showMessageOnMeasurementCompleted);
        checkMessageOnMeasurementComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.showMessageOnMeasurementCompleted = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkRemindAboutImport = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkRemindAboutImport);
        checkRemindAboutImport.setText(Labels.RemindAboutImport);
        checkRemindAboutImport.setChecked(myParameters.checkRemindAboutImport);
        checkRemindAboutImport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.checkRemindAboutImport = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkAutoConnect = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkAutoConnect);
        checkAutoConnect.setText(Labels.AutoConnect);
        checkAutoConnect.setChecked(myParameters.checkAutoConnect);
        checkAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.checkAutoConnect = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkUseTwoInOneRoom = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkUseTwoInOneRoom);
        checkUseTwoInOneRoom.setText(Labels.UseTwoInOneRoom);
        checkUseTwoInOneRoom.setChecked(myParameters.useTwoInOneRoom);
        checkUseTwoInOneRoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.useTwoInOneRoom = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkCanZipFile = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkCanZipFile);
        checkCanZipFile.setText(Labels.CanZipFile);
        checkCanZipFile.setChecked(myParameters.notZipFile);
        checkCanZipFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.notZipFile = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkAddPhotoToExport = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkAddPhotoToExport);
        checkAddPhotoToExport.setText(Labels.AddPhotoToExport);
        checkAddPhotoToExport.setChecked(myParameters.addPhotoToExport);
        checkAddPhotoToExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.addPhotoToExport = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkCompressPhotos = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkCompressPhotos);
        checkCompressPhotos.setText(Labels.CompressPhotos);
        checkCompressPhotos.setChecked(myParameters.compressPhotos);
        checkCompressPhotos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.compressPhotos = isChecked;
                saveParameters = true;
            }
        });

        CheckBox checkExcelMacro = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkExcelMacro);
        checkExcelMacro.setText(Labels.ExcelWithMacro);
        checkExcelMacro.setChecked(myParameters.excelWithMacro);
        checkExcelMacro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myParameters.excelWithMacro = isChecked;
                saveParameters = true;
            }
        });

        (((TextView) viewAnimator.getCurrentView().findViewById(R.id.textTemplates))).setText(Labels.Templates);
        (((TextView) viewAnimator.getCurrentView().findViewById(R.id.textBTemplates))).setText(Labels.TemplatesButton);
        (((TextView) viewAnimator.getCurrentView().findViewById(R.id.textBTemplatesImport))).setText(Labels.TemplatesButtonImport);
        ((RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.buttonTemplates)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The template buttons never set the dirty flag, so using them alone does not make
                // back ask to save.
                sendTemplates();
            }
        });
        ((RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.buttonTemplatesImport)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importTemplates();
            }
        });
    }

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
                    Log.e("Save", String.valueOf(ex.getMessage()));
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
                    Log.e("Save", String.valueOf(ex.getMessage()));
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
                    Log.e("AddPosition", String.valueOf(ex.getMessage()));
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
                        Log.e("imageClose", String.valueOf(ex.getMessage()));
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
                        // Names that are not versions, such as CertCache, sort after all versions.
                        boolean va = na.matches("\\d+\\.\\d+\\.\\d+"), vb = nb.matches("\\d+\\.\\d+\\.\\d+");
                        if (va != vb) return va ? -1 : 1;
                        if (va) {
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
            public void Path(final String path) {
                try {
                    if (fileExplore.GetAddNewFileParameter()) {
                        final String oFileName = mBase().GetPath();
                        File oFile = new File(oFileName);
                        File iFile = new File(path);
                        HomeActivity.copyFileUsingStream(iFile, oFile);
                        mBase().LoadSystemData();
                        aManager.ShowDialog(Labels.CopyWasCreated);
                    } else {
                        importBackup(path);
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
                    Log.e("Save", String.valueOf(ex.getMessage()));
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
                    Log.e("Save", String.valueOf(ex.getMessage()));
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
            public void Path(final String path) {
                try {
                    if (fileExplore.GetAddNewFileParameter()) {
                        makeBaseZip(new IStringResult() {
                            @Override
                            public void Loaded(String result) {
                                try {
                                    File iFile = new File(workingFolder + "dataBase.zip");
                                    File oFile = new File(path);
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
                                                                File oFile = new File(path);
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
     * with a new GUID is written into the data folder and its file removed from the photo folder.
     * For an existing GUID the user picks Overwrite or Skip, and both choices remove the file from
     * the photo folder.
     */
    private void importOneProject(final String path) {
        try {
            String dest = photoFolder();
            boolean unzipresult = AssManager.UnZipFolder(path, dest);
            if (unzipresult == false) {
                File iFile = new File(path);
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
                        final Project proj;
                        try (FileReader dataBaseFile = new FileReader(fn)) {
                            proj = mBase().Gson().fromJson(dataBaseFile, Project.class);
                        }
                        Project existing = mBase().GetProject(proj.GetGuid());
                        // The task keeps the file of the task it replaces, or gets a file name
                        // that no other task uses, as a defined task does.
                        proj.SetFileName(existing != null ? existing.GetFileName() : mBase().CheckFileName(proj.GetFileName(), proj));
                        // The reload, the projects window and the dialog run again for each
                        // imported file.
                        if (existing == null) {
                            File df = new File(aManager.mBase().dataFolder() + File.separator + proj.GetFileName() + ".spr");
                            try (FileWriter w = new FileWriter(df)) { mBase().Gson().toJson(proj, w); }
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
                                                        File df = new File(aManager.mBase().dataFolder() + File.separator + proj.GetFileName() + ".spr");
                                                        try (FileWriter w = new FileWriter(df)) { mBase().Gson().toJson(proj, w); }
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

	private void importTemplates() {
		fileExplore = new FileExplore();

		fileExploreEventListener = new FileExploreEventListener(aManager, fileExplore);
		fileExplore.AddCustomListener(fileExploreEventListener);
		removeDialog(1000);
		fileExplore.EnableButtonNewFile(false);
		// Only .zip files are listed and no new file can be created.
		fileExplore.SetFileFilter(".zip");

		fileExplore.LoadPath(this);
		// The sPath argument is ignored; the path is rebuilt from the explorer's folder and file
		// name.
		fileExploreEventListener.SetIFileExploreReturn(new IFileExploreReturn() {

			@Override
			public void Path(String sPath) {
				try {
					String path = fileExplore.GetDirectoryPath()
							+ File.separator + fileExplore.GetFileName();
					aManager.ImportExcelTempates(path);


					aManager.ShowDialog(Labels.ImportSucceeded);


				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		});

	}

	private void sendTemplates() {
		File file;
		try {

			file = new File(workingFolder + "ExcelTemplates.zip");
			if (file.exists()) {
				Excel.sendByNoMessage(this, file, "ExcelTemplates.zip", "ExcelTemplates.zip");

			} else {

				ShowMessage("File not exists");
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void sendDataBase() {
		try {


			makeBaseZip(new IStringResult() {
				@Override
				public void Loaded(String st) {
					try {
						File file = new File(workingFolder + "dataBase.zip");
						if (file.exists()) {
							// The attachment is named BAdataBase.zip, though the file on disk is
							// dataBase.zip.
							Excel.sendByNoMessage(aManager.GetStartActivity(), file, "BAdataBase.zip", "dataBase.zip");
						} else {
							ShowMessage("File not exists");
						}

					} catch (Exception e) {
						aManager.ShowMessage(e.getMessage());
					}
				}

				@Override
				public void Warning(String e) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// ==================================
	// parameters
	// ==================================


	private void saveParameters() {

		try {

			String fileName = workingFolder + "parameters.obj";
			// Java serialization: changing the fields of Parameters can make older parameters.obj
			// files unreadable.
			FileOutputStream fos = new FileOutputStream(fileName);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(myParameters);
			os.close();
			fos.close();
		} catch (IOException e) {
			aManager.AddToLog("serialization:" + e.getMessage());
		}

	}

	private void saveParameters_old() {

		// If the version lookup fails, "--" is used as the key suffix.
		String version = "--";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();

		}

		SharedPreferences preferences = aManager.GetStartActivity().getSharedPreferences("BAassistant.ExportAllData",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();


		editor.putBoolean("checkAllData", myParameters.checkAllData);
		editor.putBoolean("checkConfirmOnStart", myParameters.checkConfirmOnStart);
		editor.putBoolean("checkConfirmOnStop", myParameters.checkConfirmOnStop);

		editor.putBoolean("checkRemindAboutImport", myParameters.checkRemindAboutImport);
		editor.putBoolean("checkAutoConnect", myParameters.checkAutoConnect);
		editor.putBoolean("useTwoInOneRoom", myParameters.useTwoInOneRoom);
		editor.putBoolean("notZipFile", myParameters.notZipFile);

		editor.putBoolean("AddPhotoToExport", myParameters.addPhotoToExport);
		editor.putBoolean("showMessageOnMeasurementCompleted", myParameters.showMessageOnMeasurementCompleted);
		editor.putBoolean("compressPhotos", myParameters.compressPhotos);
		// These two keys carry the app version, so after an update they are read back as their
		// defaults. The key spelling "versionHisory" must match loadParameters_old.
		editor.putBoolean("versionHisory" + version, myParameters.versionHistory);
		editor.putBoolean("importOldDataBase" + version, myParameters.importOldDataBase);
		editor.putBoolean("checkSTI", myStipaDisplay.STI);
		editor.putBoolean("checkCIS", myStipaDisplay.CIS);
		editor.putBoolean("checkDeviation", myStipaDisplay.Deviation);
		editor.putBoolean("checkSTImin", myStipaDisplay.STImin);
		editor.putBoolean("checkSTI_Deviation", myStipaDisplay.STI_Deviation);
		editor.putBoolean("checkDelta", myStipaDisplay.Delta);
		editor.putBoolean("checkLAeq", myStipaDisplay.LAeq);
		editor.putBoolean("checkLCeq", myStipaDisplay.LCeq);
		editor.putBoolean("checkPoints", myStipaDisplay.Points);
		editor.putBoolean("checkToleranceLimits", myStipaDisplay.ToleranceLimits);
		editor.putInt("sourcePosition", myStipaDisplay.SourcePosition);
		editor.putBoolean("unitIsSTI", myStipaDisplay.UnitIsSTI);


		editor.commit();


	}


	private void loadParameters() {
		try {

			String fileName = workingFolder + "parameters.obj";
			FileInputStream fis = new FileInputStream(fileName);
			ObjectInputStream is = new ObjectInputStream(fis);
			myParameters = (Parameters) is.readObject();
			is.close();
			fis.close();
		} catch (Exception e) {
			aManager.AddToLog("serialization:" + e.getMessage());
			// Any read failure, including no file on first run or an incompatible class, resets to
			// default Parameters.
			myParameters = new Parameters();
		}

	}

	private void loadParameters_old() {
		String version = "--";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();

		}

		SharedPreferences preferences = aManager.GetStartActivity().getSharedPreferences("BAassistant.ExportAllData",
				MODE_PRIVATE);

		// myParameters and myStipaDisplay must already exist; the defaults here apply only to keys
		// never saved.
		myParameters.checkAllData = preferences.getBoolean("checkAllData", false);
		myParameters.checkConfirmOnStart = preferences.getBoolean("checkConfirmOnStart", false);
		myParameters.checkConfirmOnStop = preferences.getBoolean("checkConfirmOnStop", false);
		myParameters.checkRemindAboutImport = preferences.getBoolean("checkRemindAboutImport", true);
		myParameters.checkAutoConnect = preferences.getBoolean("checkAutoConnect", true);
		myParameters.useTwoInOneRoom = preferences.getBoolean("useTwoInOneRoom", false);
		myParameters.notZipFile = preferences.getBoolean("notZipFile", false);

		myParameters.addPhotoToExport = preferences.getBoolean("AddPhotoToExport", true);
		myParameters.showMessageOnMeasurementCompleted = preferences.getBoolean("showMessageOnMeasurementCompleted", true);
		myParameters.compressPhotos = preferences.getBoolean("compressPhotos", true);
		myParameters.versionHistory = preferences.getBoolean("versionHisory" + version, false);
		myParameters.importOldDataBase = preferences.getBoolean("importOldDataBase" + version, false);
		myStipaDisplay.STI = preferences.getBoolean("checkSTI", true);
		// STI is always shown, whatever value was stored.
		myStipaDisplay.STI = true;
		myStipaDisplay.CIS = preferences.getBoolean("checkCIS", false);
		myStipaDisplay.Deviation = preferences.getBoolean("checkDeviation", true);
		myStipaDisplay.STImin = preferences.getBoolean("checkSTImin", true);
		myStipaDisplay.STI_Deviation = preferences.getBoolean("checkSTI_Deviation", false);
		myStipaDisplay.Delta = preferences.getBoolean("checkDelta", true);
		myStipaDisplay.LAeq = preferences.getBoolean("checkLAeq", true);
		myStipaDisplay.LCeq = preferences.getBoolean("checkLCeq", false);
		myStipaDisplay.Points = preferences.getBoolean("checkPoints", false);
		myStipaDisplay.ToleranceLimits = preferences.getBoolean("checkToleranceLimits", false);
		myStipaDisplay.SourcePosition = preferences.getInt("sourcePosition", 0);
		myStipaDisplay.UnitIsSTI = preferences.getBoolean("unitIsSTI", true);


	}

	// ==================================
	//  Import Window
	// ==================================
	private void fillImportWindow(String guid) {

		// Kept so the system button opens the system window for the project shown last.
		activeProjGuid = guid;


		new Import(viewAnimator, mBase(), aManager).Fill(guid);

		RelativeLayout relativeLayout = (RelativeLayout) viewAnimator
				.getCurrentView().findViewById(R.id.spaceTop);
		ImageView ivNavigation = (ImageView) relativeLayout
				.findViewById(R.id.imageNavigation);
		ivNavigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((DrawerLayout) viewAnimator.getCurrentView()).openDrawer(Gravity.LEFT);

			}
		});

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_import);
		navigationView.setNavigationItemSelectedListener(this);
		Menu menu = navigationView.getMenu();
		// Indices must match the import menu: item 0 with a two-entry submenu, then item 1.
		menu.getItem(0).setTitle(Labels.Import);
		menu.getItem(0).getSubMenu().getItem(0).setTitle(Labels.TaskSetup);
		menu.getItem(0).getSubMenu().getItem(1).setTitle(Labels.Workflow);
		menu.getItem(1).setTitle(Labels.Tasks);


		ImageView imSystem = (ImageView) relativeLayout.findViewById(R.id.imageSystem);
		imSystem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aManager.GetStartActivity().OpenSystemWindow(activeProjGuid, null, 0, null);
			}
		});
		SetConnectioIndex();


		if (!aManager.IsConnectedDevice()) {
			aManager.GetStartActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// With no device connected the icon is replaced by an alert drawable, which is
					// started only if it is animatable and not already running.
					imSystem.setImageResource(R.drawable.system_alert);
					Drawable drawable = imSystem.getDrawable();
					if (drawable != null) {

						// The cast fails if system_alert is not animatable.
						Animatable aniPower = (Animatable) drawable;
						if (!aniPower.isRunning()) {
							aniPower.start();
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

	public void SetDefauldSetup(final ISvanDevice dev) {
		// The settings command is sent two seconds after the call, on its own thread; failures are
		// ignored.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {

					sleep(2000);

					aManager.SetSettingsByCommand(dev, mBase().GetSettingsPath(defaultSettingType, false), "", null);

				} catch (Exception e) {

				}


			}
		}.start();
	}

	public boolean testKeyboard() {
		int heightTotal = aManager.GetStartActivity().GetScreenHeightTotal();
		// A view shorter than the full screen height is taken as the soft keyboard being open.
		return viewAnimator.getHeight() < heightTotal;
	}


	// ==================================
	//  Import backup
	// ==================================

	private void importBackup(final String waysToData) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(aManager.GetStartActivity())
						.setMessage(Labels.DoYouWantReplaceDataBase)
						.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {


									aManager.StartWaiting();
									String waysToDataBase = mBase().GetPath();
									File file = new File(photoFolder());

									// keep an existing photo folder under a free numbered name
									if (file.exists()) {
										File file1 = new File(file.getPath() + "1");
										int i = 2;
										while (file1.exists()) {
											file1 = new File(file.getPath() + i);
											i++;
										}
										// The old folder is kept under the new name and an empty
										// folder with the original name is made for the unzip.
										file.renameTo(file1);
										file.mkdir();
									}


									// The backup is unpacked into the photo folder before the
									// database and .spr files are moved out of it.
									AssManager.UnZipFolder(waysToData, photoFolder());


									file = new File(photoFolder() + "DataBase.dat");
									if (file.exists()) {
										File newBase = new File(waysToDataBase);
										if (newBase.exists()) {
											// The current database is kept as path1, path2, ... at
											// the first free number before the restored one
											// replaces it.
											File file1 = new File(waysToDataBase + "1");
											int i = 2;
											while (file1.exists()) {
												file1 = new File(waysToDataBase + i);
												i++;
											}
											newBase.renameTo(file1);

										}
										copyFileUsingStream(file, new File(waysToDataBase));
										file.delete();
									}

									// The existing data folder is moved aside the same way, so
									// only .spr files from the backup end up in it.
									File dataFolder = new File(aManager.mBase().dataFolder());
									if (dataFolder.exists()) {
										File file1 = new File(aManager.mBase().dataFolder() + "1");
										int i = 2;
										while (file1.exists()) {
											file1 = new File(aManager.mBase().dataFolder() + i);
											i++;
										}
										dataFolder.renameTo(file1);
									}
									for (File kidFile : new File(photoFolder()).listFiles()) {
										// Names must be longer than four characters and end
										// exactly in ".spr" (case-sensitive).
										if (kidFile.getName().length() > 4
												&& kidFile.getName().substring(kidFile.getName().length() - 4).compareTo(".spr") == 0) {
											if (!dataFolder.exists()) {
												dataFolder.mkdir();
											}
											copyFileUsingStream(kidFile, new File(aManager.mBase().dataFolder()
													+ File.separator + kidFile.getName()));
											kidFile.delete();
										}
									}
									// Reloads only after the files are in place; an exception
									// stops the waiting indicator and shows only its message.
									mBase().LoadSystemData();
									aManager.StopWaiting();


									aManager.ShowDialog(Labels.DataBaseWasImported);

								} catch (Exception e) {
									aManager.StopWaiting();
									ShowMessage(e.getMessage());
								}
							}

						})
						.setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {


							}

						})
						.show();
			}
		});

	}

	private void makeBaseZip(final IStringResult result) throws IOException {
		// Runs off the UI thread; Loaded is called on this worker thread too.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					aManager.StartWaiting();


					// Rule: with a data folder, only its .spr files are staged into the photo
					// folder. Without one, the database file itself is staged.
					String photoFolder = aManager.mBase().dataFolder();
					ArrayList<File> staged = new ArrayList<>();

					File folder = new File(photoFolder);
					if (folder.exists()) {


						for (File kidFile : folder.listFiles()) {
							if (kidFile.getName().length() > 4
									&& kidFile.getName().substring(kidFile.getName().length() - 4).compareTo(".spr") == 0) {

								copyFileUsingStream(kidFile, new File(photoFolder() + kidFile.getName()));
								staged.add(new File(photoFolder() + kidFile.getName()));
							}
						}

					} else {
						File file = new File(mBase().GetPath());
						copyFileUsingStream(file, new File(photoFolder() + file.getName()));
						staged.add(new File(photoFolder() + file.getName()));
					}

					aManager.ZipFolder(workingFolder + "dataBase.zip", photoFolder());
					for (File f : staged) f.delete();


					aManager.StopWaiting();

					File baseZip = new File(workingFolder + "dataBase.zip");

					aManager.ShowMessage(Labels.FileSize + " " + convertSize(baseZip.length()));

				} catch (Exception e) {
					e.printStackTrace();
					aManager.StopWaiting();
					aManager.ShowMessage(e.getMessage());
					return;

				}


				// Loaded is called only when copying and zipping succeeded; a failure is shown
				// instead.
				result.Loaded("OK");

			}
		}.start();
	}


	private String convertSize(long i) {

		// Division truncates and exactly 1024 stays in the smaller unit: 1024 gives "1024B",
		// 5,000,000 gives 4882 KB and then "4MB".
		if (i > 1024) {
			i /= 1024;
			if (i > 1024) {
				return i / 1024 + "MB";
			} else {
				return i + "KB";
			}
		} else {
			return i + "B";
		}

	}


	// Maps a signal strength value to a percentage in steps of ten.
	private int convertToPercent(int i) {

		// The sign is dropped, so -60 and 60 map alike; anything under 50 is 100 and anything over
		// 100 is 3.
		int rssi = Math.abs(i);
		if (rssi < 50) {
			return 100;
		} else {
			if (rssi > 100) {
				return 3;
			} else {
				// Integer division truncates before rounding, so results step by ten: RSSI 57
				// gives (43 * 2) / 10 = 8, so 80; RSSI 75 gives 50; RSSI 100 gives 0.
				return Math.round(((50 - (rssi - 50)) * 2) / 10) * 10;
			}
		}
	}

	public void RefreshListView() {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {
					long now = Time.GetTime();
					// Calls within one second of the last refresh are dropped, not queued. The
					// first call always passes because lockerRefreshing starts at 0.
					if (now - lockerRefreshing < 1000) {
						return;
					}


					lockerRefreshing = now;
					// The adapter gets a snapshot array, so later changes to connectionList show
					// only on the next refresh.
					String[] array = new String[connectionList.size()];
					int i = 0;
					for (String string : connectionList) {
						array[i] = string;
						i++;
					}


					// An empty list shows the scanning label and spinner, and any entry hides
					// them. The null check skips views without that label.
					if (connectionList.size() > 0) {
						TextView textViewScanInProgress = (TextView) viewAnimator
								.getCurrentView().findViewById(
										R.id.textViewScanInProgress);

						if (textViewScanInProgress != null) {
							ProgressBar myProgressBar = (ProgressBar) viewAnimator
									.getCurrentView().findViewById(
											R.id.simpleProgressBar);
							textViewScanInProgress.setText("");
							myProgressBar.setVisibility(View.INVISIBLE);
						}
					} else {
						TextView textViewScanInProgress = (TextView) viewAnimator
								.getCurrentView().findViewById(
										R.id.textViewScanInProgress);
						if (textViewScanInProgress != null) {
							ProgressBar myProgressBar = (ProgressBar) viewAnimator
									.getCurrentView().findViewById(
											R.id.simpleProgressBar);
							textViewScanInProgress.setText(Labels.Scanning);
							myProgressBar.setVisibility(View.VISIBLE);
						}
					}
					ListView listViewSystem = (ListView) viewAnimator
								.getCurrentView()
							.findViewById(R.id.listViewSystem);

					if (listViewSystem != null) {


						// remember the scroll position to restore it after the adapter is replaced
						int index = listViewSystem.getFirstVisiblePosition();
						View vi = listViewSystem.getChildAt(0);
						int top = (vi == null) ? 0 : (vi.getTop() - listViewSystem.getPaddingTop());

						if (isLandscape) {
							listViewSystem.setAdapter(new SystemListAdapter(aManager,
									HomeActivity.this,
									R.layout.system_row, array, connectionRSSIMap, splResultMap));
						} else {
							listViewSystem.setAdapter(new SystemListAdapter(aManager,
									HomeActivity.this,
									R.layout.p_system_row, array, connectionRSSIMap, splResultMap));
						}
						// Hiding and then showing the list is done right after the adapter swap,
						// before the scroll position is restored.
						listViewSystem.destroyDrawingCache();
						listViewSystem.setVisibility(View.INVISIBLE);
						listViewSystem.setVisibility(View.VISIBLE);
						listViewSystem.setSelectionFromTop(index, top);


					}

				} catch (Exception e) {
					Log.e("RefreshListView", String.valueOf(e.getMessage()));
				}
			}
		});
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
                                    aManager.GetStartActivity().startActivityForResult(intentOpenBluetoothSettings, BlUETOOTH_SETTINGS_REQUEST_CODE);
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
                    } else if (lastSLTyp == SoundLevel.SoundLevelType.Background || (typ == SoundLevel.SoundLevelType.Background && lastSLTyp == null)) {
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
                        // Stopping right after remove keeps the for-each from continuing over the
                        // modified list.
                        break;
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
                    Log.e("Connect", String.valueOf(e.getMessage()));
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
                    Log.e("Save", String.valueOf(e.getMessage()));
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
                    Log.e("Save", String.valueOf(e.getMessage()));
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
                    Log.e("Save", String.valueOf(e.getMessage()));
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
                    Log.e("Troubleshooting", String.valueOf(e.getMessage()));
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
                // The import reloads the base and fills this window itself; the list below is read
                // again so that it does not put back the tasks from before the import.
                projectsGUID = mBase().GetProjectsList(projFiltrText, useArchive);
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
                    Log.e("OnClick", String.valueOf(ex.getMessage()));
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

                    if (rlExport != null) rlExport.setVisibility(aManager.StatusExport ? View.VISIBLE : View.INVISIBLE);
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
                    if (rlExport != null) rlExport.setVisibility(aManager.StatusExport ? View.VISIBLE : View.INVISIBLE);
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
                    Drawable drw = imProjFind.getDrawable();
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
                        Drawable drw = imProjSystem.getDrawable();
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
                        break;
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
                                Drawable drw = imFind.getDrawable();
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
                // Only the first matching entry is removed. Stopping at once avoids further
                // iteration over a list that was just modified.
                for (Object o : connectionList) {
                    if (o.toString().compareTo(name) == 0) {
                        connectionList.remove(o);
                        break;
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
                    Log.i("ShowMessage", String.valueOf(e.getMessage()));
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
                        Log.e("AddPosition", String.valueOf(e.getMessage()));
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
        return preferences.getInt("MyLang", 0);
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
