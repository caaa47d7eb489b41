package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.windows.SoundLevel;

/**
 * Activity hosting several screens in a ViewAnimator. It also handles the navigation drawer item
 * selections for this screen.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static AssManager aManager;
    private boolean saveParameters;
    private ViewAnimator viewAnimator;
    public Parameters myParameters;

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

}
