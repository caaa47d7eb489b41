package lantedor.ba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project;
import lantedor.ba.data.Project.TaskType;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * This is static, so it is shared by every instance of this activity.
     */
    private static AssManager aManager;
    private ViewAnimator viewAnimator;

    /**
     * The progress dialog is created in the constructor with this activity, so tasks must be
     * constructed on the UI thread.
     */
    private class CopyFileToAppDirTask extends AsyncTask<Uri, Void, String> {
        private ProgressDialog mProgressDialog;

        private CopyFileToAppDirTask() {
            this.mProgressDialog = new ProgressDialog(HomeActivity.this);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.mProgressDialog.setMessage(Labels.Wait);
            this.mProgressDialog.show();
        }

        protected String doInBackground(Uri... uriArr) {
            try {
                // Off the UI thread, both an IOException and a null result reach onPostExecute as
                // null, and then nothing is imported.
                return HomeActivity.this.writeFileContent(uriArr[0]);
            } catch (IOException e) {
                Log.i("CHL", "Failed to copy file {}" + e.getMessage());
                return null;
            }
        }

        protected void onPostExecute(String cachedPath) {
            this.mProgressDialog.dismiss();
            if (cachedPath != null) {
                HomeActivity.this.importOneProject(cachedPath);
                Log.i("CHL", "Cached file path {}" + cachedPath);
                return;
            }
            Log.i("CHL", "Writing failed {}");
        }
    }
    /**
     * The photo result and all menu listeners read this field, so it must be set before those run.
     */
    private String activeProjGuid;
    public Parameters myParameters;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK, so cancelled pickers and the camera are ignored. Request 1 is the
        // camera photo written to photoTmp.jpg, and 101 is the file picker.
        if (resultCode == -1) {
            if (requestCode == 1) {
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
                            InputStream in = new FileInputStream(f2);
                            OutputStream out = new FileOutputStream(new File(photoFileName));
                            byte[] buf = new byte[1024];
                            while (true) {
                                int len = in.read(buf);
                                if (len <= 0) {
                                    break;
                                }
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.close();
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
}
