package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import java.util.HashMap;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

/**
 * Wires the multi-connection sound-level window: settings upload, navigation, recording, live
 * readings, the record browser and the chart. Everything is looked up in viewAnimator's current
 * view, so that view must already be the multi-connection layout.
 */
public class SoundLevel {

	private AssManager aManager;
	private Base mBase;
	private SoundLevelType mLastSLType;
	private String mProjGUID = "";
	private int mPositionIndex = 0;
	private int mStipaIndex = 0;
	/**
	 * Static, so shared by every instance: true while a refresh loop is running.
	 */
	private static boolean ok = false;
	/**
	 * Static: true shows LAF values, false shows LAeq.
	 */
	private static boolean selectetSPLResult = true;
	private BarChartView mBarView;
	private SoundLevelType mSLType;
	private int activeRow = 0;
	private boolean isStarted = false;
	private ViewAnimator viewAnimator;
	/**
	 * Selected record in the chart; -1 means none.
	 */
	private int multiChartIndex = -1;
	/**
	 * True while a connection wait is in progress.
	 */
	private boolean runLocker = false;

	public enum SoundLevelType {
		Source,
		Receiving,
		Background,
		ReverberationTime,
		ContributionAirbornSource,
		ContributionAirbornReceiving,
		ContributionImpactSource,
		Stipa,
		Distortion,
		Calibration,
		MultiConnenct;

		private int index;

		/**
		 * No constant passes an index, so GetIndex returns 0 for every type.
		 */
		SoundLevelType() {
			index = 0;
		}

		SoundLevelType(int index) {
			this.index = index;
		}

		public int GetIndex() {
			return index;
		}
	}

