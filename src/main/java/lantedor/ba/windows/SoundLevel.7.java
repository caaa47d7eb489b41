package lantedor.ba.windows;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Time;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

public class SoundLevel {
	public static enum SoundLevelType {
		Source, Receiving, Background, ReverberationTime, ContributionAirbornSource, ContributionAirbornReceiving, ContributionImpactSource, Stipa, Distortion, Calibration, MultiConnenct;
		
		private int index;
		/**
		 * Every constant is declared without arguments, so the no-argument constructor runs for
		 * all of them and GetIndex returns 0 for every type.
		 */
		public int GetIndex(){
			return index;
		};
		
		private SoundLevelType(){
			index = 0;
		};
		
		private SoundLevelType(int i){
			index = i;
		};
	};
    /**
     * Static, so it is shared by all SoundLevel instances; every start resets it to false.
     */
    private static boolean selectetSPLResult = true;
    
    private ViewAnimator viewAnimator;
    
    
    private AssManager aManager;
	private SoundLevelType mSLType;
	private int mPositionIndex = 0;
	private int mStipaIndex = 0;
	private int activeRow = 0;
    private long reverberationTimeOut = 0;
	
	private boolean isStarted = false;
	private boolean isStarted2 = false;
	private boolean onCancelDialog = false;
	private boolean max_mode = false;
	private int repeatIndex = 0;
	private static boolean isImpulseMethod;
	
	private boolean runLocker = false;
    private boolean doRecordOne = false;
    
