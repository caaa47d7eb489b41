/*
 * Coordinates the app's instrument sessions. It holds up to two measuring units in slots one and
 * two, plus one separate source device in mConDrone, and routes commands to each device's queue.
 * It reports connection, battery and level changes back to the home activity. The constructor
 * writes a device header to a daily log, seeds default files, starts loading the Base on a worker
 * thread and runs the permission and location checks; mBase() joins that thread before handing the
 * Base out. Once a unit connects, getResult and nextResult form a one-second polling loop that
 * refreshes its displayed levels until lockNextResult or closing stops it. The class also builds
 * and unpacks zip archives for project export and import, and shows timed dialogs and waiting
 * spinners on the UI thread.
 */
package lantedor.ba;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lantedor.ba.bluetoothLE.ChlBLEConnection;
import lantedor.ba.bluetoothLE.bleDevice;
import lantedor.ba.bt.BluetoothReceiver;
import lantedor.ba.bt.ChlAndroidConnection;
import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.bt.aDevice;
import lantedor.ba.calculation.Excel;
import lantedor.ba.commands.SetupString;
import lantedor.ba.common.ByteArray;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.SynchronizedLinkedList;
import lantedor.ba.common.Time;
import lantedor.ba.common.UnitInfo;
import lantedor.ba.data.Base;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.windows.SoundLevel;

public class AssManager {

    /**
     * File extension given to the project archives that SaveProjectFile and SendProjectFiles write
     * into the working folder.
     */
    public static String zipExtension = ".svz";
    /**
     * Set by Close and never cleared here. ShowDialog, nextResult and StartConnectionScann check
     * it so that no new dialogs, polls or scans start once shutdown has begun.
     */
    private boolean isClosing;
    private HomeActivity startActivity;
    /**
     * The one connection whose name carries the drone marker tested in ConnectedBLE. It is kept
     * apart from the unit slots, gets its own status polling, and is the only target of the source
     * start and stop commands.
     */
    private bleDevice mConDrone;
    /**
     * Unit slot one. The command methods without a 2 suffix, the STIPA check, the unit-number
     * getters and the upload and send paths all target this slot. It is filled first on connect,
     * and IsConnectedDevice moves slot two here when it is empty.
     */
    private ISvanDevice mConDevice1;
    /**
     * Unit slot two. It is filled only when slot one is already taken, and it is the target of the
     * methods whose names end in 2.
     */
    private ISvanDevice mConDevice2;
    private BluetoothReceiver btReceiver;
    private ChlBLEConnection bleConnection;
    /**
     * Classic Bluetooth connection, created lazily by Connect the first time a name fails isBLE. A
     * non-BLE device in a slot therefore implies that this object already exists when a disconnect
     * path reaches it.
     */
    private ChlAndroidConnection mAndroidConnection;
    private ProgressDialog mProgressDialog;
    /**
     * Request codes handed to requestPermissions. Each permission has its own value, so the
     * activity's result callback can tell the three requests apart.
     */
    private int PERMISSION_WRITE_EXTERNAL_STORAGE =100;
    private int PERMISSION_ACCESS_FINE_LOCATION =101;
    private int PERMISSION_CAMERA =102;
    private Base mBase;

    /**
     * Copied from the activity at construction. Paths are built by appending file names straight
     * onto it, so it is expected to end with a path separator.
     */
    private String workingFolder = null;

    /**
     * Per-connection cache filled by GetUnitInfo. It holds one entry for each connection name with
     * any star removed, and entries are only dropped by ClearUnitInfoList.
     */
    private SynchronizedLinkedList<UnitInfo> unitInfoList = new SynchronizedLinkedList<>();
    public Boolean onDeviceLocker = new Boolean(false);
    /**
     * Monitor that AddToLog's writer threads share, so that appends from several threads do not
     * interleave inside the log file.
     */
    private Boolean logFileLock = false;
    public boolean useUnit1 = true;
    public boolean useUnit2 = true;
    private IConnectionListener mConnectionListener;
    /**
     * Size of the copy buffer in createDefaultFile: 1048576 bytes, which is 1024 times 1024.
     */
    private int maxSize = 1048576;
    /**
     * Timeout in milliseconds handed to command queues whenever a caller passes none.
     */
    private int defTimeOut = 2000;
    public boolean splashed = false;
    public boolean versionHistory = false;
    /**
     * Guards messageCount, and is the object ShowDialog's timer threads wait on between their
     * one-second checks.
     */
    private Boolean messageLocker = new Boolean(true);
    /**
     * Incremented once per ShowDialog call. A timer thread remembers the value it was given and
     * stops as soon as the counter has moved on.
     */
    private int messageCount = 0;
    public boolean StatusExport = false;
    /**
     * Serialises the threads that checkPermition starts, so their request sequences and the escape
     * counter do not overlap.
     */
    private Boolean lockPermitionCheck = new Boolean(true);
    /**
     * Counts checkPermition runs over this manager's lifetime. Once it passes 10, the check stops
     * requesting permissions and only points the user at the settings page.
     */
    private int escape = 0;

    /**
     * Initialised at construction. SaveProjectFile does nothing until 30000 units of
     * Time.GetTime() have passed since then, or since the previous save.
     */
    private long saveProjectTime = Time.GetTime();


    private ArrayList<String> addressList = new ArrayList<String>();
    private long messageTime = 0;
    public ArrayList<String> WarningsList = new ArrayList<String>();
    /**
     * Raised by getSetting while a settings transfer runs. Polling threads started by nextResult
     * exit without rescheduling while it is set.
     */
    private boolean lockNextResult = false;
    /**
     * The single timed message dialog. ShowDialog cancels the previous one before building a new
     * one, so at most one is current.
     */
    private Dialog mDialogMessage;
    /**
     * Thread that builds mBase. mBase() joins it, so readers never see a half-loaded Base.
     */
    private Thread baseLoader;
    /**
     * Source of the setup command strings sent by SetSettingsByCommand. It is filled by Setup.load
     * at the end of the constructor.
     */
    public SetupString Setup = new SetupString();
    /**
     * One-shot flag consumed by SV973Warning.
     */
    private boolean sv973Warning = true;

    public AssManager(HomeActivity context) {
        startActivity = context;
        workingFolder = context.GetWorkingFolder();
        // ClearLog runs before the header below is appended. The header then lands either in the
        // same day's existing log or in a fresh one.
        ClearLog();

        String version = "";
        try {
            version = startActivity.getPackageManager().getPackageInfo(startActivity.getPackageName(), 0).versionName;
        } catch (Exception exp) {
            exp.printStackTrace();
            // Used in the header when the package manager lookup fails, so the log line is still
            // written.
            version = "--";
        }
        // ClearLog keeps the log on the next launch only if the file's second line contains
        // today's date in this pattern. Each AddToLog entry is written after a newline, so the
        // first line of a new file is empty.
        AddToLog(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        AddToLog("***********************************");
        AddToLog("BAassistant version:: " + version);
        AddToLog("MANUFACTURER: " + Build.MANUFACTURER);
        AddToLog("MODEL: " + Build.MODEL);
        AddToLog("DEVICE: " + Build.DEVICE);
        AddToLog("TYPE: " + Build.TYPE);
        AddToLog("HARDWARE: " + Build.HARDWARE);
        AddToLog("Android CODENAME: " + Build.VERSION.CODENAME);
        AddToLog("Android SDK_INT: " + Build.VERSION.SDK_INT);


        // Created before any scan starts, because StartConnectionScann and Close use it
        // unconditionally.
        btReceiver = new BluetoothReceiver(this);
        // Both folders must exist before createDefaultFile writes into the working folder and
        // before photos are looked up.
        checkFolder(workingFolder);
        checkFolder(startActivity.GetPhotoFolder());

        // Each bundled resource is copied only when the target file is missing, so a file already
        // in the working folder is never overwritten.
        createDefaultFile("DataBase.dat");
        createDefaultFile("ExcelTemplates.zip");

        bleConnection = new ChlBLEConnection(this);

        // Base is built on a worker thread; mBase() waits for it, so no caller gets null or a
        // Base that is still inside LoadSystemData.
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                // The field is assigned here on the loader thread. SaveData, SendProjectFiles and
                // AddDistortionList read it directly, so they rely on loading having finished.
                mBase = new Base(AssManager.this);
                mBase.LoadSystemData();
            }
        };
        baseLoader = th;
        th.start();