	/**
	 * Both maps are keyed by device connection name, and their values are read again on every
	 * refresh tick. The static LAF/LAeq choice is reset to LAF. Returns the project that was
	 * loaded.
	 */
	public Project FillMultiConnect(String projGUID,
									HashMap<String, String> splResultMap,
									HashMap<String, String> leqResultMap,
									SoundLevelType mLastSLType) {
		mProjGUID = projGUID;
		this.mLastSLType = mLastSLType;
		selectetSPLResult = true;
		final Project p = mBase.GetProject(projGUID);
		checkDeviceKlass(p.GetTypeLabel());
		// Warnings from earlier windows are dropped before the alert icon is set.
		aManager.WarningsList.clear();
		setAlertIcon();

		// With two devices, both connections get the same settings file: SetSettings2 first, then
		// SetSettings. Only MultiConnenct, Background and ReverberationTime push settings here;
		// other types push nothing in this mode. ReverberationTime always uses its own settings
		// path rather than mLastSLType.
		if (aManager.IsMulticonnected()) {
			if (aManager.IsConnectedDevice()) {
				if (mSLType == SoundLevelType.MultiConnenct) {
					aManager.SetSettings2(mBase.GetSettingsPath(mLastSLType, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
					aManager.SetSettings(mBase.GetSettingsPath(mLastSLType, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
				} else if (mSLType == SoundLevelType.Background) {
					aManager.SetSettings2(mBase.GetSettingsPath(mLastSLType, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
					aManager.SetSettings(mBase.GetSettingsPath(mLastSLType, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
				} else if (mSLType == SoundLevelType.ReverberationTime) {
					aManager.SetSettings2(mBase.GetSettingsPath(SoundLevelType.ReverberationTime, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
					aManager.SetSettings(mBase.GetSettingsPath(SoundLevelType.ReverberationTime, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
				}
			}
		} else {
			// With a single device, only SetSettings is used.
			if (aManager.IsConnectedDevice()) {
				if (mSLType == SoundLevelType.ReverberationTime) {
					aManager.SetSettings(mBase.GetSettingsPath(SoundLevelType.ReverberationTime, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
				} else {
					aManager.SetSettings(mBase.GetSettingsPath(mLastSLType, p.IsRubberBal()),
							p.GetTypeFullName(), p.GetGuid());
				}
			}
		}
		final RelativeLayout layout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
		final ImageView imageBack = (ImageView) layout.findViewById(R.id.imageBack);
		imageBack.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back leads to the result list for mLastSLType if that list has at least
						// one entry at the current position (third argument 0). Otherwise it leads
						// to the project task window. mPositionIndex is read at tap time.
						if (SoundLevel.this.mLastSLType == SoundLevelType.Source) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.Source,
									mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenSourceSoundLevelWindow(
										projGUID, mPositionIndex);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.Receiving) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.Receiving,
									mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenReceivingSoundLevelWindow(
										projGUID, mPositionIndex);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.Background) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(
									SoundLevelType.Background, mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenBackgroundSoundLevelWindow(projGUID);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.ReverberationTime) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(
									SoundLevelType.ReverberationTime, mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenRT60Window(projGUID);
							} else if (aManager.mBase().GetProject(projGUID).GetTypeFullName().compareTo(
									Project.TaskType.ReverberationTime.GetFullName()) == 0 || 
									p.GetTypeFullName().compareTo(
											Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
								aManager.GetStartActivity().OpenProjectsWindow();
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionImpactSource) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(
									SoundLevelType.ContributionImpactSource, mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenContributionImpactSourceWindow(
										projGUID, mPositionIndex);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornSource) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(
									SoundLevelType.ContributionAirbornSource, mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenContributionAirbornSourceWindow(
										projGUID, mPositionIndex);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornReceiving) {
							if (aManager.mBase().GetProject(projGUID).GetSoundLevelSize(
									SoundLevelType.ContributionAirbornReceiving, mPositionIndex, 0) > 0) {
								aManager.GetStartActivity().OpenContributionAirbornReceivingWindow(
										projGUID, mPositionIndex);
							} else {
								aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
							}
						} else {
							aManager.GetStartActivity().OpenProjTaskWindow(p.GetGuid());
						}
					}
				});
		final ImageView imSystem = (ImageView) layout.findViewById(R.id.imageSystem);
		aManager.GetStartActivity().SetConnectioIndex();
		if (imSystem != null) {
			imSystem.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							aManager.GetStartActivity().OpenSystemWindow(projGUID, mSLType, mPositionIndex,
									SoundLevel.this.mLastSLType);
						}
					});
			// The alert drawable is cast to Animatable, so R.drawable.system_alert must stay an
			// animated drawable. Both branches post to the UI thread because this method may be
			// called off it.
			if (!aManager.IsConnectedDevice()) {
				aManager.GetStartActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imSystem.setImageResource(R.drawable.system_alert);
						Drawable d = imSystem.getDrawable();
						if (d != null) {
							Animatable anim = ((Animatable) d);
							if (!anim.isRunning())
								anim.start();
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
		final TextView textView = (TextView) layout.findViewById(R.id.textView);
		textView.setText(p.GetTaskName());
		final CheckBox checkBox1 = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBox1);
		final CheckBox checkBox2 = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBox2);
		TextView receivingTV = (TextView) viewAnimator.getCurrentView().findViewById(R.id.receivingTV);
		TextView sourceTV = (TextView) viewAnimator.getCurrentView().findViewById(R.id.sourceTV);
		TextView sourceTV3 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.sourceTV3);

		final TextView panelTitle1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.panelTitle1);
		panelTitle1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips useTwoInOneRoom and reopens the window so the whole layout is built again
				// with the new value.
				aManager.GetStartActivity().myParameters.useTwoInOneRoom = !aManager.GetStartActivity().myParameters.useTwoInOneRoom;
				aManager.ShowMessage("P:" + aManager.GetStartActivity().myParameters.useTwoInOneRoom);
				aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(mProjGUID, mPositionIndex,
						SoundLevel.this.mLastSLType);
			}
		});

		checkBox1.setText(Labels.Active);
		checkBox2.setText(Labels.Active);
		// Reverberation projects get this layout whatever mLastSLType is.
		if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 ||
				p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
			panelTitle1.setText(Labels.ReverberationTime);
			receivingTV.setText(Labels.Unit2);
			sourceTV.setText(Labels.Unit1);
			sourceTV3.setText(Labels.Unit1);
			checkBox1.setVisibility(View.VISIBLE);
			checkBox2.setVisibility(View.VISIBLE);
			checkBox1.setChecked(aManager.useUnit1);
			checkBox2.setChecked(aManager.useUnit2);
		} else {
			if (mLastSLType == SoundLevelType.ContributionImpactSource) {
				panelTitle1.setText(Labels.SourceImpactSoundLevel);
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.VISIBLE);
				checkBox2.setVisibility(View.VISIBLE);
				checkBox1.setChecked(aManager.useUnit1);
				checkBox2.setChecked(aManager.useUnit2);
			} else
				if (mSLType == SoundLevelType.MultiConnenct) {
				// Position is shown 1-based.
				panelTitle1.setText(Labels.SourcePosition + " " + (mPositionIndex + 1));
				receivingTV.setText(Labels.ReceivingLabel);
				sourceTV.setText(Labels.SourceLabel);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.INVISIBLE);
				checkBox2.setVisibility(View.INVISIBLE);
				checkBox1.setChecked(true);
				checkBox2.setChecked(true);
			} else if (mLastSLType == SoundLevelType.Background) {
				panelTitle1.setText(Labels.Background + " (" + p.GetPartition().GetReceiving().GetName() + ')');
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.VISIBLE);
				checkBox2.setVisibility(View.VISIBLE);
				checkBox1.setChecked(aManager.useUnit1);
				checkBox2.setChecked(aManager.useUnit2);
			} else if (mLastSLType == SoundLevelType.Receiving) {
				panelTitle1.setText(Labels.ReceivingLabel + " (" + p.GetPartition().GetReceiving().GetName() + ')');
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.VISIBLE);
				checkBox2.setVisibility(View.VISIBLE);
				checkBox1.setChecked(aManager.useUnit1);
				checkBox2.setChecked(aManager.useUnit2);
			} else if (mLastSLType == SoundLevelType.ContributionAirbornSource) {
				panelTitle1.setText(Labels.AirborneContribution);
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.INVISIBLE);
				checkBox2.setVisibility(View.INVISIBLE);
				checkBox1.setChecked(true);
				checkBox2.setChecked(true);
			} else if (mLastSLType == SoundLevelType.ContributionAirbornReceiving) {
				panelTitle1.setText(Labels.AirborneContribution);
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.INVISIBLE);
				checkBox2.setVisibility(View.INVISIBLE);
				checkBox1.setChecked(true);
				checkBox2.setChecked(true);
			} else if (mLastSLType == SoundLevelType.ReverberationTime) {
				panelTitle1.setText(Labels.ReverberationTime + " (" + p.GetPartition().GetReceiving().GetName() + ')');
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.VISIBLE);
				checkBox2.setVisibility(View.VISIBLE);
				checkBox1.setChecked(aManager.useUnit1);
				checkBox2.setChecked(aManager.useUnit2);
			} else if (mLastSLType == SoundLevelType.Source) {
				panelTitle1.setText(Labels.SourceLabel + " (" + p.GetPartition().GetSource().GetName() + ')');
				receivingTV.setText(Labels.Unit2);
				sourceTV.setText(Labels.Unit1);
				sourceTV3.setText(Labels.Unit1);
				checkBox1.setVisibility(View.VISIBLE);
				checkBox2.setVisibility(View.VISIBLE);
				checkBox1.setChecked(aManager.useUnit1);
				checkBox2.setChecked(aManager.useUnit2);
			} else {
				panelTitle1.setText("");
			}
		}

		// The two checkboxes keep at least one unit active: unchecking one checks the other. They
		// are wired after the initial setChecked calls above, so those calls do not fire them.
		checkBox1.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							checkBox2.setChecked(true);
						}
						aManager.useUnit1 = isChecked;
					}
				});
		checkBox2.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							checkBox1.setChecked(true);
						}
						aManager.useUnit2 = isChecked;
					}
				});

		RelativeLayout tableTitle3 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle3);
		if (!aManager.IsMulticonnected()) {
			tableTitle3.setVisibility(View.VISIBLE);
			// This runs after the checkbox listeners are attached, so it fires the checkBox1
			// listener. In single-connection mode useUnit1 ends up false, and checkBox2 and
			// useUnit2 are forced true.
			checkBox1.setChecked(false);
		} else {
			tableTitle3.setVisibility(View.INVISIBLE);
		}

		final RelativeLayout layout2 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
		final ImageView imageSettings = (ImageView) layout2.findViewById(R.id.imageSettings);

		final RelativeLayout pSettings = (RelativeLayout) layout2.findViewById(R.id.pSettings);
		final TextView settings = (TextView) layout2.findViewById(R.id.textSettings);
		settings.setText(Labels.Settings);
		pSettings.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Settings open only when a device is connected and the measurement is
							// not marked done. If results already exist, the user must confirm in
							// a dialog first.
							if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
								if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
									showSettings(null, null, null, -1, p);
								} else {
									aManager.GetStartActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(aManager.GetStartActivity()).
													setMessage(Labels.CanNotEditSettings).
													setPositiveButton(Labels.Continue, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															showSettings(null, null, null, -1, p);
														}
													}).setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
												                    public void onClick(DialogInterface dialog, int id) {
												                    }
										}).show();
										}
									});
								}
							}
						} catch (Exception ex) {
							Log.e("Record", ex.getMessage());
						}
					}
				});
		final RelativeLayout lRecord = (RelativeLayout) layout2.findViewById(R.id.pRecord);
		final ImageView imageRecord = (ImageView) layout2.findViewById(R.id.imageRecord);
		final TextView textRec = (TextView) layout2.findViewById(R.id.textRec);
		textRec.setText(Labels.Record);
		// Marks the connection wait. While runLocker is true, the record button goes to doRecord
		// instead of starting or stopping a measurement. If another wait is already running, this
		// one polls every 500 ms until it ends.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					while (runLocker) {
						sleep(500);
					}
					runLocker = true;
					aManager.WaitForConnectionReady();
					runLocker = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		lRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A tap during the connection wait does not depend on isStarted or on the
					// connected state.
					if (runLocker) {
						doRecord(lRecord);
						return;
					}
					if (aManager.IsConnectedDevice()) {
						// Each tap starts a measurement if none is running, or stops it if one is;
						// only the start call depends on the type.
						if (mSLType == SoundLevelType.Background) {
							if (!isStarted) {
								doubleRecordBackground(p);
							} else {
								stop();
							}
						} else if (mSLType == SoundLevelType.ReverberationTime) {
							if (!isStarted) {
								doubleRecordReverberationTime(p);
							} else {
								stop();
							}
						} else if (!isStarted) {
							doubleRecord(p);
						} else {
							stop();
						}
					}
				} catch (Exception ex) {
					Log.e("Record", ex.getMessage());
				}
			}
		});

		final ImageView imageDelete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
		imageDelete.setImageResource(R.drawable.ico_bin_b);
		imageDelete.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete needs a selected record. A negative index means the summary
							// view is shown and nothing is deleted.
							if (multiChartIndex < 0) {
								return;
							}
							int batterySize;
							if (mSLType == SoundLevelType.MultiConnenct) {
								batterySize = p.GetSoundLevelSize(SoundLevelType.Source,
										mPositionIndex, mStipaIndex);
							} else {
								batterySize = p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex,
										mStipaIndex);
							}
							// If the list has shrunk since the record was selected, the index is
							// clamped to the last record. The dialog then shows that 1-based
							// number.
							if (multiChartIndex + 1 > batterySize) {
								multiChartIndex = batterySize - 1;
							}
							new AlertDialog.Builder(aManager.GetStartActivity()).
									setMessage(Labels.AreYouSureYouWantToDeleteRecord + " " + (multiChartIndex + 1)).
									setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// In MultiConnenct mode a record is a pair across two
											// lists: Source/Receiving, or the two airborne
											// contribution lists. The same index is deleted from
											// each list only where that list is long enough. The
											// window is then reopened to rebuild from the changed
											// project.
											if (mSLType == SoundLevelType.MultiConnenct) {
												if (SoundLevel.this.mLastSLType == SoundLevelType.Source
														|| SoundLevel.this.mLastSLType == SoundLevelType.Receiving) {
													if (p.GetSoundLevelSize(SoundLevelType.Source,
															mPositionIndex, mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevelType.Source,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													if (p.GetSoundLevelSize(SoundLevelType.Receiving,
															mPositionIndex, mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevelType.Receiving,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(
															mProjGUID, mPositionIndex, SoundLevel.this.mLastSLType);
												} else {
													if (p.GetSoundLevelSize(SoundLevelType.ContributionAirbornSource,
															mPositionIndex, mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornSource,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													if (p.GetSoundLevelSize(SoundLevelType.ContributionAirbornReceiving,
															mPositionIndex, mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornReceiving,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(
															mProjGUID, mPositionIndex, SoundLevel.this.mLastSLType);
												}
										    } else {
												if (SoundLevel.this.mLastSLType == SoundLevelType.ReverberationTime) {
													if (p.GetSoundLevelSize(SoundLevelType.ReverberationTime,
															mPositionIndex, mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevelType.ReverberationTime,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(
															mProjGUID, mPositionIndex);
												} else {
													if (p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex,
															mStipaIndex) > multiChartIndex) {
														p.DeleteSoundLevelResult(SoundLevel.this.mLastSLType,
																mPositionIndex, multiChartIndex, mStipaIndex);
													}
													aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(
															mProjGUID, mPositionIndex, SoundLevel.this.mLastSLType);
												}
											}
										}
									}).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
		RelativeLayout tableTitle1 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle1);
		// All three table headers flip the static LAF/LAeq choice. The refresh loop picks up the
		// change on its next tick.
		tableTitle1.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectetSPLResult = !selectetSPLResult;
					}
				});
		RelativeLayout tableTitle2 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle2);
		tableTitle2.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectetSPLResult = !selectetSPLResult;
					}
				});
		tableTitle3 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableTitle3);
		tableTitle3.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectetSPLResult = !selectetSPLResult;
					}
				});
		sourceTV = (TextView) viewAnimator.getCurrentView().findViewById(R.id.sourceTV);
		receivingTV = (TextView) viewAnimator.getCurrentView().findViewById(R.id.receivingTV);
		sourceTV3 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.sourceTV3);

		// Connection 2 is always labelled UNIT 1. Connection 1 is UNIT 2 with two devices, and
		// UNIT 1 when it is the only device.
		aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).UnitLabel = "UNIT 1";
		sourceTV.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// sourceTV sends through AddCommand2, while receivingTV and sourceTV3 send
						// the same kind of text through AddCommand.
						aManager.AddCommand2("#7,UN,UNIT1;", null);
						aManager.AddCommand2("#7,DN,2,4;", null);
					}
				});
		if (aManager.IsMulticonnected()) {
			aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).UnitLabel = "UNIT 2";
		} else {
			aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).UnitLabel = "UNIT 1";
		}
		receivingTV.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						aManager.AddCommand("#7,UN,UNIT2;", null);
						aManager.AddCommand("#7,DN,2,4;", null);
					}
				});
		sourceTV3.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						aManager.AddCommand("#7,UN,UNIT1;", null);
						aManager.AddCommand("#7,DN,2,4;", null);
					}
				});

			// Refresh loop for the live readings, one tick per second. The static ok flag lets
			// only one loop run across all SoundLevel instances. A second call returns at once
			// while a loop is alive.
			Thread th = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						if (ok) {
							return;
						}
						ok = true;
						// The loop ends when result1 or result2 is no longer in the animator's
						// current view. That happens after another window replaces this one. If
						// title1 is missing, title2 is still filled once before the loop exits.
						for (; ok; ) {
							TextView title1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result1);
							TextView title2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result2);
							TextView title1_db = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result1_db);
							TextView title2_db = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result2_db);
							TextView title3_db = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result3);
							TextView title3_db_db = (TextView) viewAnimator.getCurrentView().findViewById(R.id.result3_db);
							if (title1 != null) {
								if (selectetSPLResult) {
									aManager.SetTextView(title1_db, "LAF [dB]");
									// result1 always shows connection 2, while result2 and result3
									// both show connection 1. An unchecked unit, or a missing or
									// empty value, shows "--".
									String result = splResultMap.get(aManager.GetCurentDeviceConnection2Name());
									if (result != null) {
										if (result.length() > 0) {
											// Map values carry a " dB" suffix. "54.27 dB" becomes
											// "54.27" and is shown as "54.3". A non-numeric value
											// makes Double.valueOf throw, which ends the loop
											// through the catch.
											result = result.replace(" dB", "");
											if (checkBox1.isChecked()) {
												aManager.SetTextView(title1, formatDouble(Double.valueOf(result), "%.1f"));
											} else {
												aManager.SetTextView(title1, "--");
											}
										} else {
											aManager.SetTextView(title1, "--");
										}
									} else {
										aManager.SetTextView(title1, "--");
									}
								} else {
									aManager.SetTextView(title1_db, "LAeq [dB]");
									String result = leqResultMap.get(aManager.GetCurentDeviceConnection2Name());
									if (result != null) {
										if (result.length() > 0) {
											result = result.replace(" dB", "");
											if (checkBox1.isChecked()) {
												aManager.SetTextView(title1, formatDouble(Double.valueOf(result), "%.1f"));
											} else {
												aManager.SetTextView(title1, "--");
											}
										} else {
											aManager.SetTextView(title1, "--");
										}
									} else {
										aManager.SetTextView(title1, "--");
									}
								}
							} else {
								ok = false;
							}
							if (title2 != null) {
								if (selectetSPLResult) {
									aManager.SetTextView(title2_db, "LAF [dB]");
									aManager.SetTextView(title3_db_db, "LAF [dB]");
									String result = splResultMap.get(aManager.GetCurentDeviceConnection1Name());
									if (result != null) {
										if (result.length() > 0) {
											result = result.replace(" dB", "");
											if (checkBox2.isChecked()) {
												aManager.SetTextView(title2, formatDouble(Double.valueOf(result), "%.1f"));
												aManager.SetTextView(title3_db, formatDouble(Double.valueOf(result), "%.1f"));
											} else {
												aManager.SetTextView(title2, "--");
												aManager.SetTextView(title3_db, "--");
											}
										} else {
											aManager.SetTextView(title2, "--");
											aManager.SetTextView(title3_db, "--");
										}
									} else {
										aManager.SetTextView(title2, "--");
										aManager.SetTextView(title3_db, "--");
									}
								} else {
									aManager.SetTextView(title2_db, "LAeq [dB]");
									aManager.SetTextView(title3_db_db, "LAeq [dB]");
									String result = leqResultMap.get(aManager.GetCurentDeviceConnection1Name());
									if (result != null) {
										if (result.length() > 0) {
											result = result.replace(" dB", "");
											if (checkBox2.isChecked()) {
												aManager.SetTextView(title2, formatDouble(Double.valueOf(result), "%.1f"));
												aManager.SetTextView(title3_db, formatDouble(Double.valueOf(result), "%.1f"));
											} else {
												aManager.SetTextView(title2, "--");
												aManager.SetTextView(title3_db, "--");
											}
										} else {
											aManager.SetTextView(title2, "--");
											aManager.SetTextView(title3_db, "--");
										}
									} else {
										aManager.SetTextView(title2, "--");
										aManager.SetTextView(title3_db, "--");
									}
								}
							} else {
								ok = false;
							}
							if (ok) {
								sleep(1000);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared on every exit path, including exceptions, so a later
					// FillMultiConnect can start a new loop.
					ok = false;
				}

				@Override
				public String toString() {
					return "ReloadResult";
				}
			};
			th.start();

		final ImageView imageChange = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageChange);
		final RelativeLayout pTest = (RelativeLayout) layout2.findViewById(R.id.pTest);
		final TextView textTest = (TextView) layout2.findViewById(R.id.textTest);
		final ImageView imageTest = (ImageView) layout2.findViewById(R.id.imageTest);
		textTest.setText(Labels.SourceTest);
		// The source test and the placement swap are only available with two devices, outside
		// Background and ReverberationTime, and for projects other than Imp.
		if (mSLType == SoundLevelType.Background || mSLType == SoundLevelType.ReverberationTime
				|| !aManager.IsMulticonnected()
				|| p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
			imageChange.setVisibility(View.INVISIBLE);
			textTest.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
			imageTest.setImageResource(R.drawable.test_source_g);
			pTest.setOnClickListener(null);
		} else {
			imageChange.setVisibility(View.VISIBLE);
			textTest.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
			imageTest.setImageResource(R.drawable.test_source);
			pTest.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (aManager.IsConnectedDevice()) {
									// Source test: both units record into s1 and s2 for 5 s, then
									// stop, and after 3 s more the 21 band values are compared.
									// errorStart stays true only if, in every band, the two levels
									// differ by more than 20 dB and both are at least 1. For
									// example, s1 = 80 and s2 = 55 in all bands gives
									// PlacementWrang and a device swap; s1 = 55 and s2 = 80 gives
									// PlacementOK; any band within 20 dB, or below 1, gives
									// StartSource.
									final SoundLevelResult s1 = new SoundLevelResult();
									final SoundLevelResult s2 = new SoundLevelResult();
									activeRow = 1;
									start(s1, s2, p, false);
									TextView tv = (TextView) viewAnimator.getCurrentView().findViewById(R.id.measIndex);
									tv.setText(Labels.Test);
									new Thread() {
										@Override
										public void run() {
											try {
												super.run();
												sleep(5000);
												stop_(false);
												sleep(3000);
												boolean errorStart = true;
												boolean errorPlacement = false;
												for (int i = 0; i < 21; i++) {
													double difF = s1.GetVal(i) - s2.GetVal(i);
													// Any band where s1 exceeds s2 by more than 20 sets
													// errorPlacement. So a mix of bands, some louder on
													// each side, still counts as wrong placement as long
													// as errorStart survives.
													if (difF > 20) {
														errorPlacement = true;
													} else {
														difF = s2.GetVal(i) - s1.GetVal(i);
														if (!(difF > 20)) {
															errorStart = false;
														}
													}
													if (s1.GetVal(i) < 1) {
														errorStart = false;
													}
													if (s2.GetVal(i) < 1) {
														errorStart = false;
													}
												}
												if (errorStart) {
													if (errorPlacement) {
														aManager.ShowDialog(Labels.PlacementWrang, 8);
														aManager.ChangeConnectionDevice(mProjGUID, mPositionIndex,
																SoundLevel.this.mLastSLType);
													} else {
														aManager.ShowDialog(Labels.PlacementOK, 8);
													}
												} else {
													aManager.ShowDialog(Labels.StartSource, 8);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}.start();
								}
							} catch (Exception ex) {
								Log.e("Record", ex.getMessage());
							}
						}
					});
			imageChange.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								new AlertDialog.Builder(aManager.GetStartActivity()).
										setMessage(Labels.ChangePlacement).
										setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														aManager.ChangeConnectionDevice(mProjGUID, mPositionIndex,
																SoundLevel.this.mLastSLType);
													}
												}
										).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).show();
							} catch (Exception ignored) {
							}
						}
					});
		}

		final ImageView imageDone = (ImageView) layout2.findViewById(R.id.imageDone);
		final TextView textDone = (TextView) layout2.findViewById(R.id.textDone);
		textDone.setText(Labels.Done);
		final RelativeLayout pDone = (RelativeLayout) layout2.findViewById(R.id.pDone);
		imageDone.setImageResource(R.drawable.checkbox_out);
		pDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done does nothing until at least one result exists for mLastSLType. In
				// two-device mode, both lists of a pair are marked done. The project is saved
				// before the window changes.
				try {
					SoundLevelType lastType = SoundLevel.this.mLastSLType;
					if (p.GetSoundLevelSize(lastType, mPositionIndex, mStipaIndex) == 0) {
						return;
					}
					if (mSLType == SoundLevelType.MultiConnenct && aManager.IsMulticonnected()) {
						if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionImpactSource) {
							p.Done(aManager, SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
						} else if (SoundLevel.this.mLastSLType == SoundLevelType.Receiving ||
								SoundLevel.this.mLastSLType == SoundLevelType.Source) {
							p.Done(aManager, SoundLevelType.Receiving, mPositionIndex, mStipaIndex);
							p.Done(aManager, SoundLevelType.Source, mPositionIndex, mStipaIndex);
						} else {
							p.Done(aManager, SoundLevelType.ContributionAirbornSource, mPositionIndex, mStipaIndex);
							p.Done(aManager, SoundLevelType.ContributionAirbornReceiving, mPositionIndex, mStipaIndex);
						}
					} else {
						p.Done(aManager, SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
					}
					mBase.SaveProjectData(p);
					if (SoundLevel.this.mLastSLType == SoundLevelType.Source) {
						aManager.GetStartActivity().OpenSourceSoundLevelWindow(projGUID, mPositionIndex);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.Receiving) {
						aManager.GetStartActivity().OpenReceivingSoundLevelWindow(projGUID, mPositionIndex);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.Background) {
						aManager.GetStartActivity().OpenBackgroundSoundLevelWindow(projGUID);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.ReverberationTime) {
						aManager.GetStartActivity().OpenRT60Window(projGUID);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionImpactSource) {
						aManager.GetStartActivity().OpenContributionImpactSourceWindow(projGUID, mPositionIndex);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornSource) {
						aManager.GetStartActivity().OpenContributionAirbornSourceWindow(projGUID, mPositionIndex);
					} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornReceiving) {
						aManager.GetStartActivity().OpenContributionAirbornReceivingWindow(projGUID, mPositionIndex);
					} else {
						aManager.GetStartActivity().OpenProjTaskWindow(p.GetGuid());
					}
				} catch (Exception ex) {
					Log.e("Done", ex.getMessage());
				}
			}
		});
		
		ImageView imageAlert = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageAlert);
		if (imageAlert != null) {
			imageAlert.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Warnings are joined one per line. An empty list shows NoWarnings
							// instead.
							String strWarnings = "";
							if (aManager.WarningsList.size() == 0) {
								strWarnings = Labels.NoWarnings;
							}
							for (String warning: aManager.WarningsList) {
								if (strWarnings.length() == 0) {
									strWarnings = warning;
								} else {
									strWarnings = strWarnings + System.getProperty("line.separator") + warning;
								}
							}
							aManager.ShowDialog(strWarnings, 20);
						}
					});
			setAlertIcon();
		}
		
		RelativeLayout wykres = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.wykres);
		// In portrait the chart is widened to the full width. The tag is set only the first time
		// this view is seen.
		if (!aManager.GetStartActivity().isLandscape) {
			if (wykres.getTag() == null) {
				wykres.setTag(true);
			}
		}
		if (!aManager.GetStartActivity().isLandscape) {
			ViewGroup.LayoutParams lp = wykres.getLayoutParams();
			lp.width = aManager.GetStartActivity().GetWidthTotal();
			wykres.setLayoutParams(lp);
		}

		ImageView imageLeft = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageLeft);
		ImageView imageRight = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageRight);
		// Stepping left from no selection (-1) jumps to the last record, and stepping below 0
		// returns to -1. With 3 records the order is -1, 2, 1, 0, -1.
		imageLeft.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectetSPLResult = true;
						int batterySize;
						if (mSLType == SoundLevelType.Background) {
							batterySize = p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
						} else
						if (mSLType == SoundLevelType.ReverberationTime) {
							batterySize = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);
						} else {
							if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornReceiving) {
								batterySize = p.GetSoundLevelSize(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, mStipaIndex);
							} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornSource) {
								batterySize = p.GetSoundLevelSize(SoundLevelType.ContributionAirbornSource, mPositionIndex, mStipaIndex);
							} else {
								batterySize = p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
							}
						}
						// With no records the selection is left unchanged and the chart is not
						// redrawn.
						if (batterySize == 0) {
							return;
						}
						if (multiChartIndex < 0) {
							multiChartIndex = batterySize;
						}
						--multiChartIndex;

						if (multiChartIndex < 0) {
							multiChartIndex = -1;
						}
						fillMultiChart(p, multiChartIndex);
					}
				});
		// Stepping right from -1 starts at 0, and stepping past the last record returns to -1.
		// With 3 records the order is -1, 0, 1, 2, -1.
		imageRight.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectetSPLResult = true;
						int batterySize;
						if (mSLType == SoundLevelType.Background) {
							batterySize = p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
						} else
						if (mSLType == SoundLevelType.ReverberationTime) {
							batterySize = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);
						} else {
							if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornReceiving) {
								batterySize = p.GetSoundLevelSize(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, mStipaIndex);
							} else if (SoundLevel.this.mLastSLType == SoundLevelType.ContributionAirbornSource) {
								batterySize = p.GetSoundLevelSize(SoundLevelType.ContributionAirbornSource, mPositionIndex, mStipaIndex);
							} else {
								batterySize = p.GetSoundLevelSize(SoundLevel.this.mLastSLType, mPositionIndex, mStipaIndex);
							}
						}
						if (batterySize == 0) {
							return;
						}
						if (multiChartIndex < 0) {
							multiChartIndex = 0;
						} else {
							++multiChartIndex;
						}

						if (multiChartIndex >= batterySize) {
							multiChartIndex = -1;
						}
						fillMultiChart(p, multiChartIndex);
					}
				});

		mBarView = new BarChartView(aManager, mSLType);
		if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
			mBarView.SetLabelVersion(2);
		}
		mBarView.useMaxStyle = false;
		mBarView.RefLabel = "";
		wykres.addView(mBarView);
		// ReverberationTime_1 charts use label version 2 and a 7-entry frequency array with 7
		// empty labels.
		if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
			DoubleArray centerFreq = new DoubleArray();
			centerFreq.Size = 7;
			String[] labels = new String[7];
			mBarView.SetData(centerFreq, labels);
		}

		// -1 draws the chart with no single record selected.
		fillMultiChart(p, -1);
		checkMethod();
		waitingForStart();
		return p;
	}
}