    /**
     * Clicks the record button once runLocker is released, without blocking the caller. Only one
     * such pending click can exist at a time.
     */
    private void doRecord(final RelativeLayout lRecord)
    {
    	// While a pending click is waiting, further calls return at once.
    	if(doRecordOne)
    		return;
    	doRecordOne = true;
    	
    	new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			try{
    				if(runLocker){
    					// The waiting indicator is shown only if the lock is held on entry, but
    					// StopWaiting runs in every case that reaches the UI post.
    					aManager.StartWaiting();
    				}
    				while (runLocker) {
    					sleep(500);
    				}
    				sleep(500);
    				// Checks again after the 500 ms pause, so a lock taken again during that pause
    				// still delays the click.
    				while (runLocker) {
    					sleep(500);
    				}
    				aManager.GetStartActivity().runOnUiThread(new Runnable() 
    				{
    					@Override
    					public void run() {
    						aManager.StopWaiting();
    						lRecord.performClick();
    						// Cleared on the UI thread after the click, so calls made while the
    						// click is pending are ignored rather than queued.
    						doRecordOne = false;
    					}
    				});
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		}
    	}.start();
	}
    
	/**
	 * Two-unit measurement. Unit 1 records into s1 with receiving settings, and unit 2 records
	 * into s2 with source settings. Each unit then runs its own command and poll chain.
	 */
	private void start(final SoundLevelResult s1, final SoundLevelResult s2, final Project p, final boolean checkTime) {
		aManager.WarningsList.clear();
		selectetSPLResult = false;
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					RelativeLayout lRecord = (RelativeLayout)viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
					((ImageView)lRecord.findViewById(R.id.imageRecord)).setImageResource(R.drawable.ico_stop);
					((TextView)lRecord.findViewById(R.id.textRec)).setText(Labels.Stop);
				} catch (Exception e) {			
					aManager.ShowMessage(e.getMessage());
				}
			}
		});


	    isStarted = true;
	    isStarted2 = true;
	    // Both units are flagged as started before any command is queued. Each status callback
	    // later clears only its own unit.
	    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(1);
	    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(1);
	    
	    aManager.StartSource(null);

		s1.SetSettings((aManager.Setup.GetCommandForReceivSoundLevel(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type)));
		s2.SetSettings((aManager.Setup.GetCommandForSourceSoundLevel(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type)));

		s1.SetDiffFilter((aManager.Setup.GetDiffFilter(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type)));
		s1.SetWindscreen((aManager.Setup.GetWindscreen()));
		s1.SetUnitNumber(aManager.GetCurentUnit1Number());

		s2.SetDiffFilter((aManager.Setup.GetDiffFilter(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type)));
		s2.SetWindscreen((aManager.Setup.GetWindscreen()));
		s2.SetUnitNumber(aManager.GetCurentUnit2Number());

		// Unit types 973, 975 and 971 use the "DC" file prefix, all others "JT"
		final String JT;
		// The prefix is chosen from unit 1's type alone and is also used for unit 2's command
		// below.
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 || 
				aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 || 
				aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
			JT = "DC";
		else
			JT = "JT";
		aManager.AddCommand("#S," + JT + ";",
			new IStringResult() {
				public void Warning(String str) {aManager.ShowMessage(str);}

				public void Loaded(String str) {
					try {
						int ind = str.indexOf(JT);
						if (ind > 0) {
							// Skips the two-letter prefix and one separator, and drops the last
							// character. For example, with the reply "#S,JT,ABC;", ind is 3 and
							// substring(6, 9) gives "ABC". No match, or a match at index 0, leaves
							// the file name unchanged.
							String Fname = str.substring(ind + 3, str.length() - 1);
							s1.SetFileName(Fname);
						}
						aManager.AddCommand("#1,S1,S?;", new IStringResult() {
								public void Warning(String str) {}
								public void Loaded(String str) {
									try {
										// If the unit still reports S0, this waits one second on
										// the callback thread before reading the folder.
										if (str.contains("S0"))
											Thread.sleep(1000);

										readFolder(s1);

										DoubleArray array = new DoubleArray();

										String cmd = "";
										if (max_mode)
											cmd = "#3,M;";
										else
											cmd = "#3,A;";

										aManager.AddCommand(cmd, array, new IStringResult() {
												public void Warning(String str) {}
												public void Loaded(String str) {
													String definition = str;
													// Only these value counts are processed. Any other
													// reply skips storing values but still goes on to
													// the status check.
													if (definition.compareTo("38") == 0 || definition.compareTo("34") == 0|| definition.compareTo("31") == 0 || definition.compareTo("14") == 0 || definition.compareTo("13") == 0) {
														// This is the offset of the first value in the
														// array. It is 8 for 38 values, 2 for 13, 3 for 14
														// and 4 otherwise, so 38 values are read from
														// Array[8] to Array[45].
														int start = 4;

														DoubleArray val = new DoubleArray();

														val.Size = 21;
														if (definition.compareTo("38") == 0) {
															start = 8;
														}
														if (definition.compareTo("13") == 0) {
															start = 2;
															val.Size = 7;
														}
														if (definition.compareTo("14") == 0) {
															start = 3;
															val.Size = 7;
														}

														String[] stat = new String[21];
														// Nothing is stored unless checkResult accepts the
														// array for this count and offset.
														if (checkResult(array, Integer.valueOf(definition), start)) {
															for (int i = 0; i < Integer.valueOf(definition); i++) {
																double value = array.Array[i + start];
																String valueStr;

																valueStr = formatDouble(value);
																// max_mode must match the command sent: "#3,M;"
																// fills the maxima and "#3,A;" fills the regular
																// values.
																if (!max_mode)
																	s1.SetVal(value, i);
																else
																	s1.SetMax(value, i);
                                                                val.Array[i] = value;
																stat[i] = s1.GetStatus(i).toString();
															}
														}
													}
													showDialogProgress(checkTime);
													checkMeasuremetsStatus(new IStringResult() {@Override
														public void Warning(String message) {}
														@Override
														public void Loaded(String xmlStr) {
															String stateXML = xmlStr;
															// "#1,S0;" means unit 1 has stopped. Its flag, the
															// shared isStarted, the record image and the source
															// are all reset.
															if (stateXML.compareTo("#1,S0;") == 0) {
																aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
																isStarted = false;
																stopImage();
																aManager.StopSource(null);
																// This arms a countdown of 3 only if none is already
																// running.
																if (repeatIndex <= 0)
																	repeatIndex = 3;
															}
															// While isStarted holds, each status reply triggers
															// the next spectrum read, so the chain keeps polling
															// until a stop is seen.
															if (isStarted)
																readSpectrum1(s1, p);
															else {
																// repeatIndex is shared with unit 2's chain.
																// Finishing runs only on the callback that brings it
																// to exactly 0.
																repeatIndex--;
																if (repeatIndex == 0) {
																	aManager.StopWaiting();
																	hideProgressBar();

																	if(aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
																		aManager.ShowDialog(Labels.MeasurementCompleted, 2);
																	aManager.SaveData(p);
																	setDeleteIcon();
																}
															}
														}});

												}
											});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		// The local type is discarded when this block ends, so nothing after it depends on this
		// condition.
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type != 973 && aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type != 975) {
			int type = aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type;
		}



		aManager.AddCommand2("#S," + JT + ";",
				new IStringResult() {
					public void Warning(String str) {aManager.ShowMessage(str);}

					public void Loaded(String str) {
						try {
							int ind = str.indexOf(JT);
							if (ind > 0) {
								String Fname = str.substring(ind + 3, str.length() - 1);
								s2.SetFileName(Fname);
							}
							aManager.AddCommand2("#1,S1,S?;", new IStringResult() {
								public void Warning(String str) {}
								public void Loaded(String str) {
									try {
										if (str.contains("S0"))
											Thread.sleep(1000);

										readFolder2(s2);

										DoubleArray array = new DoubleArray();

										String cmd = "";
										if (max_mode)
											cmd = "#3,M;";
										else
											cmd = "#3,A;";

										aManager.AddCommand2(cmd, array, new IStringResult() {
											public void Warning(String str) {}
											public void Loaded(String str) {
												String definition = str;
												if (definition.compareTo("38") == 0 || definition.compareTo("34") == 0|| definition.compareTo("31") == 0 || definition.compareTo("14") == 0 || definition.compareTo("13") == 0) {
													int start = 4;

													DoubleArray val = new DoubleArray();

													val.Size = 21;
													if (definition.compareTo("38") == 0) {
														start = 8;
													}
													if (definition.compareTo("13") == 0) {
														start = 2;
														val.Size = 7;
													}
													if (definition.compareTo("14") == 0) {
														start = 3;
														val.Size = 7;
													}

													String[] stat = new String[21];
													if (checkResult(array, Integer.valueOf(definition), start)) {
														for (int i = 0; i < Integer.valueOf(definition); i++) {
															double value = array.Array[i + start];
															String valueStr;

															valueStr = formatDouble(value);

															if (!max_mode)
																s2.SetVal(value, i);
															else
																s2.SetMax(value, i);
															val.Array[i] = value;
															stat[i] = s2.GetStatus(i).toString();
														}
													}
												}

												checkMeasuremetsStatus2(new IStringResult() {@Override
													public void Warning(String message) {}
													@Override
													public void Loaded(String xmlStr) {
														String stateXML = xmlStr;
														// Unit 2's stop clears the same isStarted as unit 1,
														// so either unit stopping ends spectrum polling for
														// both. This branch leaves the source running.
														if (stateXML.compareTo("#1,S0;") == 0) {
															aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
															isStarted = false;
															stopImage();

															if (repeatIndex <= 0)
																repeatIndex = 3;
														}
														if (isStarted)
															readSpectrum2(s2, p);
														else {
															repeatIndex--;
															// Unlike unit 1, finishing here shows no completion
															// dialog and does not set the delete icon.
															if (repeatIndex == 0) {
																aManager.StopWaiting();
																hideProgressBar();

																aManager.SaveData(p);
															}
														}
													}
												});

											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});



	}
	
	/**
	 * Single-unit measurement of type mSLType into s. The measured row is rowViewR.
	 */
	private void start(final SoundLevelResult s, final Project p, final TableRow rowViewR) {
		isStarted = true;
		selectetSPLResult = false;
		
		if(mSLType == SoundLevelType.Stipa){
			// Source positions are 1-based here, hence the - 1. A count of 101 or more discards
			// the new result and returns before any unit is started.
			if(p.GetStipaPointsNumber(p.GetStipaSourcePositionNumber() - 1 ) > 100){
				aManager.ShowDialog(Labels.TooManyPoints);
				p.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
				return;//Max 100 result per position in stipa project
			} else if (p.GetStipaMeasurementsNumber(0, p.GetStipaPointsNumber(p.GetStipaSourcePositionNumber() - 1 ) - 1)>10) {
				aManager.ShowDialog(Labels.TooManyMeasurements);
                p.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
                return;//Max 10 measurements per position in stipa project
			}
		}
		
		if(mSLType == SoundLevelType.Stipa)
			aManager.StartWaiting();
		
		aManager.GetUnitInfo().SetStarted(1);
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					RelativeLayout lRecord = (RelativeLayout)viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
					((ImageView)lRecord.findViewById(R.id.imageRecord)).setImageResource(R.drawable.ico_stop);
					((TextView)lRecord.findViewById(R.id.textRec)).setText(Labels.Stop);
				} catch (Exception e) {
					aManager.ShowMessage(e.getMessage());
				}
			}
		});

		// The source signal is started for every type except Background, impulse-method
		// reverberation, impact source contribution, receiving in an impact project and STIPA
		// projects.
		if(mSLType != SoundLevelType.Background && !(mSLType == SoundLevelType.ReverberationTime && isImpulseMethod) && mSLType != SoundLevelType.ContributionImpactSource
				&& !(mSLType == SoundLevelType.Receiving && p.IsImpact()) && !p.IsStipaProj(true))
			aManager.StartSource(null);
		
		if (mSLType == SoundLevelType.Source || mSLType == SoundLevelType.ContributionAirbornSource || mSLType == SoundLevelType.ContributionImpactSource)
			s.SetSettings((aManager.Setup.GetCommandForSourceSoundLevel(aManager.GetUnitInfo().type)));
		else if (mSLType == SoundLevelType.Receiving || mSLType == SoundLevelType.ContributionAirbornReceiving)
			s.SetSettings((aManager.Setup.GetCommandForReceivSoundLevel(aManager.GetUnitInfo().type)));
		else if (mSLType == SoundLevelType.Background)
			s.SetSettings((aManager.Setup.GetCommandForReceivSoundLevel(aManager.GetUnitInfo().type)));
		else if (mSLType == SoundLevelType.ReverberationTime)
			s.SetSettings((aManager.Setup.GetStrForReverbParam(aManager.GetUnitInfo().type, p.GetTypeFullName())));
		else if (mSLType == SoundLevelType.Distortion)
			s.SetSettings((aManager.Setup.GetStrForDistortionParam(aManager.GetUnitInfo().type)));
		else if(mSLType == SoundLevelType.Stipa)
			s.SetSettings(aManager.Setup.GetStrForStipaParam(aManager.GetUnitInfo().type));
		else if(mSLType == SoundLevelType.Calibration){
			// Calibration only polls the state and reads the calibration. The return below skips
			// the file name and record command steps.
			aManager.AddCommand("#1,S1,S?;", new IStringResult() {
				public void Warning(String str) {}
				public void Loaded(String str) {
					try {
						if (str.contains("S0"))
							Thread.sleep(1000);
	
						readStipaCalibration(p);
	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 500);
			return;
		}

		s.SetDiffFilter((aManager.Setup.GetDiffFilter(aManager.GetUnitInfo().type)));
		s.SetWindscreen((aManager.Setup.GetWindscreen()));
		s.SetUnitNumber(aManager.GetCurentUnit1Number());

		// Unit types 973, 975 and 971 use the "DC" file prefix, all others "JT"
		String prefix;
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 || aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 || aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
			prefix = "DC";
		else
			prefix = "JT";
		
		String start = "#S,";
		// STIPA projects use the "#7," command with the "NB" prefix instead of "#S," with the unit
		// prefix.
		if(p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName()) == 0){
			start = "#7,";
			prefix = "NB";
		}
		// This is a final copy because prefix is reassigned above and the anonymous callbacks can
		// capture only effectively final locals.
		final String JT = prefix;

		aManager.AddCommand(start + JT + ";",
			new IStringResult() {
			public void Warning(String str) {aManager.ShowMessage(str);}
	
			public void Loaded(String str) {
				try {
					int ind = str.indexOf(JT);
					if (ind > 0) {
						String Fname = str.substring(ind + 3, str.length() - 1);
						s.SetFileName(Fname);
					}
	
					aManager.AddCommand("#1,S1,S?;", new IStringResult() {
						public void Warning(String str) {}
						public void Loaded(String str) {
							try {
								if (str.contains("S0"))
									Thread.sleep(1000);
	
								if(mSLType == SoundLevelType.ReverberationTime){
									// The start time and a cleared cancel flag must be set before
									// readReverberationTime runs.
									reverberationTimeOut = Time.GetTime();
									onCancelDialog = false;
									readReverberationTime(p, rowViewR, s, 0);									 
								 	 readFolder(s);
									
									// This stops the source 10 s after recording starts, unless
									// the app is closing by then.
									new Thread(){
										public void run(){
											super.run();
											try {
												sleep(10000);
												if(aManager.IsClosing())
													return;
												aManager.StopSource(null);
											} catch (Exception e) {
												Log.e("StopSource", e.getMessage());
											}
										}
									}.start();
									
								} else if (mSLType == SoundLevelType.Stipa) {
									readStipaResult(p, rowViewR, s);
									 readFolder(s);
								} else if (mSLType == SoundLevelType.Calibration) {
									readStipaCalibration(p);
									 readFolder(s);
								} else {
									readSpectrum(p, rowViewR, s);
									 readFolder(s);
								}
	
	
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 500);

				} catch (Exception e) {}
			}
		});
	};

}
