package lantedor.ba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.HashMap;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.Labels;
import lantedor.ba.common.LabelsManager;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.explore.FileExplore;
import lantedor.ba.explore.FileExploreEventListener;
import lantedor.ba.explore.IFileExploreReturn;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


	private static AssManager aManager;
	private ViewAnimator viewAnimator;
	final HashMap<String, String> splResultMap = new HashMap<String, String>();
	final HashMap<String, String> leqResultMap = new HashMap<String, String>();

	private SoundLevel mSoundLevel;

	public boolean isLandscape;
	public Parameters myParameters;
	private String activeProjGuid;
	private String workingFolder;
	private String relativePath;
	private FileExplore fileExplore;
	private FileExploreEventListener fileExploreEventListener;
	private boolean lockOnDestroy;

	private enum Lang {
		en,
		de,
		it,
		pl,
		zh
	}


	private void fillMultiConnectSoundLevelWindow(String projGUID, int axisType, SoundLevel.SoundLevelType type, SoundLevel.SoundLevelType type2) {

		// A new SoundLevel replaces mSoundLevel on every call.
		mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, type, axisType, 0);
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

		// With more than one source position, the overload taking axisType is used.
		if (proj.GetSourcePositionNumber() > 1) {
			fillNavigationView(projGUID, type2, axisType);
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
					Log.e("Save", e.getMessage());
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
		if (id == 1000) {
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


}