        // The callback runs on the checker thread. Any result other than "OK", which includes a
        // pending request, opens the projects window.
        checkPermition(new IStringResult() {
            @Override
            public void Loaded(String str) {
                if (str.compareTo("OK") != 0) {
                    startActivity.OpenProjectsWindow();
                }
            }

            @Override
            public void Warning(String msg) {

            }
        });
        Setup.load(this);
        // Runs after the permission request has been started, and shows its own dialog only when
        // every location provider is off.
        checkLocation();
    }

    public boolean IsClosing() {
        return isClosing;
    }

    public void TranslateTypes() {
        Project.TaskType.Translate();
        Project.MeasMethod.Translate();
    }

    /**
     * Blocks the caller until the loader thread ends. Called on the UI thread, it stalls the UI
     * until loading completes. If the wait is interrupted, it restores the interrupt flag and
     * returns the field as it stands, which may still be null.
     */
    public Base mBase() {
        try {
            baseLoader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mBase;
    }

    /**
     * Parses a battery reply for one device. For example, a reply containing "BS,45;" gives "45;"
     * after the three characters from BS on are skipped. The semicolon is then stripped, leaving
     * 45. A dialog appears only for a positive value that differs from the cached one: below 10
     * raises the alarm and 10 to 49 the alert. A reply that starts with BS at index 0 is ignored.
     */
    private void SetBaterryState(ISvanDevice device, String str) {
        try {
            UnitInfo uInfo = GetUnitInfo(device.GetCurentConnectionName());
            int pos = str.indexOf("BS");
            if (pos > 0) {
                String st = str.substring(pos + 3);
                String s[] = st.split(",");
                // A non-numeric first field throws here and is caught below, so the cached battery
                // value stays as it was.
                int bat = Integer.valueOf(s[0].replace(";", ""));
                if (bat > 0) {
                    if (bat != uInfo.battery) {
                        if (bat < 10) {
                            ShowDialog(Labels.BatteryAlarm, 8);
                        } else if (bat < 50) {
                            ShowDialog(Labels.BaterryAlert, 8);
                        }

                    }
                }
                // Stored after the comparison, so a repeated reading of the same low level does
                // not show the dialog again.
                uInfo.battery = bat;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Stores the raw identification reply, then decides STIPA support and upload sleep from the
     * firmware field. STIPA is switched off first, so any branch that fails to parse, or a unit
     * type not listed here, leaves it off.
     */
    public void SetCurentUnitNumber(final ISvanDevice device, String str) {
        device.SetCurentUnitNumber(str);
        device.CanUseStipa(false);
        try {
            String U = "";
            String N = "";
            String W = "";
            // Each comma field is tested for the letters U, N and W. The last field containing a
            // letter wins, and a field containing several letters is taken for each of them.
            String[] b = str.split(",");
            for (int f = 0; f < b.length; f++) {
                if (b[f].contains("U")) {
                    U = b[f];
                }
                if (b[f].contains("N")) {
                    N = b[f];
                }
                if (b[f].contains("W")) {
                    W = b[f];
                }
            }

            if (U.contains("979")) {
                // The firmware field is read as a letter, then major.minor.patch, then one
                // trailing character. Fields that do not split into exactly three parts are left
                // unjudged.
                String[] div = W.split("\\.");
                if (div.length == 3) {
                    int e = Integer.valueOf(div[0].substring(1));
                    int f = Integer.valueOf(div[1]);
                    String g = div[2].substring(0, div[2].length() - 1);
                    // A one-digit patch is padded to two digits before comparing. For example,
                    // "W3.15.7;" gives major 3, minor 15 and patch "7", padded to "70"; 70 is
                    // above 6, so STIPA is enabled.
                    if (g.length() < 2) {
                        g = g + "0";
                    }
                    int g2 = Integer.valueOf(g);
                    // STIPA needs the major above 3, or 3 with the minor above 15, or 3.15 with
                    // the padded patch above 6.
                    boolean ok = e > 3 || (e == 3 &&  f> 15) || (e == 3 &&  f== 15 && g2 > 6);
                    if (ok){
                        device.CanUseStipa(true);
                    } else {
                       // Tested only when the STIPA check failed. A version below this older
                       // minimum also gets the firmware warning; one between the two limits gets
                       // neither STIPA nor a warning.
                       ok = e > 3 || (e == 3 &&  f> 12) || (e == 3 &&  f== 12 && g2 > 9);
                        if (!ok){
                            ShowDialog(Labels.FirmwareToOld + " " + W, 15);
                        }
                    }
                     // An independent threshold. Above it, uploads run without the sleep step,
                     // whether or not STIPA was enabled.
                     ok = e > 3 || (e == 3 &&  f> 20) || (e == 3 &&  f== 20 && g2 > 4);
                    if (ok){
                        device.SetUseSleepForUpload(false);
                    }
                }
            }

            else if (U.contains("977")) {
                String[] div = W.split("\\.");
                if (div.length == 3) {
                    int e = Integer.valueOf(div[0].substring(1));
                    int f = Integer.valueOf(div[1]);
                    // This branch does not pad the patch, so "7" compares as 7 here.
                    int g = Integer.valueOf(div[2].substring(0, div[2].length() - 1));

                    // A version at or below 1.30.2 shows the firmware warning for 15 seconds, but
                    // the checks below still run.
                    boolean  ok = e > 1 || (e == 1 &&  f> 30 )|| (e == 1 &&  f == 30  && g > 2);
                    if (!ok) {
                        ShowDialog(Labels.FirmwareToOld + " " + W, 15);
                    }

                     // Passes for any major version above 1, which enables STIPA.
                     ok = e > 1|| (e == 2 &&  f> 0 )|| (e == 2 &&  f == 0  && g > 0);
                    if (ok) {
                        device.CanUseStipa(true);
                    }

                    // Like the STIPA check, this passes for any major version above 1 and then
                    // turns the upload sleep off.
                    ok = e > 1 || (e == 2 &&  f > 2)|| (e == 2 &&  f == 2  && g > 2);
                    if (ok) {
                        device.SetUseSleepForUpload(false);
                    }
                }
            }

            else if (U.contains("973")) {
                String[] div = W.split("\\.");
                if (div.length == 3) {
                    int e = Integer.valueOf(div[0].substring(1));
                    int f = Integer.valueOf(div[1]);
                    int g = Integer.valueOf(div[2].substring(0, div[2].length() - 1));

                    // Here, unlike the first branch, a version above 1.5.0 enables STIPA and
                    // anything lower warns; the upload sleep setting is left untouched.
                    boolean   ok = e > 1 || (e == 1 &&  f > 5 )|| (e == 1 &&  f == 5  && g > 0);
                    if (ok) {
                        device.CanUseStipa(true);
                    } else {
                        ShowDialog(Labels.FirmwareToOld + " " + W, 15);
                    }
                }
            } else if (U.contains("971")) {
                String[] div = W.split("\\.");
                if (div.length == 3) {
                    int e = Integer.valueOf(div[0].substring(1));
                    int f = Integer.valueOf(div[1]);
                    int g = Integer.valueOf(div[2].substring(0, div[2].length() - 1));

                    boolean   ok = e > 1 || (e == 1 &&  f > 5 )|| (e == 1 &&  f == 5  && g > 0);
                    if (ok) {
                        device.CanUseStipa(true);
                    } else {
                        ShowDialog(Labels.FirmwareToOld + " " + W, 15);
                    }
                }
            } else if (U.contains("975")) {
                String[] div = W.split("\\.");
                if (div.length == 3) {
                    int e = Integer.valueOf(div[0].substring(1));
                    int f = Integer.valueOf(div[1]);
                    int g = Integer.valueOf(div[2].substring(0, div[2].length() - 1));

                    boolean   ok = e > 1 || (e == 1 &&  f > 5 )|| (e == 1 &&  f == 5  && g > 0);
                    if (ok) {
                        device.CanUseStipa(true);
                    } else {
                        ShowDialog(Labels.FirmwareToOld + " " + W, 15);
                    }
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Returns slot one's name, or an empty string when slot one is empty. An empty name makes
     * GetUnitInfo hand back an uncached object.
     */
    public String getLastConnectionName() {
        if (mConDevice1 != null) {
            return mConDevice1.GetCurentConnectionName();
        }
        return "";
    }

    public UnitInfo GetUnitInfo() {
        return GetUnitInfo(getLastConnectionName());

    }

    public void ClearUnitInfoList() {
        unitInfoList.clear();
    }

    /**
     * Returns the cached UnitInfo for a connection, creating and caching it on first use. Null or
     * empty names get a fresh, uncached object on each call, so changes to it are lost. Connection
     * threads and the UI call it at once, so the lookup and the add are one step.
     */
    public synchronized UnitInfo GetUnitInfo(String connectionName) {
        if (connectionName == null) {
            return new UnitInfo(this, "");
        }
        if (connectionName.length() == 0) {
            return new UnitInfo(this, "");
        }

        // A star in the name marks a unit that is switched off. It is stripped before the lookup,
        // so a unit seen with and without the star maps to one entry.
        boolean IsSwitchOn = true;

        if (connectionName.contains("*")) {
            IsSwitchOn = false;
        }

        connectionName = connectionName.replace("*", "");


        // A match returns the existing entry as it is, so IsSwitchOn keeps the value it had when
        // that entry was first created.
        for (UnitInfo unitInfo : unitInfoList) {
            if (unitInfo.ConnectionName().compareTo(connectionName) == 0) {
                return unitInfo;
            }
        }
        UnitInfo unitInfo = new UnitInfo(this, connectionName);

        // The name checks run in sequence without stopping, so if a name carried several markers
        // the last matching check would decide the numeric type code. A name with none keeps the
        // UnitInfo default type.
        if (unitInfo.ConnectionName().contains("SVAN 979")) {
            unitInfo.type = 979;
        }

        if (unitInfo.ConnectionName().contains("SVAN 977")) {
            unitInfo.type = 977;
        }
        if (unitInfo.ConnectionName().contains("SVAN977")) {
            unitInfo.type = 977;
        }

        if (unitInfo.ConnectionName().contains("SV 973")) {
            unitInfo.type = 973;
        }

        if (unitInfo.ConnectionName().contains("SV 971")) {
            unitInfo.type = 971;
        }

        if (unitInfo.ConnectionName().contains("SV 975")) {
            unitInfo.type = 975;
        }

        if (unitInfo.ConnectionName().contains("SD 700")) {
            unitInfo.type = 700;
        }

        unitInfo.IsSwitchOn =IsSwitchOn;

        unitInfoList.add(unitInfo);
        return unitInfo;
    }

    public SynchronizedLinkedList<UnitInfo> getUnitInfoList() {
        return unitInfoList;
    }

    public HomeActivity GetStartActivity() {
        return startActivity;
    }

    public void SetStartActivity(HomeActivity activity) {
        startActivity = activity;


    }

    /**
     * Extracts every entry of zipfile into dirpath by plain string concatenation, so dirpath needs
     * a trailing separator and entries land flat. It returns true when the archive held at least
     * one entry, even if every entry was skipped. It returns false for an empty archive or on any
     * exception. An entry inside a subfolder that does not exist makes FileOutputStream throw,
     * which aborts the whole extraction.
     */
    public static boolean UnZipFolder(String zipfile, String dirpath) {
        byte[] buffer = new byte[1024];
        boolean ok = false;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            //zip file content
            zis = new ZipInputStream(new FileInputStream(zipfile));
            String targetDir = new File(dirpath).getCanonicalPath();
            //list files zip file
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                ok = true;
                String fileName = ze.getName();
                File newfile = new File(dirpath + fileName);
                // skip entries that would be written outside the target folder
                if (!newfile.getCanonicalPath().startsWith(targetDir)) {
                    ze = zis.getNextEntry();
                    continue;
                }
                // An existing file with the entry's name is overwritten.
                fos = new FileOutputStream(newfile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                ze = zis.getNextEntry();

            }

            zis.closeEntry();
            zis.close();
            return ok;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the last output stream if an exception left it open partway through an entry.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Prompts only when the GPS and network providers both report disabled. A provider whose
     * status check throws counts as disabled.
     */
    public void checkLocation() {
        LocationManager lm = (LocationManager) startActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(startActivity);
            builder.setMessage(Labels.TurnOnLocation)
                    .setPositiveButton(Labels.OpenLocationSettings, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Opens the system location settings screen; the app does not check
                            // afterwards whether location was turned on.
                            startActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton(Labels.Cancel, null).show();
        }
    }

    /**
     * Posts the settings dialog to the UI thread because checkPermition calls it from a worker
     * thread.
     */
    private void permissionDialo() {
        startActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(startActivity);
                builder.setMessage(Labels.NoPermission)
                        .setPositiveButton(Labels.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system details page for package lantedor.ba, where
                                // permissions can be granted by hand.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "lantedor.ba"));
                                startActivity.startActivity(intent);
                            }
                        }).show();
            }
        });

    }

    /**
     * Checks, on a new thread serialised by lockPermitionCheck, for write-storage, fine-location
     * and camera permissions. During the first 10 runs, it requests only the first missing one, in
     * that order, and reports "-1"; the grant then arrives through the activity's permission
     * result. From the eleventh run on, it requests nothing. It opens one settings dialog per
     * missing permission and reports "-1". The callback runs on the worker thread.
     */
    public void checkPermition(final IStringResult res) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (lockPermitionCheck) {
                    escape++;
                    if (escape > 10) {

                        if (startActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissionDialo();

                        }
                        if (startActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            permissionDialo();
                        }
                        if (startActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            permissionDialo();
                        }
                        if (res != null) {
                            res.Loaded("-1");
                        }
                        return;
                    }
                    // Runtime permission requests exist from API 23 on. Below that, permissions
                    // come with installation, so the check goes straight to "OK".
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (startActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            startActivity.requestPermissions(permissions, PERMISSION_WRITE_EXTERNAL_STORAGE);

                            if (res != null) {
                                res.Loaded("-1");
                            }
                            return;
                        }
                        if (startActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            startActivity.requestPermissions(permissions, PERMISSION_ACCESS_FINE_LOCATION);

                            if (res != null) {
                                res.Loaded("-1");
                            }
                            return;
                        }

                        if (startActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.CAMERA};
                            startActivity.requestPermissions(permissions, PERMISSION_CAMERA);

                            if (res != null) {
                                res.Loaded("-1");
                            }
                            return;
                        }
                    }
                    if (res != null) {
                        res.Loaded("OK");
                    }
                }
            }
        };
        thread.start();

    }

    /**
     * Writes an archive holding one entry named after the source file. When the source is missing
     * or is not a plain file, it still creates the archive, but with no entries.
     */
    private void zipFile(java.io.File zipThis, java.io.File archive) {
        try {
            byte[] buffer = new byte[2048];

            FileOutputStream dest = new FileOutputStream(archive);
            ZipOutputStream out = new ZipOutputStream(dest);

            if (zipThis.exists() && zipThis.isFile()) {
                FileInputStream fi = new FileInputStream(zipThis);
                BufferedInputStream origin = new BufferedInputStream(fi, buffer.length);
                ZipEntry entry = new ZipEntry(zipThis.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }

                origin.close();
                fi.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks the tree below dir and deletes every file. The directories themselves stay in place,
     * emptied. A path that is not a directory makes listFiles return null; the loop then throws,
     * and the exception is caught and printed.
     */
    public static void DropFiles(String dir) {

        try {

            File f = new File(dir);
            for (File file : f.listFiles()) {
                if (file.isDirectory())
                    DropFiles(file.getAbsolutePath());

                else {
                    file.delete();

                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Unpacks the templates archive into the working folder, overwriting same-named files. The
     * success flag is ignored.
     */
    public void ImportExcelTempates(String path) {
        UnZipFolder(path, workingFolder);
    }

    /**
     * Writes every file found under targetDir into one archive. Entries carry only the file name,
     * without folders, so files that share a name in different subfolders collide.
     */
    public void ZipFolder(File outputName, File targetDir) {
        try {
            FileOutputStream fos = new FileOutputStream(outputName);

            ZipOutputStream zipOut = new ZipOutputStream(fos);
            addDirToZipArchive(zipOut, targetDir);
            zipOut.close();
        } catch (IOException ioe) {
            System.out.println("Error creating zip file: " + ioe);
        }
    }

    public void ZipFolder(String outputName, String path) {
        ZipFolder(new File(outputName), new File(path));
    }


    /**
     * A null listFiles result means fileToZip is not a readable directory, so it is stored as a
     * single entry; this is how SaveProjectFile and SendProjectFiles archive individual files. For
     * directories it recurses and adds each file under its bare name. A duplicate name makes
     * putNextEntry throw; the catch below prints it and skips that file, and the rest of the
     * archive is still written.
     */
    private static void addDirToZipArchive(ZipOutputStream zos, File fileToZip) {
        File[] listFiles = fileToZip.listFiles();
        if (listFiles == null) {
            try {
                byte[] buffer = new byte[1024];

                FileInputStream fis = new FileInputStream(fileToZip);

                try {
                    zos.putNextEntry(new ZipEntry(fileToZip.getName()));
                } catch (IOException e) {
                    // Closes the input before rethrowing, so a rejected entry does not leave the
                    // file handle open.
                    fis.close();
                    throw e;
                }

                int length;

                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                // Closing the entry before the next putNextEntry finishes this file's data in the
                // archive.
                zos.closeEntry();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            if (listFiles[i].isDirectory()) {
                addDirToZipArchive(zos, listFiles[i]);
            } else {
                try {
                    byte[] buffer = new byte[1024];

                    FileInputStream fis = new FileInputStream(listFiles[i]);

                    try {
                        zos.putNextEntry(new ZipEntry(listFiles[i].getName()));
                    } catch (IOException e) {
                        fis.close();
                        throw e;
                    }

                    int length;

                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void Exception(Object sender, Exception exp) {
        // Uses the sender's toString, so an anonymous class passed as sender shows its generated
        // class name in the log.
        AddToLog("ERR:" + sender.toString() + ":" + exp.getMessage());
    }

    public void ShowMessage(String msg) {
        startActivity.ShowMessage(msg);
    }

    /**
     * Posted to the UI thread. It keeps the log when its second line contains today's date and
     * deletes it otherwise, so the log covers one day. A file with fewer than two lines makes
     * readLine return null and contains throw; the file is then kept and the exception's message
     * is shown.
     */
    public void ClearLog() {

       startActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {

               try {
                   File f = new File(startActivity.GetWorkingFolder() + "ba.log");
                   if (f.exists()) {
                       String dStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                       BufferedReader br = new BufferedReader(new FileReader(f));
                       br.readLine();
                       String tmp = "";
                       tmp = br.readLine();
                       br.close();
                       if (tmp.contains(dStr)) {
                           return;
                       }
                       f.delete();
                   }

               } catch (Exception exp) {
                   ShowMessage(exp.getMessage());
               }
           }
       });
    }

    /**
     * mkdirs also creates any missing parent folders. Its result is not checked.
     */
    private void checkFolder(String f) {
        File d = new File(f);
        if (!d.exists()) {
            d.mkdirs();
        }
    }

    public void ConnectionFail() {
        // The spinner is closed first, so the failure dialog is not hidden behind it.
        StopWaiting();
        ShowDialog(Labels.ConnectionFail);
    }

    /**
     * Schedules the next drone status query on a fresh thread after one second, which gives the
     * drone roughly one poll per second plus the reply time.
     */
    private void nextDroneStatus() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    sleep(1000);
                    getDroneStatus();
                } catch (Exception exp) {
                    Log.e("nextDroneStatus", String.valueOf(exp.getMessage()));
                }
            }

        };
        th.start();
    }

    /**
     * Queries the drone status and updates its row in the list. An 8-field reply shows fields 2 to
     * 4 joined by colons. A 3-field reply shows the battery: "-1;" shows the charging label, and
     * "a,b,57;" shows 57%. Every parsed reply schedules the next query. A timeout reaches the
     * empty Warning and ends the loop. Once mConDrone is cleared, the next call returns early,
     * which also ends it.
     */
    private void getDroneStatus() {
        if (mConDrone == null) {
            return;
        }
        mConDrone.GetCommManager().AddCommand(mConDrone, "#7,BS;", new IStringResult() {
            public void Loaded(String st) {
                try {
                    String s[] = st.split(",");
                    if (s.length == 8) {
                        startActivity.SetSpl(mConDrone.curentConnectionName, s[2] + ":" + s[3] + ":" + s[4]);
                        startActivity.RefreshListView();
                    }
                    if (s.length == 3) {
                        if (s[2].compareTo("-1;") == 0) {
                            startActivity.SetSpl(mConDrone.curentConnectionName, Labels.Battery + ": " + Labels.Charging);
                        } else {

                            // Drops the trailing character of the last field before showing the
                            // percentage.
                            String a = s[2].substring(0, s[2].length() - 1);
                            startActivity.SetSpl(mConDrone.curentConnectionName, Labels.Battery + ": " + a + "%");
                        }
                        startActivity.RefreshListView();

                    }
                    nextDroneStatus();
                } catch (Exception ex) {
                    Log.e("#A,X1,X?;", String.valueOf(ex.getMessage()));

                }
            }


            @Override
            public void Warning(String st) {

            }
        }, 2000);
    }

    /**
     * Each poll runs on its own thread. lockNextResult is checked before the one-second sleep and
     * isClosing after it, so either flag stops the chain without queuing another command.
     */
    private void nextResult(final ISvanDevice device) {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    if (lockNextResult) {
                        return;
                    }
                    sleep(1000);
                    if (isClosing) {
                        return;
                    }
                    getResult(device);
                } catch (Exception exp) {
                    Log.e("nextResult", String.valueOf(exp.getMessage()));
                }
            }

        };
        th.start();
    }

    /**
     * Clears whichever slot, unit or drone, holds this name and then tells the activity. Slot two
     * is not moved into slot one here; IsConnectedDevice does that when next called.
     */
    public void Disconnected(String connectionName, boolean startScann) {
        AddToLog("Disconnected: " + connectionName);
        if (mConDevice1 != null) {
            if (mConDevice1.GetCurentConnectionName().compareTo(connectionName) == 0) {
                mConDevice1 = null;
            }
        }

        if (mConDevice2 != null) {
            if (mConDevice2.GetCurentConnectionName().compareTo(connectionName) == 0) {
                mConDevice2 = null;
            }
        }

        if (mConDrone != null) {
            if (mConDrone.curentConnectionName.compareTo(connectionName) == 0) {
                mConDrone = null;
            }
        }
        GetStartActivity().Disconnected(connectionName, startScann);
    }

    /**
     * Builds a share intent on a worker thread and starts it. The log file is attached only when
     * it exists; the recipient, subject and message are added in that case too. From Android N on,
     * a file URI passed to another app raises an exception, so the file is shared through
     * FileProvider, whose authority is the package name plus ".provider".
     */
    public void Troubleshooting() {

        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                try {


                    File f = new File(startActivity.GetWorkingFolder() + "ba.log");
                    Uri localUri = null;
                    Intent localIntent = new Intent(android.content.Intent.ACTION_SEND);
                    localIntent.setType("text/plain");
                    String subject = "BA assistant";
                    String[] to = {"support@vendor.example"};
                    String message = Labels.TroubleshootingMessage;
                    if (f.exists()) {
                        Context context = startActivity.getApplicationContext();
                        String destinationApp = context.getPackageName() + ".provider";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            localUri = FileProvider.getUriForFile(context, destinationApp, f);
                        } else {
                            localUri = Uri.fromFile(f);
                        }

                        // Lets the receiving app read the content URI for the duration of the
                        // shared task.
                        localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        localIntent.setDataAndType(localUri, startActivity.getContentResolver().getType(localUri));
                        localIntent.putExtra(android.content.Intent.EXTRA_STREAM, localUri);


                        localIntent.putExtra(Intent.EXTRA_EMAIL, to);
                        localIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        localIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    GetStartActivity().startActivity(localIntent);


                } catch (Exception ex) {
                    ShowMessage(ex.getMessage());
                }
            }
        };
        th.start();
    }


    /**
     * Copies the unit's settings into a file in the public Documents folder. It only proceeds for
     * a BLE device in slot one, and pauses level polling first. The size reply is trimmed and
     * split on the query prefix: "#4,4,1234;" becomes "#4,4,1234", then ["", "1234"], giving 1234.
     */
    private void getSetting() {
        try {
            if (mConDevice1.IsLBLE() == false) {
                return;
            }
            lockNextResult = true;
            // The pause gives a poll already in flight time to finish before the transfer starts.
            Thread.sleep(2000);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "settings.svn";
            byte[] SVNheader = {0x53, 0x76, 0x61, 0x6E, 0x50, 0x43, 0x1A, 0, 0x20, 0, 0x31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            mConDevice1.Send("#4,4,?;", new IStringResult() {
                @Override
                public void Loaded(String st) {
                    try {
                        if (st.length() < 6) {
                            return;
                        }
                        st = st.substring(0, st.length() - 1);
                        String[] b = st.split("#4,4,");
                        Integer size = Integer.valueOf(b.length > 0 ? b[1] : st);

                        ByteArray bytes = new ByteArray();
                        ((bleDevice) mConDevice1).SendForLength("#4,4;", bytes, new IStringResult() {
                            @Override
                            public void Loaded(String st) {
                                try {
                                    if (st.compareTo("0") == 0) {
                                        return;
                                    }
                                    FileOutputStream os = new FileOutputStream(path);
                                    byte[] header = new byte[32];
                                    System.arraycopy(SVNheader, 0, header, 0, 32);
                                    // The file starts with the first 32 bytes of the fixed header
                                    // table, followed by the payload.
                                    os.write(header, 0, 32);

                                    byte[] data = new byte[Integer.valueOf(size)];
                                    // The payload starts at offset 9 of the received buffer, after
                                    // the 9 bytes counted into the expected length above.
                                    System.arraycopy(bytes.Array, 9, data, 0, Integer.valueOf(size));
                                    os.write(data, 0, Integer.valueOf(size));
                                    os.close();

                                    ShowMessage("Settings.svn have been created in Document folder.");
                                } catch (Exception exp) {
                                    ShowMessage("ERROR:" + exp.getCause());
                                }
                                // Clears the pause and restarts polling for slot one whether or
                                // not writing the file succeeded.
                                lockNextResult = false;
                                nextResult(mConDevice1);
                            }

                            @Override
                            public void Warning(String st) {

                            }
                        }, 80000, size + 9);
                    } catch (Exception exp) {
                        ShowMessage("ERROR:" + exp.getCause());
                    }
                }

                @Override
                public void Warning(String st) {

                }
            });
        } catch (Exception exp) {
            ShowMessage("ERROR:" + exp.getCause());
        }
    }

    /**
     * Writes the project as JSON, then zips it, then either shares it or sends the archive to the
     * connected units. It runs on a worker thread and silently skips the whole call if the last
     * save, or the construction, was fewer than 30000 units of Time.GetTime() ago. sMessage is
     * only handed to the device sends.
     */
    public void SaveProjectFile(final Project proj, final IStringResult sMessage, final boolean bySystem) {
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if ((Time.GetTime() - saveProjectTime) < 30000) {
                        return;
                    }

                    saveProjectTime = Time.GetTime();
                    String dbJSON = mBase().ProjToJson(proj);
                    // The base name has spaces removed and is cut to 8 characters. For example,
                    // "My Room Test" becomes "MyRoomTe". Projects whose names match in the first 8
                    // characters after that therefore write the same files.
                    String fileName =  proj.GetFileName().replace(" ", "");
                    if (fileName.length()> 8){
                        fileName=fileName.substring(0,8);
                    }
                    File destinationPr = new File(workingFolder + fileName + ".spr");
                    if (destinationPr.exists()) {
                        destinationPr.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(destinationPr);
                    fos.write(dbJSON.getBytes());
                    fos.flush();
                    fos.close();

                    File destinationPr1 = new File(workingFolder + fileName + zipExtension);

                    FileOutputStream fos1 = new FileOutputStream(destinationPr1);

                    ZipOutputStream zipOut = new ZipOutputStream(fos1);
                    // The .spr path is a plain file, so addDirToZipArchive stores it as a single
                    // entry in the archive.
                    addDirToZipArchive(zipOut, destinationPr);
                    zipOut.close();

                    // A save made by the system shares either the plain file or the archive,
                    // depending on notZipFile, and never sends anything to the units.
                    if (bySystem) {
                        if(startActivity.myParameters.notZipFile) {
                            Excel.sendByNoMessage(GetStartActivity(), destinationPr, proj.GetTaskName(), proj.ProjectDescriprtion());
                        } else {
                            Excel.sendByNoMessage(GetStartActivity(), destinationPr1, proj.GetTaskName(), proj.ProjectDescriprtion());
                        }
                        return;
                    }
                    if (mConDevice1 == null) {
                        return;
                    }
                    // Slot two is sent the archive only when slot one is present, because the
                    // method returns before reaching it when slot one is empty.
                    mConDevice1.Send(destinationPr1, sMessage);
                    if (mConDevice2 == null) {
                        return;
                    }
                    mConDevice2.Send(destinationPr1, sMessage);
                } catch (Exception exp) {
                    ShowMessage(exp.getMessage());

                }
            }
        };
        th.start();
    }

    /**
     * Appends one timestamped line to the log on a new thread, so lines from separate calls may
     * land out of call order. The time is taken when the thread writes, not when the call is made.
     * Write errors are swallowed. A new formatter is made for each call, so no SimpleDateFormat
     * instance is shared between threads.
     */
    public void AddToLog(final String msg) {

        final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (logFileLock) {

                        File f = new File(startActivity.GetWorkingFolder() + "ba.log");

                        BufferedWriter bw = new BufferedWriter(new FileWriter(f, true));
                        Date curentDate = new Date();
                        bw.append('\n');
                        bw.append(dateFormat.format(curentDate) + "  :" + msg);
                        bw.flush();
                        bw.close();
                    }
                } catch (Exception exp) {
                }
            }
        };
        th.start();

    }


    /**
     * Queries the device's current levels once and schedules the next poll. A started measurement
     * asks for two values: the one after S goes to the SPL column, the one after R to the Leq
     * column. Otherwise only the live level is asked for, plus a battery query when the device
     * supports it. Both the reply and the timeout branches call nextResult, so a missed reply does
     * not end polling.
     */
    public void getResult(final ISvanDevice device) {
        if (device == null) {
            return;
        }
        UnitInfo uInfo = GetUnitInfo(device.GetCurentConnectionName());

        if (uInfo.started() == 1) {
            device.GetCommManager().AddCommand(device, "#2,1,S,R;", new IStringResult() {
                public void Loaded(String st) {
                    try {
                        String s1 = "";
                        int pos = st.indexOf("S");
                        if (pos > 0) {
                            // Takes the text after the first S, minus the final character, and
                            // keeps its first comma field. Text starting with 45.27 shows as 45.3
                            // dB.
                            String st1 = st.substring(pos + 1, st.length() - 1);
                            String[] str = st1.split(",");
                            str[0] = str[0].replace(";", "");
                            // String.format uses the default locale, which may produce a decimal
                            // comma; the replace turns "45,3" into "45.3".
                            s1 = (String.format("%.1f", Double.valueOf(str[0])) + " dB").replace(",", ".");
                        }

                        // When no S is found, the empty string is shown, which clears the SPL
                        // column for this device.
                        startActivity.SetSpl(device.GetCurentConnectionName(), s1);

                        s1 = "";
                        pos = st.indexOf("R");
                        if (pos > 0) {
                            String st1 = st.substring(pos + 1, st.length() - 1);
                            String[] str = st1.split(",");
                            str[0] = str[0].replace(";", "");
                            s1 = (String.format("%.1f", Double.valueOf(str[0])) + " dB").replace(",", ".");
                        }

                        startActivity.SetLeq(device.GetCurentConnectionName(), s1);
                        startActivity.RefreshListView();
                    } catch (Exception exp) {
                        Log.e("#7,LL;", String.valueOf(exp.getMessage()));
                    }
                    nextResult(device);
                }

                @Override
                public void Warning(String st) {
                    nextResult(device);
                }
            }, 2000);
        } else {
            device.GetCommManager().AddCommand(device, "#7,LL;", new IStringResult() {
                public void Loaded(String st) {
                    try {
                        String s1 = "";
                        int pos = st.indexOf("LL,");
                        if (pos > 0) {
                            // Three characters are skipped to move past "LL,", then the first
                            // field, stripped of its semicolon, is formatted to one decimal.
                            String s[] = st.substring(pos + 3).split(",");
                            s[0] = s[0].replace(";", "");
                            s1 = (String.format("%.1f", Double.valueOf(s[0])) + " dB").replace(",", ".");
                        }

                        startActivity.SetSpl(device.GetCurentConnectionName(), s1);
                        startActivity.RefreshListView();
                    } catch (Exception exp) {
                        Log.e("#7,LL;", String.valueOf(exp.getMessage()));
                    }
                    nextResult(device);
                }

                @Override
                public void Warning(String st) {
                    nextResult(device);
                }
            }, 2000);

            // The battery query is only queued on the branch where no measurement is started, once
            // per polling cycle.
            if (device.batteryIndex()) {
                device.GetCommManager().AddCommand(device, "#7,BS;", new IStringResult() {
                    public void Loaded(String st) {
                        SetBaterryState(device, st);
                    }

                    @Override
                    public void Warning(String msg) {

                    }
                }, 2000);
            }
        }
    }

    /**
     * Handles a new BLE connection. A name carrying the drone marker fills mConDrone, starts drone
     * polling and skips unit setup. Otherwise the device fills slot one if it is empty. It is
     * ignored if it has the same name as slot one; in any other case it takes slot two, replacing
     * whatever was there.
     */
    public void ConnectedBLE(bleDevice device) {
        StopWaiting();
        ShowMessage(Labels.ConnectedTo + " " + device.curentConnectionName);

        if (device.curentConnectionName.contains("SD 700")) {
            mConDrone = device;
            getDroneStatus();
            return;
        }
        if (mConDevice1 == null) {
            mConDevice1 = device;
            // The label is stored on the cached UnitInfo found by name, so later lookups for this
            // connection see "UNIT 1".
            GetUnitInfo(GetCurentDeviceConnection1Name()).UnitLabel = "UNIT 1";
        } else if (mConDevice1.GetCurentConnectionName().compareTo(device.GetCurentConnectionName()) == 0) {
            return;
        } else {
            mConDevice2 = device;
            GetUnitInfo(GetCurentDeviceConnection2Name()).UnitLabel = "UNIT 2";
        }

        // The PIN check is queued at the front, ahead of the identification, battery and level
        // queries that follow.
        OnConnectCommand(device);
        checkUnit(device, 0);

        final ISvanDevice tmpDevice = device;
        device.GetCommManager().AddCommand(device, "#7,BS;", new IStringResult() {

            @Override
            public void Loaded(String st) {
                SetBaterryState(tmpDevice, st);
            }

            @Override
            public void Warning(String st) {

            }
        }, 2000);

        getResult(device);

        startActivity.RefreshListView();
        startActivity.SetConnectioIndex();
    }

    public void StartSource(final ImageView imSoundTest) {

        if (mConDrone == null) {
            return;
        }
        // Put at the head of the drone's queue, so the source starts without waiting behind queued
        // status queries.
        mConDrone.GetCommManager().AddCommandFirst(mConDrone, "#7,PW,PINK;", null, defTimeOut);
        if (imSoundTest != null) {
            GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSoundTest.setImageResource(R.drawable.sound_alert);
                    final Drawable drawable = imSoundTest.getDrawable();

                    if (drawable != null) {
                        // The cast assumes the sound_alert drawable is animated. Its animation is
                        // started only if it is not already running.
                        final Animatable animatable = (Animatable) drawable;
                        if (!animatable.isRunning()) {
                            animatable.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Waits time milliseconds on its own thread and then calls the one-argument StopSource. That
     * call checks mConDrone again, so a drone that disconnects in the meantime gets no command.
     */
    public void StopSource(final int time, final ImageView imSoundTest) {
        if (mConDrone == null) {
            return;
        }
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(time);
                    StopSource(imSoundTest);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        };
        th.start();
    }


    public void StopSource(final ImageView imSoundTest) {
        if (mConDrone == null) {
            return;
        }
        // Also put at the head of the queue, so the stop command goes out before any queued status
        // queries.
        mConDrone.GetCommManager().AddCommandFirst(mConDrone, "#7,PW,XXXX;", null, defTimeOut);
        if (imSoundTest != null) {
            GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imSoundTest.setImageResource(R.drawable.test_source);
                }
            });
        }
    }

    /**
     * Queues a command for slot one with an explicit timeout. When slot one is empty the command
     * is dropped and res is never called.
     */
    public void AddCommand(String data, IStringResult res, int timeout) {
        if (mConDevice1 != null) {
            mConDevice1.GetCommManager().AddCommand(mConDevice1, data, res, timeout);
        }
    }

    /**
     * Like AddCommand, but the command is placed at the head of slot one's queue instead of the
     * end.
     */
    public void AddCommandFirst(String data, IStringResult res, int timeout) {
        if (mConDevice1 != null) {
            mConDevice1.GetCommManager().AddCommandFirst(mConDevice1, data, res, timeout);
        }
    }

    /**
     * Variant that passes a DoubleArray through to the queue together with the command. It is
     * dropped silently when slot one is empty.
     */
    public void AddCommand(String data, DoubleArray arr, IStringResult res, int timeout) {
        if (mConDevice1 != null) {
            mConDevice1.GetCommManager().AddCommand(mConDevice1, data, arr, res, timeout);
        }

    }

    public void AddCommand(String data, IStringResult res) {
        if (mConDevice1 != null) {
            mConDevice1.GetCommManager().AddCommand(mConDevice1, data, res, defTimeOut);
        }
    }

    public void AddCommand(String data, DoubleArray arr, IStringResult res) {
        if (mConDevice1 != null) {
            mConDevice1.GetCommManager().AddCommand(mConDevice1, data, arr, res, defTimeOut);
        }
    }



    /**
     * Waits on slot one first and then on slot two, so the total wait is the sum of both.
     */
    public void WaitForConnectionReady() {
        if (mConDevice1 != null) {
            mConDevice1.WaitForReady();
        }
        if (mConDevice2 != null) {
            mConDevice2.WaitForReady();
        }
    }


    /**
     * Slot-two counterparts of the methods above. They are dropped silently when slot two is
     * empty.
     */
    public void AddCommandFirst2(String data, IStringResult res, int timeout) {
        if (mConDevice2 != null) {
            mConDevice2.GetCommManager().AddCommandFirst(mConDevice2, data, res, timeout);
        }
    }

    public void AddCommand2(String data, DoubleArray arr, IStringResult res, int timeout) {
        if (mConDevice2 != null) {
            mConDevice2.GetCommManager().AddCommand(mConDevice2, data, arr, res, timeout);
        }

    }

    public void AddCommand2(String data, IStringResult res) {
        if (mConDevice2 != null) {
            mConDevice2.GetCommManager().AddCommand(mConDevice2, data, res, defTimeOut);
        }
    }

    public void AddCommand2(String data, DoubleArray arr, IStringResult res) {
        if (mConDevice2 != null) {
            mConDevice2.GetCommManager().AddCommand(mConDevice2, data, arr, res, defTimeOut);
        }
    }

    /**
     * Builds the PIN dialog and must run on the UI thread, which SetPinDialog ensures. Cancel
     * closes it without calling res, so the reconnect that OnConnectCommand chains on "OK" never
     * happens.
     */
    private void _setPinDialog(final UnitInfo uInfo, final IStringResult res, final String name) {


        final Dialog dialog = new Dialog(GetStartActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_text_dialog);

        final Button btn1 = (Button) dialog.findViewById(R.id.button1);
        final EditText edit1 = (EditText) dialog.findViewById(R.id.editText1);
        edit1.setText(uInfo.GetConnectionPin());
        edit1.selectAll();
        edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView txt = (TextView) dialog.findViewById(R.id.textView1);
        txt.setText(name + System.lineSeparator() + Labels.EnterFourNumbers);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An entry that verifyPin would change is replaced by its normalised form and
                    // the dialog stays open, so a second press saves it. For example, "12a" is
                    // shown as "0120".
                    String p = verifyPin(edit1.getText().toString());
                    if (p.compareTo(edit1.getText().toString()) == 0) {
                        uInfo.SetConnectionPin(edit1.getText().toString());
                        ShowMessage(Labels.NewPinHasBeenSet);
                        dialog.cancel();
                        if (res != null) {
                            res.Loaded("OK");
                        }
                    } else {
                        edit1.setText(p);
                    }
                } catch (Exception e1) {

                }
            }
        });

        final Button btn2 = (Button) dialog.findViewById(R.id.button2);
        btn2.setText(Labels.Cancel);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Normalises any text to four digits. It pads with leading zeros, cuts to the first four
     * characters and turns every non-digit into 0. For example, "7" gives "0007", "123456" gives
     * "1234", and "" gives "0000".
     */
    public String verifyPin(String str) {
        while (str.length() < 4) {
            str = "0" + str;
        }

        if (str.length() > 4) {
            str = str.substring(0, 4);
        }

        String res = "";
        for (int f = 0; f < 4; f++) {
            String ch = str.substring(f, f+1);
            // For a one-character string, hashCode equals that character's code, so the character
            // cases below match the digits directly.
            switch (ch.hashCode()) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    res += ch;
                    break;
                default:
                    res += "0";
                    break;
            }
        }

        return res;
    }

    /**
     * Queued after a classic connection, at normal priority and with a 4000 ms timeout. Its reply
     * is ignored, and only warnings reach the user.
     */
    public void OnAConnectCommand(final ISvanDevice device) {

        device.GetCommManager().AddCommand(device, "#7,DN,2,4;", new IStringResult() {
            @Override
            public void Loaded(String st) {
            }

            @Override
            public void Warning(String st) {
                ShowMessage(st);
            }
        }, 4000);

    }

    /**
     * Compares the PIN value that the unit reports after ",bp," with the PIN stored for this
     * connection. The reply's last character is dropped and the rest normalised by verifyPin. On a
     * mismatch, it disconnects, waits one second, asks for the PIN and reconnects with force on
     * "OK". On a match, it queues the follow-up command at the front. A reply without exactly one
     * ",bp," does neither.
     */
    public void OnConnectCommand(final ISvanDevice device) {
        device.GetCommManager().AddCommandFirst(device, "#7,bp;", new IStringResult() {
            @Override
            public void Loaded(String st) {
                try {
                    String[] s = st.split(",bp,");
                    if (s.length == 2) {
                        UnitInfo uInfo = GetUnitInfo(device.GetCurentConnectionName());
                        String xx = s[1].length() > 1 ? s[1].substring(0, s[1].length() - 1) : s[1];
                        if(uInfo.GetConnectionPin().compareTo(verifyPin(xx)) != 0){
                            device.Disconnect();
                            // Sleeps on the callback's thread, so that thread is held for a second
                            // before the dialog is posted.
                            Thread.sleep(1000);
                            SetPinDialog(uInfo, new IStringResult() {
                                @Override
                                public void Loaded(String str) {
                                    if (str.compareTo("OK") == 0) {

                                        Connect(device.GetCurentConnectionName(), true);
                                    }
                                }

                                @Override
                                public void Warning(String st) {

                                }
                            }, device.GetCurentConnectionName() + " - " + Labels.SetCorectPin);
                            return;
                        }
                        device.GetCommManager().AddCommandFirst(device, "#7,DN,2,4;", new IStringResult() {
                            @Override
                            public void Loaded(String st) {
                            }

                            @Override
                            public void Warning(String st) {
                                ShowMessage(st);
                            }
                        }, 2000);

                    }

                } catch (Exception exp) {
                    ShowMessage(exp.getMessage());
                }
            }

            @Override
            public void Warning(String st) {
                ShowMessage(st);
            }
        }, 2000);
    }

    /**
     * Posts the PIN dialog to the UI thread, so it can be called from connection callbacks.
     * Failures are logged with the Runnable as sender.
     */
    public void SetPinDialog(final UnitInfo uInfo, final IStringResult r, final String name) {
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _setPinDialog(uInfo, r, name);
                } catch (Exception exp) {
                    Exception(this, exp);
                }
            }
        });

    }

    /**
     * Applies the setup for the named task to slot one, doing nothing when the slot is empty.
     * Exceptions are shown as a message.
     */
    public void SetSettings(String fName, String projType, String projGuid) {
        try {
            if (mConDevice1 == null) {
                return;
            }
            SetSettingsByCommand(mConDevice1, fName, projType, projGuid);
        } catch (Exception exp) {
            ShowMessage(exp.getMessage());
        }
    }

    /**
     * Same as SetSettings, but for slot two.
     */
    public void SetSettings2(String fName, String projType, String projGuid) {
        try {
            if (mConDevice2 == null) {
                return;
            }
            SetSettingsByCommand(mConDevice2, fName, projType, projGuid);
        } catch (Exception exp) {
            ShowMessage(exp.getMessage());
        }
    }


    /**
     * Posted to the UI thread because the input method manager must be used there. view must
     * already be attached for its window token to be valid.
     */
    public void HideKeyboard(View view) {
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) startActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

    }

    /**
     * Starts the BLE scan and the classic receiver with the same listener. The call is ignored
     * once Close has run.
     */
    public void StartConnectionScann(IConnectionListener listener) {
        if (isClosing) {
            return;
        }
        mConnectionListener = listener;
        bleConnection.StartBLEScanning(mConnectionListener);
        btReceiver.Connect(mConnectionListener);
    }

    public void SaveData(Project proj) {
        mBase.SaveProjectData(proj);
    }

    /**
     * Disconnects slot two. A BLE device stays in the slot until Disconnected is called with its
     * name. A classic device is cleared here at once.
     */
    public void DisconnectSecondConnection() {
        if (mConDevice2 != null) {
            String curentConnectionName = mConDevice2.GetCurentConnectionName();
            if (mConDevice2.IsLBLE()) {
                mConDevice2.Disconnect();
            } else {
                mAndroidConnection.Disconnect(mConDevice2);
                mConDevice2 = null;
            }

            ShowMessage(Labels.Disconnected + " [" + curentConnectionName + "]");
        }
    }

    /**
     * Disconnects whichever slot holds deviceName. The slot-clearing rule is the same as in
     * DisconnectSecondConnection: BLE slots wait for Disconnected, classic slots are cleared here.
     */
    public void Disconnect(String deviceName) {

        if (mConDevice2 != null) {
            if (mConDevice2.GetCurentConnectionName().compareTo(deviceName) == 0) {
                if (mConDevice2.IsLBLE()) {
                    mConDevice2.Disconnect();
                } else {
                    mAndroidConnection.Disconnect(mConDevice2);
                    mConDevice2 = null;
                }

            }
        }

        if (mConDevice1 != null) {
            if (mConDevice1.GetCurentConnectionName().compareTo(deviceName) == 0) {
                if (mConDevice1.IsLBLE()) {
                    mConDevice1.Disconnect();
                } else {
                    mAndroidConnection.Disconnect(mConDevice1);
                    mConDevice1 = null;
                }
            }
        }
    }

    public void Close() {
        try {
            // Raised first, so polling threads and dialogs that check it stop before the
            // connections go down.
            isClosing = true;

            // The slots are not cleared here. A BLE slot is cleared when Disconnected arrives for
            // it; a classic slot stays set.
            if (mConDevice1 != null) {
                if (mConDevice1.IsLBLE()) {
                    mConDevice1.Disconnect();
                } else {
                    mAndroidConnection.Disconnect(mConDevice1);
                }
            }
            if (mConDevice2 != null) {
                if (mConDevice2.IsLBLE()) {
                    mConDevice2.Disconnect();
                } else {
                    mAndroidConnection.Disconnect(mConDevice2);
                }
            }

            if (mConDrone != null) {
                mConDrone.Disconnect();
            }

            if (mAndroidConnection != null) {
                mAndroidConnection.Close();
            }

            btReceiver.Close();
        } catch (Exception exp) {
            Log.e("Close", String.valueOf(exp.getMessage()));
        }
    }

    /**
     * Asks for confirmation on the UI thread. Yes disconnects through the BLE connection and
     * clears the drone slot immediately.
     */
    private void disconnectDrone() {
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog2 = new AlertDialog.Builder(startActivity);
                dialog2.setMessage(Labels.DoYouWantDisconnectDrone)
                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                bleConnection.Disconnect(mConDrone);
                                mConDrone = null;
                                ShowMessage(Labels.Disconnected);
                                startActivity.RefreshListView();
                            }
                        })
                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Asks for confirmation on the UI thread. Yes disconnects slot one and clears it whatever the
     * transport. Slot two stays where it is until IsConnectedDevice moves it up.
     */
    private void disconnectDevice1() {
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(startActivity);
                dialog.setMessage(Labels.DoYouWantDisconnectInstrument)
                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mConDevice1.IsLBLE()) {
                                    mConDevice1.Disconnect();
                                } else {
                                    mAndroidConnection.Disconnect(mConDevice1);
                                }
                                mConDevice1 = null;
                                ShowMessage(Labels.Disconnected);
                                startActivity.RefreshListView();
                            }
                        })
                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });
    }

    private void disconnectDevice2() {
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(startActivity);
                dialog1.setMessage(Labels.DoYouWantDisconnectInstrument)
                        .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mConDevice2.IsLBLE()) {
                                    mConDevice2.Disconnect();
                                } else {
                                    mAndroidConnection.Disconnect(mConDevice2);
                                }
                                mConDevice2 = null;
                                // Re-labels slot one as UNIT 1. If slot one is empty, the empty
                                // name returns an uncached UnitInfo, and the label is lost.
                                GetUnitInfo(GetCurentDeviceConnection1Name()).UnitLabel = "UNIT 1";
                                ShowMessage(Labels.Disconnected);
                                startActivity.RefreshListView();
                            }
                        })
                        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });
    }


    /**
     * Works in two phases, keyed on the device's lastSetupName. A device with an empty name is
     * marked "START" and put into remote mode. It then gets the windscreen, auto-calibration and
     * filter commands and its identification is read again. The method then calls itself, and
     * because the name is now non-empty, the second phase runs. That phase records fName and sends
     * the task-specific setup. Timeouts reach the empty Warning callbacks, so a missed reply skips
     * both retries and error dialogs.
     */
    public void SetSettingsByCommand(final ISvanDevice device, final String fName, final String projType, final String projGuid) {
        if (device.lastSetupName().length() == 0) {
            device.lastSetupName("START");
            device.GetCommManager().AddCommandFirst(device, "#7,RZ,1;", new IStringResult() {
                @Override
                public void Loaded(String msg) {
                    // Any remote-mode reply other than the two accepted forms is only logged, and
                    // the setup carries on.
                    if (msg.compareTo("#7,?;") != 0) {
                        if (msg.compareTo("#7,RZ;") != 0) {
                            AddToLog("Error in Set Remote Communication Mode");
                        }
                    }
                    device.GetCommManager().AddCommandFirst(device, Setup.GetWindscreen(), null, defTimeOut);
                    device.GetCommManager().AddCommandFirst(device, Setup.GetAutoCalibrationOff(GetUnitInfo(device.GetCurentConnectionName()).type), null, defTimeOut);
                    device.GetCommManager().AddCommandFirst(device, Setup.GetDiffFilter(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                        @Override
                        public void Loaded(String str) {
                            // A filter reply in neither accepted form shows an error but still
                            // continues to the identification step.
                            if (str.compareTo("#7,MC;") != 0) {
                                if (str.compareTo("#7,FF;") != 0) {
                                    ShowMessage(Labels.CompensationFilterError);
                                }
                            }
                            device.GetCommManager().AddCommandFirst(device, "#1,U?,N?,W?;", new IStringResult() {
                                @Override
                                public void Loaded(String st) {
                                    // Replies of 12 characters or fewer are treated as invalid and
                                    // do not overwrite the stored unit number.
                                    if (st.length() > 12) {
                                        device.SetCurentUnitNumber(st);
                                    }
                                    SetSettingsByCommand(device, fName, projType, projGuid);
                                }
                                @Override
                                public void Warning(String msg) {

                                }
                            }, 2000);


                        }

                        @Override
                        public void Warning(String msg) {

                        }
                    }, 3000);
                }

                @Override
                public void Warning(String msg) {

                }
            }, 3000);
            return;
        } else {
            device.lastSetupName(fName);
        }


        // The task is picked by substring in this order: Reverb, Source, Distortion, SRegion,
        // SCalibration, RubberBal, then receiving as the fallback. The first match wins.
        if (fName.contains("Reverb")) {
            device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForReverberation(), new IStringResult() {
                @Override
                public void Loaded(String msg) {

                    // The reverberation setup is not retried. A reply without the expected mode
                    // shows a 7-second error and reopens the task window. A correct reply is
                    // followed by the reverberation parameters for this unit type and task type.
                    if (msg.contains("#1,M8;") == false) {
                        ShowDialog(Labels.RT60Error, 7);
                        startActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GetStartActivity().OpenProjTaskWindow(projGuid);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        });


                        return;
                    }
                    String com = Setup.GetStrForReverbParam(GetUnitInfo(device.GetCurentConnectionName()).type, projType);
                    device.GetCommManager().AddCommandFirst(device, com, new IStringResult() {
                        @Override
                        public void Loaded(String msg) {

                        }

                        @Override
                        public void Warning(String msg) {

                        }
                    }, 3000);

                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else if (fName.contains("Source")) {
            device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForSourceSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                    // One retry is made with the same command. Only a second wrong reply shows the
                    // error and reopens the task window.
                    if (msg.contains("#1,M3;") == false) {
                        device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForSourceSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                            @Override
                            public void Loaded(String msg) {
                                if (msg.contains("#1,M3;") == false) {
                                    ShowDialog(Labels.Octave3Error + " " + msg, 15);
                                    startActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                GetStartActivity().OpenProjTaskWindow(projGuid);
                                            } catch (Exception exp) {
                                                exp.printStackTrace();
                                            }
                                        }
                                    });

                                }

                            }

                            @Override
                            public void Warning(String msg) {

                            }
                        }, 8000);
                    }

                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else if (fName.contains("Distortion")) {
            device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForDistortionSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                    // Distortion uses the same single retry as the source branch, but expects a
                    // different mode in the reply.
                    if (msg.contains("#1,M2;") == false) {
                        device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForDistortionSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                            @Override
                            public void Loaded(String msg) {
                                if (msg.contains("#1,M2;") == false) {
                                    ShowDialog(Labels.Octave1Error, 15);
                                    startActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                GetStartActivity().OpenProjTaskWindow(projGuid);
                                            } catch (Exception exp) {
                                                exp.printStackTrace();
                                            }
                                        }
                                    });

                                }
                            }

                            @Override
                            public void Warning(String msg) {

                            }
                        }, 8000);
                    }

                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else if (fName.contains("SRegion")) {
            device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForStipaSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                    // STIPA setup follows the same retry rule with its own expected mode.
                    if (msg.contains("#1,M19;") == false) {
                        device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForStipaSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                            @Override
                            public void Loaded(String msg) {
                                if (msg.contains("#1,M19;") == false) {
                                    ShowDialog(Labels.STIPAError, 15);
                                    startActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                GetStartActivity().OpenProjTaskWindow(projGuid);
                                            } catch (Exception exp) {
                                                exp.printStackTrace();
                                            }
                                        }
                                    });

                                }
                            }

                            @Override
                            public void Warning(String msg) {

                            }
                        }, 8000);
                    }
                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else if (fName.contains("SCalibration")) {

            // The calibration and rubber-ball setups are sent without checking the reply.
            device.GetCommManager().AddCommandFirst(device, Setup.GetStrForCalibration(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else if (fName.contains("RubberBal")) {

            device.GetCommManager().AddCommandFirst(device, Setup.GetStrForRubberBal(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        } else {
            device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForReceivSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                @Override
                public void Loaded(String msg) {
                    // The receiving setup retries once too. On a second failure it shows the error
                    // but, unlike the branches above, does not reopen the task window.
                    if (msg.contains("#1,M3;") == false) {
                        device.GetCommManager().AddCommandFirst(device, Setup.GetCommandForReceivSoundLevel(GetUnitInfo(device.GetCurentConnectionName()).type), new IStringResult() {
                            @Override
                            public void Loaded(String msg) {
                                if (msg.contains("#1,M3;") == false) {
                                    ShowDialog(Labels.Octave3Error + " " + msg, 15);
                                }

                            }

                            @Override
                            public void Warning(String msg) {

                            }
                        }, 8000);
                    }

                }

                @Override
                public void Warning(String msg) {

                }
            }, 8000);
        }
    }

    /**
     * The argument is not used. It returns the drone connection, or null when there is none.
     */
    public bleDevice getBLEDevice(String ConnectionName) {
        if (mConDrone != null) {
            return mConDrone;
        }
        return null;
    }

    /**
     * Names carrying any of these markers are connected over BLE; every other name goes through
     * the classic Bluetooth connection.
     */
    private boolean isBLE(String connectionName) {
        if (connectionName.contains("SP 700") || connectionName.contains("SD 700") || connectionName.contains("104A") || connectionName.contains("SV 973") || connectionName.contains("SV 971") ||
                connectionName.contains("SV 975") || connectionName.contains("SV 977") || connectionName.contains("SVAN977")) {
            return true;
        }
        return false;
    }

    /**
     * force skips the toggle logic and the spinner; the PIN flow uses it to reconnect straight
     * away. Without force, a name already in a unit slot opens that slot's disconnect prompt, and
     * a new name shows the spinner and connects.
     */
    public void Connect(String connectionName, boolean force) {

        if (force) {
            if (isBLE(connectionName)) {
                bleConnection.Connect(connectionName);
            } else {
                if (mAndroidConnection == null) {
                    mAndroidConnection = new ChlAndroidConnection(this);

                }
                mAndroidConnection.Connect(connectionName);
            }
            return;
        }

        if (isBLE(connectionName)) {
            // While a drone is connected, any BLE name offers to disconnect the drone instead of
            // connecting, so the drone has to go first.
            if (mConDrone != null) {
                disconnectDrone();
                return;
            }
            boolean isNew = true;
            if (mConDevice1 != null) {
                if (mConDevice1.GetCurentConnectionName().compareTo(connectionName) == 0) {
                    disconnectDevice1();
                    isNew = false;
                }
            }
            if (mConDevice2 != null) {
                if (mConDevice2.GetCurentConnectionName().compareTo(connectionName) == 0) {
                    disconnectDevice2();
                    isNew = false;
                }
            }
            if (isNew) {
                StartWaiting(Labels.InitiatingConnection, null);
                bleConnection.Connect(connectionName);
            }

        } else {
                boolean isNew = true;
                if (mConDevice1 != null) {
                    if (mConDevice1.GetCurentConnectionName().compareTo(connectionName) == 0) {
                        disconnectDevice1();
                        isNew = false;
                    }
                }
                if (mConDevice2 != null) {
                    if (mConDevice2.GetCurentConnectionName().compareTo(connectionName) == 0) {
                        disconnectDevice2();
                        isNew = false;
                    }
                }
                if (isNew) {
                    StartWaiting(Labels.InitiatingConnection, null);
                    if (mAndroidConnection == null) {
                        mAndroidConnection = new ChlAndroidConnection(this);
                    }
                    mAndroidConnection.Connect(connectionName);
                }
            }
        }

    public boolean IsConnectedDrone() {
        return mConDrone != null;
    }

    /**
     * True only when both unit slots are filled.
     */
    public boolean IsMulticonnected() {
        if (mConDevice1 == null) {
            return false;
        }

        return mConDevice2 != null;
    }

    /**
     * Has a side effect. When slot one is empty and slot two is not, it moves slot two into slot
     * one and reports true. Labels and use flags are left unchanged.
     */
    public boolean IsConnectedDevice() {

        if (mConDevice1 == null) {
            if (mConDevice2 == null) {
                return false;
            } else {
                mConDevice1 = mConDevice2;
                mConDevice2 = null;
                return true;
            }
        }
        return true;
    }

    /**
     * Exact, case-sensitive name match against either unit slot. The drone is not considered.
     */
    public boolean IsConnectedDevice(String connName) {
        if (mConDevice1 != null) {
            if (mConDevice1.GetCurentConnectionName().compareTo(connName) == 0) {
                return true;
            }
        }
        if (mConDevice2 != null) {
            return mConDevice2.GetCurentConnectionName().compareTo(connName) == 0;
        }
        return false;
    }

    /**
     * Returns an empty string for an empty slot. Passed to GetUnitInfo, that yields an uncached
     * UnitInfo.
     */
    public String GetCurentDeviceConnection1Name() {
        if (mConDevice1 == null) {
            return "";
        }
        return mConDevice1.GetCurentConnectionName();
    }

    public String GetCurentDeviceConnection2Name() {
        if (mConDevice2 == null) {
            return "";
        }
        return mConDevice2.GetCurentConnectionName();
    }

    public String GetCurentDroneConnectionName() {
        if (mConDrone == null) {
            return "";
        }
        return mConDrone.curentConnectionName;
    }

    public BluetoothReceiver GetBtReceiver() {
        return btReceiver;
    }

    public void StartWaiting() {
        StartWaiting(Labels.Wait, null);
    }

    /**
     * Keeps a single spinner. A first call creates and shows it. Later calls only replace its
     * message and cancel listener, so repeated calls never stack dialogs. The back key can cancel
     * it but a touch outside cannot. StopWaiting nulls it, so the next call builds a fresh one.
     */
    public void StartWaiting(final String labelMessage, final DialogInterface.OnCancelListener listener) {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(GetStartActivity());
                        SpannableString ss1 = new SpannableString(labelMessage);
                        ss1.setSpan(new RelativeSizeSpan(1.1f), 0, ss1.length(), 0);
                        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
                        mProgressDialog.setMessage(ss1);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setMax(0);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setOnCancelListener(listener);

                        mProgressDialog.show();
                    } else {
                        SpannableString ss1 = new SpannableString(labelMessage);
                        ss1.setSpan(new RelativeSizeSpan(1.1f), 0, ss1.length(), 0);
                        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
                        mProgressDialog.setOnCancelListener(listener);
                        mProgressDialog.setMessage(ss1);
                    }

                } catch (Exception exp) {
                    AddToLog("ERR:" + exp.getMessage());
                    ShowMessage("ERR:UI :" + exp.getMessage());
                }
            }
        });
    }

    /**
     * Shorthand for a message dialog that closes itself after 4 seconds.
     */
    public void ShowDialog(String message) {
        ShowDialog(message, 4);
    }

    /**
     * On a worker thread, builds a name list and a text summary for all projects. It collects each
     * project's .spr file from the Base data folder plus, when enabled, its photos that exist on
     * disk. The files go out either plain or as one archive per project, in a single share intent,
     * and then the activity goes back. Any exception stops the whole export and is shown as a
     * message.
     */
    public void SendProjectFiles(final ArrayList<Project> list, final IStringResult res, boolean self) {
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ArrayList<File> files = new ArrayList<>();
                    String projName = "";
                    String projDesc = "";
                    for (Project proj : list) {
                        projName += proj.GetTaskName() + "; ";
                        projDesc += "----------------------------------------" + System.lineSeparator();
                        projDesc += Labels.TaskName + "\t\t\t" + proj.GetTaskName() + ";  [" + proj.GetFileName() + "]"+ System.lineSeparator();
                        projDesc += Labels.Object + "\t\t\t" + proj.ObjectName + System.lineSeparator();
                        projDesc += Labels.Type + "\t\t\t" + proj.GetTypeFullName() + System.lineSeparator();
                        // Reverberation and STIPA projects skip the partition and room details.
                        // The source room is added only for the STL type.
                        if ((proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName())) != 0 && proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) != 0 && !proj.IsStipaProj(true)) {
                            projDesc += Labels.Standard + "\t\t\t" + proj.GetNormFullName() + System.lineSeparator();
                            projDesc += Labels.Partition + "\t\t\t" + proj.GetPartition().GetDescription() + System.lineSeparator();
                            projDesc += Labels.Area + "\t\t\t" + String.format("%.1f", proj.GetPartition().GetArea()) + System.lineSeparator();
                            projDesc += Labels.ReceivingRoom + "\t\t\t" + proj.GetPartition().GetReceiving().GetName() + System.lineSeparator();
                            projDesc += Labels.Volume + "\t\t\t" + String.format("%.1f", proj.GetPartition().GetReceiving().GetVolume()) + System.lineSeparator();
                            if ((proj.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName())) == 0) {
                                projDesc += Labels.SourceRoom + "\t\t\t" + proj.GetPartition().GetSource().GetName() + System.lineSeparator();
                                projDesc += Labels.Volume + "\t\t\t" + String.format("%.1f", proj.GetPartition().GetSource().GetVolume()) + System.lineSeparator();
                            }
                        }
                        projDesc += Labels.Description + "\t\t\t" + proj.ProjectDescriprtion() + System.lineSeparator();
                        projDesc += System.lineSeparator();
                        projDesc += "----------------------------------------" + System.lineSeparator();
                        // Reads the Base field directly, so the Base must already have finished
                        // loading.
                        File  dest = new File(mBase.dataFolder() + File.separator + proj.GetFileName() + ".spr");
                        ArrayList<File> photoList = new ArrayList<>();
                        if(startActivity.myParameters.addPhotoToExport) {
                            for (String id : proj.GetPhotos()) {
                                Photo ph = proj.GetPhoto(id);
                                File phFile = new File(startActivity.GetPhotoFolder() + ph.Name + ".jpg");
                                if (phFile.exists()) {
                                    photoList.add(phFile);
                                }
                            }

                        }

                        if(startActivity.myParameters.notZipFile) {
                            files.add(dest);
                            for (File phFile : photoList) {
                                files.add(phFile);
                            }
                            continue;
                        }
                        // One archive is made per project, named after its file name, holding the
                        // .spr and its photos as flat entries.
                        File destinationPr1 = new File(workingFolder + proj.GetFileName() + zipExtension);
                        FileOutputStream fos1 = new FileOutputStream(destinationPr1);
                        ZipOutputStream zipOut = new ZipOutputStream(fos1);
                        addDirToZipArchive(zipOut, dest);
                        for (File phFile : photoList) {
                            addDirToZipArchive(zipOut, phFile);
                        }
                        zipOut.close();
                        files.add(destinationPr1);

                    }
                    Excel.sendByNoMessage(GetStartActivity(), files, projName, projDesc);
                    startActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity.onBackPressed();
                        }
                    });
                } catch (Exception exp) {
                    ShowMessage(exp.getMessage());
                }
            }
        };
        th.start();
    }


    /**
     * Replaces the current message dialog and closes the new one after time seconds, unless
     * something else happens first. The user may close it, or a later ShowDialog call may replace
     * it, in which case this timer quietly stops. Nothing is shown once closing has begun.
     */
    public void ShowDialog(final String msg, final int time) {
        if (isClosing) {
            return;
        }

        final int number;
        synchronized (messageLocker) {
            // The number is taken under the lock, so each timer knows exactly which message it
            // belongs to.
            number = ++messageCount;
            startActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogMessage != null) {
                        mDialogMessage.cancel();
                    }
                    mDialogMessage = new AlertDialog.Builder(startActivity)
                            .setMessage(msg).setNegativeButton(Labels.Close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            }).show();
                }
            });
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    synchronized (messageLocker) {
                        for (int f = time; f > 0; f--) {
                            // wait releases messageLocker while sleeping, so other ShowDialog
                            // calls can increase messageCount during the countdown.
                            messageLocker.wait(1000);
                            // A newer message replaced this one and has its own timer.
                            if (number != messageCount) {
                                return;
                            }
                            // A dialog the user has already closed ends the timer early.
                            if (mDialogMessage != null) {
                                if (mDialogMessage.isShowing() == false) {
                                    return;
                                }
                            }
                        }

                        if (mDialogMessage != null) {
                            mDialogMessage.cancel();
                        }
                    }
                } catch (Exception exp) {
                    Log.i("CHLDialog", "Err" + exp.getMessage());
                    exp.printStackTrace();
                }
            }
        };
        th.start();
    }

    /**
     * Cancels the spinner and forgets it, so the next StartWaiting builds a new one with its own
     * message and listener.
     */
    public void StopWaiting() {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                        mProgressDialog = null;
                    }

                } catch (Exception exp) {
                    Log.e("SetText", String.valueOf(exp.getMessage()));
                }
            }
        });
    }

    /**
     * color is a resource id, resolved through the activity's resources on the UI thread.
     */
    public void SetTextViewColor(final TextView view, final int color) {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    view.setTextColor(GetStartActivity().getResources().getColor(color));
                } catch (Exception exp) {
                    Log.e("SetText", String.valueOf(exp.getMessage()));
                }
            }
        });
    }

    /**
     * Posted to the UI thread, so connection and worker threads can update the field safely.
     */
    public void SetTextView(final EditText edit, final String text) {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    edit.setText(text);
                } catch (Exception exp) {
                    Log.e("SetText", String.valueOf(exp.getMessage()));
                }
            }
        });
    }

    public void SetTextView(final TextView view, final String text) {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    view.setText(text);
                } catch (Exception exp) {
                    Log.e("SetText", String.valueOf(exp.getMessage()));
                }
            }
        });
    }

    public void SetImageVisibility(final ImageView view, final int visibility) {
        GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    view.setVisibility(visibility);
                } catch (Exception exp) {
                    Log.e("SetText", String.valueOf(exp.getMessage()));
                }
            }
        });
    }

    /**
     * Reflects slot one only, as decided by SetCurentUnitNumber from its firmware version.
     */
    public boolean CanUseStipa() {
        if (mConDevice1 == null) {
            return false;
        }

        return mConDevice1.CanUseStipa();
    }

    public String GetCurentUnit1Number() {
        if (mConDevice1 == null) {
            return "";
        }
        return mConDevice1.GetCurentUnitNumber();
    }

    public String GetCurentUnit2Number() {
        if (mConDevice2 == null) {
            return "";
        }
        return mConDevice2.GetCurentUnitNumber();
    }

    /**
     * Returns true on the first call for this manager and false on every call after that.
     */
    public boolean SV973Warning() {
        if (sv973Warning) {
            sv973Warning = false;
            return true;
        }
        return false;
    }

    /**
     * Swaps the two unit slots and their use flags together, so each flag stays with its device.
     * UnitInfo labels are not touched. It does nothing while slot two is empty.
     */
    public void ChangeConnectionDevice() {
        if (mConDevice2 == null) {
            return;
        }
        ISvanDevice tmp = mConDevice2;
        mConDevice2 = mConDevice1;
        mConDevice1 = tmp;

        boolean bool = useUnit1;
        useUnit1 = useUnit2;
        useUnit2 = bool;
    }

    public void ChangeConnectionDevice(String projGuid, final int positionIndex, final SoundLevel.SoundLevelType type) {
        ChangeConnectionDevice();
        startActivity.OpenMultiConnectSoundLevelWindow(projGuid, positionIndex, type);
    }

    /**
     * Shows a value editor. On Apply, it passes the text with commas turned into dots, so "1,5"
     * arrives as "1.5". The text is not validated here, and the callback is not called on cancel.
     */
    public void SetDoubleValue(final String titleName, String startValue, final IStringResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GetStartActivity());
        LayoutInflater inflater = GetStartActivity().getLayoutInflater();

        builder.setTitle(titleName);
        builder.setCancelable(true);
        View rootView = inflater.inflate(R.layout.dialog_set_value, null);
        builder.setView(rootView);
        final EditText valueField = rootView.findViewById(R.id.textSetValue);
        if (valueField != null) {
            valueField.setText(startValue);
        }

        builder.setPositiveButton(Labels.Apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (valueField != null) {
                    String r = valueField.getText().toString().replace(",", ".");
                    result.Loaded(r);
                }
            }
        });
        builder.create();
        builder.show();
    }
    /**
     * Copies a resource found by the class loader into the working folder, but only when the
     * target does not exist yet. A missing resource gives a null stream, whose use throws; the
     * error is logged, and a file already created for the copy may be left empty.
     */
    private void createDefaultFile(String fileName) {
        try {
            InputStream inputStream = startActivity.getClassLoader().getResourceAsStream(fileName);
            byte[] buffer = new byte[maxSize];

            File dst = new File(workingFolder, fileName);

            if (dst.exists() == false) {
                FileOutputStream fos = new FileOutputStream(dst, false);
                int tmp = inputStream.read(buffer);
                // read returns -1 at the end of the stream, which ends the copy loop.
                while (tmp > 0) {
                    fos.write(buffer, 0, tmp);
                    tmp = inputStream.read(buffer);
                }
                fos.close();
            }
            inputStream.close();

        } catch (Exception exp) {
            Log.e("createDefaultSettings", String.valueOf(exp.getMessage()));
        }
    }
    /**
     * Appends the names of all distortion projects. The extra measure option is added only when no
     * project guid is given.
     */
    public void AddDistortionList(List<String> list, String projGuid) {

        List<String> names = mBase.GetProjectsByType(Project.TaskType.Distortion);
        for (String name : names) {
            list.add(name);
        }

        if (projGuid.length() == 0) {
            list.add("[" + Labels.Measure + "]");
        }
    }

    /**
     * Fills the dialog row from res.Values. Child 0 of the row is skipped, and child f shows
     * Values[f-1] rounded to one decimal; a value that rounds to -100 is shown blank. In the
     * current group, tapping a cell edits it, and a valid number is written into res.Values at
     * once. Cancel therefore does not undo edits, and Apply only sets enabled.
     */
    public void ShowDistortionDialog(final AmbientNoiseResult res, boolean curentGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GetStartActivity());
        LayoutInflater inflater = GetStartActivity().getLayoutInflater();
        builder.setTitle(res.label);
        View rootView = inflater.inflate(R.layout.dialog_distortion, null);
        builder.setView(rootView);

        final TextView title = (TextView) rootView.findViewById(R.id.distortion);
        title.setText(Labels.StipaDistortion);

        final TableRow tableRow = (TableRow) rootView.findViewById(R.id.Row1);
        for (int f = 0; f < tableRow.getChildCount(); f++) {
            View b = tableRow.getChildAt(f);
            if (b instanceof TextView) {

                if (f > 0) {
                    final View tmp = b;
                    final int tmpF = f;
                    if (res != null) {
                        double r = round(res.Values[f - 1]);
                        if (r == -100) {
                            ((TextView) b).setText("");
                        } else {
                            ((TextView) b).setText(r + "");
                        }

                    } else {
                        ((TextView) b).setText("");
                    }

                    if (curentGroup) {
                        ((TextView) b).setTextColor(GetStartActivity().getResources().getColor(R.color.black));
                        b.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     SetDoubleValue(Labels.SetValue, ((TextView) tmp).getText().toString(), new IStringResult() {
                                                         @Override
                                                         public void Loaded(String str) {
                                                             if (res != null) {
                                                                 try {
                                                                     res.Values[tmpF - 1] = Double.valueOf(str);
                                                                 } catch (NumberFormatException exp) {
                                                                     // An entry that does not parse shows the error and
                                                                     // leaves both the cell and the stored value
                                                                     // unchanged.
                                                                     ShowDialog(exp.getMessage());
                                                                     return;
                                                                 }
                                                             }
                                                             ((TextView) tmp).setText(str);
                                                         }

                                                         @Override
                                                         public void Warning(String msg) {

                                                         }
                                                     });
                                                 }
                                             }
                        );
                    } else {
                        ((TextView) b).setTextColor(GetStartActivity().getResources().getColor(R.color.button));
                    }
                }
            }
        }


        builder.setPositiveButton(Labels.Apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                res.enabled = true;
            }
        });


        builder.setNegativeButton(Labels.Cancel, null);
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * Rounds to one decimal, with halves rounded up by Math.round. For example, 12.34 becomes
     * 123.4, then 123, then 12.3.
     */
    public double round(double d) {
        double r = Math.round(d * 10);
        return  r / 10;
    }

    /**
     * Asks for the unit identification and retries only on an empty reply, up to three attempts
     * (tries 0, 1 and 2). A timeout reaches the empty Warning, so it is not retried.
     */
    private void checkUnit(final ISvanDevice device, final int tryNumber) {
        if (tryNumber > 2) {
            return;
        }

        device.GetCommManager().AddCommand(device, "#1,U?,N?,W?;", new IStringResult() {
            @Override
            public void Loaded(String st) {
                if (st.length() == 0) {
                    checkUnit(device, tryNumber + 1);
                } else {
                    SetCurentUnitNumber(device, st);
                }
            }

            @Override
            public void Warning(String st) {

            }
        }, 2000);
    }

    /**
     * Handles a new classic connection. Unlike ConnectedBLE, it has no drone branch and no
     * same-name check, and it does not check the PIN. A second device always takes slot two, and
     * the follow-up command is queued last, after polling has started.
     */
    public void Connected(String connectionName, aDevice newDevice) {
        StopWaiting();
        ShowMessage(Labels.ConnectedTo + " " + connectionName);

        if (mConDevice1 == null) {
            mConDevice1 = newDevice;
            GetUnitInfo(GetCurentDeviceConnection1Name()).UnitLabel = "UNIT 1";
        } else {
            mConDevice2 = newDevice;
            GetUnitInfo(GetCurentDeviceConnection2Name()).UnitLabel = "UNIT 2";
        }

        checkUnit(newDevice, 0);
        final ISvanDevice tmpDevice = newDevice;
        newDevice.GetCommManager().AddCommand(newDevice, "#7,BS;", new IStringResult() {
            @Override
            public void Loaded(String st) {
                SetBaterryState(tmpDevice, st);
            }

            @Override
            public void Warning(String st) {

            }
        }, 2000);


        getResult(newDevice);

        startActivity.RefreshListView();
        startActivity.SetConnectioIndex();
        OnAConnectCommand(newDevice);
    }


    /**
     * Linear scan with exact, case-sensitive string comparison.
     */
    private boolean contains(ArrayList<String> addressList, String address) {

        boolean ok = false;
        for (String addr : addressList) {
            if (addr.compareTo(address) == 0) {
                ok = true;
                break;
            }
        }
        return ok;
    }

    public void Rescan() {

    }


    public void checkBluetoothAddress(BluetoothDevice device) {


    }

}
