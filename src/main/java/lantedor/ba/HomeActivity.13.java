package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.common.StipaDisplay;
import lantedor.ba.common.Time;
import lantedor.ba.explore.FileExplore;
import lantedor.ba.explore.FileExploreEventListener;
import lantedor.ba.explore.IFileExploreReturn;
import lantedor.ba.windows.Import;
import lantedor.ba.windows.SoundLevel;
import lantedor.ba.windows.SystemListAdapter;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private static AssManager aManager;

	private ViewAnimator viewAnimator;

	public boolean isLandscape;

	public static SoundLevel.SoundLevelType defaultSettingType = SoundLevel.SoundLevelType.Background;

	final ArrayList<String> connectionList = new ArrayList<>();

	/**
	 * Static, so the RSSI values are shared by every instance of this activity.
	 */
	final static HashMap<String, Integer> connectionRSSIMap = new HashMap<>();
	final HashMap<String, String> splResultMap = new HashMap<>();

	private String activeProjGuid;
	private long lockerRefreshing;

	private FileExplore fileExplore;
	private FileExploreEventListener fileExploreEventListener;

	public Parameters myParameters;
	private boolean saveParameters;
	public StipaDisplay myStipaDisplay;

	private String workingFolder;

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
										File file1 = new File(photoFolder() + "1");
										int i = 2;
										while (file1.exists()) {
											file1 = new File(photoFolder() + i);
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


									file = new File(photoFolder() + "dataBase.dat");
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
									// skips StopWaiting and shows only its message.
									mBase().LoadSystemData();
									aManager.StopWaiting();


									aManager.ShowDialog(Labels.DataBaseWasImported);

								} catch (Exception e) {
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

					File folder = new File(photoFolder);
					if (folder.exists()) {


						for (File kidFile : folder.listFiles()) {
							if (kidFile.getName().length() > 4
									&& kidFile.getName().substring(kidFile.getName().length() - 4).compareTo(".spr") == 0) {

								copyFileUsingStream(kidFile, new File(photoFolder() + kidFile.getName()));

							}
						}

					} else {
						File file = new File(mBase().GetPath());
						copyFileUsingStream(file, new File(photoFolder() + file.getName()));
					}

					aManager.ZipFolder(workingFolder + "dataBase.zip", photoFolder());


					aManager.StopWaiting();

					File baseZip = new File(workingFolder + "dataBase.zip");

					aManager.ShowMessage(Labels.FileSize + " " + convertSize(baseZip.length()));

				} catch (Exception e) {
					e.printStackTrace();

				}


				// Loaded is called even if copying or zipping failed, so the callback must check
				// that dataBase.zip exists.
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
					Log.e("RefreshListView", e.getMessage());
				}
			}
		});
	}

}
