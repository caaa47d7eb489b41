package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import java.util.HashMap;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.data.stipa.StiResult;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.data.ProjectObject;
import lantedor.ba.data.SoundLevelResult;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import java.util.ArrayList;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.Time;
import android.widget.ProgressBar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.util.List;
import android.graphics.Color;
import android.view.View.OnLongClickListener;
import lantedor.ba.commands.SetupString;
import lantedor.ba.data.Project.TaskType;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

/*
 * Sound level view: holds the view state, reads Stipa measurement data
 * from the device and checks or synchronizes the Stipa project.
 */
public class SoundLevel {
	
	/**
	 * Every constant uses the no-argument constructor, so GetIndex returns 0 for all of them.
	 */
	public enum SoundLevelType{Source, Receiving, Background, ReverberationTime, ContributionAirbornSource, ContributionAirbornReceiving, ContributionImpactSource, Stipa, Distortion, Calibration, MultiConnenct;
		private int index=0;
		private SoundLevelType(){};
		private SoundLevelType(int i){this.index=i;};
		public int GetIndex(){return this.index;}
	}
	
	/**
	 * These static fields are shared by every SoundLevel instance.
	 */
	private static boolean isImpulseMethod;
	private static boolean ok;
	private static boolean selectetSPLResult = true;
	private ViewAnimator viewAnimator;
	private Base mBase;
	private AssManager aManager;
	private SoundLevelType mSLType;
	/** state variables */
	private String command;
	private HashMap<String, String> pointLabels;
	private SoundLevelType mLastSLType;
	private String mProjGUID = "";
    private boolean saved = false;
    private int mPositionIndex = 0;
	private int mStipaIndex = 0;
	private int activeRow=0;
	private BarChartView mBarView;
	private long reverberationTimeOut = 0;
	private long reverberationTimeOut2 = 0;
	private boolean isStarted = false;
	private boolean isStarted2 = false;
	private boolean showTable = false;
	private boolean onCancelDialog = false;
    private boolean onCancelDialog2 = false;
    private boolean max_mode = false;
    private boolean max_mode1 = false;
    private boolean max_mode2 = false;
    private int repeatIndex = 0;
    private int repeatIndex1 = 0;
    private int repeatIndex2 = 0;
    private int multiChartIndex = -1;
	private boolean rtDialog = false;
	private boolean rtDialog2 = false;
	private boolean SynchroniceStipaProjectIsRun = false;
	private int scrollIndex = 0;
	private boolean runLocker = false;
	private boolean doRecordOne = false;
	private int activeCalibrationField = 1;
    int readFolderIterator = 0;
	private boolean autoRepeat = true;
	AlertDialog dialog = null;
	AlertDialog dialogProgress = null;
	private AmbientNoiseResult distortionAver;
	
	public SoundLevel(ViewAnimator vA, Base base, AssManager aM, SoundLevelType slt, int pIdx, int stiPIdx){
		viewAnimator = vA;
		mBase = base;
	    aManager = aM;
	    mSLType = slt;
	    mPositionIndex = pIdx;
	    mStipaIndex = stiPIdx;
	    activeRow=0;
    	
    }
	
	/**
	 * Here the position and Stipa indices both start at 0.
	 */
	public SoundLevel(ViewAnimator vA, Base base, AssManager aM, SoundLevelType slt){
		viewAnimator = vA;
		mBase = base;
	    aManager = aM;
	    mSLType = slt;
	    mPositionIndex = 0;
	    mStipaIndex = 0;
    	activeRow=0;
    }
	
	/**
	 * This works in portrait only: the graph and the table swap widths, one full width and the
	 * other 0. In landscape only showTable flips.
	 */
	private void nextView(ImageView showHideButton, RelativeLayout relativeLayout, RelativeLayout headerLayout){
    	showTable = !showTable;
    	if(!aManager.GetStartActivity().isLandscape){
	        ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
	        if(!showTable){
	        	params.width = aManager.GetStartActivity().GetWidthTotal();
	        	showHideButton.setImageResource(R.drawable.table3_b);
	        }else{
	        	params.width = 0;
	        	showHideButton.setImageResource(R.drawable.graph);
	        }
	        relativeLayout.setLayoutParams(params);
    	}   	
    	
    	if(!aManager.GetStartActivity().isLandscape){
	        ViewGroup.LayoutParams params3 = headerLayout.getLayoutParams();
	        if(showTable){
	        	params3.width = aManager.GetStartActivity().GetWidthTotal();
	        }else{
	        	params3.width = 0;
	        }
	        headerLayout.setLayoutParams(params3);
    	}
    }
	
	private void synchronizeStipaMeas(final Project p, final int pos, final int mes, final int positions, final int measurements, final int index){
		// Each read is queued from inside the previous reply's callback, so MR, LZQ, MF1, MF2 and
		// Err run strictly one after another for this position and measurement.
		final StiResult stiRes = (StiResult) p.CreateSoundLevelResult(SoundLevelType.Stipa, pos, index);
		// Resp: #2,STI,MR,pos,mes,STI,LAQ,LCQ,LAS,STIMeas,Err;
		String stiCommand = new String("#2,STI,MR,"+pos+","+mes+",STI,LAQ,LCQ,LAS,STM,FLG;");
		aManager.AddCommand(stiCommand, new IStringResult() {
			@Override
			public void Warning(String value) {				
			}
			@Override
			public void Loaded(String value) {
				// A "#2,?;" reply ends the chain here. The later reads are never queued and the
				// stop at the end of the chain is not reached.
				if(value.compareTo("#2,?;")==0){
					aManager.ShowDialog(Labels.ReadResultError);
					return;
				}
				String[] vls = value.split(",");
				// Only an 11-field reply is parsed. Otherwise stiRes keeps its values, but the
				// chain still goes on to the band reads.
				if(vls.length==11){
					stiRes.STI=Double.valueOf(vls[5]);
					stiRes.LAeq=Double.valueOf(vls[6]);
					stiRes.LCeq=Double.valueOf(vls[7]);
					stiRes.LAS=Double.valueOf(vls[8]);
					stiRes.STIMeas=Double.valueOf(vls[9]);
					// The last field carries the terminating ';', for example "0;" becomes "0"
					// before parsing.
					String g1 = vls[10].substring(0, vls[10].length()-1);
					// The flags are OR'ed in, so bits already set in Error are kept.
					stiRes.Error|=Integer.valueOf(g1);					
				}
				String rangeCommand = new String("#2,STI,FR,"+pos+","+mes+",LZQ;");
		    	aManager.AddCommand(rangeCommand, new IStringResult() {
					@Override
					public void Warning(String value) {						
					}
					@Override
					public void Loaded(String value) {	
						if(value.compareTo("#2,?;")==0){
							aManager.ShowDialog(Labels.ReadResultError);
							return;
						}
						String[] vls2 = value.split(",");
						// A 13-field reply holds seven "label:value" pairs in fields 6 to 12, one
						// per band. A pair without exactly one ':' leaves that band unchanged.
						if(vls2.length==13){
							String[] vls3 = vls2[6].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[0]=Double.valueOf(vls3[1]);
							}
							vls3 = vls2[7].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[1]=Double.valueOf(vls3[1]);								
							}
							vls3 = vls2[8].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[2]=Double.valueOf(vls3[1]);
							}
							vls3 = vls2[9].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[3]=Double.valueOf(vls3[1]);
							}
							vls3 = vls2[10].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[4]=Double.valueOf(vls3[1]);
							}
							vls3 = vls2[11].split(":");
							if(vls3.length==2){
								stiRes.tLZeq[5]=Double.valueOf(vls3[1]);				
							}
							vls3 = vls2[12].split(":");
							if(vls3.length==2){
								String g1 = vls3[1].substring(0, vls3[1].length()-1);
								stiRes.tLZeq[6]=Double.valueOf(g1);
							}
						}						
						String rangeCommand = new String("#2,STI,FR,"+pos+","+mes+",MF1;");
				    	aManager.AddCommand(rangeCommand, new IStringResult() {
							@Override
							public void Warning(String value) {								
							}
							@Override
							public void Loaded(String value) {	
								if(value.compareTo("#2,?;")==0){
									aManager.ShowDialog(Labels.ReadResultError);
									return;
								}
								String[] vls2 = value.split(",");
								if(vls2.length==13){
									String[] vls3 = vls2[6].split(":");
									if(vls3.length==2){
										stiRes.tMf1[0]=Double.valueOf(vls3[1]);
									}
									vls3 = vls2[7].split(":");
									if(vls3.length==2){
										stiRes.tMf1[1]=Double.valueOf(vls3[1]);								
									}
									vls3 = vls2[8].split(":");
									if(vls3.length==2){
										stiRes.tMf1[2]=Double.valueOf(vls3[1]);
									}
									vls3 = vls2[9].split(":");
									if(vls3.length==2){
										stiRes.tMf1[3]=Double.valueOf(vls3[1]);
									}
									vls3 = vls2[10].split(":");
									if(vls3.length==2){
										stiRes.tMf1[4]=Double.valueOf(vls3[1]);
									}
									vls3 = vls2[11].split(":");
									if(vls3.length==2){
										stiRes.tMf1[5]=Double.valueOf(vls3[1]);				
									}
									vls3 = vls2[12].split(":");
									if(vls3.length==2){
										String g1 = vls3[1].substring(0, vls3[1].length()-1);
										stiRes.tMf1[6]=Double.valueOf(g1);
									}
								}				
								String rangeCommand = new String("#2,STI,FR,"+pos+","+mes+",MF2;");
						    	aManager.AddCommand(rangeCommand, new IStringResult() {
									@Override
									public void Warning(String value) {										
									}
									@Override
									public void Loaded(String value) {	
										String[] vls2 = value.split(",");
										if(vls2.length==13){
											String[] vls3 = vls2[6].split(":");
											if(vls3.length==2){
												stiRes.tMf2[0]=Double.valueOf(vls3[1]);
											}
											vls3 = vls2[7].split(":");
											if(vls3.length==2){
												stiRes.tMf2[1]=Double.valueOf(vls3[1]);								
											}
											vls3 = vls2[8].split(":");
											if(vls3.length==2){
												stiRes.tMf2[2]=Double.valueOf(vls3[1]);
											}
											vls3 = vls2[9].split(":");
											if(vls3.length==2){
												stiRes.tMf2[3]=Double.valueOf(vls3[1]);
											}
											vls3 = vls2[10].split(":");
											if(vls3.length==2){
												stiRes.tMf2[4]=Double.valueOf(vls3[1]);
											}
											vls3 = vls2[11].split(":");
											if(vls3.length==2){
												stiRes.tMf2[5]=Double.valueOf(vls3[1]);				
											}
											vls3 = vls2[12].split(":");
											if(vls3.length==2){
												String g1 = vls3[1].substring(0, vls3[1].length()-1);
												stiRes.tMf2[6]=Double.valueOf(g1);
											}
										}		
										String rangeCommand = new String("#2,STI,FR,"+pos+","+mes+",Err;");
								    	aManager.AddCommand(rangeCommand, new IStringResult() {
											@Override
											public void Warning(String value) {												
											}
											@Override
											public void Loaded(String value) {	
												String[] vls2 = value.split(",");
												boolean errorStipa = false;
												if(vls2.length==13){
													String[] vls3 = vls2[6].split(":");
													if(vls3.length==2){
														stiRes.tErr[0]=(vls3[1].compareTo("1")==0);
														if(stiRes.tErr[0]){
															errorStipa = true;
														}
													}
													vls3 = vls2[7].split(":");
													if(vls3.length==2){
														stiRes.tErr[1]=(vls3[1].compareTo("1")==0);
														if(stiRes.tErr[1]){
															errorStipa = true;
														}
													}
													vls3 = vls2[8].split(":");
													if(vls3.length==2){
														stiRes.tErr[2]=(vls3[1].compareTo("1")==0);
														if(stiRes.tErr[2]){
															errorStipa = true;
														}
													}
													vls3 = vls2[9].split(":");
													if(vls3.length==2){
														stiRes.tErr[3]=(vls3[1].compareTo("1")==0);
														if(stiRes.tErr[3]){
															errorStipa = true;
														}
													}
													vls3 = vls2[10].split(":");
													if(vls3.length==2){
														stiRes.tErr[4]=(vls3[1].compareTo("1")==0);
														if(stiRes.tErr[4]){
															errorStipa = true;
														}
													}
													vls3 = vls2[11].split(":");
													if(vls3.length==2){
														stiRes.tErr[5]=(vls3[1].compareTo("1")==0);				
														if(stiRes.tErr[5]){
															errorStipa = true;
														}
													}
													vls3 = vls2[12].split(":");
													if(vls3.length==2){
														String g1 = vls3[1].substring(0, vls3[1].length()-1);
														stiRes.tErr[6]=(g1.compareTo("1")==0);	
														if(stiRes.tErr[6]){
															errorStipa = true;
														}
													}
													if(errorStipa){
														// If any band is flagged "1", bit 2 (value 4) of
														// Error is set.
														stiRes.Error|=(1<<2);
													}
												}
												// The waiting indicator stops only after the Err
												// read for the last position and last measurement.
												if((pos==positions-1)&&(mes==measurements-1)){
													aManager.StopWaiting();
												}
											}																
										});
									}																
								});
							}																
						});
					}																
				});
			}																
		});
		// This is queued directly, not inside the chain, so it does not wait for the LZQ, MF1, MF2
		// or Err replies.
		aManager.AddCommand("#2,STI,AM,"+pos+","+mes+";", new IStringResult(){
			@Override
			public void Warning(String value) {
				aManager.ShowMessage(value);
			}
			@Override
			public void Loaded(String value) {
				// For example, splitting "#2,STI,AM,1,0,1;" on ",AM,1,0," gives "1;". With the ';'
				// dropped, m is 1 and the measurement is used for calculations.
				String[] vls = value.split(",AM,"+pos+","+mes+",");
				if(vls.length==2){
					int m = Integer.valueOf(vls[1].substring(0, vls[1].length()-1));
					p.GetSoundLevel(mes, pos, index, SoundLevelType.Stipa).UseForCalculations = (m==1);	
				}				
			}
		});
	}
	
	private void SynchronizeStipaProject(final Project p){
		// No prompt is shown while a synchronization is already running.
		if(SynchroniceStipaProjectIsRun){
			return;
		}
		// The waiting indicator is stopped before the question is shown.
		aManager.StopWaiting();
		// The dialog has to be built and shown on the UI thread.
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(aManager.GetStartActivity())				
		    	.setMessage(Labels.SynchronizeStipaProject)    	
		    	.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){
		    			_setStipaFolder(p);
		    		}
		    	})
		    	.setNegativeButton(Labels.No, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){
		    		}
		    	})
		    	.show();
			}
		});		
	}
	
	/**
	 * This runs off the UI thread because setStipaFolder sleeps while it waits for the previous
	 * position to finish.
	 */
	private void _setStipaFolder(final Project p){
		new Thread(){
			public void run() {
				super.run();
				try{
		    		int maxPos = p.GetStipaSourcePositionNumber();
		    		// Sources are handled one at a time. Each call blocks until the previous one
		    		// has cleared the run flag or timed out.
		    		for(int j=0;j<maxPos;j++){
		    			setStipaFolder(p, j);
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
			}
		}.start();		
	}
	
	private void setStipaFolder(final Project p, final int index){
		try{
			// The wait lasts at most 600 polls of 100 ms, about 60 seconds. After that the flag is
			// forced false, so a run that never clears it cannot block later positions forever.
			int counter = 600;
			while(SynchroniceStipaProjectIsRun){
				Thread.sleep(100);
				counter--;
				if(counter==0){
					SynchroniceStipaProjectIsRun = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The flag is set before the commands are queued. The next position's call then waits here
		// until checkStipaProjectAll clears it once the device reply has been checked.
		SynchroniceStipaProjectIsRun = true;
		aManager.StartWaiting();
		//cmd: #S,QR:LL; cmd: #S,QS:sssss; cmd: #S,QX:sssss
		String cmd = new String("#S,QR:"+p.ObjectShortLabel+";");
    	aManager.AddCommand(cmd, new IStringResult() {						
			@Override
			public void Warning(String value) {
				aManager.ShowMessage(value);
			}
			@Override
			public void Loaded(String value) {
				try{							
					String cmd1 = new String("#S,QS:"+p.ShortLabel+";");
					aManager.AddCommand(cmd1, new IStringResult() {						
						@Override
						public void Warning(String value) {
							aManager.ShowMessage(value);
						}
						@Override
						public void Loaded(String value) {
							try{
								String cmd2 = new String("#S,QX:"+p.GetStipaSourceName(index)+";");
								aManager.AddCommand(cmd2, new IStringResult() {						
									@Override
									public void Warning(String value) {
										aManager.ShowMessage(value);
									}
									@Override
									public void Loaded(String value) {
										try{
											_synchronizeStipaProject(p, index);
										}catch(Exception e){
											e.printStackTrace();
										}		
									}
								});
							}catch(Exception e){
								e.printStackTrace();
							}							
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}							
			}
		});
	}
	
	public void ReLoadStipaProject(final Project p){
		if(SynchroniceStipaProjectIsRun){
			return;
		}
		aManager.StopWaiting();
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(aManager.GetStartActivity())				
		    	.setMessage(Labels.ReLoadStipaProject)    	
		    	.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){
		    			_setStipaFolder(p);
		    		}
		    	})
		    	.setNegativeButton(Labels.No, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){   			
		    		}
		    	})
		    	.show();
			}
		});		
	}

	private void checkStipaProjectAll(final Project p, String[] values){
		// values[0] is the point count on the device, and values[1..q1] are its point names. At
		// least q1+1 entries are needed once the counts match.
		int q1 = Integer.valueOf(values[0]);
		if(aManager.IsConnectedDevice()){			
			// Clearing the flag here lets a waiting setStipaFolder call go on to the next source
			// position.
			SynchroniceStipaProjectIsRun = false;
			// If the counts match, every point's measurement count is checked first, then the
			// names in order. The first name mismatch asks to synchronize, unless the device
			// reports it is started.
			if(p.GetStipaPointsNumber(mStipaIndex) == q1){				
				for(int i=0;i<q1;i++){
					checkStipaProjectMeas(p, i, q1);
				}
				for(int i=0;i<q1;i++){
					if(p.GetStipaPointNameForDevice(i, mStipaIndex).compareTo(values[i+1])!=0){
						if(aManager.GetUnitInfo().GetStarted()==1){
							return;
						}else{
							SynchronizeStipaProject(p);	
							return;
						}						
					}
				}				
			}else{
				SynchronizeStipaProject(p);
			}			
		}		
	}
	
	private void checkStipaProjectMeas(final Project p, final int pos, final int q1){
		// The local count is captured now and compared when the device reply arrives.
		final int fMSize = p.GetSoundLevelSize(SoundLevelType.Stipa, pos, mStipaIndex);
		aManager.AddCommand("#2,STI,MC,"+pos+";", new IStringResult(){
			@Override
			public void Warning(String value) {
				aManager.ShowMessage(value);
			}
			@Override
			public void Loaded(String value) {
				String[] vls = value.split(",MC,"+pos+",");
				if(vls.length==2){
					int m = Integer.valueOf(vls[1].substring(0, vls[1].length()-1));
					if(fMSize == m){
						// Only a match on the last point stops the waiting indicator.
						if(pos+1 == q1){
							aManager.StopWaiting();
						}
					}else{
						// While the device reports it is started, a mismatch is ignored and no
						// prompt is shown.
						if(aManager.GetUnitInfo().GetStarted()==1){
							return;
						}else{
							SynchronizeStipaProject(p);
						}						
					}
				}
				
			}
		});
	}


  /**
   * If ShortLabel is empty, creates an area on the device named after the task and then sets up
   * source, noise, calibration and position. Otherwise, checks that the area and source exist and
   * selects them. A null label is treated as empty.
   */
  private void checkArea( Project p ) {
    if(p.ShortLabel == null)
      p.ShortLabel = "";

    if(p.ShortLabel.length() == 0) {
      // The area name is the task name cut to at most 15 characters and uppercased, so "Warehouse
      // north hall" becomes "WAREHOUSE NORTH".
      String proj_name = p.GetTaskName();
      if(proj_name.length() > 15)
        proj_name = proj_name.substring(0, 15);
      String name = proj_name.toUpperCase();
      aManager.AddCommand("#2,STI,CA,\"" + name + "\";", new IStringResult() {
        public void Loaded(String result) {
          try {
            String[] res = result.split("STI,CA,");
            if(res.length == 2 && res[1].length() > 0) {
              // Drops the last character of the reply tail, so "...STI,CA,AB12;" stores "AB12".
              // res.length is 2 only when the marker occurs once with text after it, because split
              // discards a trailing empty piece.
              String gen = res[1].substring(0, res[1].length() - 1);
              p.ShortLabel = gen;
            }
            aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
              public void Loaded(String result) {
                String[] res = result.split("STI,CS,");
                if(res.length == 2 && res[1].length() > 0) {
                  String name = res[1].substring(0, res[1].length() - 1);
                  p.SetStipaSourceName(mStipaIndex, name);
                }

                AmbientNoiseResult n = p.GetStipaAmbientNoise();
                if(n == null) {
                  n = new AmbientNoiseResult();
                }
                if(n != null) {
                  String command = "";
                  if(n.enabled) command = "#2,STI,SN" + ",1";
                  else command = "#2,STI,SN" + ",0";
                  // Exactly seven values are sent, so Values must hold at least seven entries. A
                  // value of -100 goes out as 0.0, and every other value gets one decimal. The
                  // replace turns a locale comma into a dot, so 45.26 is sent as "45.3" even where
                  // the default locale prints "45,3".
                  for(int i = 0; i < 7; i++) {
                    command += ",";
                    if(n.Values[i] == -100)
                      command += "0.0";
                    else
                      command += String.format("%.1f", n.Values[i]).replace(",", ".");
                  }
                  command += ";";
                  aManager.AddCommand(command, new IStringResult() {
                    public void Loaded(String result) {
                    }

                    public void Warning(String message) {
                    }
                  }, 4000);
                }

                command = "#S,QZ:" ;
                // The calibration parameter is sent in tenths and truncated toward zero, so 2.57
                // becomes 25.
                command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                command += ";";
                aManager.AddCommand(command, new IStringResult() {

                  @Override public void Loaded( String result ) {
                  }

                  @Override public void Warning( String message ) {

                  }
                });

                aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                  public void Loaded(String result) {
                    String[] res = result.split(",PC,");
                    if(res.length == 2) {
                      String sID = res[1].substring(0, res[1].length() - 1);
                      String[] strs = sID.split(",");
                      int dID = Integer.valueOf(strs[0]);
                      // The first field of the PC reply is an index. For a reply ending
                      // ",PC,5,P1,P2;", strs becomes {"5","P1","P2"}, and this test matches when
                      // mPositionIndex is 3. Integer.valueOf throws if the first field is not
                      // numeric.
                      if(mPositionIndex + 2 == dID) {
                          aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                            public void Loaded(String result) {
                              String[] res = result.split("#2,STI,NP,");
                              if (res.length == 2) {
                                String name = "";
                                if (res[1].length() > 0)
                                  name = res[1].substring(0, res[1].length() - 1);

                                p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                              }
                              // Re-enters checkArea. If the CA reply set ShortLabel, this run
                              // takes the verification branch below. If it did not, the label is
                              // still empty and CA is sent again.
                              checkArea(p);
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          });
                      } else {
                        checkStipaProjectAll( p, strs );
                      }

                    }
                  }

                  public void Warning(String message) {
                    aManager.ShowMessage(message);
                  }
                });
              }
              public void Warning(String message) {
                aManager.ShowMessage(message);
              }
            });
          }
          catch(Exception exc) {
            exc.printStackTrace();
          }
        }
        public void Warning(String message) {
          aManager.ShowMessage(message);
        }
      }, 5000);
    }
    else {
      // Waiting ends in a StopWaiting call inside one of the PC or NP reply handlers further down.
      aManager.StartWaiting();
      aManager.AddCommand("#2,STI,AL;", new IStringResult() {
        public void Loaded(String result) {
          // AL lists the areas on the device. If the label is found, QS selects that area;
          // otherwise the user is asked whether to create it.
          if(result.contains(p.ShortLabel)) {
            aManager.AddCommand("#S,QS:" + p.ShortLabel + ";", new IStringResult() {
              public void Loaded(String result) {
                // No source name is stored yet. The source is created with CS, and then noise,
                // calibration and position are pushed in the same order as on the creation path.
                if(p.GetStipaSourceName(mStipaIndex) == null) {
                  aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
                    public void Loaded(String result) {
                      String[] res = result.split("STI,CS,");
                      if(res.length == 2 && res[1].length() > 0) {
                        String name = res[1].substring(0, res[1].length() - 1);
                        p.SetStipaSourceName(mStipaIndex, name);
                      }

                      AmbientNoiseResult n = p.GetStipaAmbientNoise();
                      if (n == null) {
                        n = new AmbientNoiseResult();
                        p.SetStipaAmbientNoise(n);
                      }
                      if(n != null) {
                        String command = "";
                        if(n.enabled) command = "#2,STI,SN" + ",1";
                        else command = "#2,STI,SN" + ",0";
                        for(int i = 0; i < 7; i++) {
                          command += ",";
                          if(n.Values[i] == -100)
                            command += "0.0";
                          else
                            command += String.format("%.1f", n.Values[i]).replace(",", ".");
                        }
                        command += ";";
                        aManager.AddCommand(command, new IStringResult() {
                          public void Loaded(String result) {
                          }
                          public void Warning(String message) {
                            aManager.ShowMessage(message);
                          }
                        }, 4000);
                      }

                      command = "#S,QZ:" ;
                      command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                      command += ";";
                      aManager.AddCommand(command, new IStringResult() {

                        @Override public void Loaded( String result ) {
                        }

                        @Override public void Warning( String message ) {

                        }
                      });

                      aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                        public void Loaded(String result) {
                          aManager.StopWaiting();
                          String[] res = result.split(",PC,");
                          if(res.length == 2) {
                            String sID = res[1].substring(0, res[1].length() - 1);
                            String[] strs = sID.split(",");
                            int dID = Integer.valueOf(strs[0]);
                            if(mPositionIndex + 2 == dID) {
                                aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                  public void Loaded(String result) {
                                    String[] res = result.split("#2,STI,NP,");
                                    if (res.length == 2) {
                                      String name = "";
                                      if (res[1].length() > 0)
                                        name = res[1].substring(0, res[1].length() - 1);

                                      p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                    }
                                    checkArea(p);
                                  }

                                  public void Warning(String message) {

                                  }
                                });
                            } else {
                              checkStipaProjectAll( p, strs );
                            }

                          }
                        }

                        public void Warning(String message) {
                          aManager.ShowMessage(message);
                        }
                      });
                    }

                    public void Warning(String message) {
                      aManager.ShowMessage(message);
                    }
                  });
                } else {
                    aManager.AddCommand("#2,STI,SL;", new IStringResult() {
                      public void Loaded(String result) {
                        // A source name is known. If the device lists it, QX selects it; if not, a
                        // new source is created as when no name was stored.
                        if(result.contains(p.GetStipaSourceName(mStipaIndex))) {
                          aManager.AddCommand("#S,QX:" + p.GetStipaSourceName(mStipaIndex) + ";", new IStringResult() {
                            public void Loaded(String result) {
                              // The selection counts as accepted only when the reply echoes the
                              // sent command exactly. Any other text shows SetSourceError followed
                              // by the source name.
                              if (result.compareTo("#S,QX:" + p.GetStipaSourceName(mStipaIndex) + ";") == 0) {
                                  aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                                    public void Loaded(String result) {
                                      String[] res = result.split(",PC,");
                                      if(res.length == 2) {
                                        String sID = res[1].substring(0, res[1].length() - 1);
                                        String[] strs = sID.split(",");
                                        int dID = Integer.valueOf(strs[0]);
                                        // The creation paths expect mPositionIndex + 2, but this
                                        // path for an already named source accepts a reported
                                        // index equal to mPositionIndex. Any other value hands the
                                        // whole reply to checkStipaProjectAll.
                                        if(mPositionIndex == dID) {
                                          aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                            public void Loaded(String result) {
                                              aManager.StopWaiting();
                                              String[] res = result.split("#2,STI,NP,");
                                              if (res.length == 2) {
                                                String name = "";
                                                if (res[1].length() > 0)
                                                  name = res[1].substring(0, res[1].length() - 1);

                                                p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                              }
                                            }

                                            public void Warning(String message) {
                                              aManager.ShowMessage(message);
                                            }
                                          },3000);
                                          // Compares the first GetStipaPointsNumber - 1 stored
                                          // names against strs[1..], because strs[0] holds the
                                          // index. The reply must carry at least that many names,
                                          // or strs[i + 1] throws. The first mismatch triggers one
                                          // SynchronizeStipaProject call and ends the scan.
                                          for(int i = 0; i < p.GetStipaPointsNumber(mStipaIndex) - 1 ; i ++) {
                                            String point_name = p.GetStipaPointNameForDevice(i, mStipaIndex);
                                            if(point_name.compareTo(strs[i + 1]) != 0) {
                                              SynchronizeStipaProject(p);
                                              break;
                                            }
                                          }
                                        }
                                        else {
                                          checkStipaProjectAll(p, strs);
                                        }
                                      }
                                    }

                                    public void Warning(String message) {
                                      aManager.ShowMessage(message);
                                    }
                                  }, 3000);
                              } else {
                                aManager.ShowDialog(Labels.SetSourceError + " " + p.GetStipaSourceName(mStipaIndex));
                              }
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          }, 4000);
                        }
                        else {
                          aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
                            public void Loaded(String result) {
                              String[] res = result.split("STI,CS,");
                              if(res.length == 2 && res[1].length() > 0) {
                                String name = res[1].substring(0, res[1].length() - 1);
                                p.SetStipaSourceName(mStipaIndex, name);
                              }

                              AmbientNoiseResult n = p.GetStipaAmbientNoise();
                              if (n == null) {
                                n = new AmbientNoiseResult();
                                p.SetStipaAmbientNoise(n);
                              }
                              if(n != null) {
                                String command = "";
                                if(n.enabled) command = "#2,STI,SN" + ",1";
                                else command = "#2,STI,SN" + ",0";
                                for(int i = 0; i < 7; i++) {
                                  command += ",";
                                  if(n.Values[i] == -100)
                                    command += "0.0";
                                  else
                                    command += String.format("%.1f", n.Values[i]).replace(",", ".");
                                }
                                command += ";";
                                aManager.AddCommand(command, new IStringResult() {
                                  public void Loaded(String result) {
                                  }

                                  public void Warning(String message) {
                                    aManager.ShowMessage(message);
                                  }
                                }, 4000);
                              }

                              command = "#S,QZ:" ;
                              command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                              command += ";";
                              aManager.AddCommand(command, new IStringResult() {

                                @Override public void Loaded( String result ) {
                                }

                                @Override public void Warning( String message ) {

                                }
                              });

                              aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                                public void Loaded(String result) {
                                  aManager.StopWaiting();
                                  String[] res = result.split(",PC,");
                                  if(res.length == 2) {
                                    String sID = res[1].substring(0, res[1].length() - 1);
                                    String[] strs = sID.split(",");
                                    int dID = Integer.valueOf(strs[0]);
                                    if(mPositionIndex + 2 == dID) {
                                      aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                        public void Loaded(String result) {
                                          String[] res = result.split("#2,STI,NP,");
                                          if (res.length == 2) {
                                            String name = "";
                                            if (res[1].length() > 0)
                                              name = res[1].substring(0, res[1].length() - 1);

                                            p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                          }
                                          checkArea(p);
                                        }

                                        public void Warning(String message) {

                                        }
                                      });
                                    } else {
                                      checkStipaProjectAll( p, strs );
                                    }

                                  }
                                }

                                public void Warning(String message) {
                                  aManager.ShowMessage(message);
                                }
                              });
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          });
                        }
                      }
                      public void Warning(String message) {
                        aManager.ShowMessage(message);
                      }
                    }, 3000);
                }
              }

              public void Warning(String message) {
                aManager.ShowMessage(message);
              }
            }, 4000);
          }
          else {
                  createAreaDialog(p);
          }
        }

        public void Warning(String message) {
          aManager.ShowMessage(message);
        }

      });
    }
  }
  
  private void createProjectDialog(final Project p) {
    // An AlertDialog must be built and shown on the UI thread, so the work is posted to the start
    // activity.
    aManager.GetStartActivity().runOnUiThread(new Runnable() {

     public void run() {
       _createProjectDialog(p);
     }
   });
      
  }
  
  private void _createProjectDialog(final Project p) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
    builder.setMessage(Labels.Folder + " " + mBase.GetObject(mProjGUID).ShortLabel + Labels.NotExistsDoYouWantCreate);
    // The No button exists only while a device is connected; otherwise Yes is the only choice.
    if(aManager.IsConnectedDevice()){
      builder.setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
        }
      });
    }
    builder.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        mBase.GetObject(mProjGUID).ShortLabel = "";
        checkSettings();
      }
    });
    
    builder.show();    
    
  }
  

  private void checkMethod() {
    String marker = "CX";

    // Units of type 973, 975 or 971 report the measurement method under VA; all others report it
    // under CX.
    if((aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973) ||
            (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975) ||
            (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971) )
      marker = "VA";

    final String finalMarker = marker;
    aManager.AddCommand("#S,"+ marker+";", new IStringResult() {
      public void Warning(String message) {
        aManager.ShowMessage(message);
      }

      public void Loaded(String result) {
        try {
          String cutStr = "";
          int ss = result.indexOf(finalMarker);
          // Because the test is ss > 0, a reply that begins with the marker is ignored as well.
          if (ss > 0) {
            // Reads the single character three positions past the start of the marker, which skips
            // the marker and one separator: "#S,CX:2;" gives "2". A value of 1 clears
            // isImpulseMethod and 2 sets it; any other value leaves it unchanged. A reply that is
            // too short makes substring throw, and the exception is caught below.
            cutStr = result.substring(ss + 3, ss + 4);
            if (cutStr.compareTo("1") == 0) {
              isImpulseMethod = false;
            }
            if (cutStr.compareTo("2") == 0) {
              isImpulseMethod = true;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
  
  private void createAreaDialog(final Project p) {
    aManager.GetStartActivity().runOnUiThread(new Runnable(){
      
      public void run() {
        _createAreaDialog(p);
        
      }
    });
    
  }
  
  private void _createAreaDialog(final Project p) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
    builder.setMessage(Labels.Folder + " " + p.ShortLabel + Labels.NotExistsDoYouWantCreate);
    // The No button exists only while a device is connected; otherwise Yes is the only choice.
    if(aManager.IsConnectedDevice()){
      builder.setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
        }
      });
    }
    builder.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        // An empty label makes checkArea derive a new area name from the task name and create that
        // area.
        p.ShortLabel = "";
        checkArea( p );
      }
    });
    
    builder.show();     
    
  }

	/**
	 * Does nothing while no device is connected.
	 */
	private void checkSettings()
	{
		// After sending settings for a Stipa measurement, this either pushes a new short label or
		// looks up the existing one on the device, then calls checkArea. When the existing label
		// is not on the device, it calls createProjectDialog instead.
		if (aManager.IsConnectedDevice()) {

			final Project p = mBase.GetProject(mProjGUID);
			final ProjectObject sub = mBase.GetObject(mProjGUID);
			aManager.SetSettings(mBase.GetSettingsPath(mSLType, p.IsRubberBal()),
					p.GetTypeFullName(), p.GetGuid());
			
			// Every type gets its settings sent, but only Stipa goes on to label handling.
			if (mSLType.compareTo(SoundLevelType.Stipa) != 0)
				return;

			// Normalised so the length test and the contains() lookup below never see null.
			if (sub.ShortLabel == null) {
				sub.ShortLabel = "";
			}
			
			if (sub.ShortLabel.length() == 0) {
				String sl = mBase.GetObject(mProjGUID).GetName();
				// Labels are cut to 15 characters and upper-cased before being sent.
				if (sl.length() > 15) {
					sl = sl.substring(0, 15);
				}
				aManager.AddCommand("#2,STI,CP,\"" + sl.toUpperCase() + "\";",
						new IStringResult() {
					@Override
					public void Loaded(String r_str) {
						String[] vals = r_str.split("STI,CP,");
						if (vals.length == 2 && vals[1].length() > 0) {
							String sl = vals[1];
							// Drops the final character of the text after "STI,CP,". The result
							// becomes the object's and the project's short label.
							sl = sl.substring(0, sl.length() - 1);
							mBase.GetObject(mProjGUID).ShortLabel = sl;
							p.ObjectShortLabel = sl;
						}
						// Runs even when the reply did not parse, so the area check is never
						// skipped.
						checkArea(p);
					}
					
					@Override
					public void Warning(String r_warn) {
						aManager.ShowMessage(r_warn);
					}
				}, 5000);
			} else {
				aManager.AddCommand("#2,STI,PL;", new IStringResult() {
					
					@Override
					public void Loaded(String r_str) {
						if (r_str.length() == 0)
							return;
						
						// This is a substring test, so a label contained in a longer one also
						// matches.
						if (r_str.contains(mBase.GetObject(mProjGUID).ShortLabel)){
							aManager.AddCommand("#S," + "QR:" +
									mBase.GetObject(mProjGUID).ShortLabel + ";", new IStringResult() {
							
								@Override
								public void Loaded(String r_str) {
									if (r_str.length() == 0)
										return;									
									checkArea(p);
								}
								
								@Override
								public void Warning(String r_warn) {
									aManager.ShowMessage(r_warn);	
								}
							}, 3000);
						} else {
							// Reached when the device list lacks this label.
							createProjectDialog(p);
						}
					}
					
					@Override
					public void Warning(String r_warn) {
						aManager.ShowMessage(r_warn);
					}
				}, 3000);
			}
		}
	}
		
	private void addEmptyRows(Project p)
	{
		TableLayout rowLabels = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123);
		TableLayout rows = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
		
		// Pads the table up to 10 rows. Nothing is added once there are 10 or more results.
		for (int i=p.GetSoundLevelSize(mSLType,
				mPositionIndex, mStipaIndex); i<10; i++) {
			addEmptyRow(p, rowLabels, rows, i);			
		}		
		final TableLayout r = rows;
		final ScrollView scrollView = 
				((ScrollView)viewAnimator.getCurrentView().findViewById(R.id.scrollView2));
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				r.invalidate();
				scrollIndex = r.getHeight();
				int height = scrollView.getHeight();
				if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) > 1)
				{
					// The table is padded to at least 10 rows, so height times filled/10 is
					// roughly where the last result ends. With a 400 px table, 5 results and a 150
					// px viewport, it scrolls to 400*0.5-150 = 50.
					scrollIndex *= (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex)/10.0);
					scrollIndex -=height;
					scrollView.scrollTo(0, scrollIndex);
				}else{
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
				
			}
		});
		
	}
	
	private void fillRecords(final Project p)
	{
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
		TableLayout _rowLabels =(TableLayout)viewAnimator.getCurrentView().findViewById(R.id.table123);
    	TableLayout _rows = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
    	
    	_rows.removeAllViews();
    	_rowLabels.removeAllViews();

    	TableRow v = null;
		for (int i=0; i<p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex); i++) {
			
			final SoundLevelResult _SoundLevelVal = 
					p.GetSoundLevel(i, mPositionIndex, mStipaIndex, mSLType);
			
			final TableRow tRLabel = (TableRow) inflater.inflate(R.layout.table_sl_row_number, null);
			for (int j=0; j<tRLabel.getChildCount(); j++){
				final View vT = tRLabel.getChildAt(j);
				if (vT instanceof TextView) {
					// activeRow is a field and is never reset here, so numbering and the rowI
					// lookups into the results and into _rows only line up when it is 0 on entry.
					// Every TextView in the label row takes its own number.
					final int rowI = activeRow++;
					final int columnIndex = j;
					final TextView textView = (TextView)vT;					
					textView.setText(String.valueOf(rowI+1));
					
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)){
								// ChangeUseForCalculations toggles the flag. True means the row is
								// included again, so the device gets 1; otherwise it gets 0.
								if (p.GetSoundLevel(rowI, mPositionIndex, mStipaIndex, mSLType).ChangeUseForCalculations()) {
									aManager.ShowDialog(Labels.Row + " " + (rowI + 1)
											+ " " + Labels.HasBeenRestored);
									changeUseForCalculationStipa(mPositionIndex, rowI, 1);
									if (p.IsStipaProj(false)){
										p.GetSoundLevel(rowI, mPositionIndex, mStipaIndex, mSLType).ChangeStipaFileName(true);
									}
								} else {
									aManager.ShowDialog(Labels.Row + " " + (rowI+1) + " " + Labels.WillNotParticipate);
									changeUseForCalculationStipa(mPositionIndex, rowI, 0);
									if (p.IsStipaProj(false)){
										p.GetSoundLevel(rowI, mPositionIndex, mStipaIndex, mSLType).ChangeStipaFileName(false);
									}
								}
							}
							
							final TableRow tableRow = (TableRow)_rows.getChildAt(rowI);
							
							aManager.GetStartActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									selectRow(tableRow, false, rowI, p, columnIndex);
								}
							});
							
							refreshAVG(p);
						}
					});
					textView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// Settings are not shown for Stipa projects.
							if (!p.IsStipaProj(true))
								showSettings(_SoundLevelVal.GetSettings(), _SoundLevelVal.GetDiffFilter(), _SoundLevelVal.GetWindscreen(), rowI, p);
							return false;
						}
					});
				}
			}
			
			_rowLabels.addView(tRLabel);
			
			final TableRow tR = (TableRow) inflater.inflate(R.layout.table_sl_row, null);
			
			if (p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0){
				// The row layout has 21 cells, and each trim keeps only the leading columns. The
				// "== 21" guard means only the first matching trim applies. ImpRub keeps 12.
				if (tR.getChildCount() == 21) {
					tR.removeViewsInLayout(12, 9);
				}
			}
			
			if (mSLType == SoundLevelType.Stipa){
				if (tR.getChildCount() == 21) {
					// Stipa keeps 5 cells, matching the j == 0..4 cases below.
					tR.removeViewsInLayout(5, 16);
				}
			}
			if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration){
				if (tR.getChildCount() == 21) {
					// Distortion and Calibration keep 7 cells, as does ReverberationTime_1 below.
					tR.removeViewsInLayout(7, 14);
				}
			}

			if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName())
					== 0){
				if (tR.getChildCount() == 21) {
					tR.removeViewsInLayout(7, 14);
				}
			}
			for (int j=0; j<tR.getChildCount(); j++){
				final View vT = tR.getChildAt(j);
				if (vT instanceof TextView) {
					final int rowId = i;
					final int columnIndex = j;
					final TextView textView = (TextView)vT;
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if (v.getTag() == null){
								v.setTag(true);
							}
							aManager.GetStartActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									selectRow(tR, false, rowId, p, columnIndex);
								}
							});
						}
					});
					// GetVal is indexed by cell position. This only holds because trimming removes
					// trailing cells.
					String valueS = formatDouble(_SoundLevelVal.GetVal(j));
					
					if (mSLType == SoundLevelType.Stipa) {
						if (j == 0) {
							if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
								valueS = formatDouble(((StiResult) _SoundLevelVal)
										.STI, "%.2f");
							} else {
								valueS = formatDouble(((StiResult) _SoundLevelVal)
										.CIS(), "%.2f");
							}
						} else if (j == 1) {
							valueS = ((StiResult) _SoundLevelVal)
									.CategorySti();
						} else if (j == 2) {
							valueS = formatDouble(
									((StiResult) _SoundLevelVal).LAeq,
									"%.1f");
						} else if (j == 3) {
							valueS = formatDouble(
									((StiResult) _SoundLevelVal).LCeq,
									"%.1f");
						} else if (j == 4) {
							valueS = status(((StiResult) _SoundLevelVal).Error);
						}
					}
					
					textView.setText(valueS);
					setStatusColor(textView, _SoundLevelVal.GetStatus(j));
					
					// Rows excluded from calculations are drawn struck through.
					if (_SoundLevelVal.UseForCalculations){
						textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}else{
						textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}

					textView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							// Manual edits are refused once the measurement is marked completed.
							if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
								aManager.ShowMessage(Labels.MeasurementIsMarkedAsCompleted);
								return false;
							}		
						
							final TextView textView = (TextView)v;

							String valueS = formatDouble(_SoundLevelVal.GetVal(columnIndex));
														
							aManager.SetDoubleValue(Labels.SetValue, valueS, new IStringResult() {
								
								@Override
								public void Loaded(String r_str) {
									try {
										// A reply that is not a number throws, and the message is
										// shown in a dialog. In that case the value, status and
										// chart stay unchanged.
										double retVal = Double.valueOf(r_str);
										_SoundLevelVal.SetVal(retVal,columnIndex);
										// Marks the cell as hand-edited so setStatusColor and the
										// chart labels show it.
										_SoundLevelVal.SetStatus(ResultStatus.Manually, columnIndex);
										textView.setText(r_str);										
										setStatusColor(textView, ResultStatus.Manually);
										refreshAVG(p);
										
										DoubleArray dValues = new DoubleArray(); 
										DoubleArray dMaxValues = new DoubleArray(); 
										// The chart always gets all 21 values, whatever the table
										// shows. CheckTableSize then adjusts them to the project.
										dValues.Size = 21;
										dMaxValues.Size = 21;
										String[] labels = new String[21];
										for (int i=0; i<21; i++) {
											dValues.Array[i] = _SoundLevelVal.GetVal(i);
											dMaxValues.Array[i] = _SoundLevelVal.GetMax(i);
											labels[i] = _SoundLevelVal.GetStatus(i).toString();
										}
										p.CheckTableSize(dValues);
										p.CheckTableSize(dMaxValues);
										mBarView.SetData(dValues, labels);
										mBarView.SetReferensData(dMaxValues);
										
										if (verify(p, _SoundLevelVal)) {
											showVerifyMessages(rowId);
										}
										
									
									} catch (Exception e) {
										aManager.ShowDialog(e.getMessage());
									}
								}
								
								@Override
								public void Warning(String r_warn) {
									aManager.ShowDialog(r_warn);
								}
							});

							return false;
						}
					});
				}
			}			
			_rows.addView(tR);
			_rows.invalidate();
			v = tR; 
		}
		
		// Selects the last row built. This is skipped when no results were added.
		if (activeRow > 0) {
			selectRow(v, false, activeRow - 1, p, -1);
		}
	}
	
	private void changeUseForCalculationStipa(int posIndex, int verticalIndex, int setting) {
		if (mSLType == SoundLevelType.Stipa){
			// Only Stipa tells the device. Format: position, row, 1 for included or 0 for
			// excluded, with no callback.
			aManager.AddCommand("#2,STI,AM," + posIndex +"," + verticalIndex + "," + setting +";", null, 1000);
		}
	}
	
	private void addEmptyRow(Project p, final TableLayout _rowLabels, final TableLayout _rows, int index)
	{
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
		//add label
		final TableRow tRLabel = (TableRow) inflater.inflate(R.layout.table_sl_row_number, null);
		for (int j=0; j<tRLabel.getChildCount(); j++){
			View v = tRLabel.getChildAt(j);
			if (v instanceof TextView) {
				TextView textView = (TextView)v;
				textView.setText(String.valueOf(index+1));
			}
		}		
		_rowLabels.addView(tRLabel);
		
		final TableRow tR = (TableRow) inflater.inflate(R.layout.table_sl_row, null);
		if (p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0){
			if (tR.getChildCount() == 21) {
				tR.removeViewsInLayout(12, 9);
			}
		}
		
		if (mSLType == SoundLevelType.Stipa){
			if (tR.getChildCount() == 21) {
				tR.removeViewsInLayout(5, 16);
			}
		}
		
		if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration){
			if (tR.getChildCount() == 21) {
				tR.removeViewsInLayout(7, 14);
			}
		}
		
		if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0){
			if (tR.getChildCount() == 21) {
				tR.removeViewsInLayout(7, 14);
			}
		}
		for (int j=0; j<tR.getChildCount(); j++){
			View v = tR.getChildAt(j);
			if (v instanceof TextView) {
				final TextView textView = (TextView)v;
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (v.getTag() == null){
							v.setTag(true);
						}
						
						aManager.GetStartActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (true == ((boolean)v.getTag())) {
								} else {
									selectRow(tR, true, activeRow, null, -1);
								}
							}
						});
					}
				});
			}
		}		
		_rows.addView(tR);
	}
	
	private void showVerifyMessages(final int index){
		final Project p = mBase.GetProject(mProjGUID);
		// No warnings are shown for a measurement marked completed.
		if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
			return;
		}
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = "";
				for (String warn : aManager.WarningsList) {
					// Each warning goes on its own line, so the message starts with a line break.
					msg += System.getProperty ("line.separator") + warn;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
				builder.setMessage(msg);
				
				// Reject, which deletes, is only offered while a device is connected. Accept just
				// closes.
				if (aManager.IsConnectedDevice()) {
					builder.setNegativeButton(Labels.Reject, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							_delete(p);
						}
					});
				}
				builder.setPositiveButton(Labels.Accept, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {							
					}
				});				
				builder.show();
			}
		});
	}


    /**
     * Rebuilds this device's STIPA point list from the instrument's replies, keeping user labels
     * for points whose device names return unchanged.
     */
    private void _synchronizeStipaProject(final Project project, final int dlmDeviceIndex) {
        // The waiting text shows the device index 1-based, so index 0 reads "S1".
        aManager.StartWaiting(Labels.StartSynchronizeStipaProject + " " + project.GetTaskName() + ": S" + (dlmDeviceIndex + 1), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // On cancel: wait a moment, then go back to the task window and save the project
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000L);
                            // The window change and save touch the UI, so they are posted to the
                            // UI thread after the one-second pause.
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aManager.GetStartActivity().OpenProjTaskWindow(project.GetGuid());
                                    aManager.SaveData(project);
                                    SynchroniceStipaProjectIsRun = false;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        // The device-name to user-name map must be taken before the points are closed below, or
        // the user labels would be lost.
        pointLabels = new HashMap<>();
        for (int u = 0; u < project.GetStipaPointsNumber(dlmDeviceIndex); u++) {
            pointLabels.put(project.GetStipaPointNameForDevice(u, dlmDeviceIndex), project.GetStipaPointNameForUser(u, dlmDeviceIndex));
        }

        // Always closes index 0 and re-reads the count, so the loop ends only when the list is
        // empty.
        while (project.GetStipaPointsNumber(dlmDeviceIndex) > 0)
            project.ClouseStipaPositionNumber(0, dlmDeviceIndex);

        aManager.AddCommand("#2,STI,PC;", new IStringResult() {
            @Override
            public void Loaded(final String Result) {
                // Only a reply with exactly one ",PC," is used; any other reply leaves the point
                // list empty.
                String[] splitetResult = Result.split(",PC,");
                String[] splitetResultData;
                int pointsNumber;

                if (splitetResult.length == 2) {
                    // The last character is dropped before splitting, so "2,A,B;" after ",PC,"
                    // gives ["2","A","B"]: a count of 2, then one name per point.
                    splitetResultData = splitetResult[1].substring(0, splitetResult[1].length() - 1).split(",");
                    // A non-numeric count throws NumberFormatException out of this callback.
                    final int pointsNumber1 = Integer.valueOf(splitetResultData[0]);
                    pointsNumber = pointsNumber1;

                    for (int i = 0; i < pointsNumber; i++) {
                        project.AddStiProjPoint(dlmDeviceIndex);
                        // A final copy of the index is needed because the callbacks below run
                        // later and capture it.
                        final int pointNumber = i;
                        project.SetStipaPointNameForDevice(splitetResultData[i + 1], i, dlmDeviceIndex);
                        // HashMap.get returns null for a device name that was not in the old list.
                        if (i < pointLabels.size())
                            project.SetStipaPointNameForUser(pointLabels.get(splitetResultData[i + 1]), i, dlmDeviceIndex);
                        project.Done(aManager, SoundLevelType.Stipa, i, dlmDeviceIndex, true);

                        aManager.AddCommand("#2,STI,MC," + pointNumber + ";", new IStringResult() {
                            @Override
                            public void Loaded(final String Result) {
                                // The split key includes the point number, so only a reply for
                                // this point yields two parts.
                                String[] splitetResult = Result.split(",MC," + pointNumber + ",");
                                int measNumber;

                                if (splitetResult.length == 2) {
                                    measNumber = Integer.valueOf(splitetResult[1].substring(0, splitetResult[1].length() - 1));
                                    for (int i = 0; i < measNumber; i++) {
                                        synchronizeStipaMeas(project, pointNumber, i, pointsNumber, measNumber, dlmDeviceIndex);
                                    }

                                    // With no measurements nothing else follows for this point, so
                                    // the waiting dialog closes when the "#1,S?;" reply arrives.
                                    if (measNumber == 0) {
                                        aManager.AddCommand("#1,S?;", new IStringResult() {
                                            @Override
                                            public void Loaded(String Result) {
                                                aManager.StopWaiting();
                                            }

                                            @Override
                                            public void Warning(String Reason) {

                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void Warning(String Reason) {
                                aManager.ShowMessage(Reason);
                            }
                        });

                        aManager.AddCommand("#2,STI,AP," + pointNumber + ";", new IStringResult() {
                            @Override
                            public void Loaded(String Answer) {
                                String[] resultSplit = Answer.split(",AP," + pointNumber + ",");
                                int apState;
                                if (resultSplit.length == 2) {
                                    apState = Integer.valueOf(resultSplit[1].substring(0, resultSplit[1].length() - 1));
                                    // Only a state of 1 keeps the point enabled; any other number
                                    // excludes it, as the AP,<point>,0 the task window sends.
                                    project.SetDisableStipaPositionNumber(pointNumber, dlmDeviceIndex, (apState == 1));
                                }
                            }

                            @Override
                            public void Warning(String Reason) {
                                aManager.ShowMessage(Reason);
                            }
                        });
                    }
                }

            }

            @Override
            public void Warning(String Reason) {
                aManager.ShowMessage(Reason);
            }
        });
    }

    /**
     * A negative range number shows the average; zero or more picks one measurement, shown 1-based
     * against the count, for example index 2 of 5 as "3/5".
     */
    private void fillMultiChart(Project mProject, int mReceivedRangeNum) {
        SoundLevelResult mSLRunning = null;
        SoundLevelResult mSLRefference = null;
        String[] mSLStatus;
        TextView mRecivedNumber = (TextView) viewAnimator.getCurrentView().findViewById(R.id.measIndex);
        final ImageView delete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bin icon is posted to the UI thread and differs between the average view and
                // a single measurement.
                if (mReceivedRangeNum < 0)
                    delete.setImageResource(R.drawable.ico_bin_b);
                else
                    delete.setImageResource(R.drawable.ico_bin);
            }
        });


        // Both series are filled only when multi-connected. Source and Receiving pair with each
        // other, and every other last type uses the airborne contribution pair.
        if (mSLType == SoundLevelType.MultiConnenct) {
            if (aManager.IsMulticonnected()) {
                if (mLastSLType == SoundLevelType.Source || mLastSLType == SoundLevelType.Receiving) {
                    if (mReceivedRangeNum < 0) {
                        mSLRunning = mProject.GetSoundLevelAVG(SoundLevelType.Source, mPositionIndex, mStipaIndex);
                        mSLRefference = mProject.GetSoundLevelAVG(SoundLevelType.Receiving, mPositionIndex, mStipaIndex);
                        if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                            mRecivedNumber.setText("0/0");
                        else
                            mRecivedNumber.setText(Labels.AVG);
                    } else {
                        mSLRunning = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.Source);
                        mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.Receiving);
                        mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                    }
                } else {
                    if (mReceivedRangeNum < 0) {
                        mSLRunning = mProject.GetSoundLevelAVG(SoundLevelType.ContributionAirbornSource, mPositionIndex, mStipaIndex);
                        mSLRefference = mProject.GetSoundLevelAVG(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, mStipaIndex);
                        if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                            mRecivedNumber.setText("0/0");
                        else
                            mRecivedNumber.setText(Labels.AVG);
                    } else {
                        mSLRunning = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.ContributionAirbornSource);
                        mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.ContributionAirbornReceiving);
                        mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                    }
                }
            } else {
                if (mReceivedRangeNum < 0) {
                    // An empty result leaves the running series blank, so only the reference bars
                    // carry data.
                    mSLRunning = new SoundLevelResult();
                    mSLRefference = mProject.GetSoundLevelAVG(mLastSLType, mPositionIndex, mStipaIndex);
                    // An empty measurement list shows "0/0" instead of the average label.
                    if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                        mRecivedNumber.setText("0/0");
                    else
                        mRecivedNumber.setText(Labels.AVG);
                } else {
                    mSLRunning = new SoundLevelResult();
                    mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, mLastSLType);
                    mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                }
            }
        } else {
            if (mReceivedRangeNum < 0) {
                mSLRunning = new SoundLevelResult();
                mSLRefference = mProject.GetSoundLevelAVG(mLastSLType, mPositionIndex, mStipaIndex);
                if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                    mRecivedNumber.setText("0/0");
                else
                    mRecivedNumber.setText(Labels.AVG);
            } else {
                mSLRunning = new SoundLevelResult();
                mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, mLastSLType);
                mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
            }
        }

        DoubleArray mSLRunningW = new DoubleArray();
        DoubleArray mSLRefferenceW = new DoubleArray();
        // The chart always takes exactly 21 values and statuses from each result.
        mSLStatus = new String[21];
        mSLRunningW.Size = 21;
        mSLRefferenceW.Size = 21;
        for (int i = 0; i < 21; i++) {
            mSLRunningW.Array[i] = mSLRunning.GetVal(i);
            mSLRefferenceW.Array[i] = mSLRefference.GetVal(i);
            mSLStatus[i] = mSLRefference.GetStatus(i).toString();
        }

        mProject.CheckTableSize(mSLRunningW);
        mProject.CheckTableSize(mSLRefferenceW);

        // The running series goes in as the chart's reference data, while the reference result is
        // drawn as the main bars with their statuses.
        mBarView.SetReferensData(mSLRunningW);
        mBarView.SetData(mSLRefferenceW, mSLStatus);
    }

    /**
     * The warning shows only for these four labels, only when either unit number contains "U973",
     * and only if SV973Warning() returns true.
     */
    private void checkDeviceKlass(String val) {

        if (val.compareTo(Labels.STL) == 0 || val.compareTo(Labels.FacadeL) == 0 || val.compareTo(Labels.ImpactL) == 0 || val.compareTo(Labels.ImpRubL) == 0)
            if (aManager.GetCurentUnit1Number().contains("U973") || aManager.GetCurentUnit2Number().contains("U973"))
                if (aManager.SV973Warning())
                    aManager.ShowDialog(Labels.SV973Warning, 15);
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
							Log.e("Record", String.valueOf(ex.getMessage()));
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
					Log.e("Record", String.valueOf(ex.getMessage()));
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
										if (result.length() > 0 && !result.equals("--")) {
											// Map values carry a " dB" suffix. "54.27 dB" becomes
											// "54.27" and is shown as "54.3". The "--" of a
											// missing level is shown as it is.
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
										if (result.length() > 0 && !result.equals("--")) {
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
										if (result.length() > 0 && !result.equals("--")) {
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
										if (result.length() > 0 && !result.equals("--")) {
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
								Log.e("Record", String.valueOf(ex.getMessage()));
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
					Log.e("Done", String.valueOf(ex.getMessage()));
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

    /**
     * Builds the sound-level screen in the current ViewAnimator page for one project and returns
     * that project. Calibration returns right after its title and calibration events are set, so
     * none of the table, scroll, button or chart setup below runs for it.
     */
    public Project Fill(final String projGUID) {
        mProjGUID = projGUID;
        final Project p = mBase.GetProject(mProjGUID);
        checkDeviceKlass(p.GetTypeLabel());
        aManager.WarningsList.clear();

        if (p != null) {
            String objectName = mBase.GetObjectName(mProjGUID);
            String taskName = p.GetTaskName();
            String type = p.GetTypeFullName();
            saved = true;
        }

        RelativeLayout spaceTop = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        ImageView img = (ImageView) spaceTop.findViewById(R.id.imageBack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button returns the three contribution types to the contribution window
                // at the same position. Reverberation-time projects go to the project list, and
                // all others go to their task window.
                if ((mSLType == SoundLevelType.ContributionImpactSource) || (mSLType == SoundLevelType.ContributionAirbornSource) || (mSLType == SoundLevelType.ContributionAirbornReceiving)) {
                    aManager.GetStartActivity().OpenContributionWindow(projGUID, mPositionIndex);
                } else {
                    // Task types are matched by comparing full names with compareTo, where 0 means
                    // equal.
                    if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                        aManager.GetStartActivity().OpenProjectsWindow();
                    } else {
                        aManager.GetStartActivity().OpenProjTaskWindow(projGUID);
                    }
                }
            }
        });

        /** Show Connection icons */
        final ImageView imSystem = (ImageView) spaceTop.findViewById(R.id.imageSystem);
        aManager.GetStartActivity().SetConnectioIndex();
        if (imSystem != null) {
            imSystem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aManager.GetStartActivity().OpenSystemWindow(projGUID, mSLType, mPositionIndex, mLastSLType);
                }
            });
            // Without a connected device the animated system_alert icon is shown and started if it
            // is not already running. The cast requires that drawable to implement Animatable.
            if (!aManager.IsConnectedDevice()) {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imSystem.setImageResource(R.drawable.system_alert);
                        Drawable mDrawable = imSystem.getDrawable();
                        if (mDrawable != null) {
                            Animatable mAnimatable = (Animatable) mDrawable;
                            if (!mAnimatable.isRunning()) {
                                mAnimatable.start();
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

        RelativeLayout layAlert = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.layAlert);
        if (layAlert != null) {
            layAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mess = "";
                    // With no warnings the dialog shows NoWarnings. Otherwise the warnings are
                    // joined with the platform line separator.
                    if (aManager.WarningsList.size() == 0) {
                        mess = Labels.NoWarnings;
                    }
                    for (String war: aManager.WarningsList) {
                        if (mess.length() == 0) {
                            mess = war;
                        } else {
                            mess += System.getProperty("line.separator") + war;
                        }
                    }
                    aManager.ShowDialog(mess, 20);
                }
            });
            setAlertIcon();
        }
        TextView textt = (TextView) spaceTop.findViewById(R.id.textView);
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            textt.setText(Labels.ReverberationTime);
        } else {
            if (mSLType == SoundLevelType.Source) {
                textt.setText(Labels.SourceSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ReverberationTime) {
                textt.setText(Labels.ReverberationTime + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.Receiving) {
                if (p.IsImpact()) {
                    textt.setText(Labels.ReceivingImpactSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
                } else {
                    textt.setText(Labels.ReceivingSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
                }
            } else if (mSLType == SoundLevelType.Background) {
                textt.setText(Labels.Background + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionImpactSource) {
                textt.setText(Labels.SourceImpactSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
                textt.setText(Labels.ContributionSourceSoundLevel + " (" + p.GetPartition().GetSource().GetName() + ")");
            } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
                textt.setText(Labels.ContributionReceivingSoundLevel + " (" + p.GetPartition().GetReceiving().GetName() + ")");
            } else if (mSLType == SoundLevelType.Stipa) {
                // Stipa and Distortion titles come from the project's own point names, not from
                // Labels.
                textt.setText(p.GetStipaPointNameForUser(mPositionIndex, mStipaIndex));
            } else if (mSLType == SoundLevelType.Distortion) {
                textt.setText(p.GetDistortionPointNameForUser(mPositionIndex));
            } else if (mSLType == SoundLevelType.Calibration) {
                textt.setText(Labels.Calibration);
                setCalibrationEvents(p);
                return p;
            }
        }

        /*Synchronised Scroll (1 & 2)*/
        final HorizontalScrollView sView1 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
        final HorizontalScrollView sView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR2);

        /*Synchronised Scroll (3 & 4)*/
        final HorizontalScrollView sView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        final HorizontalScrollView sView4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        RelativeLayout layAlertt = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.layAlert);
        // The first three TextViews in layAlert form the corner label. "\\" in the Java literal is
        // one backslash, so non-STIPA screens read "\ No Hz". Stipa shows only "No".
        for (int j = 0; j < layAlertt.getChildCount(); j++) {
            View childView = layAlertt.getChildAt(j);
            if (childView instanceof TextView) {
                TextView tvTH = (TextView) childView;
                if(mSLType == SoundLevelType.Stipa) {
                    if (j == 0) tvTH.setText("No");
                    if (j == 1) tvTH.setText("");
                    if (j == 2) tvTH.setText("");
                } else {
                    if (j == 0) tvTH.setText("\\");
                    if (j == 1) tvTH.setText("No");
                    if (j == 2) tvTH.setText("Hz");
                }
            }
        }

        /* Add Listener to ScrollViews */
        ViewTreeObserver.OnScrollChangedListener oscListener1;
        // sView2 is the only horizontal view the user can scroll. Its position is copied to sView1
        // (title), sView3 and sView4 (AVG/DEL rows), so every column stays under its header.
        sView2.getViewTreeObserver().addOnScrollChangedListener(oscListener1 = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = sView2.getScrollY(); //for verticalScrollView
                int scrollX = sView2.getScrollX(); //for horizontalScrollView

                sView1.scrollTo(scrollX, scrollY);
                sView3.scrollTo(scrollX, scrollY);
                sView4.scrollTo(scrollX, scrollY);
            }
        });

        final ScrollView sV1 = (ScrollView) viewAnimator.getCurrentView().findViewById(R.id.scrollView1);
        final ScrollView sV2 = (ScrollView) viewAnimator.getCurrentView().findViewById(R.id.scrollView2);

        // sV2 drives the vertical position and sV1 follows it.
        sV2.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = sV2.getScrollY(); //for verticalScrollView
                int scrollX = sV2.getScrollX(); //for horizontalScrollView

                sV1.scrollTo(scrollX, scrollY);
            }
        });


        /* Add Title to Table */
        HorizontalScrollView scrollView = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
        // A HorizontalScrollView takes a single direct child, and addView throws
        // IllegalStateException if one is already there. The old title row must be removed before
        // a new one is added.
        scrollView.removeAllViewsInLayout();
        TableRow tRow = (TableRow) aManager.GetStartActivity().getLayoutInflater().inflate(R.layout.title_record, null);
        scrollView.addView(tRow);
        if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
            // Every row layout arrives with 21 cells and is trimmed to the width this project
            // needs. ImpRub keeps cells 0..11 (12 + 9 = 21), Stipa keeps 0..4 (5 + 16 = 21), and
            // Distortion, Calibration and ReverberationTime_1 keep 0..6 (7 + 14 = 21). Each trim
            // runs only at exactly 21 cells, so the first rule that matches wins and a second Fill
            // on the same row does not cut it again.
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(12, 9);
            }
        }
        if (mSLType == SoundLevelType.Stipa) {
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(5, 16);
            }
            // Header labels are assigned by position and only after the trim, so index 0..4 is one
            // of the five remaining Stipa columns.
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) {
                        // The first Stipa header follows the display unit: "STI" when UnitIsSTI is
                        // true, "CIS" otherwise.
                        if(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                            tvTH.setText("STI");
                        } else {
                            tvTH.setText("CIS");
                        }
                    }
                    if (i == 1) tvTH.setText("Cat.");
                    if (i == 2) tvTH.setText("LAeq");
                    if (i == 3) tvTH.setText("LCeq");
                    if (i == 4) tvTH.setText("Status");
                }
            }
            //Fill with default values
            fillStipaTable(new StiResult());
        }

        // Distortion and Calibration keep seven band columns, labelled 125 Hz to 8 kHz.
        if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
            if (tRow.getChildCount() == 21) {
                tRow.removeViewsInLayout(7, 14);
            }
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) tvTH.setText("125");
                    if (i == 1) tvTH.setText("250");
                    if (i == 2) tvTH.setText("500");
                    if (i == 3) tvTH.setText("1k");
                    if (i == 4) tvTH.setText("2k");
                    if (i == 5) tvTH.setText("4k");
                    if (i == 6) tvTH.setText("8k");

                }
            }
        }

        // ReverberationTime_1 keeps seven band columns shifted one octave down, 63 Hz to 4 kHz.
        // These labels are set directly, so the separator swap below is skipped for them.
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            if (tRow.getChildCount() == 21) tRow.removeViewsInLayout(7, 14);
            for (int i = 0; i < tRow.getChildCount(); i++) {
                View childView = tRow.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView tvTH = (TextView) childView;
                    if (i == 0) tvTH.setText("63");
                    if (i == 1) tvTH.setText("125");
                    if (i == 2) tvTH.setText("250");
                    if (i == 3) tvTH.setText("500");
                    if (i == 4) tvTH.setText("1k");
                    if (i == 5) tvTH.setText("2k");
                    if (i == 6) tvTH.setText("4k");
                }
            }
        } else {
            // Every other header has its decimal separator switched to match the app setting: ","
            // becomes "." when a point is the separator, otherwise "." becomes ",".
            if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
                for (int i = 0; i < tRow.getChildCount(); i++) {
                    View childView = tRow.getChildAt(i);
                    if (childView instanceof TextView) {
                        TextView tvTH = (TextView) childView;
                        tvTH.setText((tvTH.getText().toString()).replace(",", "."));
                    }
                }
            } else {
                for (int i = 0; i < tRow.getChildCount(); i++) {
                    View childView = tRow.getChildAt(i);
                    if (childView instanceof TextView) {
                        TextView tvTH = (TextView) childView;
                        tvTH.setText((tvTH.getText().toString()).replace(".", ","));
                    }
                }
            }
        }

        /* Select TableRow Action */
        TableLayout table = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
        for (int i = 0; i < table.getChildCount(); i++) {
            final int rowID = i;
            View tableChild = table.getChildAt(i);
            if (!(tableChild instanceof TableRow)) {
                continue;
            }
            final TableRow row = (TableRow) tableChild;
            // Table rows get the same trims as the title row so that body columns line up with the
            // headers.
            if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(12, 9);
                }
            }
            if (mSLType == SoundLevelType.Stipa) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(5, 16);
                }
            }
            if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
                if (row.getChildCount() == 21) {
                    row.removeViewsInLayout(7, 14);
                }
            }
            if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                if (row.getChildCount() == 21) row.removeViewsInLayout(7, 14);
            }

            for (int j = 0; j < row.getChildCount(); j++) {
                View childView = row.getChildAt(j);
                if (childView instanceof TextView) {
                    TextView tv = (TextView) childView;
                    // rowID and columnIndex are final copies made per iteration, so each listener
                    // keeps its own row and column.
                    final int columnIndex = j;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // A cell tag that is still null is set to Boolean TRUE on first click.
                            // selectRow runs only while the tag holds TRUE, so a cell whose tag is
                            // FALSE ignores clicks. A tag that is not a Boolean would throw at the
                            // cast.
                            if (v.getTag() == null) {
                                v.setTag(Boolean.TRUE);
                            }
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Boolean.TRUE.booleanValue() == ((Boolean) v.getTag()).booleanValue()) {
                                        selectRow(row, Boolean.FALSE, rowID, p, columnIndex);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }


        // Returning true consumes every touch, so sV1, sView1, sView3 and sView4 can't be scrolled
        // by hand. They move only through the listeners above.
        sV1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sView4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final TableLayout tableAvg = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableAvg);
        TableLayout tableDel = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableDel);

        /* Add Title to Table */
        final HorizontalScrollView scrollView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        // Cleared for the same single-child reason before the fresh AVG and DEL rows are added.
        scrollView2.removeAllViewsInLayout();
        final HorizontalScrollView scrollView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);
        scrollView3.removeAllViewsInLayout();

        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
        final TableRow tRow2 = (TableRow) inflater.inflate(R.layout.avg_record, null);
        scrollView2.addView(tRow2);
        final TableRow tRow3 = (TableRow) inflater.inflate(R.layout.avg_record, null);
        scrollView3.addView(tRow3);
        if ((p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0)) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(12, 9);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(12, 9);
            }
        }
        if (mSLType == SoundLevelType.Stipa) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(5, 16);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(5, 16);
            }
        }
        if (mSLType == SoundLevelType.Distortion || mSLType == SoundLevelType.Calibration) {
            if (tRow2.getChildCount() == 21) {
                tRow2.removeViewsInLayout(7, 14);
            }
            if (tRow3.getChildCount() == 21) {
                tRow3.removeViewsInLayout(7, 14);
            }
        }
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            if (tRow2.getChildCount() == 21) tRow2.removeViewsInLayout(7, 14);
            if (tRow3.getChildCount() == 21) tRow3.removeViewsInLayout(7, 14);
        }

        // Each AVG and DEL cell gets its label through SetTextView. The layout params read before
        // that call are applied again afterwards, so the cell keeps the size it had.
        for (int i2 = 0; i2 < tableAvg.getChildCount(); i2++) {
            View childView2 = tableAvg.getChildAt(i2);
            if (childView2 instanceof TableRow) {
                TableRow tRowt = (TableRow) childView2;
                for (int j2 = 0; j2 < tRowt.getChildCount(); j2++) {
                    View childView3 = tRowt.getChildAt(j2);
                    if (childView3 instanceof TextView) {
                        TextView tVt = (TextView) childView3;
                        ViewGroup.LayoutParams lp = tVt.getLayoutParams();
                        aManager.SetTextView(tVt, Labels.AVG);
                        tVt.setLayoutParams(lp);
                    }
                }
            }
        }

        for (int i3 = 0; i3 < tableDel.getChildCount(); i3++) {
            View childView4 = tableDel.getChildAt(i3);
            if (childView4 instanceof TableRow) {
                TableRow tRowt = (TableRow) childView4;
                for (int j3 = 0; j3 < tRowt.getChildCount(); j3++) {
                    View childView5 = tRowt.getChildAt(j3);
                    if (childView5 instanceof TextView) {
                        TextView tVt = (TextView) childView5;
                        ViewGroup.LayoutParams lp = tVt.getLayoutParams();
                        aManager.SetTextView(tVt, Labels.DEL);
                        tVt.setLayoutParams(lp);
                    }
                }
            }
        }

        RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final ImageView imDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);
        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);
        tDelete.setText(Labels.Delete);
        final RelativeLayout lDelete = (RelativeLayout) spaceRight.findViewById(R.id.pDelete);
        lDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Delete only acts on a measurement that is not done and has at least one
                    // recorded level.
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex) && p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) > 0) {
                        delete(p);
                    }
                } catch (Exception ee) {
                    Log.e("Record", String.valueOf(ee.getMessage()));
                }
            }
        });
        // Delete stays disabled until thread t0 finishes its connection wait.
        lDelete.setClickable(false);
        lDelete.setEnabled(false);


        final RelativeLayout lRecord = (RelativeLayout) spaceRight.findViewById(R.id.pRecord);
        final ImageView imRecord = (ImageView) spaceRight.findViewById(R.id.imageRecord);
        final TextView tRecord = (TextView) spaceRight.findViewById(R.id.textRec);
        if(p.IsStipaProj(true)) {
            tRecord.setText(Labels.Record);
        } else {
            tRecord.setText(Labels.Measure);
        }
        // Background gate for the Record and Delete buttons, which start disabled. It runs the
        // connection wait only when this measurement is not done, then enables both buttons on the
        // UI thread. A done measurement therefore enables them almost at once. If anything throws,
        // the stack trace is printed and both buttons stay disabled.
        Thread t0 = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        // runLocker marks a connection wait as in progress. A second screen built
                        // while one is pending polls every 500 ms until the flag clears, then
                        // takes it for itself.
                        while (runLocker) {
                            sleep(500);
                        }
                        runLocker = true;
                        aManager.WaitForConnectionReady();
                        // After the connection is ready there is a fixed extra delay of 2000 ms,
                        // or 2000 + 1000 = 3000 ms for a STIPA project. runLocker stays true for
                        // that whole span.
                        sleep(2000);
                        if(p.IsStipaProj(true)) {
                            sleep(1000);
                        }
                        runLocker = false;

                        if (aManager.IsConnectedDevice()) {
                            if(p.IsStipaProj(true)) {
                                imRecord.setImageResource(R.drawable.ico_record);
                            }
                        }
                    }
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lRecord.setClickable(true);
                            lRecord.setEnabled(true);
                            lDelete.setClickable(true);
                            lDelete.setEnabled(true);
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        };
        t0.start();
        // Record is disabled for the same reason and enabled by t0 on the UI thread.
        lRecord.setClickable(false);
        lRecord.setEnabled(false);
        lRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A click while runLocker is still true goes to doRecord instead of the normal
                    // dispatch below.
                    if (runLocker) {
                        doRecord(lRecord);
                    } else {
                        if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {

                            // Receiving on an Imp project opens the background window. Other
                            // projects open the sound-level window for Receiving.
                            if (mSLType == SoundLevelType.Receiving) {
                                if (p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
                                    aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                                } else {
                                    aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                                }
                            } else if (mSLType == SoundLevelType.ContributionImpactSource) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.Source) {
                                aManager.GetStartActivity().OpenMultiConnectSoundLevelWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.Background) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mSLType);
                            } else if (mSLType == SoundLevelType.ReverberationTime) {
                                aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(projGUID, mPositionIndex);
                            } else if (mLastSLType == SoundLevelType.Receiving) {
                                aManager.GetStartActivity().OpenMultiConnectBackgroundWindow(projGUID, mPositionIndex, mLastSLType);
                            } else if (mSLType == SoundLevelType.Stipa) {
                                // Stipa and Distortion share one button that toggles. It calls
                                // record when isStarted is false and stop when it is true.
                                if(!isStarted) {
                                    record(p);
                                } else {
                                    stop();
                                }
                            } else if (mSLType == SoundLevelType.Distortion) {
                                if(!isStarted) {
                                    record(p);
                                } else {
                                    stop();
                                }
                            }
                        }
                    }
                } catch (Exception ee) {
                    Log.e("Record", String.valueOf(ee.getMessage()));
                }
            }
        });

        // Device settings are pushed only for measurements that are not done. STIPA uses
        // checkSettings; Distortion uses the settings path for this type.
        if(mSLType == SoundLevelType.Stipa) {
            if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                checkSettings();
            }
        }
        if(mSLType == SoundLevelType.Distortion) {
            if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                aManager.SetSettings(mBase.GetSettingsPath(mSLType, false), p.GetTypeFullName(), p.GetGuid());
            }
        }
        final ImageView imSettings = (ImageView) spaceRight.findViewById(R.id.imageSettings);
        RelativeLayout lSettings = (RelativeLayout) spaceRight.findViewById(R.id.pSettings);
        RelativeLayout lExcel = (RelativeLayout) spaceRight.findViewById(R.id.pExcel);
        final TextView tSettings = (TextView) spaceRight.findViewById(R.id.textSettings);
        tSettings.setText(Labels.Settings);

        // A STIPA project shows Settings and hides Excel. Every other project does the reverse.
        if(p.IsStipaProj(true)) {
            lSettings.setVisibility(View.VISIBLE);
            lExcel.setVisibility(View.INVISIBLE);
            lSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {

                            // Settings can't be opened while several devices are connected.
                            if (aManager.IsMulticonnected()) {
                                return;
                            }

                            // Settings open directly only when no levels are recorded. Otherwise a
                            // confirmation dialog is shown first, and Cancel does nothing.
                            if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
                                showSettings(null, null, null, -1, p);
                            } else {
                                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(aManager.GetStartActivity())
                                                .setMessage(Labels.CanNotEditSettings)
                                                .setPositiveButton(Labels.Continue, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showSettings(null, null, null, -1, p);
                                                    }
                                                })
                                                .setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        }
                    } catch (Exception ee) {
                        Log.e("Record", String.valueOf(ee.getMessage()));
                    }
                }
            });
        } else {
            lSettings.setVisibility(View.INVISIBLE);
            lExcel.setVisibility(View.VISIBLE);
            lExcel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Excel excell = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(),
                                p.GetNormFullName(), p.GetTypeFullName(), aManager.GetStartActivity().myParameters.excelWithMacro);
                        // The Excel export builds one flat list of strings on a background thread,
                        // with a waiting indicator shown until FillTable returns.
                        Thread t0 = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                aManager.StartWaiting(Labels.CompletingExcelReport, null);
                                HorizontalScrollView scrollView1 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR1);
                                HorizontalScrollView scrollView2 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
                                HorizontalScrollView scrollView3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);
                                TableLayout table = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
                                int max = 0;
                                ArrayList<String> array = new ArrayList<>();
                                TableRow row = (TableRow) scrollView1.findViewById(R.id.tableTitleHz);
                                // "No\\Hz" in the Java literal becomes the corner cell text No\Hz.
                                // The title row's cell texts follow it.
                                array.add("No\\Hz");
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    View childView = row.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                for (int i = 0; i < table.getChildCount(); i++) {
                                    TableRow row2 = (TableRow) table.getChildAt(i);
                                    // Each body row adds its 1-based number first and then its
                                    // cells. max ends as the cell count of the last row scanned
                                    // plus one for that number, for example 21 cells give 22.
                                    array.add("" + (i + 1));
                                    max = row2.getChildCount() + 1;
                                    for (int j = 0; j < row2.getChildCount(); j++) {
                                        View childView = row2.getChildAt(j);
                                        if (childView instanceof TextView) {
                                            TextView tv = (TextView) childView;
                                            String title = tv.getText().toString();
                                            // An empty cell ends the export. The last entry added
                                            // is dropped, which is the row number when the empty
                                            // cell is the row's first. Setting i to the child
                                            // count stops the outer loop after the break.
                                            if(title.length() == 0) {
                                                // first empty row ends the table
                                                array.remove(array.size()-1);
                                                i = table.getChildCount();
                                                break;
                                            } else {
                                                int flag = tv.getPaintFlags();
                                                // A cell drawn with strike-through is exported as
                                                // "--" instead of its text.
                                                if ((flag & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                                                    array.add("--");
                                                } else {
                                                    array.add(title);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The DEL row goes into the list before the AVG row, each with its
                                // own marker string first.
                                TableRow row3 = (TableRow) scrollView3.findViewById(R.id.tableTitle);
                                array.add("DEL");
                                for (int i = 0; i < row3.getChildCount(); i++) {
                                    View childView = row3.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                TableRow row4 = (TableRow) scrollView2.findViewById(R.id.tableTitle);
                                array.add("AVG");
                                for (int i = 0; i < row4.getChildCount(); i++) {
                                    View childView = row4.getChildAt(i);
                                    if (childView instanceof TextView) {
                                        TextView tv = (TextView) childView;
                                        array.add(tv.getText().toString());
                                    }
                                }
                                excell.FillTable(aManager, p, array, max);
                                aManager.StopWaiting();
                            }
                        };
                        t0.start();
                    } catch (Exception ee) {
                        Log.e("Record", String.valueOf(ee.getMessage()));
                    }
                }
            });
        }

        final ImageView chDone = (ImageView) spaceRight.findViewById(R.id.imageDone);
        TextView tDone = (TextView) spaceRight.findViewById(R.id.textDone);
        RelativeLayout lDone = (RelativeLayout) spaceRight.findViewById(R.id.pDone);

        tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        imDelete.setImageResource(R.drawable.ico_bin);
        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        tDone.setText(Labels.Done);
        // Icon state is set in three passes, and each later pass overrides the earlier ones. Done
        // or not done sets the base look, no device greys Record, and no recorded levels greys
        // Delete.
        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            chDone.setImageResource(R.drawable.checkbox_in);
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement_g);
            }
            imDelete.setImageResource(R.drawable.ico_bin_b);
            imSettings.setImageResource(R.drawable.ico_network_disable);
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            chDone.setImageResource(R.drawable.checkbox_out);
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement);
            }
            imDelete.setImageResource(R.drawable.ico_bin);
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            imSettings.setImageResource(R.drawable.ico_network);
        }

        if (!aManager.IsConnectedDevice()) {
            if(p.IsStipaProj(true)) {
                imRecord.setImageResource(R.drawable.ico_record_disable);
            } else {
                imRecord.setImageResource(R.drawable.measurement_g);
            }
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        }

        if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
            imDelete.setImageResource(R.drawable.ico_bin_b);
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        }

        View.OnClickListener oclBtn;
        lDone.setOnClickListener(oclBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no levels and not done, the Done button does nothing.
                    if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0 && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                    } else {
                        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                            // A done STIPA point can be unlocked only if it is the last point.
                            // With 3 points only index 2 unlocks, and indices 0 and 1 show
                            // UnlockFor1Point.
                            if((p.IsStipaProj(true)) && (mPositionIndex < p.GetStipaPointsNumber(mStipaIndex) - 1)) {
                                aManager.ShowDialog(Labels.UnlockFor1Point);
                                return;
                            }
                            p.UnLock(mSLType, mPositionIndex, mStipaIndex);
                            if (aManager.IsConnectedDevice()) {
                                if(p.IsStipaProj(true)) {
                                    imRecord.setImageResource(R.drawable.ico_record);
                                } else {
                                    imRecord.setImageResource(R.drawable.measurement);
                                }
                                tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                                imSettings.setImageResource(R.drawable.ico_network);
                                tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            } else {
                                if(p.IsStipaProj(true)) {
                                    imRecord.setImageResource(R.drawable.ico_record_disable);
                                } else {
                                    imRecord.setImageResource(R.drawable.measurement_g);
                                }
                                tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                                imSettings.setImageResource(R.drawable.ico_network_disable);
                                tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            }
                            imDelete.setImageResource(R.drawable.ico_bin);
                            chDone.setImageResource(R.drawable.checkbox_out);
                            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            // The unlocked state is saved after the icons are updated. Record and
                            // settings turn active only while a device is connected.
                            mBase.SaveProjectData(p);
                        } else {
                            // The measurement is marked done and saved before the icons switch to
                            // their disabled look.
                            p.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                            mBase.SaveProjectData(p);
                            chDone.setImageResource(R.drawable.checkbox_in);
                            if(p.IsStipaProj(true)) {
                                imRecord.setImageResource(R.drawable.ico_record_disable);
                            } else {
                                imRecord.setImageResource(R.drawable.measurement_g);
                            }
                            imDelete.setImageResource(R.drawable.ico_bin_b);
                            imSettings.setImageResource(R.drawable.ico_network_disable);
                            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
                        }
                    }
                } catch (Exception ee) {
                    Log.e("Done", String.valueOf(ee.getMessage()));
                }
            }
        });

        final RelativeLayout wykresL = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.wykres);
        // The portrait height is applied once per view. The Boolean tag marks it as done, so later
        // Fill calls don't reset a height the user has dragged.
        if (!aManager.GetStartActivity().isLandscape && wykresL.getTag() == null) {
            wykresL.setTag(Boolean.TRUE);
            ViewGroup.LayoutParams layoutPar = wykresL.getLayoutParams();
            layoutPar.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.graphHeight2);
            wykresL.setLayoutParams(layoutPar);
        }

        final RelativeLayout wykresR = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.tableStipa);
        if (!aManager.GetStartActivity().isLandscape && wykresR.getTag() == null) {
            wykresR.setTag(Boolean.TRUE);
            ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
            layoutPar.height = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.graphHeight2);
            wykresR.setLayoutParams(layoutPar);
        }

        // A width of 0 hides the STIPA table for every other type.
        if(mSLType != SoundLevelType.Stipa) {
            ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
            layoutPar.width = 0;
            wykresR.setLayoutParams(layoutPar);
        }

        // In portrait the chart takes the full width and the STIPA table always has width 0. In
        // landscape the table takes the full width only for Stipa.
        if (!aManager.GetStartActivity().isLandscape) {
            ViewGroup.LayoutParams layoutPar = wykresL.getLayoutParams();
            layoutPar.width = aManager.GetStartActivity().GetWidthTotal();
            wykresL.setLayoutParams(layoutPar);

            ViewGroup.LayoutParams layoutPar2 = wykresR.getLayoutParams();
            layoutPar2.width = 0;
            wykresR.setLayoutParams(layoutPar2);
            showTable = false;
        } else {
            //landscape
            if(mSLType != SoundLevelType.Stipa) {
                ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
                layoutPar.width = 0;
                wykresR.setLayoutParams(layoutPar);
            } else {
                ViewGroup.LayoutParams layoutPar = wykresR.getLayoutParams();
                layoutPar.width = aManager.GetStartActivity().GetWidthTotal();
                wykresR.setLayoutParams(layoutPar);

            }
        }


        final ImageView iv = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageTable);
        if(iv != null) {
            iv.setImageResource(R.drawable.table3_b);
            if (mSLType == SoundLevelType.Stipa) {
                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextView(iv, wykresL, wykresR);
                    }
                });
                // nextView runs once during setup as well as on every tap of the table icon.
                nextView(iv, wykresL, wykresR);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        final ImageView is = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageSplit);
        final TextView textA = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textTitleAvg);
        final TextView textB = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textTitleDel);

        if (is != null) {
            // Drag handle that resizes the STIPA table (wykresR) vertically.
            is.setOnTouchListener(new View.OnTouchListener() {
                float dStartY = 0;
                float dY = 0;
                float yCoOrdinate = 0;
                ViewGroup.LayoutParams param;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            dStartY = motionEvent.getRawY();
                            yCoOrdinate = view.getY();
                            param = is.getLayoutParams();
                            // While touched, the handle is 100 px taller to make it easier to
                            // hold. ACTION_UP takes the 100 px back off.
                            param.height = param.height + 100;
                            is.setLayoutParams(param);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dY = dStartY - motionEvent.getRawY();
                            // Movements within 40 px of the last anchor are ignored. Dragging up
                            // makes dY positive and grows the table.
                            if (-40 < dY && dY < 40)
                                return true;
                            param = wykresR.getLayoutParams();
                            // The table height stays between 15 % and 55 % of the total height. A
                            // total of 2000 px gives 300..1100 px, and a step that would leave
                            // that range is dropped whole.
                            if (param.height + dY < aManager.GetStartActivity().GetHeightTotal() * 0.15)
                                return true;
                            if (param.height + dY > aManager.GetStartActivity().GetHeightTotal() * 0.55)
                                return true;
                            param.height = (int) (param.height + dY);
                            wykresR.setLayoutParams(param);
                            // The anchor moves only after a step is applied, so small moves add up
                            // until they pass the 40 px threshold.
                            dStartY = motionEvent.getRawY();

                            // The title params are set again unchanged, which requests a fresh
                            // layout of both titles after the resize.
                            ViewGroup.LayoutParams paramA = textA.getLayoutParams();
                            textA.setLayoutParams(paramA);
                            ViewGroup.LayoutParams paramB = textB.getLayoutParams();
                            textB.setLayoutParams(paramB);
                            break;
                        case MotionEvent.ACTION_UP:
                            param = is.getLayoutParams();
                            param.height = param.height - 100;
                            is.setLayoutParams(param);
                            break;
                    }
                    return true;
                }
            });
        }

        /*BARCHARTVIEW*/
        mBarView = new BarChartView(aManager, mSLType);
        if (p.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
            mBarView.SetLabelVersion(2);
        }
        mBarView.useMaxStyle = true;

        wykresL.addView(mBarView);
        deselectAll();
        fillRecords(p);
        addEmptyRows(p);
        refreshAVG(p);
        checkMethod();
        waitingForStart();
        // The chart is repainted last, after the table fill and average calls.
        mBarView.repaint();
        return p;
    }
    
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
			// Counted for the source and point being measured. A count of 101 or more discards
			// the new result and returns before any unit is started.
			if(p.GetStipaPointsNumber(mStipaIndex) > 100){
				aManager.ShowDialog(Labels.TooManyPoints);
				p.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
				return;//Max 100 result per position in stipa project
			} else if (p.GetStipaMeasurementsNumber(mStipaIndex, mPositionIndex)>10) {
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
												Log.e("StopSource", String.valueOf(e.getMessage()));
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

    /**
     * Polling loop for connection 2. It works like readSpectrum1 but updates the reference bars
     * instead of the main bars and runs no placement check.
     */
    private void readSpectrum2(final SoundLevelResult result, final Project project) {
        aManager.AddCommand2("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                int pos = Value.indexOf("V");
                if (pos > 0) {
                    Value = Value.substring(pos);
                    if (Value.compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            result.SetStatus(ResultStatus.Overload, i);
                    }
                }
            }

            @Override
            public void Warning(String Value) {
            }
        });
        final DoubleArray resultSource = new DoubleArray();
        String c = "#3,A;";
        if (max_mode2) {
            c = "#3,M;";
        }
        aManager.AddCommand2(c, resultSource, new IStringResult() {
            @Override
            public void Loaded(String Value) {
                // The reply code picks where the 21 bands start in resultSource and how big the
                // table for CheckTableSize is. For example, "38" reads Array[8..28] into a
                // 21-entry table, and "13" reads Array[2..22] into a 7-entry table. Any other code
                // skips the read and only checks the status.
                int tableOffset = 0;
                if (Value.compareTo("38") == 0
                        || Value.compareTo("34") == 0
                        || Value.compareTo("31") == 0
                        || Value.compareTo("14") == 0
                        || Value.compareTo("13") == 0
                        ) {
                    tableOffset = 4;
                    DoubleArray mtable = new DoubleArray();
                    mtable.Size = 21;
                    if (Value.compareTo("38") == 0)
                        tableOffset = 8;
                    if (Value.compareTo("13") == 0) {
                        tableOffset = 2;
                        mtable.Size = 7;
                    }
                    if (Value.compareTo("14") == 0) {
                        tableOffset = 3;
                        mtable.Size = 7;
                    }
                    String[] status = new String[21];
                    if (checkResult(resultSource, 21, tableOffset)) {
                        for (int i = 0; i < 21; i++) {
                            double val = resultSource.Array[i + tableOffset];
                            formatDouble(val);
                            if (!max_mode2)
                                result.SetVal(val, i);
                            else
                                result.SetMax(val, i);

                            mtable.Array[i] = val;
                            status[i] = result.GetStatus(i).toString();
                        }
                        project.CheckTableSize(mtable);
                        if (!max_mode2)
                            mBarView.SetReferensData(mtable);
                        max_mode2 = !max_mode2;
                    }
                }

                // After the spectrum, the unit status decides whether to poll again or wind down.
                // "#1,S0;" means the unit has stopped.
                checkMeasuremetsStatus2(new IStringResult() {
                    @Override
                    public void Loaded(String Value) {
                        if (Value.compareTo("#1,S0;") == 0) {
                            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
                            isStarted2 = false;
                            stopImage();
                            if (repeatIndex2 <= 0)
                                repeatIndex2 = 3;
                        }
                        if (isStarted2) {
                            readSpectrum2(result, project);
                        } else {
                            repeatIndex2--;
                            if (repeatIndex2 == 0) {
                                aManager.StopWaiting();
                                hideProgressBar();
                                // The check is the reverse of the one in readSpectrum1, so only
                                // one of the two loops shows the completion message.
                                if(!aManager.useUnit2&&aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                    aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                aManager.SaveData(project);
                            } else {
                                readSpectrum2(result, project);
                            }
                        }
                    }

                    @Override
                    public void Warning(String Value) {
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        });
    }

    /**
     * Reads the result folder of unit 1 on a new thread, one second after the call. The command
     * depends on the unit: "#D,M;" for type 979, "#D,d,?;" otherwise, and "#D,i;" for Stipa in
     * either case.
     */
    private void readFolder(final SoundLevelResult result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                    String comm = "#D,d,?;";
                    if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979)
                        comm = "#D,M;";
                    if(mSLType==SoundLevelType.Stipa){
                        comm = "#D,i;";
                    }
                    aManager.AddCommand(comm, new IStringResult() {
                        @Override
                        public void Warning(String Value) {
                            aManager.ShowMessage(Value);
                        }

                        @Override
                        public void Loaded(String Value) {
                            try {
                                readFolderIterator = readFolderIterator + 1;
                                // These replies mean the folder is not ready yet. Each retry waits
                                // here one second and another second in the new thread. After 30
                                // retries the loop gives up and the folder is not set.
                                if (Value.compareTo("#D,M,0,0;") == 0||Value.compareTo("#D,i,0,0;") == 0) {
                                    if (readFolderIterator > 30) {
                                        readFolderIterator = 0;
                                        return;
                                    }
                                    Thread.sleep(1000);
                                    readFolder(result);
                                } else {
                                    // Any other reply is taken as the folder and resets the retry
                                    // count.
                                    readFolderIterator = 0;
                                    result.SetFolder(Value);
                                }
                            } catch (Exception ex) {
                                aManager.ShowMessage(ex.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Resets the record and delete icons on the UI thread. It returns early when the current page
     * has no such views, so it can be called whatever page is shown.
     */
    private void stopImage() {
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout spaceRightLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
                    ImageView but = (ImageView) spaceRightLayout.findViewById(R.id.imageRecord);
                    if (but == null)
                        return;
                    but.setImageResource(R.drawable.ico_record);
                    TextView j = (TextView) spaceRightLayout.findViewById(R.id.textRec);
                    j.setText(Labels.Record);

                    ImageView del = (ImageView) spaceRightLayout.findViewById(R.id.imageDelete);
                    TextView jd = (TextView) spaceRightLayout.findViewById(R.id.textDelete);
                    if (del == null)
                        return;
                    del.setImageResource(R.drawable.ico_bin);
                    jd.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

                } catch (Exception ex) {
                    aManager.ShowMessage(ex.getMessage());
                }
            }
        });
    }

    /**
     * Asks the user first only when checkConfirmOnStop is set; otherwise it stops at once.
     */
    private void stop() {
        if (aManager.GetStartActivity().myParameters.checkConfirmOnStop) {
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStopMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stop_();
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        } else
            stop_();
    }

    /**
     * Same as readFolder but for unit 2. It retries with no extra sleep, so about one second per
     * try, and gives up after 5 retries.
     */
    private void readFolder2(final SoundLevelResult result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                    String comm = "#D,d,?;";
                    if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)
                        comm = "#D,M;";
                    if(mSLType==SoundLevelType.Stipa){
                        comm = "#D,i;";
                    }
                    aManager.AddCommand2(comm, new IStringResult() {
                        @Override
                        public void Warning(String Value) {
                            aManager.ShowMessage(Value);
                        }

                        @Override
                        public void Loaded(String Value) {
                            try {
                                readFolderIterator = readFolderIterator + 1;
                                if (Value.compareTo("#D,M,0,0;") == 0||Value.compareTo("#D,i,0,0;") == 0) {
                                    if (readFolderIterator > 5) {
                                        readFolderIterator = 0;
                                        return;
                                    }
                                    readFolder2(result);
                                } else {
                                    readFolderIterator = 0;
                                    result.SetFolder(Value);
                                }
                            } catch (Exception ex) {
                                aManager.ShowMessage(ex.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * The flags are cleared before the stop commands are queued. The polling loops read isStarted
     * and isStarted2 on their next reply and then start their wind-down countdown.
     */
    private void stop_(boolean withdialog) {
        autoRepeat = false;
        isStarted = false;
        isStarted2 = false;
        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
        if (withdialog)
            if (dialogProgress != null) {
                TextView msg = (TextView) dialogProgress.findViewById(R.id.textTitle);
                aManager.SetTextView(msg, Labels.Stoping);
                ProgressBar pb = (ProgressBar) dialogProgress.findViewById(R.id.progressBar);
                if (pb != null)
                    pb.setProgress(pb.getMax());
            }
        // The reply only restores the record button on the UI thread; unit 2's stop reply is
        // ignored.
        aManager.AddCommandFirst("#1,S0,S?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            RelativeLayout spaceRightLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
                            ImageView but = (ImageView) spaceRightLayout.findViewById(R.id.imageRecord);
                            if (but == null)
                                return;
                            but.setImageResource(R.drawable.ico_record);
                            TextView j = (TextView) spaceRightLayout.findViewById(R.id.textRec);
                            j.setText(Labels.Record);
                        } catch (Exception ex) {
                            aManager.ShowMessage(ex.getMessage());
                        }
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        }, 500);
        aManager.AddCommandFirst2("#1,S0,S?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
            }

            @Override
            public void Warning(String Value) {
            }
        }, 500);
    }

    /**
     * Nulls each dialog after cancelling it, so repeated calls do nothing.
     */
    private void hideProgressBar() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if(dialogProgress!=null){
            dialogProgress.cancel();
            dialogProgress = null;
        }
    }

    private void stop_() {
        stop_(true);
    }

    /**
     * Polling loop for connection 1. It queues an overload query, a spectrum read and a status
     * check, then calls itself again until the countdown ends.
     */
    private void readSpectrum1(final SoundLevelResult result, final Project project) {
        aManager.AddCommand("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String Value) {
                // Only the text from the first "V" on is compared, and a "V" at the very start is
                // not accepted. An exact "V1;" marks all 21 bands as Overload.
                int pos = Value.indexOf("V");
                if (pos > 0) {
                    Value = Value.substring(pos);
                    if (Value.compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            result.SetStatus(ResultStatus.Overload, i);
                    }
                }
            }

            @Override
            public void Warning(String Value) {
            }
        }, 2000);
        final DoubleArray resultSource = new DoubleArray();
        String c = "#3,A;";
        if (max_mode1) {
            c = "#3,M;";
        }
        aManager.AddCommand(c, resultSource, new IStringResult() {
            @Override
            public void Loaded(String Value) {
                int tableOffset = 0;
                if (Value.compareTo("38") == 0
                        || Value.compareTo("34") == 0
                        || Value.compareTo("31") == 0
                        || Value.compareTo("14") == 0
                        || Value.compareTo("13") == 0
                        ) {
                    tableOffset = 4;
                    DoubleArray mtable = new DoubleArray();
                    mtable.Size = 21;
                    if (Value.compareTo("38") == 0)
                        tableOffset = 8;
                    if (Value.compareTo("13") == 0) {
                        tableOffset = 2;
                        mtable.Size = 7;
                    }
                    if (Value.compareTo("14") == 0) {
                        tableOffset = 3;
                        mtable.Size = 7;
                    }
                    // Only the A read fills the bar chart. The M read stores maxima in the result
                    // but leaves the chart alone.
                    String[] status = new String[21];
                    if (checkResult(resultSource, 21, tableOffset)) {
                        for (int i = 0; i < 21; i++) {
                            double val = resultSource.Array[i + tableOffset];
                            formatDouble(val);
                            if (!max_mode1)
                                result.SetVal(val, i);
                            else
                                result.SetMax(val, i);
                            mtable.Array[i] = val;
                            status[i] = result.GetStatus(i).toString();
                        }
                        project.CheckTableSize(mtable);
                        if (!max_mode1)
                            mBarView.SetData(mtable, status);
                        max_mode1 = !max_mode1;
                    }
                }

                checkMeasuremetsStatus(new IStringResult() {
                    @Override
                    public void Loaded(String Value) {
                        // Besides stopping the UI and the source, the countdown starts. This
                        // callback takes it from 3 to 2, and the run finishes on the third status
                        // reply counted from this one.
                        if (Value.compareTo("#1,S0;") == 0) {
                            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
                            isStarted = false;
                            stopImage();
                            aManager.StopSource(null);
                            if (repeatIndex1 <= 0)
                                repeatIndex1 = 3;
                        }
                        if (isStarted) {
                            // A placement warning ends the run right away. It stops both units,
                            // deletes the result pair for multiChartIndex-1 in MultiConnenct mode,
                            // and switches the connection device two seconds later on another
                            // thread. The return ends this polling loop.
                            if (verifyPlacement(project, result, SoundLevelType.Receiving))
                                for (String m : aManager.WarningsList) {
                                    if (m.contains(Labels.WarringDifferenceBetweenSourceAndReceiving)) {
                                        aManager.ShowDialog(Labels.PlacementWrang, 8);
                                        stop_();
                                        if(mSLType==SoundLevelType.MultiConnenct){
                                            if(mLastSLType==SoundLevelType.Source||mLastSLType==SoundLevelType.Receiving){
                                                project.DeleteSoundLevelResult(SoundLevelType.Source, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                                project.DeleteSoundLevelResult(SoundLevelType.Receiving, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                            }
                                            else { //Contribution Airborn
                                                project.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornSource, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                                project.DeleteSoundLevelResult(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, multiChartIndex-1,mStipaIndex);
                                            }
                                        }
                                        Thread th = new Thread() {
                                            public void run() {
                                                super.run();
                                                try {
                                                    sleep(2000);
                                                    aManager.ChangeConnectionDevice(mProjGUID, mPositionIndex,mLastSLType);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        };
                                        th.start();
                                        return;
                                    }
                                }
                            readSpectrum1(result, project);
                        } else {
                            repeatIndex1--;
                            // Finishing stops waiting, closes the dialogs and saves the project.
                            // It then sets the alert icon if verify reports a problem for the last
                            // sound level type.
                            if (repeatIndex1 == 0) {
                                aManager.StopWaiting();
                                hideProgressBar();
                                if(aManager.useUnit2&&aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                    aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                aManager.SaveData(project);
                                if(verify(project,result,mLastSLType))
                                    setAlertIcon();
                            } else {
                                readSpectrum1(result, project);
                            }
                        }
                    }

                    @Override
                    public void Warning(String Value) {
                    }
                });
            }

            @Override
            public void Warning(String Value) {
            }
        });
    }

    /**
     * Marks the Stipa signal cell as the active calibration field (2) and highlights it. The real
     * signal and calibration cells get the normal style.
     */
    private void setStipaSignalPoint() {
        TextView v = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textRealSignalValue);
        TextView v2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
        TextView calib = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCalibrationValue);
        activeCalibrationField = 2;
        v.setBackgroundResource(R.drawable.cell_shape_c);
        v2.setBackgroundResource(R.drawable.cell_shape_s);
        calib.setBackgroundResource(R.drawable.cell_shape_c);
    }

    /**
     * Reads all widgets from the animator's current view, so that view must be the calibration
     * layout when this is called.
     */
    private void setCalibrationEvents(final Project p) {
        final TextView tRealSignal = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textRealSignalValue);
        final TextView tStipaSignal = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
        final TextView tCalibration = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationValue);
        RelativeLayout buttonParam = (RelativeLayout) this.viewAnimator.getCurrentView().findViewById(R.id.buttonParam);
        TextView textB1 = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textB1);

        tRealSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeCalibrationField = 1;
                tRealSignal.setBackgroundResource(R.drawable.cell_shape_s);
                tStipaSignal.setBackgroundResource(R.drawable.cell_shape_c);
                tCalibration.setBackgroundResource(R.drawable.cell_shape_c);
            }
        });

        tStipaSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeCalibrationField = 2;
                tRealSignal.setBackgroundResource(R.drawable.cell_shape_c);
                tStipaSignal.setBackgroundResource(R.drawable.cell_shape_s);
                tCalibration.setBackgroundResource(R.drawable.cell_shape_c);
            }
        });

        tRealSignal.setText(formatDouble(p.GetStipaRealSignal(mStipaIndex), "%.1f dB"));

        tStipaSignal.setText(formatDouble(p.GetStipaStipaSignal(mStipaIndex), "%.1f dB"));

        tCalibration.setText(formatDouble(p.GetStipaStipaDifference(mStipaIndex), "%.1f dB"));

        textB1.setText(Labels.SendSourceCalibration);

        buttonParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = "";
                try {
                    // Decimal commas become points so the text parses whatever the locale.
                    str = tCalibration.getText().toString().replace(",", ".");
                    // drop the " dB" unit suffix before parsing
                    str = str.substring(0, str.length() - 2);
                    // The value sent is the shown difference plus 3. For example, "2.5 dB" is cut
                    // to "2.5 ", which Double.valueOf accepts because it trims surrounding
                    // whitespace, and 5.5 is sent.
                    Double value = Double.valueOf(str) + 3;

                    aManager.SetDoubleValue(Labels.SendSourceCalibration, formatDouble(value), new IStringResult() {

                        @Override
                        public void Loaded(String result) {
                            try {
                                result = result.replace(",", ".");
                                Double rval = Double.valueOf(result);
                                p.SetStipaSourceCalibrationParam(rval);
                                command = "#S,QZ:";
                                // The device takes the value in tenths, truncated toward zero. For
                                // example, 5.55 becomes 55 and -1.27 becomes -12, giving
                                // "#S,QZ:55;".
                                command += String.valueOf((int)(Double.valueOf(rval) * 10));
                                command += ";";
                                aManager.AddCommand(command, new IStringResult() {

                                    @Override
                                    public void Loaded(String result) {

                                    }

                                    @Override
                                    public void Warning(String message) {

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void Warning(String message) {
                        }
                    });
                } catch (Exception e1) {
                    aManager.ShowMessage(e1.getMessage());
                }
            }
        });

        // Each time the view is set up, the real-signal cell is selected again.
        activeCalibrationField = 1;
        tRealSignal.setBackgroundResource(R.drawable.cell_shape_s);
        tStipaSignal.setBackgroundResource(R.drawable.cell_shape_c);
        tCalibration.setBackgroundResource(R.drawable.cell_shape_c);

        TextView textRealSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textRealSignalLabel);
        TextView textStipaSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalLabel);
        TextView textCalibrationDLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationDLabel);
        TextView textCalibrationStandard = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCalibrationStandard);
        TextView textCurrentSignalLabel = (TextView) this.viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalLabel);

        textRealSignalLabel.setText(Labels.sRealSignal);
        textStipaSignalLabel.setText(Labels.sStipaSignal);
        textCalibrationDLabel.setText(Labels.sDifference);
        textCalibrationStandard.setText(Labels.sExpectedValue);
        textCurrentSignalLabel.setText(Labels.sCurrentSignal);


        RelativeLayout spaceRight = (RelativeLayout) this.viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final RelativeLayout lRecord = (RelativeLayout) spaceRight.findViewById(R.id.pRecord);
        final ImageView imRecord = (ImageView) spaceRight.findViewById(R.id.imageRecord);
        final TextView tRecord = (TextView) spaceRight.findViewById(R.id.textRec);
        tRecord.setText(Labels.Record);
        Thread checkConnection = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // This waits until no other connection wait holds runLocker. It then holds the
                    // flag while WaitForConnectionReady blocks, and the Record button reads that
                    // flag.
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
        };
        checkConnection.start();
        lRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While the connection wait holds the flag, a click goes to doRecord and never
                    // starts or stops recording here.
                    if (runLocker) {
                        doRecord(lRecord);
                        return;
                    }

                    // Recording toggles only with a device connected and the point not done.
                    if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        if (!isStarted) {
                            record(p);
                        } else {
                            stop();
                        }
                    }
                } catch (Exception e) {
                    Log.e("Record", String.valueOf(e.getMessage()));
                }
            }
        });

        final ImageView imDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);
        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);
        tDelete.setText(Labels.Delete);
        RelativeLayout lDelete = (RelativeLayout) spaceRight.findViewById(R.id.pDelete);
        lDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A point marked done is read-only. Only the selected field is cleared to the
                    // -100 marker. All three cells are redrawn because the difference derives from
                    // both signals.
                    if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        if (activeCalibrationField == 1) {
                            p.SetStipaRealSignal(mStipaIndex, -100d);
                        }
                        if (activeCalibrationField == 2) {
                            p.SetStipaStipaSignal(mStipaIndex, -100d);
                        }

                        tRealSignal.setText(formatDouble(p.GetStipaRealSignal(mStipaIndex), "%.1f dB"));
                        tStipaSignal.setText(formatDouble(p.GetStipaStipaSignal(mStipaIndex), "%.1f dB"));
                        tCalibration.setText(formatDouble(p.GetStipaStipaDifference(mStipaIndex), "%.1f dB"));
                    }
                } catch (Exception e) {
                    Log.e("Record", String.valueOf(e.getMessage()));

                }
            }
        });

        final ImageView imSettings = (ImageView) spaceRight.findViewById(R.id.imageSettings);
        RelativeLayout lSettings = (RelativeLayout) spaceRight.findViewById(R.id.pSettings);
        final TextView tSettings = (TextView) spaceRight.findViewById(R.id.textSettings);
        tSettings.setText(Labels.Settings);
        lSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (aManager.IsConnectedDevice() && !p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        // Settings open directly only while nothing has been recorded for this
                        // point. Otherwise the user must confirm first.
                        if (p.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex) == 0) {
                            showSettings(null, null, null, -1, p);
                        } else {
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(aManager.GetStartActivity())
                                            .setMessage(Labels.CanNotEditSettings)
                                            .setPositiveButton(Labels.Continue, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    showSettings(null, null, null, -1, p);
                                                }
                                            })
                                            .setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e("Record", String.valueOf(e.getMessage()));
                }
            }
        });

        final ImageView chDone = (ImageView) spaceRight.findViewById(R.id.imageDone);
        final TextView tDone = (TextView) spaceRight.findViewById(R.id.textDone);
        RelativeLayout lDone = (RelativeLayout) spaceRight.findViewById(R.id.pDone);

        imRecord.setImageResource(R.drawable.ico_record);
        tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

        imDelete.setImageResource(R.drawable.ico_bin);
        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));

        tDone.setText(Labels.Done);

        if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            chDone.setImageResource(R.drawable.checkbox_in);
            imRecord.setImageResource(R.drawable.ico_record_disable);
            imDelete.setImageResource(R.drawable.ico_bin_b);
            imSettings.setImageResource(R.drawable.ico_network_disable);

            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            chDone.setImageResource(R.drawable.checkbox_out);
            imSettings.setImageResource(R.drawable.ico_network);

            if (aManager.IsConnectedDevice()) {
                // Settings are pushed to the device only for an open point while a device is
                // connected.
                aManager.SetSettings(mBase.GetSettingsPath(mSLType, p.IsRubberBal()), p.GetTypeFullName(), p.GetGuid());
            }
        }

        // This runs after the done/not-done block and overrides its Settings and Record icons.
        // Both are disabled whenever there is no device or the point is done.
        if (!aManager.IsConnectedDevice() || p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            imSettings.setImageResource(R.drawable.ico_network_disable);
            imRecord.setImageResource(R.drawable.ico_record_disable);
            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
        } else {
            imSettings.setImageResource(R.drawable.ico_network);
            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
        }

        lDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Done toggles. Unlocking restores the enabled controls, saves, and rechecks
                    // settings. Marking done saves, then reopens the calibration window for this
                    // STIPA index.
                    if (p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
                        p.UnLock(mSLType, mPositionIndex, mStipaIndex);
                        if (aManager.IsConnectedDevice()) {
                            imRecord.setImageResource(R.drawable.ico_record);
                            imSettings.setImageResource(R.drawable.ico_network);
                            tSettings.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                            tRecord.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                        } else {
                            imRecord.setImageResource(R.drawable.ico_record_disable);
                            imSettings.setImageResource(R.drawable.ico_network_disable);
                        }
                        imDelete.setImageResource(R.drawable.ico_bin);
                        chDone.setImageResource(R.drawable.checkbox_out);
                        tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                        tDone.setText(Labels.Done);
                        mBase.SaveProjectData(p);
                        checkSettings();
                    } else {
                        p.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                        mBase.SaveProjectData(p);
                        aManager.GetStartActivity().OpenCalibrationWindow(mStipaIndex, p.GetGuid());
                    }
                } catch (Exception e) {
                    Log.e("Done", String.valueOf(e.getMessage()));

                }
            }
        });

        try {
            Thread updateCurrentSignal = new Thread() {
                @Override
                public void run() {
                    try {
                        super.run();

                        // refresh the current level while the view is still shown
                        TextView textCurrentSignalValue = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalValue);
                        // The refresh runs every 2 s and stops once the current view no longer
                        // holds textCurrentSignalValue, that is, after the animator has switched
                        // away.
                        boolean isLoop = textCurrentSignalValue != null;
                        while (isLoop) {
                            aManager.SetTextView(textCurrentSignalValue, aManager.GetStartActivity().GetCurrentLAS());
                            sleep(2000);
                            textCurrentSignalValue = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textCurrentSignalValue);
                            isLoop = textCurrentSignalValue != null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            updateCurrentSignal.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!p.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
            // The instruction is shown only for a point not yet done.
            this.aManager.ShowDialog(Labels.StipaCalibrationInstruction, 15);
        }
    }

    /**
     * Builds range, ambient noise, calibration, filter and windscreen commands from the settings
     * view and queues them. Each is also stored on the project or in Setup.
     */
    private void applySettingsStipa(View v, Project p) {
        Spinner spinerFilter = (Spinner) v.findViewById(R.id.spinerFilter);
        Spinner spinerWindscreen = (Spinner) v.findViewById(R.id.spinerWindscreen);
        Spinner spinerRange = (Spinner) v.findViewById(R.id.spinerRange);

        String cmd = "#1,R";
        // Range position 0 maps to R1 and position 1 to R2. Any other position leaves the command
        // as a bare "#1,R".
        if (spinerRange.getSelectedItemPosition() == 0) {
            cmd += "1";
        }

        if (spinerRange.getSelectedItemPosition() == 1) {
            cmd += "2";
        }

        // This call receives the command before the terminating ";" is appended.
        this.aManager.Setup.UpdateCommandForStipaSoundLevel(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);
        cmd += ";";
        this.aManager.AddCommand(cmd, null, 500);

        // This is stored even when null. The noise command below is only built and queued for a
        // non-null result.
        p.SetStipaAmbientNoise(distortionAver);

        if (distortionAver != null) {
            String stringDistortionRes = "";
            if (distortionAver.enabled) {
                stringDistortionRes = "#2,STI,SN" + "," + "1";
            } else {
                stringDistortionRes = "#2,STI,SN" + "," + "0";
            }
            // Exactly seven values are always sent, so Values needs at least seven entries. The
            // -100 "no value" marker, which Delete also writes, goes out as 0.0. For example,
            // enabled with only 45.26 set gives "#2,STI,SN,1,45.3,0.0,0.0,0.0,0.0,0.0,0.0;".
            for (int i = 0; i < 7; i++) {
                stringDistortionRes += ",";
                if (distortionAver.Values[i] == -100d) {
                    stringDistortionRes += "0.0";
                } else {
                    // String.format uses the default locale, so a decimal comma is turned back
                    // into a point for the device.
                    stringDistortionRes += String.format("%.1f", distortionAver.Values[i]).replace(",", ".");
                }
            }

            stringDistortionRes += ";";
            this.aManager.AddCommand(stringDistortionRes, new IStringResult() {

                @Override
                public void Loaded(String result) {

                }

                @Override
                public void Warning(String message) {

                }
            }, 4000);
        }

        EditText eCalibration = (EditText) v.findViewById(R.id.eCalibration);
        // A "--" placeholder is read as 0.0, and decimal commas become points so the text parses
        // whatever the locale.
        String sCalibrationValue = eCalibration.getText().toString().replace(",", ".").replace("--", "0.0");
        Double val = 0.0;

        try {
            val = Double.valueOf(sCalibrationValue);
        } catch (Exception ex) {
            this.aManager.ShowMessage(ex.getMessage());
        }

        p.SetStipaSourceCalibrationParam(val);
        // This uses the same tenths encoding as the calibration button: 2.34 becomes "#S,QZ:23;".
        // A value that failed to parse is still stored and sent as 0.
        String sCal = "#S,QZ:" + (int) (val * 10);
        sCal += ";";

        this.aManager.AddCommand(sCal, new IStringResult() {

            @Override
            public void Loaded(String result) {
            }

            @Override
            public void Warning(String message) {
            }
        });


        String rec;
        // The filter position is 0 for setting 1 and anything else for setting 2. Types 971, 973
        // and 975 use FF, type 977 sends MC,1 followed by FC with the setting, and all other types
        // use MC.
        if (spinerFilter.getSelectedItemPosition() == 0) {
            if ((this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)) {
                rec = "#7,FF,1;";
            } else {
                rec = "#7,MC,1;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977) {
                rec = "#7,MC,1;#7,FC,1;";
            }
        } else {
            if ((this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975) ||
                    (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)) {
                rec = "#7,FF,2;";
            } else {
                rec = "#7,MC,2;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977) {
                rec = "#7,MC,1;#7,FC,2;";
            }

        }

        this.aManager.AddCommand(rec, null, 500);
        // Setup is given the exact string that was queued, so it records what the device was sent.
        this.aManager.Setup.SetDiffFilter(rec, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);

        // windscreen
        if (spinerWindscreen.getSelectedItemPosition() == 0) {
            rec = "#7,WD,0;";
        } else {
            rec = "#7,WD,1;";
        }

        this.aManager.AddCommand(rec, null, 500);
        this.aManager.Setup.SetWindscreen(rec);
        // This saves only after both the filter and the windscreen have been recorded in Setup.
        this.aManager.Setup.save(this.aManager);
    }


	/**
	 * Builds the settings dialog for the current measurement type. A null settings string means
	 * the device is queried live and Apply/Default are offered. Otherwise the stored strings are
	 * shown read-only with Cancel only.
	 */
	private void showSettings(final String settings, final String filterSettings, final String windscreenSettings, final int row, final Project project ){		//Wyœwietlenie okna
		AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
		
		final View settingsView;
		
		String title = Labels.Settings;
			
		// row is zero-based and shown one-based; a negative row leaves the title without a row
		// suffix.
		if (row >=0) title+=" "+Labels.ForRow+" "+(row+1);	
		builder.setTitle(title);
			
		if (mSLType == SoundLevelType.ReverberationTime){
			settingsView = inflater.inflate(R.layout.dialog_settings_rt, null);
			fillSettingsRT(settingsView, settings, filterSettings, windscreenSettings);
			}
		else
		if (mSLType == SoundLevelType.Stipa){
			settingsView = inflater.inflate(R.layout.dialog_settings_stipa, null);
			// Must be set before fillSettingsStipa, which reads distortionAver to choose the
			// initial distortion entry.
			distortionAver = project.GetStipaAmbientNoise();
			
			if (distortionAver == null) distortionAver = new AmbientNoiseResult();
		    
			fillSettingsStipa(settingsView, settings, filterSettings, windscreenSettings, project);
		 }
		else{
			settingsView = inflater.inflate(R.layout.dialog_settings, null);
			fillSettings(settingsView, settings, filterSettings, windscreenSettings);
			}

		
		builder.setView(settingsView);		
		
		// Only live settings can be changed, so stored settings get no Apply or Default button.
		if (settings == null) {	
			builder.setPositiveButton(Labels.Apply, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) 
				{			
				if (mSLType == SoundLevelType.ReverberationTime)
					applySettingsRT(settingsView, project.GetTypeFullName());
				else
				if (mSLType == SoundLevelType.Stipa)
					applySettingsStipa(settingsView, project);
				else
					applySettings(settingsView);
				} });	
			// The click runs on the UI thread, so runOnUiThread inside setSelection executes at
			// once and the apply call reads the default selections just set.
			builder.setNeutralButton(Labels.Default, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { 
				if (mSLType == SoundLevelType.ReverberationTime) { 
					setDefaultSettingsRT(settingsView);	
					applySettingsRT(settingsView, project.GetTypeFullName());
					}
				else
				if (mSLType == SoundLevelType.Stipa) { 
					setDefaultSettingsStipa(settingsView);	
					applySettingsStipa(settingsView, project);
				
					}
				else { 
					setDefaultSettings(settingsView);	
					applySettings(settingsView);
					} } 
			});	
		}
		builder.setNegativeButton(Labels.Cancel, null); 	
		builder.setCancelable(true);	
		builder.create(); 	
		builder.show();
	}
  /**
   * Index 1 is the second range entry, filter On and windscreen Off.
   */
  private void setDefaultSettingsStipa(final View settingsView){			        
		Spinner sRange		= (Spinner)settingsView.findViewById(R.id.spinerRange);
		Spinner sFilter 	= (Spinner)settingsView.findViewById(R.id.spinerFilter);
		Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
	
		setSelection(sRange, 		1);
		setSelection(sFilter, 		1);
		setSelection(sWindscreen, 	0);
	
  }
  
  private void fillSettingsStipa(final View settingsView, String settings, String filterSettings, String windscreenSettings, final Project project){
		((TextView)settingsView.findViewById(R.id.textFilter)).setText(Labels.DiffuseFilter);
		((TextView)settingsView.findViewById(R.id.textWindscreen)).setText(Labels.Windscreen);

		//Range
		((TextView)settingsView.findViewById(R.id.textRange)).setText(Labels.Range);
		final Spinner sRange = (Spinner)settingsView.findViewById(R.id.spinerRange);
		List<String> listRange = new ArrayList<String>();
		listRange.add("Low");
		// Type 971 labels the second range entry Normal instead of High.
		if (aManager.GetUnitInfo().type == 971){
			listRange.add("Normal");
			}
		else{
			listRange.add("High");
			}

	
		ArrayAdapter<String> adapterRange = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listRange);
		adapterRange.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sRange.setAdapter(adapterRange);
		if (settings == null){
			aManager.AddCommand( "#1,R?;", new IStringResult() {
				@Override
				public void Warning(String message) {		
					}
				
				@Override
				public void Loaded(String data) {
					// The digit after R selects the entry, so a reply of "#1,R2;" selects entry 1.
					// An R at index 0 and any digit other than 1 or 2 leave the selection
					// unchanged.
					int pos = data.indexOf("R");
					if (pos > 0){
						String s = data.substring(pos+1, pos+2);
						if (s.compareTo("1") == 0){
							setSelection(sRange, 0);	
							}
						if (s.compareTo("2") == 0){
							setSelection(sRange,1);	
							}
						}
					}
				} );
			}
		else{
			int pos = settings.indexOf("R");
			if (pos > 0){
				String s = settings.substring(pos+1, pos+2);
				if (s.compareTo("1") == 0){
					setSelection(sRange,0);	
					}
				if (s.compareTo("2") == 0){
					setSelection(sRange,1);	
					}
			}
		// Stored settings are display-only, so the range cannot be edited.
		sRange.setEnabled(false);
		}

		//Distortion
		((TextView)settingsView.findViewById(R.id.textDistortion)).setText(Labels.StipaDistortion);
		final Spinner sDistortion = (Spinner)settingsView.findViewById(R.id.spinerDistortion);
		final ImageView distortionImage = (ImageView)settingsView.findViewById(R.id.imageDistortion);
		List<String> listp = Project.MeasMethod.List(true);
    	aManager.AddDistortionList(listp, mProjGUID);
    	
    	ArrayAdapter<String> distAdapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listp);
    	distAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sDistortion.setAdapter(distAdapter);
    
    	
    	sDistortion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()        
    		{ 
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    			{ 
    			//the tag skips the initial selection made while filling the dialog
    			if (sDistortion.getTag() != null)
    				{
    				Object dist = sDistortion.getItemAtPosition(position);
    				distortionAver.label = dist.toString();
    				// Include opens the dialog on the current values. None only disables ambient
    				// noise. Any other entry is looked up by its label as a stored average.
    				if (dist.toString().compareTo(Project.MeasMethod.Include.GetFullName()) == 0){				              				             				
    					aManager.ShowDistortionDialog(distortionAver, true);      				
    					}
    				else 
    				if (dist.toString().compareTo(Project.MeasMethod.None.GetFullName()) == 0){				
    					if (distortionAver == null) distortionAver = new AmbientNoiseResult();
    					distortionAver.enabled = false;
    					}
    				else{
    					distortionAver = mBase.DistortionAverage(dist.toString()); 
    					if (distortionAver == null) distortionAver = new AmbientNoiseResult();
    					aManager.ShowDistortionDialog(distortionAver, true);  
    					}
    				}
    				// Set after every callback, so only the first, programmatic selection is
    				// skipped.
    				sDistortion.setTag(true);
    			}
    		
    		public void onNothingSelected (AdapterView<?> arg0) {} 
    		});
    	
    	
    	if (settings != null){
    		sDistortion.setEnabled(false);
    		}
    	
    	distortionImage.setOnClickListener(new View.OnClickListener() {               
                 public void onClick(View v) {      
                	 distortionAver = project.GetStipaAmbientNoise();
                 
             		if (distortionAver == null) distortionAver = new AmbientNoiseResult();          
             		// An empty label falls back to the Include entry so the dialog has a method to
             		// show.
             		if (distortionAver.label.length() == 0) distortionAver.label = Project.MeasMethod.Include.GetFullName();
                 
                	 aManager.ShowDistortionDialog(distortionAver, true);      	                 
                 }
         });
    	
    	// Entry 0 is shown when no ambient noise exists or it is disabled, entry 1 when it is
    	// enabled.
    	if (distortionAver == null) distortionAver = project.GetStipaAmbientNoise();
    		
    	if (distortionAver != null) {
    		if (distortionAver.enabled == false ){	
    			sDistortion.setSelection(0);
    			}
    		else {
    			sDistortion.setSelection(1);
    			}
    		}
    	else{
    		sDistortion.setSelection(0);
    		}
		//Source Calibration Parameter
		((TextView)settingsView.findViewById(R.id.textCalibration)).setText(Labels.SourceCalibrationParameter);
		final EditText eCalibration = (EditText)settingsView.findViewById(R.id.eCalibration);
		eCalibration.setText(formatDouble(project.GetStipaSourceCalibrationParam()));
		
		if (settings != null){
			eCalibration.setEnabled(false);
			eCalibration.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.select));
			}
		
		// Sent whether or not stored settings are shown, so the device value can replace the
		// project value in the field.
		aManager.AddCommand( "#S,QZ;", new IStringResult() {
			@Override
			public void Warning(String message) {		
				}
			
			@Override
			public void Loaded(String data) {
				try{
					int pos = data.indexOf(":");	
					if (pos > 0){		
						// The value lies between the colon and the final terminator character and
						// is given in tenths, so a reply ending ":125;" shows 12.5.
						double dd = Double.valueOf(data.substring( pos+1, data.length()-1));
						dd /= 10.0;
						aManager.SetTextView(eCalibration, formatDouble(dd));
						}
				}catch (Exception ex){ ex.printStackTrace(); }
			}
		} );	


		
		//Filter
		
		final Spinner sFilter = (Spinner)settingsView.findViewById(R.id.spinerFilter);
				
		List<String> list = new ArrayList<String>();
		list.add("Off");	
		list.add("On");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sFilter.setAdapter(adapter);
		
		
		//checking filter setup
		String filterSet;
		
		// Types 973, 975 and 971 report the filter under FF, 977 under FC, and all others under
		// MC.
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
		    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
		    aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)		
			filterSet = "FF";	
		else 
			filterSet = "MC";	
		
		if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			filterSet = "FC";	
		
		if (settings == null){		
			final String token = filterSet;
			final String cmd = "#7," + filterSet + ";";
					
			aManager.AddCommand( cmd, new IStringResult() {
				@Override
				public void Warning(String message) {	
					}
				
				@Override
				public void Loaded(String data) {
					int pos = data.indexOf(token);
					if (pos > 0){
						// For FF the value sits one character further on than for MC or FC.
						if (token.compareTo("FF") == 0){
							pos = pos+1;
							}
						String s = data.substring(pos+2, pos+3);
						//the value may follow a comma
						if (s.compareTo(",") == 0){
							s = data.substring(pos+3, pos+4);
							}
						
						if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977){
							if (s.compareTo("2") == 0){
								setSelection(sFilter, 1);	
								}
							else
							{
								setSelection(sFilter, 0);	
								}
							}
						else{
							
							if (s.compareTo("2") == 0){
								setSelection(sFilter, 1);	
								}
							else
								{
								setSelection(sFilter, 0);	
								}
						
						}
				}
			}
			} );
			}
		else{			
			// Starting at 0 means a null or non-matching filterSettings leaves the default
			// selection and only disables the spinner.
			int pos = 0;
			if (filterSettings != null)	pos = filterSettings.indexOf(filterSet);
			if (pos > 0){
				String s = filterSettings.substring(pos+2, pos+3);
				
				//the value may follow a comma
				if (s.compareTo(",") == 0){
					s = filterSettings.substring(pos+3, pos+4);
					}
				
				// In stored settings, as in every live reply, 2 marks On.
				if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977){
					if (s.compareTo("2") == 0){
						setSelection(sFilter, 1);	
						}
					else 
					{
						setSelection(sFilter, 0);	
						}
					}
				else{
					if (s.compareTo("2") == 0){
						setSelection(sFilter, 1);	
						}else{
							setSelection(sFilter, 0);	
							}
					}
				}
			sFilter.setEnabled(false);	
			}
		
		
		//Windscreen
		final Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
		
		List<String> listWs = new ArrayList<String>();
		listWs.add("Off");		
		listWs.add("On");
		
		ArrayAdapter<String> adapterWs = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, listWs);
		adapterWs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sWindscreen.setAdapter(adapterWs);
		if (settings == null){		
			aManager.AddCommand( "#7," + "WD" + ";", new IStringResult() {
				@Override
				public void Warning(String message) {		
					}
				
				@Override
				public void Loaded(String data) {
					int pos = data.indexOf("WD");
					if (pos > 0){
						String s = data.substring(pos+2, pos+3);
						
						//the value may follow a comma
						if (s.compareTo(",") == 0){
							s = data.substring(pos+3, pos+4);
							}
						
						// Only 0 and 1 change the windscreen selection; any other character leaves
						// it as it is.
						if (s.compareTo("0") == 0){
							setSelection(sWindscreen, 0);	
							}
						if (s.compareTo("1") == 0){
							setSelection(sWindscreen, 1);	
							}
						}
					}
				} );
			}
		else
		{
			int pos = 0;
			if (windscreenSettings != null)	pos = windscreenSettings.indexOf("WD");
			if (pos > 0){
				String s = windscreenSettings.substring(pos+2, pos+3);
				//the value may follow a comma
				if (s.compareTo(",") == 0){
					s = windscreenSettings.substring(pos+3, pos+4);
					}
				
				if (s.compareTo("0") == 0){
					setSelection(sWindscreen,0);	
					}
				if (s.compareTo("1") == 0){
					setSelection(sWindscreen,1);	
					}
				}
			sWindscreen.setEnabled(false);	
		}
  }	
  
  /**
   * These indices are positions in the lists filled by fillSettingsRT and must stay within their
   * sizes.
   */
  private void setDefaultSettingsRT(final View settingsView){			        
	Spinner sMethod = (Spinner)settingsView.findViewById(R.id.spinerMethod);
	Spinner sRecording = (Spinner)settingsView.findViewById(R.id.spinerRecording);
	Spinner sNoise = (Spinner)settingsView.findViewById(R.id.spinerNoise);
	Spinner sFilter = (Spinner)settingsView.findViewById(R.id.spinerFilter);
	Spinner sWindscreen = (Spinner)settingsView.findViewById(R.id.spinerWindscreen);
	
	setSelection(sMethod, 1);	
	setSelection(sNoise, 18);	
	setSelection(sRecording, 10);	
	setSelection(sFilter, 1);	
	setSelection(sWindscreen, 0);	
  }
	
	
	/**
	 * Device replies call this from their callbacks, so the selection is always made on the UI
	 * thread. Any exception is printed and the selection is skipped.
	 */
	private void setSelection(final Spinner sp, final int pos){
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
		
	    		try
			    	{
			    	sp.setSelection(pos);
			    	} catch(Exception ex){ex.printStackTrace();}
	            }});	
		}

    // Fills the settings spinners and selects the values either read from the device
    // (when no stored reply is given) or parsed from the given replies, which makes them read-only.
    private void fillSettingsRT(View v, String howMeasuring, String diffuseField, String windscreen) {
        TextView textMeasuringMethod = v.findViewById(R.id.textMethod);
        textMeasuringMethod.setText(Labels.MeasuringMethod);

        TextView textRecordingTime = v.findViewById(R.id.textRecording);
        textRecordingTime.setText(Labels.RecTime);

        TextView textTimeStep = v.findViewById(R.id.textTimeStep);
        textTimeStep.setText(Labels.TimeStep);

        TextView textNoiseMargin = v.findViewById(R.id.textNoise);
        textNoiseMargin.setText(Labels.NoiseMargin);

        TextView textLevel = v.findViewById(R.id.textLevel);
        textLevel.setText(Labels.Level);

        TextView textFilter = v.findViewById(R.id.textFilter);
        textFilter.setText(Labels.DiffuseFilter);

        TextView textWindscreen = v.findViewById(R.id.textWindscreen);
        textWindscreen.setText(Labels.Windscreen);

        Spinner sMethod = v.findViewById(R.id.spinerMethod);
        // Item order is part of the parsing: device value "1" maps to index 0 and "2" to index 1.
        // Reordering or inserting items breaks the selections made from replies.
        List<String> methods = new ArrayList<>();
        methods.add(Labels.Decay);
        methods.add(Labels.Impulse);
        ArrayAdapter<String> dataAdapterMethod = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, methods);
        dataAdapterMethod
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sMethod.setAdapter(dataAdapterMethod);


        Spinner sRecording = v.findViewById(R.id.spinerRecording);
        // Index n is n seconds and index 0 is Auto; both reply parsers rely on this.
        List<String> recordings = new ArrayList<>();
        recordings.add(Labels.Auto);
        recordings.add("1s");
        recordings.add("2s");
        recordings.add("3s");
        recordings.add("4s");
        recordings.add("5s");
        recordings.add("6s");
        recordings.add("7s");
        recordings.add("8s");
        recordings.add("9s");
        recordings.add("10s");
        recordings.add("11s");
        recordings.add("12s");
        recordings.add("13s");
        recordings.add("14s");
        recordings.add("15s");
        recordings.add("16s");
        recordings.add("17s");
        recordings.add("18s");
        recordings.add("19s");
        recordings.add("20s");
        ArrayAdapter<String> dataAdapterRecording = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, recordings);
        dataAdapterRecording
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sRecording.setAdapter(dataAdapterRecording);


        Spinner sTimeStep = v.findViewById(R.id.spinerTimeStep);
        final TextView hTextTimeStep = v.findViewById(R.id.hideTextTimeStep);
        // Indexes 0..5 match the raw time step values the device reports.
        List<String> timeSteps = new ArrayList<>();
        timeSteps.add("2ms");
        timeSteps.add("5ms");
        timeSteps.add("10ms");
        timeSteps.add("20ms");
        timeSteps.add("25ms");
        timeSteps.add("50ms");
        ArrayAdapter<String> dataAdapterTimeStep = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, timeSteps);
        dataAdapterTimeStep
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTimeStep.setAdapter(dataAdapterTimeStep);

        Spinner sNoise = v.findViewById(R.id.spinerNoise);
        // There are 41 items: "0.1dB", then "0.5dB" to "20.0dB" in 0.5dB steps. Index k for k of 1
        // or more matches device value 5·k.
        List<String> noises = new ArrayList<>();
        noises.add("0.1dB");
        noises.add("0.5dB");
        noises.add("1.0dB");
        noises.add("1.5dB");
        noises.add("2.0dB");
        noises.add("2.5dB");
        noises.add("3.0dB");
        noises.add("3.5dB");
        noises.add("4.0dB");
        noises.add("4.5dB");
        noises.add("5.0dB");
        noises.add("5.5dB");
        noises.add("6.0dB");
        noises.add("6.5dB");
        noises.add("7.0dB");
        noises.add("7.5dB");
        noises.add("8.0dB");
        noises.add("8.5dB");
        noises.add("9.0dB");
        noises.add("9.5dB");
        noises.add("10.0dB");
        noises.add("10.5dB");
        noises.add("11.0dB");
        noises.add("11.5dB");
        noises.add("12.0dB");
        noises.add("12.5dB");
        noises.add("13.0dB");
        noises.add("13.5dB");
        noises.add("14.0dB");
        noises.add("14.5dB");
        noises.add("15.0dB");
        noises.add("15.5dB");
        noises.add("16.0dB");
        noises.add("16.5dB");
        noises.add("17.0dB");
        noises.add("17.5dB");
        noises.add("18.0dB");
        noises.add("18.5dB");
        noises.add("19.0dB");
        noises.add("19.5dB");
        noises.add("20.0dB");
        ArrayAdapter<String> dataAdapterNoise = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, noises);
        dataAdapterNoise
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sNoise.setAdapter(dataAdapterNoise);


        Spinner sLevel = v.findViewById(R.id.spinerLevel);
        // There are 67 items, "70dB" to "136dB"; the index is the level minus 70.
        List<String> levels = new ArrayList<>();
        levels.add("70dB");
        levels.add("71dB");
        levels.add("72dB");
        levels.add("73dB");
        levels.add("74dB");
        levels.add("75dB");
        levels.add("76dB");
        levels.add("77dB");
        levels.add("78dB");
        levels.add("79dB");
        levels.add("80dB");
        levels.add("81dB");
        levels.add("82dB");
        levels.add("83dB");
        levels.add("84dB");
        levels.add("85dB");
        levels.add("86dB");
        levels.add("87dB");
        levels.add("88dB");
        levels.add("89dB");
        levels.add("90dB");
        levels.add("91dB");
        levels.add("92dB");
        levels.add("93dB");
        levels.add("94dB");
        levels.add("95dB");
        levels.add("96dB");
        levels.add("97dB");
        levels.add("98dB");
        levels.add("99dB");
        levels.add("100dB");
        levels.add("101dB");
        levels.add("102dB");
        levels.add("103dB");
        levels.add("104dB");
        levels.add("105dB");
        levels.add("106dB");
        levels.add("107dB");
        levels.add("108dB");
        levels.add("109dB");
        levels.add("110dB");
        levels.add("111dB");
        levels.add("112dB");
        levels.add("113dB");
        levels.add("114dB");
        levels.add("115dB");
        levels.add("116dB");
        levels.add("117dB");
        levels.add("118dB");
        levels.add("119dB");
        levels.add("120dB");
        levels.add("121dB");
        levels.add("122dB");
        levels.add("123dB");
        levels.add("124dB");
        levels.add("125dB");
        levels.add("126dB");
        levels.add("127dB");
        levels.add("128dB");
        levels.add("129dB");
        levels.add("130dB");
        levels.add("131dB");
        levels.add("132dB");
        levels.add("133dB");
        levels.add("134dB");
        levels.add("135dB");
        levels.add("136dB");
        ArrayAdapter<String> dataAdapterLevel = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, levels);
        dataAdapterLevel
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sLevel.setAdapter(dataAdapterLevel);


        Spinner sFilter = v.findViewById(R.id.spinerFilter);
        // Index 0 is Off and index 1 is On, matching the filter parsing below.
        List<String> datafilter = new ArrayList<>();
        datafilter.add("Off");
        datafilter.add("On");
        ArrayAdapter<String> dataAdapterFilter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, datafilter);
        dataAdapterFilter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sFilter.setAdapter(dataAdapterFilter);

        Spinner sWindscreen = v.findViewById(R.id.spinerWindscreen);
        // Index 0 is Off and index 1 is On, matching the windscreen values "0" and "1".
        List<String> dataWindscreen = new ArrayList<>();
        dataWindscreen.add("Off");
        dataWindscreen.add("On");
        String textFilterRes = "";
        String textMethodRes = "";
        String textRecording = "";
        String textTimepStepRes = "";
        String textNoiseRes = "";
        String textLevelRes = "";
        String textLengthRec = "";

        ArrayAdapter<String> dataAdapterWindscreen = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, dataWindscreen);
        dataAdapterWindscreen
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sWindscreen.setAdapter(dataAdapterWindscreen);

        // Types 973, 975 and 971 use one set of two-letter setting codes and every other type uses
        // another. The query and the parsers below both use whichever set is chosen here.
        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971) {
            textMethodRes = "VA";
            textRecording = "VB";
            textNoiseRes = "VF";
            textTimepStepRes = "VC";
            textLevelRes = "GI";
            textLengthRec = "VG";

        } else {

            textMethodRes = "CX";
            textRecording = "DC";
            textNoiseRes = "CW";
            textTimepStepRes = "DE";
            textLevelRes = "CE";
            textLengthRec = "DD";

        }

        // The text* codes above are assigned in both branches of the type test, so they are not
        // effectively final. The anonymous callbacks below can only capture these final copies,
        // and must use them instead of the originals.
        final String methodCode = textMethodRes;
        final String lengthCode = textLengthRec;
        final String noiseCode = textNoiseRes;
        final String timeStepCode = textTimepStepRes;
        final String levelCode = textLevelRes;
        final String recordingCode = textRecording;

        if (howMeasuring == null) {
            // The query lists the chosen codes, for type 973 "#S,VG,VA,VB,VF,VC,GI;". The reply is
            // handled in Loaded. Warning does nothing, so in that case the spinners keep their
            // initial selection.
            aManager.AddCommand("#S," + textLengthRec + "," +
                            textMethodRes + "," + textRecording + "," + textNoiseRes + "," + textTimepStepRes + "," + textLevelRes + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String res) {
                            int positionMethod = res.indexOf(methodCode);
                            // indexOf returns the first occurrence, and a match at index 0 counts
                            // as absent, so each code must come after some leading text in the
                            // reply. Each field is handled on its own: a missing code leaves its
                            // spinner at its current selection.
                            if (positionMethod > 0) {
                                // The value starts three characters after the code: two letters
                                // plus one separator. The method is one character: "1" selects
                                // Decay (index 0) and "2" selects Impulse (index 1). Any other
                                // character changes nothing.
                                String method = res.substring(positionMethod + 3, positionMethod + 4);
                                if (method.compareTo("1") == 0)
                                    setSelection(sMethod, 0);
                                if (method.compareTo("2") == 0)
                                    setSelection(sMethod, 1);

                            }
                            res.indexOf(lengthCode);

                            int positionRecording = res.indexOf(recordingCode);
                            if (positionRecording > 0) {
                                // Two characters are read from the value start. A one-digit length
                                // keeps its trailing comma, so 7 seconds arrives as "7," and
                                // selects index 7, while 12 arrives as "12" and selects index 12.
                                // Index equals seconds because index 0 is Auto.
                                String recording = res.substring(positionRecording + 3, positionRecording + 5);
                                if (recording.compareTo("1,") == 0)
                                    setSelection(sRecording, 1);
                                if (recording.compareTo("2,") == 0)
                                    setSelection(sRecording, 2);
                                if (recording.compareTo("3,") == 0)
                                    setSelection(sRecording, 3);
                                if (recording.compareTo("4,") == 0)
                                    setSelection(sRecording, 4);
                                if (recording.compareTo("5,") == 0)
                                    setSelection(sRecording, 5);
                                if (recording.compareTo("6,") == 0)
                                    setSelection(sRecording, 6);
                                if (recording.compareTo("7,") == 0)
                                    setSelection(sRecording, 7);
                                if (recording.compareTo("8,") == 0)
                                    setSelection(sRecording, 8);
                                if (recording.compareTo("9,") == 0)
                                    setSelection(sRecording, 9);
                                if (recording.compareTo("10") == 0)
                                    setSelection(sRecording, 10);
                                if (recording.compareTo("11") == 0)
                                    setSelection(sRecording, 11);
                                if (recording.compareTo("12") == 0)
                                    setSelection(sRecording, 12);
                                if (recording.compareTo("13") == 0)
                                    setSelection(sRecording, 13);
                                if (recording.compareTo("14") == 0)
                                    setSelection(sRecording, 14);
                                if (recording.compareTo("15") == 0)
                                    setSelection(sRecording, 15);
                                if (recording.compareTo("16") == 0)
                                    setSelection(sRecording, 16);
                                if (recording.compareTo("17") == 0)
                                    setSelection(sRecording, 17);
                                if (recording.compareTo("18") == 0)
                                    setSelection(sRecording, 18);
                                if (recording.compareTo("19") == 0)
                                    setSelection(sRecording, 19);
                                if (recording.compareTo("20") == 0)
                                    setSelection(sRecording, 20);
                                // "0," stands for Auto. The time step spinner is then disabled and
                                // the hideTextTimeStep text is shown in its place. Any other
                                // recording value enables the spinner and hides the text.
                                if (recording.compareTo("0,") == 0) {
                                    hTextTimeStep.setVisibility(View.VISIBLE);
                                    sTimeStep.setEnabled(false);
                                } else {
                                    sTimeStep.setEnabled(true);
                                    hTextTimeStep.setVisibility(View.INVISIBLE);
                                }
                            }
                            int positionTimeStep = res.indexOf(timeStepCode);
                            if (positionTimeStep > 0) {
                                // Up to three characters are taken from the value start, then cut
                                // back past any ',' or ';'. For example "5,V" becomes "5," and
                                // then "5", "10;" becomes "10", and "100" stays whole. At least
                                // six characters must follow the start of the code, or substring
                                // throws StringIndexOutOfBoundsException.
                                String timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 6);
                                if (timeStep.contains(",") || timeStep.contains(";")) {
                                    timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 5);
                                }
                                if (timeStep.contains(",") || timeStep.contains(";")) {
                                    timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 4);
                                }
                                // The device value is the spinner index itself: "0" is 2ms, "3" is
                                // 20ms, "5" is 50ms.
                                if (timeStep.compareTo("0") == 0)
                                    setSelection(sTimeStep, 0);
                                if (timeStep.compareTo("1") == 0)
                                    setSelection(sTimeStep, 1);
                                if (timeStep.compareTo("2") == 0)
                                    setSelection(sTimeStep, 2);
                                if (timeStep.compareTo("3") == 0)
                                    setSelection(sTimeStep, 3);
                                if (timeStep.compareTo("4") == 0)
                                    setSelection(sTimeStep, 4);
                                if (timeStep.compareTo("5") == 0)
                                    setSelection(sTimeStep, 5);

                            }

                            int positionNoiseMargin = res.indexOf(noiseCode);
                            if (positionNoiseMargin > 0) {
                                String noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 6);
                                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                                    noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 5);
                                }
                                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                                    noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 4);
                                }
                                // The margin arrives in tenths of a dB. From "5" upward the index
                                // is the value divided by 5, so "35" selects index 7, "3.5dB". "1"
                                // is the one exception and selects "0.1dB" at index 0.
                                if (noiseMargin.compareTo("1") == 0)
                                    setSelection(sNoise, 0);
                                if (noiseMargin.compareTo("5") == 0)
                                    setSelection(sNoise, 1);
                                if (noiseMargin.compareTo("10") == 0)
                                    setSelection(sNoise, 2);
                                if (noiseMargin.compareTo("15") == 0)
                                    setSelection(sNoise, 3);
                                if (noiseMargin.compareTo("20") == 0)
                                    setSelection(sNoise, 4);
                                if (noiseMargin.compareTo("25") == 0)
                                    setSelection(sNoise, 5);
                                if (noiseMargin.compareTo("30") == 0)
                                    setSelection(sNoise, 6);
                                if (noiseMargin.compareTo("35") == 0)
                                    setSelection(sNoise, 7);
                                if (noiseMargin.compareTo("40") == 0)
                                    setSelection(sNoise, 8);
                                if (noiseMargin.compareTo("45") == 0)
                                    setSelection(sNoise, 9);
                                if (noiseMargin.compareTo("50") == 0)
                                    setSelection(sNoise, 10);
                                if (noiseMargin.compareTo("55") == 0)
                                    setSelection(sNoise, 11);
                                if (noiseMargin.compareTo("60") == 0)
                                    setSelection(sNoise, 12);
                                if (noiseMargin.compareTo("65") == 0)
                                    setSelection(sNoise, 13);
                                if (noiseMargin.compareTo("70") == 0)
                                    setSelection(sNoise, 14);
                                if (noiseMargin.compareTo("75") == 0)
                                    setSelection(sNoise, 15);
                                if (noiseMargin.compareTo("80") == 0)
                                    setSelection(sNoise, 16);
                                if (noiseMargin.compareTo("85") == 0)
                                    setSelection(sNoise, 17);
                                if (noiseMargin.compareTo("90") == 0)
                                    setSelection(sNoise, 18);
                                if (noiseMargin.compareTo("95") == 0)
                                    setSelection(sNoise, 19);
                                if (noiseMargin.compareTo("100") == 0)
                                    setSelection(sNoise, 20);
                                if (noiseMargin.compareTo("105") == 0)
                                    setSelection(sNoise, 21);
                                if (noiseMargin.compareTo("110") == 0)
                                    setSelection(sNoise, 22);
                                if (noiseMargin.compareTo("115") == 0)
                                    setSelection(sNoise, 23);
                                if (noiseMargin.compareTo("120") == 0)
                                    setSelection(sNoise, 24);
                                if (noiseMargin.compareTo("125") == 0)
                                    setSelection(sNoise, 25);
                                if (noiseMargin.compareTo("130") == 0)
                                    setSelection(sNoise, 26);
                                if (noiseMargin.compareTo("135") == 0)
                                    setSelection(sNoise, 27);
                                if (noiseMargin.compareTo("140") == 0)
                                    setSelection(sNoise, 28);
                                if (noiseMargin.compareTo("145") == 0)
                                    setSelection(sNoise, 29);
                                if (noiseMargin.compareTo("150") == 0)
                                    setSelection(sNoise, 30);
                                if (noiseMargin.compareTo("155") == 0)
                                    setSelection(sNoise, 31);
                                if (noiseMargin.compareTo("160") == 0)
                                    setSelection(sNoise, 32);
                                if (noiseMargin.compareTo("165") == 0)
                                    setSelection(sNoise, 33);
                                if (noiseMargin.compareTo("170") == 0)
                                    setSelection(sNoise, 34);
                                if (noiseMargin.compareTo("175") == 0)
                                    setSelection(sNoise, 35);
                                if (noiseMargin.compareTo("180") == 0)
                                    setSelection(sNoise, 36);
                                if (noiseMargin.compareTo("185") == 0)
                                    setSelection(sNoise, 37);
                                if (noiseMargin.compareTo("190") == 0)
                                    setSelection(sNoise, 38);
                                if (noiseMargin.compareTo("195") == 0)
                                    setSelection(sNoise, 39);
                                if (noiseMargin.compareTo("200") == 0)
                                    setSelection(sNoise, 40);

                            }

                            int positionLevelRes = res.indexOf(levelCode);
                            if (positionLevelRes > 0) {
                                String levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 6);
                                if (levelRes.contains(",") || levelRes.contains(";")) {
                                    levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 5);
                                }
                                if (levelRes.contains(",") || levelRes.contains(";")) {
                                    levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 4);
                                }
                                // The level arrives in whole dB and the index is the value minus
                                // 70, so "94" selects index 24, "94dB". A value outside 70..136
                                // leaves the selection unchanged.
                                if (levelRes.compareTo("70") == 0)
                                    setSelection(sLevel, 0);
                                if (levelRes.compareTo("71") == 0)
                                    setSelection(sLevel, 1);
                                if (levelRes.compareTo("72") == 0)
                                    setSelection(sLevel, 2);
                                if (levelRes.compareTo("73") == 0)
                                    setSelection(sLevel, 3);
                                if (levelRes.compareTo("74") == 0)
                                    setSelection(sLevel, 4);
                                if (levelRes.compareTo("75") == 0)
                                    setSelection(sLevel, 5);
                                if (levelRes.compareTo("76") == 0)
                                    setSelection(sLevel, 6);
                                if (levelRes.compareTo("77") == 0)
                                    setSelection(sLevel, 7);
                                if (levelRes.compareTo("78") == 0)
                                    setSelection(sLevel, 8);
                                if (levelRes.compareTo("79") == 0)
                                    setSelection(sLevel, 9);
                                if (levelRes.compareTo("80") == 0)
                                    setSelection(sLevel, 10);
                                if (levelRes.compareTo("81") == 0)
                                    setSelection(sLevel, 11);
                                if (levelRes.compareTo("82") == 0)
                                    setSelection(sLevel, 12);
                                if (levelRes.compareTo("83") == 0)
                                    setSelection(sLevel, 13);
                                if (levelRes.compareTo("84") == 0)
                                    setSelection(sLevel, 14);
                                if (levelRes.compareTo("85") == 0)
                                    setSelection(sLevel, 15);
                                if (levelRes.compareTo("86") == 0)
                                    setSelection(sLevel, 16);
                                if (levelRes.compareTo("87") == 0)
                                    setSelection(sLevel, 17);
                                if (levelRes.compareTo("88") == 0)
                                    setSelection(sLevel, 18);
                                if (levelRes.compareTo("89") == 0)
                                    setSelection(sLevel, 19);
                                if (levelRes.compareTo("90") == 0)
                                    setSelection(sLevel, 20);
                                if (levelRes.compareTo("91") == 0)
                                    setSelection(sLevel, 21);
                                if (levelRes.compareTo("92") == 0)
                                    setSelection(sLevel, 22);
                                if (levelRes.compareTo("93") == 0)
                                    setSelection(sLevel, 23);
                                if (levelRes.compareTo("94") == 0)
                                    setSelection(sLevel, 24);
                                if (levelRes.compareTo("95") == 0)
                                    setSelection(sLevel, 25);
                                if (levelRes.compareTo("96") == 0)
                                    setSelection(sLevel, 26);
                                if (levelRes.compareTo("97") == 0)
                                    setSelection(sLevel, 27);
                                if (levelRes.compareTo("98") == 0)
                                    setSelection(sLevel, 28);
                                if (levelRes.compareTo("99") == 0)
                                    setSelection(sLevel, 29);
                                if (levelRes.compareTo("100") == 0)
                                    setSelection(sLevel, 30);
                                if (levelRes.compareTo("101") == 0)
                                    setSelection(sLevel, 31);
                                if (levelRes.compareTo("102") == 0)
                                    setSelection(sLevel, 32);
                                if (levelRes.compareTo("103") == 0)
                                    setSelection(sLevel, 33);
                                if (levelRes.compareTo("104") == 0)
                                    setSelection(sLevel, 34);
                                if (levelRes.compareTo("105") == 0)
                                    setSelection(sLevel, 35);
                                if (levelRes.compareTo("106") == 0)
                                    setSelection(sLevel, 36);
                                if (levelRes.compareTo("107") == 0)
                                    setSelection(sLevel, 37);
                                if (levelRes.compareTo("108") == 0)
                                    setSelection(sLevel, 38);
                                if (levelRes.compareTo("109") == 0)
                                    setSelection(sLevel, 39);
                                if (levelRes.compareTo("110") == 0)
                                    setSelection(sLevel, 40);
                                if (levelRes.compareTo("111") == 0)
                                    setSelection(sLevel, 41);
                                if (levelRes.compareTo("112") == 0)
                                    setSelection(sLevel, 42);
                                if (levelRes.compareTo("113") == 0)
                                    setSelection(sLevel, 43);
                                if (levelRes.compareTo("114") == 0)
                                    setSelection(sLevel, 44);
                                if (levelRes.compareTo("115") == 0)
                                    setSelection(sLevel, 45);
                                if (levelRes.compareTo("116") == 0)
                                    setSelection(sLevel, 46);
                                if (levelRes.compareTo("117") == 0)
                                    setSelection(sLevel, 47);
                                if (levelRes.compareTo("118") == 0)
                                    setSelection(sLevel, 48);
                                if (levelRes.compareTo("119") == 0)
                                    setSelection(sLevel, 49);
                                if (levelRes.compareTo("120") == 0)
                                    setSelection(sLevel, 50);
                                if (levelRes.compareTo("121") == 0)
                                    setSelection(sLevel, 51);
                                if (levelRes.compareTo("122") == 0)
                                    setSelection(sLevel, 52);
                                if (levelRes.compareTo("123") == 0)
                                    setSelection(sLevel, 53);
                                if (levelRes.compareTo("124") == 0)
                                    setSelection(sLevel, 54);
                                if (levelRes.compareTo("125") == 0)
                                    setSelection(sLevel, 55);
                                if (levelRes.compareTo("126") == 0)
                                    setSelection(sLevel, 56);
                                if (levelRes.compareTo("127") == 0)
                                    setSelection(sLevel, 57);
                                if (levelRes.compareTo("128") == 0)
                                    setSelection(sLevel, 58);
                                if (levelRes.compareTo("129") == 0)
                                    setSelection(sLevel, 59);
                                if (levelRes.compareTo("130") == 0)
                                    setSelection(sLevel, 60);
                                if (levelRes.compareTo("131") == 0)
                                    setSelection(sLevel, 61);
                                if (levelRes.compareTo("132") == 0)
                                    setSelection(sLevel, 62);
                                if (levelRes.compareTo("133") == 0)
                                    setSelection(sLevel, 63);
                                if (levelRes.compareTo("134") == 0)
                                    setSelection(sLevel, 64);
                                if (levelRes.compareTo("135") == 0)
                                    setSelection(sLevel, 65);
                                if (levelRes.compareTo("136") == 0)
                                    setSelection(sLevel, 66);

                            }

                            // This listener is registered only in the device branch and only after
                            // the reply has been applied. From then on, choosing Auto disables the
                            // time step and shows the hint, and choosing a fixed length enables it
                            // again. The match compares against Labels.Auto, the same string put
                            // into the recording list.
                            sRecording.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if (parent.getItemAtPosition(position).toString().compareTo(Labels.Auto) == 0) {
                                        hTextTimeStep.setVisibility(View.VISIBLE);
                                        sTimeStep.setEnabled(false);
                                    } else {
                                        sTimeStep.setEnabled(true);
                                        hTextTimeStep.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            // A stored reply is parsed the same way as the device reply. Each spinner is disabled
            // once its value is applied, so the saved settings are shown read-only. Here "0," also
            // selects Auto at index 0.
            int positionMethod = howMeasuring.indexOf(methodCode);
            if (positionMethod > 0) {
                String method = howMeasuring.substring(positionMethod + 3, positionMethod + 4);
                if (method.compareTo("1") == 0)
                    setSelection(sMethod, 0);
                if (method.compareTo("2") == 0)
                    setSelection(sMethod, 1);

            }

            sMethod.setEnabled(false);
            int positionRecording = howMeasuring.indexOf(recordingCode);
            if (positionRecording > 0) {
                String recording = howMeasuring.substring(positionRecording + 3, positionRecording + 5);
                if (recording.compareTo("0,") == 0)
                    setSelection(sRecording, 0);
                if (recording.compareTo("1,") == 0)
                    setSelection(sRecording, 1);
                if (recording.compareTo("2,") == 0)
                    setSelection(sRecording, 2);
                if (recording.compareTo("3,") == 0)
                    setSelection(sRecording, 3);
                if (recording.compareTo("4,") == 0)
                    setSelection(sRecording, 4);
                if (recording.compareTo("5,") == 0)
                    setSelection(sRecording, 5);
                if (recording.compareTo("6,") == 0)
                    setSelection(sRecording, 6);
                if (recording.compareTo("7,") == 0)
                    setSelection(sRecording, 7);
                if (recording.compareTo("8,") == 0)
                    setSelection(sRecording, 8);
                if (recording.compareTo("9,") == 0)
                    setSelection(sRecording, 9);
                if (recording.compareTo("10") == 0)
                    setSelection(sRecording, 10);
                if (recording.compareTo("11") == 0)
                    setSelection(sRecording, 11);
                if (recording.compareTo("12") == 0)
                    setSelection(sRecording, 12);
                if (recording.compareTo("13") == 0)
                    setSelection(sRecording, 13);
                if (recording.compareTo("14") == 0)
                    setSelection(sRecording, 14);
                if (recording.compareTo("15") == 0)
                    setSelection(sRecording, 15);
                if (recording.compareTo("16") == 0)
                    setSelection(sRecording, 16);
                if (recording.compareTo("17") == 0)
                    setSelection(sRecording, 17);
                if (recording.compareTo("18") == 0)
                    setSelection(sRecording, 18);
                if (recording.compareTo("19") == 0)
                    setSelection(sRecording, 19);
                if (recording.compareTo("20") == 0)
                    setSelection(sRecording, 20);
                // Only the hint visibility depends on Auto here. The time step spinner is disabled
                // further down in every case.
                if (recording.compareTo("0,") == 0) {
                    hTextTimeStep.setVisibility(View.VISIBLE);

                } else {

                    hTextTimeStep.setVisibility(View.INVISIBLE);
                }
            }
            sRecording.setEnabled(false);

            int positionNoiseMargin = howMeasuring.indexOf(noiseCode);
            if (positionNoiseMargin > 0) {
                // The same three-to-one trimming as in the device branch applies here.
                String noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 6);
                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                    noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 5);
                }
                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                    noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 4);
                }
                if (noiseMargin.compareTo("1") == 0)
                    setSelection(sNoise, 0);
                if (noiseMargin.compareTo("5") == 0)
                    setSelection(sNoise, 1);
                if (noiseMargin.compareTo("10") == 0)
                    setSelection(sNoise, 2);
                if (noiseMargin.compareTo("15") == 0)
                    setSelection(sNoise, 3);
                if (noiseMargin.compareTo("20") == 0)
                    setSelection(sNoise, 4);
                if (noiseMargin.compareTo("25") == 0)
                    setSelection(sNoise, 5);
                if (noiseMargin.compareTo("30") == 0)
                    setSelection(sNoise, 6);
                if (noiseMargin.compareTo("35") == 0)
                    setSelection(sNoise, 7);
                if (noiseMargin.compareTo("40") == 0)
                    setSelection(sNoise, 8);
                if (noiseMargin.compareTo("45") == 0)
                    setSelection(sNoise, 9);
                if (noiseMargin.compareTo("50") == 0)
                    setSelection(sNoise, 10);
                if (noiseMargin.compareTo("55") == 0)
                    setSelection(sNoise, 11);
                if (noiseMargin.compareTo("60") == 0)
                    setSelection(sNoise, 12);
                if (noiseMargin.compareTo("65") == 0)
                    setSelection(sNoise, 13);
                if (noiseMargin.compareTo("70") == 0)
                    setSelection(sNoise, 14);
                if (noiseMargin.compareTo("75") == 0)
                    setSelection(sNoise, 15);
                if (noiseMargin.compareTo("80") == 0)
                    setSelection(sNoise, 16);
                if (noiseMargin.compareTo("85") == 0)
                    setSelection(sNoise, 17);
                if (noiseMargin.compareTo("90") == 0)
                    setSelection(sNoise, 18);
                if (noiseMargin.compareTo("95") == 0)
                    setSelection(sNoise, 19);
                if (noiseMargin.compareTo("100") == 0)
                    setSelection(sNoise, 20);
                if (noiseMargin.compareTo("105") == 0)
                    setSelection(sNoise, 21);
                if (noiseMargin.compareTo("110") == 0)
                    setSelection(sNoise, 22);
                if (noiseMargin.compareTo("115") == 0)
                    setSelection(sNoise, 23);
                if (noiseMargin.compareTo("120") == 0)
                    setSelection(sNoise, 24);
                if (noiseMargin.compareTo("125") == 0)
                    setSelection(sNoise, 25);
                if (noiseMargin.compareTo("130") == 0)
                    setSelection(sNoise, 26);
                if (noiseMargin.compareTo("135") == 0)
                    setSelection(sNoise, 27);
                if (noiseMargin.compareTo("140") == 0)
                    setSelection(sNoise, 28);
                if (noiseMargin.compareTo("145") == 0)
                    setSelection(sNoise, 29);
                if (noiseMargin.compareTo("150") == 0)
                    setSelection(sNoise, 30);
                if (noiseMargin.compareTo("155") == 0)
                    setSelection(sNoise, 31);
                if (noiseMargin.compareTo("160") == 0)
                    setSelection(sNoise, 32);
                if (noiseMargin.compareTo("165") == 0)
                    setSelection(sNoise, 33);
                if (noiseMargin.compareTo("170") == 0)
                    setSelection(sNoise, 34);
                if (noiseMargin.compareTo("175") == 0)
                    setSelection(sNoise, 35);
                if (noiseMargin.compareTo("180") == 0)
                    setSelection(sNoise, 36);
                if (noiseMargin.compareTo("185") == 0)
                    setSelection(sNoise, 37);
                if (noiseMargin.compareTo("190") == 0)
                    setSelection(sNoise, 38);
                if (noiseMargin.compareTo("195") == 0)
                    setSelection(sNoise, 39);
                if (noiseMargin.compareTo("200") == 0)
                    setSelection(sNoise, 40);

            }
            sNoise.setEnabled(false);
            int positionTimeStep = howMeasuring.indexOf(timeStepCode);
            if (positionTimeStep > 0) {
                // The same trimming applies; the value again equals the spinner index.
                String timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 6);
                if (timeStep.contains(",") || timeStep.contains(";")) {
                    timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 5);
                }
                if (timeStep.contains(",") || timeStep.contains(";")) {
                    timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 4);
                }
                if (timeStep.compareTo("0") == 0)
                    setSelection(sTimeStep, 0);
                if (timeStep.compareTo("1") == 0)
                    setSelection(sTimeStep, 1);
                if (timeStep.compareTo("2") == 0)
                    setSelection(sTimeStep, 2);
                if (timeStep.compareTo("3") == 0)
                    setSelection(sTimeStep, 3);
                if (timeStep.compareTo("4") == 0)
                    setSelection(sTimeStep, 4);
                if (timeStep.compareTo("5") == 0)
                    setSelection(sTimeStep, 5);

            }
            sTimeStep.setEnabled(false);

            int positionLevelRes = howMeasuring.indexOf(levelCode);
            if (positionLevelRes > 0) {
                // The same trimming applies; the index is again the level minus 70.
                String levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 6);
                if (levelRes.contains(",") || levelRes.contains(";")) {
                    levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 5);
                }
                if (levelRes.contains(",") || levelRes.contains(";")) {
                    levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 4);
                }
                if (levelRes.compareTo("70") == 0)
                    setSelection(sLevel, 0);
                if (levelRes.compareTo("71") == 0)
                    setSelection(sLevel, 1);
                if (levelRes.compareTo("72") == 0)
                    setSelection(sLevel, 2);
                if (levelRes.compareTo("73") == 0)
                    setSelection(sLevel, 3);
                if (levelRes.compareTo("74") == 0)
                    setSelection(sLevel, 4);
                if (levelRes.compareTo("75") == 0)
                    setSelection(sLevel, 5);
                if (levelRes.compareTo("76") == 0)
                    setSelection(sLevel, 6);
                if (levelRes.compareTo("77") == 0)
                    setSelection(sLevel, 7);
                if (levelRes.compareTo("78") == 0)
                    setSelection(sLevel, 8);
                if (levelRes.compareTo("79") == 0)
                    setSelection(sLevel, 9);
                if (levelRes.compareTo("80") == 0)
                    setSelection(sLevel, 10);
                if (levelRes.compareTo("81") == 0)
                    setSelection(sLevel, 11);
                if (levelRes.compareTo("82") == 0)
                    setSelection(sLevel, 12);
                if (levelRes.compareTo("83") == 0)
                    setSelection(sLevel, 13);
                if (levelRes.compareTo("84") == 0)
                    setSelection(sLevel, 14);
                if (levelRes.compareTo("85") == 0)
                    setSelection(sLevel, 15);
                if (levelRes.compareTo("86") == 0)
                    setSelection(sLevel, 16);
                if (levelRes.compareTo("87") == 0)
                    setSelection(sLevel, 17);
                if (levelRes.compareTo("88") == 0)
                    setSelection(sLevel, 18);
                if (levelRes.compareTo("89") == 0)
                    setSelection(sLevel, 19);
                if (levelRes.compareTo("90") == 0)
                    setSelection(sLevel, 20);
                if (levelRes.compareTo("91") == 0)
                    setSelection(sLevel, 21);
                if (levelRes.compareTo("92") == 0)
                    setSelection(sLevel, 22);
                if (levelRes.compareTo("93") == 0)
                    setSelection(sLevel, 23);
                if (levelRes.compareTo("94") == 0)
                    setSelection(sLevel, 24);
                if (levelRes.compareTo("95") == 0)
                    setSelection(sLevel, 25);
                if (levelRes.compareTo("96") == 0)
                    setSelection(sLevel, 26);
                if (levelRes.compareTo("97") == 0)
                    setSelection(sLevel, 27);
                if (levelRes.compareTo("98") == 0)
                    setSelection(sLevel, 28);
                if (levelRes.compareTo("99") == 0)
                    setSelection(sLevel, 29);
                if (levelRes.compareTo("100") == 0)
                    setSelection(sLevel, 30);
                if (levelRes.compareTo("101") == 0)
                    setSelection(sLevel, 31);
                if (levelRes.compareTo("102") == 0)
                    setSelection(sLevel, 32);
                if (levelRes.compareTo("103") == 0)
                    setSelection(sLevel, 33);
                if (levelRes.compareTo("104") == 0)
                    setSelection(sLevel, 34);
                if (levelRes.compareTo("105") == 0)
                    setSelection(sLevel, 35);
                if (levelRes.compareTo("106") == 0)
                    setSelection(sLevel, 36);
                if (levelRes.compareTo("107") == 0)
                    setSelection(sLevel, 37);
                if (levelRes.compareTo("108") == 0)
                    setSelection(sLevel, 38);
                if (levelRes.compareTo("109") == 0)
                    setSelection(sLevel, 39);
                if (levelRes.compareTo("110") == 0)
                    setSelection(sLevel, 40);
                if (levelRes.compareTo("111") == 0)
                    setSelection(sLevel, 41);
                if (levelRes.compareTo("112") == 0)
                    setSelection(sLevel, 42);
                if (levelRes.compareTo("113") == 0)
                    setSelection(sLevel, 43);
                if (levelRes.compareTo("114") == 0)
                    setSelection(sLevel, 44);
                if (levelRes.compareTo("115") == 0)
                    setSelection(sLevel, 45);
                if (levelRes.compareTo("116") == 0)
                    setSelection(sLevel, 46);
                if (levelRes.compareTo("117") == 0)
                    setSelection(sLevel, 47);
                if (levelRes.compareTo("118") == 0)
                    setSelection(sLevel, 48);
                if (levelRes.compareTo("119") == 0)
                    setSelection(sLevel, 49);
                if (levelRes.compareTo("120") == 0)
                    setSelection(sLevel, 50);
                if (levelRes.compareTo("121") == 0)
                    setSelection(sLevel, 51);
                if (levelRes.compareTo("122") == 0)
                    setSelection(sLevel, 52);
                if (levelRes.compareTo("123") == 0)
                    setSelection(sLevel, 53);
                if (levelRes.compareTo("124") == 0)
                    setSelection(sLevel, 54);
                if (levelRes.compareTo("125") == 0)
                    setSelection(sLevel, 55);
                if (levelRes.compareTo("126") == 0)
                    setSelection(sLevel, 56);
                if (levelRes.compareTo("127") == 0)
                    setSelection(sLevel, 57);
                if (levelRes.compareTo("128") == 0)
                    setSelection(sLevel, 58);
                if (levelRes.compareTo("129") == 0)
                    setSelection(sLevel, 59);
                if (levelRes.compareTo("130") == 0)
                    setSelection(sLevel, 60);
                if (levelRes.compareTo("131") == 0)
                    setSelection(sLevel, 61);
                if (levelRes.compareTo("132") == 0)
                    setSelection(sLevel, 62);
                if (levelRes.compareTo("133") == 0)
                    setSelection(sLevel, 63);
                if (levelRes.compareTo("134") == 0)
                    setSelection(sLevel, 64);
                if (levelRes.compareTo("135") == 0)
                    setSelection(sLevel, 65);
                if (levelRes.compareTo("136") == 0)
                    setSelection(sLevel, 66);

            }
            sLevel.setEnabled(false);
        }

        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971
                ) {
            textFilterRes = "FF";
        } else {
            textFilterRes = "MC";
        }
        // This check runs after the 973/975/971 test so that type 977 replaces the "MC" code
        // chosen above. Moving it earlier would let that test overwrite it.
        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
            textFilterRes = "FC";
        }

        // The filter code is queried on its own with "#7,", for example "#7,MC;" for any type
        // other than 973, 975, 971 and 977.
        if (diffuseField == null) {
            final String filterCode = textFilterRes;
            final Spinner filterSpinner = sFilter;
            aManager.AddCommand("#7," + textFilterRes + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String res) {

                            int position = res.indexOf(filterCode);
                            // With the code at position p, "MC" and "FC" read the character at
                            // p+2, or p+3 when p+2 is a comma. For "FF" everything moves one place
                            // on: the read is at p+3, or p+4 after a comma.
                            if (position > 0) {
                                if (filterCode.compareTo("FF") == 0)
                                    position = position + 1;
                                String value = res.substring(position + 2, position + 3);
                                if (value.compareTo(",") == 0)
                                    value = res.substring(position + 3, position + 4);
                                // "2" selects On and any other character selects Off, for type 977
                                // and for all other types alike.
                                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                                    if (value.compareTo("2") == 0)
                                        setSelection(filterSpinner, 1);
                                    else
                                        setSelection(filterSpinner, 0);
                                } else {
                                    if (value.compareTo("2") == 0)
                                        setSelection(filterSpinner, 1);
                                    else
                                        setSelection(filterSpinner, 0);
                                }
                            }

                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            int position = 0;
            if (diffuseField != null)
                position = diffuseField.indexOf(textFilterRes);
            if (position > 0) {
                String value = diffuseField.substring(position + 2, position + 3);
                if (value.compareTo(",") == 0)
                    value = diffuseField.substring(position + 3, position + 4);
                // With a stored reply, every type shows On for "2". Any other character shows
                // Off.
                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                    if (value.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                } else {
                    if (value.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                }
            }
            sFilter.setEnabled(false);
        }

        // This is final so the anonymous callback can capture it. It is the same key that is
        // searched for in a stored windscreen reply.
        final String wd = "WD";
        // Whether the windscreen is asked from the device depends on howMeasuring, not on
        // windscreen. With a stored howMeasuring and a null windscreen, no selection is made, but
        // the spinner is still disabled.
        if (howMeasuring == null) {
            final Spinner windscreenSpinner = sWindscreen;
            aManager.AddCommand("#7," + wd + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String windscreen) {

                            int positionWbscreen = windscreen.indexOf(wd);
                            if (positionWbscreen > 0) {
                                // The layout is the same as for the filter: with "WD" at p, the
                                // digit is at p+2, or p+3 when p+2 is a comma. "0" selects Off and
                                // "1" selects On; any other character keeps the current selection.
                                String value = windscreen.substring(positionWbscreen + 2, positionWbscreen + 3);
                                if (value.compareTo(",") == 0)
                                    value = windscreen.substring(positionWbscreen + 3, positionWbscreen + 4);
                                if (value.compareTo("0") == 0)
                                    setSelection(windscreenSpinner, 0);
                                if (value.compareTo("1") == 0)
                                    setSelection(windscreenSpinner, 1);
                            }


                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            // Starting at 0 makes a null windscreen reply count as not found, because parsing
            // needs a position above 0.
            int positionWbscreen = 0;
            if (windscreen != null)
                positionWbscreen = windscreen.indexOf("WD");
            if (positionWbscreen > 0) {
                String value = windscreen.substring(positionWbscreen + 2, positionWbscreen + 3);
                if (value.compareTo(",") == 0)
                    value = windscreen.substring(positionWbscreen + 3, positionWbscreen + 4);
                if (value.compareTo("0") == 0)
                    setSelection(sWindscreen, 0);
                if (value.compareTo("1") == 0)
                    setSelection(sWindscreen, 1);
            }
            sWindscreen.setEnabled(false);

        }


    }

    /**
     * Removes the selected row from the project first, then reopens the window for the current
     * type so it shows the updated results. Calibration and MultiConnenct have no branch, so for
     * them the row is removed and no window is reopened.
     */
    private void _delete(final Project p) {
        p.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
        if (mSLType == SoundLevelType.Source) {
            aManager.GetStartActivity().OpenSourceSoundLevelWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Receiving) {
            aManager.GetStartActivity().OpenReceivingSoundLevelWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Background) {
            aManager.GetStartActivity().OpenBackgroundSoundLevelWindow(p.GetGuid());
        } else if (mSLType == SoundLevelType.ReverberationTime) {
            aManager.GetStartActivity().OpenRT60Window(p.GetGuid());
        } else if (mSLType == SoundLevelType.ContributionImpactSource) {
            aManager.GetStartActivity().OpenContributionImpactSourceWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
            aManager.GetStartActivity().OpenContributionAirbornSourceWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
            aManager.GetStartActivity().OpenContributionAirbornReceivingWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Stipa) {
            // For Stipa the instrument is also told to drop the row at this position and row, and
            // the STIPA window reopens only once the reply arrives.
            aManager.StartWaiting();
            aManager.AddCommand("#2,STI,DM," + this.mPositionIndex + "," + this.activeRow + ";", new IStringResult() {
                @Override
                public void Loaded(String data) {
                    // The reply callback may run off the UI thread, and opening a window must
                    // happen on it.
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aManager.StopWaiting();
                            aManager.GetStartActivity().OpenSTIPAWindow(p.GetGuid(), mPositionIndex, mStipaIndex);
                        }
                    });
                }

                @Override
                public void Warning(String message) {
                }
            }, 5000);
        } else if (mSLType == SoundLevelType.Distortion) {
            aManager.GetStartActivity().OpenDistortionWindow(p.GetGuid(), mPositionIndex);
        }
    }

    /**
     * A negative activeRow means no row is selected, so nothing is asked or deleted.
     */
    private void delete(final Project p) {
        if (this.activeRow >= 0) {
            // The row is shown 1-based, so activeRow 0 appears as record 1.
            new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(Labels.AreYouSureYouWantToDeleteRecord + " " + (this.activeRow + 1)).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _delete(p);
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    private void record(final Project p) {
        // Asks for confirmation only when the checkConfirmOnStart parameter is set; otherwise the
        // measurement starts at once.
        if (aManager.GetStartActivity().myParameters.checkConfirmOnStart) {
            new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(Labels.AreYouSureYouWantToStartMeasurement).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    record_(p);
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            record_(p);
        }
    }

	/**
	 * This reads the seven setup spinners and queues three commands for the first unit: the setup
	 * text, the filter and the windscreen. When multiconnected, it queues the same three for the
	 * second unit. Each command is recorded in aManager.Setup, and the setup is saved at the end.
	 */
	private void applySettingsRT(View parrentView, String name){

		Spinner spinerMethod1 					= (Spinner) parrentView.findViewById(R.id.spinerMethod);
		Spinner spinerRecording1 				= (Spinner) parrentView.findViewById(R.id.spinerRecording);
		Spinner spinerTimeStep1 				= (Spinner) parrentView.findViewById(R.id.spinerTimeStep);
		Spinner spinerNoise1 					= (Spinner) parrentView.findViewById(R.id.spinerNoise);
		Spinner spinerLevel1 					= (Spinner) parrentView.findViewById(R.id.spinerLevel);
		Spinner spinerFilter1 					= (Spinner) parrentView.findViewById(R.id.spinerFilter);
		Spinner spinerWindscreen1 				= (Spinner) parrentView.findViewById(R.id.spinerWindscreen);

		String methodCommand1					="CX";
		String recordingCommand1				="DC";
		String timeStepCommand1					="DE";
		String noiseCommand1					="CW";
		String levelCommand1					="CE";
		String reverberationTypeCommand1		="DD";

		// unit types 973, 975 and 971 use their own setup codes
		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
				|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
				|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				) {

			methodCommand1							="VA";
			recordingCommand1						="VB";
			levelCommand1							="GI";
			noiseCommand1							="VF";
			reverberationTypeCommand1				="VG";
			timeStepCommand1						="VC";
		}

		// With positions method 0, time step 2, recording 3, noise 3 and level 10 on a
		// ReverberationTime_1 task, the full command is "#S,CX:1,DD:1,DE:2,DC:3,CW:15,CE:80;". A
		// position outside a field's range adds nothing, which leaves that field empty after its
		// ":".
		String command1="#S,"+methodCommand1+":";

		if(spinerMethod1.getSelectedItemPosition()==0){command1=command1+"1";isImpulseMethod=false;}
		if(spinerMethod1.getSelectedItemPosition()==1){command1=command1+"2";isImpulseMethod=true;}

		command1=command1+","+reverberationTypeCommand1+":";

		// Type 1 is sent only on an exact match with the ReverberationTime_1 full name. Any other
		// name gives 2, and a null name throws from compareTo.
		if(Project.TaskType.ReverberationTime_1.GetFullName().compareTo(name)==0){command1=command1+"1";}
		else{command1=command1+"2";}

		command1=command1+","+timeStepCommand1+":";
		// The time step position is sent unchanged, from 0 to 5.
		if(spinerTimeStep1.getSelectedItemPosition()==0){command1=command1+"0";}
		if(spinerTimeStep1.getSelectedItemPosition()==1){command1=command1+"1";}
		if(spinerTimeStep1.getSelectedItemPosition()==2){command1=command1+"2";}
		if(spinerTimeStep1.getSelectedItemPosition()==3){command1=command1+"3";}
		if(spinerTimeStep1.getSelectedItemPosition()==4){command1=command1+"4";}
		if(spinerTimeStep1.getSelectedItemPosition()==5){command1=command1+"5";}

		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979 || (aManager.IsMulticonnected() == true && aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)))
			if (spinerTimeStep1.getSelectedItemPosition() == 0) {
				aManager.ShowDialog(Labels.RestrictionTimeStepFor979);
				return;
			}

		command1=command1+","+recordingCommand1+":";
		// The recording position is sent unchanged, from 0 to 20.
		if(spinerRecording1.getSelectedItemPosition()==0){command1=command1+"0";}
		if(spinerRecording1.getSelectedItemPosition()==1){command1=command1+"1";}
		if(spinerRecording1.getSelectedItemPosition()==2){command1=command1+"2";}
		if(spinerRecording1.getSelectedItemPosition()==3){command1=command1+"3";}
		if(spinerRecording1.getSelectedItemPosition()==4){command1=command1+"4";}
		if(spinerRecording1.getSelectedItemPosition()==5){command1=command1+"5";}
		if(spinerRecording1.getSelectedItemPosition()==6){command1=command1+"6";}
		if(spinerRecording1.getSelectedItemPosition()==7){command1=command1+"7";}
		if(spinerRecording1.getSelectedItemPosition()==8){command1=command1+"8";}
		if(spinerRecording1.getSelectedItemPosition()==9){command1=command1+"9";}
		if(spinerRecording1.getSelectedItemPosition()==10){command1=command1+"10";}
		if(spinerRecording1.getSelectedItemPosition()==11){command1=command1+"11";}
		if(spinerRecording1.getSelectedItemPosition()==12){command1=command1+"12";}
		if(spinerRecording1.getSelectedItemPosition()==13){command1=command1+"13";}
		if(spinerRecording1.getSelectedItemPosition()==14){command1=command1+"14";}
		if(spinerRecording1.getSelectedItemPosition()==15){command1=command1+"15";}
		if(spinerRecording1.getSelectedItemPosition()==16){command1=command1+"16";}
		if(spinerRecording1.getSelectedItemPosition()==17){command1=command1+"17";}
		if(spinerRecording1.getSelectedItemPosition()==18){command1=command1+"18";}
		if(spinerRecording1.getSelectedItemPosition()==19){command1=command1+"19";}
		if(spinerRecording1.getSelectedItemPosition()==20){command1=command1+"20";}

		// The same 979 rule applies to recording position 0. Because no command has been queued
		// yet, a rejected setup leaves both units untouched.
		if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 979 || (aManager.IsMulticonnected() == true && aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 979)))
			if (spinerRecording1.getSelectedItemPosition() == 0) {
				aManager.ShowDialog(Labels.RestrictionRecordingTimeFor979);
				return;
			}

		command1=command1+","+noiseCommand1+":";
		// Position 0 sends 1, and every other position p sends 5 * p. For example, position 3
		// sends 15 and position 40 sends 200.
		if(spinerNoise1.getSelectedItemPosition()==0){command1=command1+"1";}
		if(spinerNoise1.getSelectedItemPosition()==1){command1=command1+"5";}
		if(spinerNoise1.getSelectedItemPosition()==2){command1=command1+"10";}
		if(spinerNoise1.getSelectedItemPosition()==3){command1=command1+"15";}
		if(spinerNoise1.getSelectedItemPosition()==4){command1=command1+"20";}
		if(spinerNoise1.getSelectedItemPosition()==5){command1=command1+"25";}
		if(spinerNoise1.getSelectedItemPosition()==6){command1=command1+"30";}
		if(spinerNoise1.getSelectedItemPosition()==7){command1=command1+"35";}
		if(spinerNoise1.getSelectedItemPosition()==8){command1=command1+"40";}
		if(spinerNoise1.getSelectedItemPosition()==9){command1=command1+"45";}
		if(spinerNoise1.getSelectedItemPosition()==10){command1=command1+"50";}
		if(spinerNoise1.getSelectedItemPosition()==11){command1=command1+"55";}
		if(spinerNoise1.getSelectedItemPosition()==12){command1=command1+"60";}
		if(spinerNoise1.getSelectedItemPosition()==13){command1=command1+"65";}
		if(spinerNoise1.getSelectedItemPosition()==14){command1=command1+"70";}
		if(spinerNoise1.getSelectedItemPosition()==15){command1=command1+"75";}
		if(spinerNoise1.getSelectedItemPosition()==16){command1=command1+"80";}
		if(spinerNoise1.getSelectedItemPosition()==17){command1=command1+"85";}
		if(spinerNoise1.getSelectedItemPosition()==18){command1=command1+"90";}
		if(spinerNoise1.getSelectedItemPosition()==19){command1=command1+"95";}
		if(spinerNoise1.getSelectedItemPosition()==20){command1=command1+"100";}
		if(spinerNoise1.getSelectedItemPosition()==21){command1=command1+"105";}
		if(spinerNoise1.getSelectedItemPosition()==22){command1=command1+"110";}
		if(spinerNoise1.getSelectedItemPosition()==23){command1=command1+"115";}
		if(spinerNoise1.getSelectedItemPosition()==24){command1=command1+"120";}
		if(spinerNoise1.getSelectedItemPosition()==25){command1=command1+"125";}
		if(spinerNoise1.getSelectedItemPosition()==26){command1=command1+"130";}
		if(spinerNoise1.getSelectedItemPosition()==27){command1=command1+"135";}
		if(spinerNoise1.getSelectedItemPosition()==28){command1=command1+"140";}
		if(spinerNoise1.getSelectedItemPosition()==29){command1=command1+"145";}
		if(spinerNoise1.getSelectedItemPosition()==30){command1=command1+"150";}
		if(spinerNoise1.getSelectedItemPosition()==31){command1=command1+"155";}
		if(spinerNoise1.getSelectedItemPosition()==32){command1=command1+"160";}
		if(spinerNoise1.getSelectedItemPosition()==33){command1=command1+"165";}
		if(spinerNoise1.getSelectedItemPosition()==34){command1=command1+"170";}
		if(spinerNoise1.getSelectedItemPosition()==35){command1=command1+"175";}
		if(spinerNoise1.getSelectedItemPosition()==36){command1=command1+"180";}
		if(spinerNoise1.getSelectedItemPosition()==37){command1=command1+"185";}
		if(spinerNoise1.getSelectedItemPosition()==38){command1=command1+"190";}
		if(spinerNoise1.getSelectedItemPosition()==39){command1=command1+"195";}
		if(spinerNoise1.getSelectedItemPosition()==40){command1=command1+"200";}

		command1=command1+","+levelCommand1+":";
		// The value sent is 70 plus the position, so position 0 sends 70 and position 66 sends
		// 136.
		if(spinerLevel1.getSelectedItemPosition()==0){command1=command1+"70";}
		if(spinerLevel1.getSelectedItemPosition()==1){command1=command1+"71";}
		if(spinerLevel1.getSelectedItemPosition()==2){command1=command1+"72";}
		if(spinerLevel1.getSelectedItemPosition()==3){command1=command1+"73";}
		if(spinerLevel1.getSelectedItemPosition()==4){command1=command1+"74";}
		if(spinerLevel1.getSelectedItemPosition()==5){command1=command1+"75";}
		if(spinerLevel1.getSelectedItemPosition()==6){command1=command1+"76";}
		if(spinerLevel1.getSelectedItemPosition()==7){command1=command1+"77";}
		if(spinerLevel1.getSelectedItemPosition()==8){command1=command1+"78";}
		if(spinerLevel1.getSelectedItemPosition()==9){command1=command1+"79";}
		if(spinerLevel1.getSelectedItemPosition()==10){command1=command1+"80";}
		if(spinerLevel1.getSelectedItemPosition()==11){command1=command1+"81";}
		if(spinerLevel1.getSelectedItemPosition()==12){command1=command1+"82";}
		if(spinerLevel1.getSelectedItemPosition()==13){command1=command1+"83";}
		if(spinerLevel1.getSelectedItemPosition()==14){command1=command1+"84";}
		if(spinerLevel1.getSelectedItemPosition()==15){command1=command1+"85";}
		if(spinerLevel1.getSelectedItemPosition()==16){command1=command1+"86";}
		if(spinerLevel1.getSelectedItemPosition()==17){command1=command1+"87";}
		if(spinerLevel1.getSelectedItemPosition()==18){command1=command1+"88";}
		if(spinerLevel1.getSelectedItemPosition()==19){command1=command1+"89";}
		if(spinerLevel1.getSelectedItemPosition()==20){command1=command1+"90";}
		if(spinerLevel1.getSelectedItemPosition()==21){command1=command1+"91";}
		if(spinerLevel1.getSelectedItemPosition()==22){command1=command1+"92";}
		if(spinerLevel1.getSelectedItemPosition()==23){command1=command1+"93";}
		if(spinerLevel1.getSelectedItemPosition()==24){command1=command1+"94";}
		if(spinerLevel1.getSelectedItemPosition()==25){command1=command1+"95";}
		if(spinerLevel1.getSelectedItemPosition()==26){command1=command1+"96";}
		if(spinerLevel1.getSelectedItemPosition()==27){command1=command1+"97";}
		if(spinerLevel1.getSelectedItemPosition()==28){command1=command1+"98";}
		if(spinerLevel1.getSelectedItemPosition()==29){command1=command1+"99";}
		if(spinerLevel1.getSelectedItemPosition()==30){command1=command1+"100";}
		if(spinerLevel1.getSelectedItemPosition()==31){command1=command1+"101";}
		if(spinerLevel1.getSelectedItemPosition()==32){command1=command1+"102";}
		if(spinerLevel1.getSelectedItemPosition()==33){command1=command1+"103";}
		if(spinerLevel1.getSelectedItemPosition()==34){command1=command1+"104";}
		if(spinerLevel1.getSelectedItemPosition()==35){command1=command1+"105";}
		if(spinerLevel1.getSelectedItemPosition()==36){command1=command1+"106";}
		if(spinerLevel1.getSelectedItemPosition()==37){command1=command1+"107";}
		if(spinerLevel1.getSelectedItemPosition()==38){command1=command1+"108";}
		if(spinerLevel1.getSelectedItemPosition()==39){command1=command1+"109";}
		if(spinerLevel1.getSelectedItemPosition()==40){command1=command1+"110";}
		if(spinerLevel1.getSelectedItemPosition()==41){command1=command1+"111";}
		if(spinerLevel1.getSelectedItemPosition()==42){command1=command1+"112";}
		if(spinerLevel1.getSelectedItemPosition()==43){command1=command1+"113";}
		if(spinerLevel1.getSelectedItemPosition()==44){command1=command1+"114";}
		if(spinerLevel1.getSelectedItemPosition()==45){command1=command1+"115";}
		if(spinerLevel1.getSelectedItemPosition()==46){command1=command1+"116";}
		if(spinerLevel1.getSelectedItemPosition()==47){command1=command1+"117";}
		if(spinerLevel1.getSelectedItemPosition()==48){command1=command1+"118";}
		if(spinerLevel1.getSelectedItemPosition()==49){command1=command1+"119";}
		if(spinerLevel1.getSelectedItemPosition()==50){command1=command1+"120";}
		if(spinerLevel1.getSelectedItemPosition()==51){command1=command1+"121";}
		if(spinerLevel1.getSelectedItemPosition()==52){command1=command1+"122";}
		if(spinerLevel1.getSelectedItemPosition()==53){command1=command1+"123";}
		if(spinerLevel1.getSelectedItemPosition()==54){command1=command1+"124";}
		if(spinerLevel1.getSelectedItemPosition()==55){command1=command1+"125";}
		if(spinerLevel1.getSelectedItemPosition()==56){command1=command1+"126";}
		if(spinerLevel1.getSelectedItemPosition()==57){command1=command1+"127";}
		if(spinerLevel1.getSelectedItemPosition()==58){command1=command1+"128";}
		if(spinerLevel1.getSelectedItemPosition()==59){command1=command1+"129";}
		if(spinerLevel1.getSelectedItemPosition()==60){command1=command1+"130";}
		if(spinerLevel1.getSelectedItemPosition()==61){command1=command1+"131";}
		if(spinerLevel1.getSelectedItemPosition()==62){command1=command1+"132";}
		if(spinerLevel1.getSelectedItemPosition()==63){command1=command1+"133";}
		if(spinerLevel1.getSelectedItemPosition()==64){command1=command1+"134";}
		if(spinerLevel1.getSelectedItemPosition()==65){command1=command1+"135";}
		if(spinerLevel1.getSelectedItemPosition()==66){command1=command1+"136";}

		aManager.Setup.UpdateCommandForReverberation(command1);

		command1=command1+";";

		aManager.AddCommand(command1, null, 500);

		// By this point command1 already ends with ";" and has been queued for the first unit.
		if(aManager.IsMulticonnected() == true)
		{
			// translate the setup codes to the ones the second unit understands
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
			{
				command1=command1.replace("CX", "VA").replace("DC", "VB").replace("CW", "VF").replace("CE", "GI").replace("DD", "VG").replace("DE", "VC");
			}
			else if(	(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
					)
			{
				command1=command1.replace("VA", "CX").replace("VB", "DC").replace("VF", "CW").replace("GI", "CE").replace("VG", "DD").replace("VC", "DE");
			}
			aManager.AddCommand2(command1, null);

		}

		// When multiconnected, the text stored here ends with ";" and may already be in the second
		// unit's codes. It is not always the same text that went to the first unit.
		aManager.Setup.SetStrForReverbParam(command1);

		// The filter command is chosen from the first unit's type. For 977, the later check
		// replaces the single MC command with a pair in which MC is always 1 and FC carries the
		// selection.
		if(spinerFilter1.getSelectedItemPosition()==0)
		{
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				command1="#7,FF,1;";
			else
				command1="#7,MC,1;";

			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			{
				command1="#7,MC,1;#7,FC,1;";
			}
		}
		else
		{
			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975
					|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
				command1="#7,FF,2;";
			else
				command1="#7,MC,2;";

			if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
			{
				command1="#7,MC,1;#7,FC,2;";
			}

		}
		aManager.AddCommand(command1, null, 500);
		aManager.Setup.SetDiffFilter(command1,aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type);


		if(aManager.IsMulticonnected() == true)
		{
			// The second unit gets its own filter command, based on its own type rather than the
			// first unit's. The same spinner selection drives both.
			if(spinerFilter1.getSelectedItemPosition()==0)
			{
				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
					command1="#7,FF,1;";
				else
					command1="#7,MC,1;";

				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 977)
				{
					command1="#7,MC,1;#7,FC,1;";
				}

			}
			else
			{
				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975
						|| aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971)
					command1="#7,FF,2;";
				else
					command1="#7,MC,2;";

				if(	aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 977)
				{
					command1="#7,MC,1;#7,FC,2;";
				}

			}
			aManager.AddCommand2(command1, null);
			aManager.Setup.SetDiffFilter(command1,aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type);

		}


		// The windscreen command has no per-type codes, so the same text goes to both units.
		if(spinerWindscreen1.getSelectedItemPosition()==0)
		{
			command1="#7,WD,0;";
		}
		else
		{
			command1="#7,WD,1;";
		}


		aManager.AddCommand(command1, null, 500);

		if(aManager.IsMulticonnected() == true) aManager.AddCommand2(command1, null);

		aManager.Setup.SetWindscreen(command1);

		// This saves once, after the setup, filter and windscreen have all been recorded.
		aManager.Setup.save(aManager);
	}

    /**
     * Fills the range, integration period, detector, filter and windscreen spinners of view l with
     * their choices and selects the current value of each. s, diff and wind are parsed in the same
     * format as the device replies. A null s means the device is queried instead.
     */
    private void fillSettings(View l, String s, String diff, String wind)
    {
        final Spinner sDetector = (Spinner)l.findViewById(R.id.spinerDetector);
        final Spinner sFilter = (Spinner)l.findViewById(R.id.spinerFilter);
        final Spinner sWindscreen = (Spinner)l.findViewById(R.id.spinerWindscreen);
        TextView tRange = (TextView)l.findViewById(R.id.textRange);

        // The range label gets the "L2 " prefix only when the mode is MultiConnenct and the
        // manager reports a multi-connection.
        if(mSLType == SoundLevelType.MultiConnenct && aManager.IsMulticonnected()) {
            tRange.setText("L2 " + Labels.Range);
        } else {
            tRange.setText(Labels.Range);
        }

        TextView tIntegPeriod = (TextView)l.findViewById(R.id.textIntegPeriod);
        tIntegPeriod.setText(Labels.IntPeriod);

        TextView tDetector = (TextView)l.findViewById(R.id.textDetector);
        tDetector.setText(Labels.Detector);

        TextView tFilter = (TextView)l.findViewById(R.id.textFilter);
        tFilter.setText(Labels.DiffuseFilter);

        TextView tWindscreen = (TextView)l.findViewById(R.id.textWindscreen);
        tWindscreen.setText(Labels.Windscreen);

        final Spinner sRange = (Spinner)l.findViewById(R.id.spinerRange);

        List rangeList = new ArrayList();
        rangeList.add("Low");
        // Index 1 is labelled "Normal" on type 971 and "High" otherwise. In both cases "R2"
        // selects it and "R1" selects Low.
        if(aManager.GetUnitInfo().type == 971) {
            rangeList.add("Normal");
        } else {
            rangeList.add("High");
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, rangeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sRange.setAdapter(dataAdapter);

        // The enabled state comes from the unit on connection 1, while the labels above come from
        // GetUnitInfo() without a name. When s != null the spinner is disabled again below
        // regardless.
        if(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973) {
            sRange.setEnabled(false);
        } else {
            sRange.setEnabled(true);
        }

        final Spinner sIntegPeriod = (Spinner)l.findViewById(R.id.spinerIntegPeriod);

        // Both parsers below hard-code positions in this list: 1s to 20s are indexes 0 to 19, then
        // 25s=20, 30s=21, 40s=22, 50s=23, 60s=24, Inf=25 and Auto=26. Inserting or removing an
        // entry shifts every later index.
        List lUnit = new ArrayList();
        lUnit.add("1s"); lUnit.add("2s"); lUnit.add("3s"); lUnit.add("4s");
        lUnit.add("5s"); lUnit.add("6s"); lUnit.add("7s"); lUnit.add("8s");
        lUnit.add("9s"); lUnit.add("10s"); lUnit.add("11s");
        lUnit.add("12s"); lUnit.add("13s");
        lUnit.add("14s"); lUnit.add("15s");
        lUnit.add("16s"); lUnit.add("17s");
        lUnit.add("18s"); lUnit.add("19s");
        lUnit.add("20s"); lUnit.add("25s"); lUnit.add("30s");
        lUnit.add("40s"); lUnit.add("50s");
        lUnit.add("60s"); lUnit.add("Inf");lUnit.add("Auto");
        ArrayAdapter dataAdapter2 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lUnit);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sIntegPeriod.setAdapter(dataAdapter2);

        List lDetectorMode = new ArrayList();
        lDetectorMode.add("Linear"); lDetectorMode.add("Fast"); lDetectorMode.add("Slow");

        ArrayAdapter dataAdapter4 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lDetectorMode);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sDetector.setAdapter(dataAdapter4);

        List lOff = new ArrayList();
        // The filter and windscreen adapters share lOff, so for both spinners index 0 is Off and
        // index 1 is On.
        lOff.add("Off"); lOff.add("On");

        ArrayAdapter dataAdapter5 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lOff);
        dataAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sFilter.setAdapter(dataAdapter5);

        ArrayAdapter dataAdapter6 = new ArrayAdapter(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, lOff);
        dataAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sWindscreen.setAdapter(dataAdapter6);

        // When s is null, the current settings are requested from the device and each spinner is
        // set when Loaded receives the reply. Warning ignores failures, so the spinners keep their
        // first entry. When s is given, values are parsed from s, diff and wind, and each spinner
        // is disabled so the stored settings are shown read-only.
        if(s == null) {
            // This single request asks for both R and D, so one reply sets both range and period.
            aManager.AddCommand("#1,R?,D?;", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    // indexOf finds the first "R" anywhere in the reply, and i > 0 ignores a match
                    // at position 0.
                    int i = t.indexOf("R", 0);
                    if (i > 0) {
                        String r = t.substring(i + 1, i + 2);
                        if (r.compareTo("1") == 0)
                            setSelection(sRange, 0);
                        if (r.compareTo("2") == 0)
                            setSelection(sRange, 1);
                    }
                    i = t.indexOf("D", 0);
                    if (i > 0) {
                        t = t.substring(i + 1);
                        String D = "";
                        // Copies characters up to the first comma or semicolon and drops that
                        // delimiter. With no delimiter, D is the rest of the reply. Example: in
                        // "#1,R2,D10s;" R is at 3, so range index 1 is selected, and D = "10s"
                        // selects period index 9.
                        for (int j = 0; j < t.length(); j++) {
                            D += t.substring(j, j + 1);
                            if (D.contains(",") || D.contains(";")) {
                                D = D.substring(0, D.length() - 1);
                                j = t.length();
                            }
                        }
                        if (D.compareTo("1s") == 0)
                            setSelection(sIntegPeriod, 0);
                        if (D.compareTo("2s") == 0)
                            setSelection(sIntegPeriod, 1);
                        if (D.compareTo("3s") == 0)
                            setSelection(sIntegPeriod, 2);
                        if (D.compareTo("4s") == 0)
                            setSelection(sIntegPeriod, 3);
                        if (D.compareTo("5s") == 0)
                            setSelection(sIntegPeriod, 4);
                        if (D.compareTo("6s") == 0)
                            setSelection(sIntegPeriod, 5);
                        if (D.compareTo("7s") == 0)
                            setSelection(sIntegPeriod, 6);
                        if (D.compareTo("8s") == 0)
                            setSelection(sIntegPeriod, 7);
                        if (D.compareTo("9s") == 0)
                            setSelection(sIntegPeriod, 8);
                        if (D.compareTo("10s") == 0)
                            setSelection(sIntegPeriod, 9);
                        if (D.compareTo("11s") == 0)
                            setSelection(sIntegPeriod, 10);
                        if (D.compareTo("12s") == 0)
                            setSelection(sIntegPeriod, 11);
                        if (D.compareTo("13s") == 0)
                            setSelection(sIntegPeriod, 12);
                        if (D.compareTo("14s") == 0)
                            setSelection(sIntegPeriod, 13);
                        if (D.compareTo("15s") == 0)
                            setSelection(sIntegPeriod, 14);
                        if (D.compareTo("16s") == 0)
                            setSelection(sIntegPeriod, 15);
                        if (D.compareTo("17s") == 0)
                            setSelection(sIntegPeriod, 16);
                        if (D.compareTo("18s") == 0)
                            setSelection(sIntegPeriod, 17);
                        if (D.compareTo("19s") == 0)
                            setSelection(sIntegPeriod, 18);
                        if (D.compareTo("20s") == 0)
                            setSelection(sIntegPeriod, 19);
                        if (D.compareTo("25s") == 0)
                            setSelection(sIntegPeriod, 20);
                        if (D.compareTo("30s") == 0)
                            setSelection(sIntegPeriod, 21);
                        if (D.compareTo("40s") == 0)
                            setSelection(sIntegPeriod, 22);
                        if (D.compareTo("50s") == 0)
                            setSelection(sIntegPeriod, 23);
                        if (D.compareTo("60s") == 0)
                            setSelection(sIntegPeriod, 24);
                        // The device reports an infinite period as "0s".
                        if (D.compareTo("0s") == 0) // Inf
                            setSelection(sIntegPeriod, 25);
                        // This runs after the D comparisons, so when the setup flag is on, Auto
                        // replaces whatever period the device reported. The s != null branch has
                        // no such check, so Auto is never preselected there.
                        if(aManager.Setup.IsAutoIntegratetTime)
                            setSelection(sIntegPeriod, 26); // Auto

                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = s.indexOf("R", 0);
            if (i > 0) {
                String r = s.substring(i + 1, i + 2);
                if (r.compareTo("1") == 0)
                    setSelection(sRange, 0);
                if (r.compareTo("2") == 0)
                    setSelection(sRange, 1);
            }
            // This overrides the enabled state set above, so stored settings stay read-only.
            sRange.setEnabled(false);

            i = s.indexOf("D", 0);
            if (i > 0) {
                String rest = s.substring(i + 1);
                String D = "";
                for (int j = 0; j < rest.length(); j++) {
                    D += rest.substring(j, j + 1);
                    if (D.contains(",") || D.contains(";")) {
                        D = D.substring(0, D.length() - 1);
                        j = rest.length();
                    }
                }
                if (D.compareTo("1s") == 0)
                    setSelection(sIntegPeriod, 0);
                if (D.compareTo("2s") == 0)
                    setSelection(sIntegPeriod, 1);
                if (D.compareTo("3s") == 0)
                    setSelection(sIntegPeriod, 2);
                if (D.compareTo("4s") == 0)
                    setSelection(sIntegPeriod, 3);
                if (D.compareTo("5s") == 0)
                    setSelection(sIntegPeriod, 4);
                if (D.compareTo("6s") == 0)
                    setSelection(sIntegPeriod, 5);
                if (D.compareTo("7s") == 0)
                    setSelection(sIntegPeriod, 6);
                if (D.compareTo("8s") == 0)
                    setSelection(sIntegPeriod, 7);
                if (D.compareTo("9s") == 0)
                    setSelection(sIntegPeriod, 8);
                if (D.compareTo("10s") == 0)
                    setSelection(sIntegPeriod, 9);
                if (D.compareTo("11s") == 0)
                    setSelection(sIntegPeriod, 10);
                if (D.compareTo("12s") == 0)
                    setSelection(sIntegPeriod, 11);
                if (D.compareTo("13s") == 0)
                    setSelection(sIntegPeriod, 12);
                if (D.compareTo("14s") == 0)
                    setSelection(sIntegPeriod, 13);
                if (D.compareTo("15s") == 0)
                    setSelection(sIntegPeriod, 14);
                if (D.compareTo("16s") == 0)
                    setSelection(sIntegPeriod, 15);
                if (D.compareTo("17s") == 0)
                    setSelection(sIntegPeriod, 16);
                if (D.compareTo("18s") == 0)
                    setSelection(sIntegPeriod, 17);
                if (D.compareTo("19s") == 0)
                    setSelection(sIntegPeriod, 18);
                if (D.compareTo("20s") == 0)
                    setSelection(sIntegPeriod, 19);
                if (D.compareTo("25s") == 0)
                    setSelection(sIntegPeriod, 20);
                if (D.compareTo("30s") == 0)
                    setSelection(sIntegPeriod, 21);
                if (D.compareTo("40s") == 0)
                    setSelection(sIntegPeriod, 22);
                if (D.compareTo("50s") == 0)
                    setSelection(sIntegPeriod, 23);
                if (D.compareTo("60s") == 0)
                    setSelection(sIntegPeriod, 24);
                if (D.compareTo("0s") == 0) // Inf
                    setSelection(sIntegPeriod, 25);
            }
            sIntegPeriod.setEnabled(false);
        }
        mBase.GetProject(mProjGUID);
        // Types 973, 975 and 971 are asked with "XB?", all others with "XXB?". The reply is
        // searched for the first "B", and the digit after it selects Linear (0), Fast (1) or Slow
        // (2).
        String rt = "#1,XXB?;";
        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973  ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
            rt = "#1,XB?;";

        if(s == null) {
            aManager.AddCommand(rt, new IStringResult() {
                @Override
                public void Loaded(String t) {
                    int i = t.indexOf("B", 0);
                    if (i > 0) {
                        String r = t.substring(i + 1, i + 2);
                        if (r.compareTo("0") == 0)
                            setSelection(sDetector, 0);
                        if (r.compareTo("1") == 0)
                            setSelection(sDetector, 1);
                        if (r.compareTo("2") == 0)
                            setSelection(sDetector, 2);
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            // Here the marker is "XB", so the digit sits two characters after the match.
            int i = s.indexOf("XB", 0);
            if (i > 0) {
                String r = s.substring(i + 2, i + 3);
                if (r.compareTo("0") == 0)
                    setSelection(sDetector, 0);
                if (r.compareTo("1") == 0)
                    setSelection(sDetector, 1);
                if (r.compareTo("2") == 0)
                    setSelection(sDetector, 2);
            }
            sDetector.setEnabled(false);
        }

        // The filter setting name is "FF" for 973, 975 and 971, "FC" for 977, and "MC" for all
        // other types.
        String rt2 = "MC";

        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973  ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
            aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971)
            rt2 = "FF";
        if( aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977)
            rt2="FC";

        if(s == null) {
            // rt2 is reassigned above, so it is not effectively final and the anonymous callback
            // cannot capture it. rw holds its final value.
            final String rw = rt2;
            aManager.AddCommand("#7," + rt2 + ";", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    int i = t.indexOf(rw, 0);
                    if (i > 0) {
                        // For "FF" the value is read one character further on than for "MC" or
                        // "FC". If a comma is in that position, the next character is read
                        // instead.
                        if (rw.compareTo("FF") == 0)
                            i++;
                        String r = t.substring(i + 2, i + 3);
                        if (r.compareTo(",") == 0)
                            r = t.substring(i + 1 + 2, i + 1 + 3);
                        // In this path both branches treat "2" as On and anything else as Off, as
                        // the s != null branch below does.
                        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                            if (r.compareTo("2") == 0)
                                setSelection(sFilter, 1);
                            else
                                setSelection(sFilter, 0);
                        } else {
                            if (r.compareTo("2") == 0)
                                setSelection(sFilter, 1);
                            else
                                setSelection(sFilter, 0);
                        }
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = 0;
            // When diff is null, i stays 0 and the i > 0 test skips parsing. The first entry (Off)
            // stays selected and the spinner is still disabled. A match at position 0 is skipped
            // the same way.
            if(diff != null)
                i = diff.indexOf(rt2, 0);
            if (i > 0) {
                String r = diff.substring(i + 2, i + 3);
                if (r.compareTo(",") == 0)
                    r = diff.substring(i + 1 + 2, i + 1 + 3);
                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                    if (r.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                } else {
                    if (r.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                }
            }
            sFilter.setEnabled(false);
        }

        if(s == null) {
            aManager.AddCommand("#7,WD;", new IStringResult() {
                @Override
                public void Loaded(String t) {
                    // The value follows "WD", possibly after a comma. 0 selects Off and 1 selects
                    // On; any other value leaves the selection unchanged.
                    int i = t.indexOf("WD", 0);
                    if (i > 0) {
                        String r = t.substring(i + 2, i + 3);
                        if (r.compareTo(",") == 0)
                            r = t.substring(i + 1 + 2, i + 1 + 3);
                        if (r.compareTo("0") == 0)
                            setSelection(sWindscreen, 0);
                        if (r.compareTo("1") == 0)
                            setSelection(sWindscreen, 1);
                    }
                }

                @Override
                public void Warning(String t) {

                }
            });
        } else {
            int i = 0;
            // A null wind is handled like a null diff: Off stays selected and the spinner is
            // disabled.
            if(wind != null)
                i = wind.indexOf("WD", 0);
            if (i > 0) {
                String r = wind.substring(i + 2, i + 3);
                if (r.compareTo(",") == 0)
                    r = wind.substring(i + 1 + 2, i + 1 + 3);
                if (r.compareTo("0") == 0)
                    setSelection(sWindscreen, 0);
                if (r.compareTo("1") == 0)
                    setSelection(sWindscreen, 1);
            }
            sWindscreen.setEnabled(false);
        }
    }

    /**
     * Calls doubleRecord_ for p, first asking for confirmation when checkConfirmOnStart is set.
     * Choosing No only closes the dialog.
     */
    private void doubleRecord(final Project p){
        if(aManager.GetStartActivity().myParameters.checkConfirmOnStart) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(aManager.GetStartActivity());
            dlgAlert.setMessage(Labels.AreYouSureYouWantToStartMeasurement);
            dlgAlert.setPositiveButton(Labels.Yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            doubleRecord_(p);
                        }
                    });
            dlgAlert.setNegativeButton(Labels.No,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                        }
                    });
            dlgAlert.show();
        } else {
            doubleRecord_(p);
        }
    }


    /**
     * Builds the measurement, filter and windscreen commands from the spinners, queues them for
     * unit 1 and, when multiconnected, for unit 2, then stores them in Setup and saves it.
     */
    private void applySettings(View view) {
        Spinner spinerRange = view.findViewById(R.id.spinerRange);
        Spinner spinerIntegPeriod = view.findViewById(R.id.spinerIntegPeriod);
        Spinner spinerDetector = view.findViewById(R.id.spinerDetector);
        Spinner spinerFilter = view.findViewById(R.id.spinerFilter);
        Spinner spinerWindscreen = view.findViewById(R.id.spinerWindscreen);

        String cmd = "#1,R";
        //range
        if (spinerRange.getSelectedItemPosition() == 0) cmd += "1";
        if (spinerRange.getSelectedItemPosition() == 1) cmd += "2";

        cmd += ",D";
        //timeConstant
        if (spinerIntegPeriod.getSelectedItemPosition() == 0) cmd += "1s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 1) cmd += "2s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 2) cmd += "3s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 3) cmd += "4s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 4) cmd += "5s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 5) cmd += "6s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 6) cmd += "7s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 7) cmd += "8s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 8) cmd += "9s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 9) cmd += "10s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 10) cmd += "11s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 11) cmd += "12s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 12) cmd += "13s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 13) cmd += "14s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 14) cmd += "15s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 15) cmd += "16s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 16) cmd += "17s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 17) cmd += "18s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 18) cmd += "19s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 19) cmd += "20s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 20) cmd += "25s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 21) cmd += "30s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 22) cmd += "40s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 23) cmd += "50s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 24) cmd += "60s";
        if (spinerIntegPeriod.getSelectedItemPosition() == 25) cmd += "0s";
        //auto
        if (spinerIntegPeriod.getSelectedItemPosition() == 26) {
            cmd += "0s";
            this.aManager.Setup.IsAutoIntegratetTime = true;
            this.aManager.Setup.UpdateCommandForSourceSoundLevel("D0s");
            this.aManager.Setup.UpdateCommandForReceivSoundLevel("D0s");
        } else
            this.aManager.Setup.IsAutoIntegratetTime = false;

        cmd += ",XXB";
        //detector
        if (spinerDetector.getSelectedItemPosition() == 0) cmd += "0";
        if (spinerDetector.getSelectedItemPosition() == 1) cmd += "1";
        if (spinerDetector.getSelectedItemPosition() == 2) cmd += "2";

        // Calibration stores nothing. Every type other than Source, Calibration and Distortion is
        // stored as the receiving command.
        if(mSLType == SoundLevelType.Source)
            this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd);
        else if (mSLType == SoundLevelType.Calibration) {


        }
        else if (mSLType == SoundLevelType.Distortion) {
            this.aManager.Setup.UpdateCommandForDistortionSoundLevel(cmd,
                              this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);
        }
        else
            this.aManager.Setup.UpdateCommandForReceivSoundLevel(cmd);


        // The terminator is added only after Setup has stored the command, so the stored copies
        // end without ";" while the copies sent to the device carry it.
        cmd += ";";

        // units 971, 973 and 975 take the detector as "XB" instead of "XXB"
        String unit1Cmd = cmd;
        if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)
            unit1Cmd = cmd.replace("XXB", "XB");

        // Unit 1 commands are queued with a 500 ms argument. Unit 2 commands go through
        // AddCommand2, which takes no such argument.
        this.aManager.AddCommand(unit1Cmd, null, 500);

        if (this.aManager.IsMulticonnected()) {
            if (mSLType == SoundLevelType.MultiConnenct) {
                // cmd already ends in ";" here and starts with "#1,R" plus one range digit, so
                // substring(5) keeps everything after that digit. For example, "#1,R1,D5s,XXB0;"
                // becomes "#1,R2,D5s,XXB0;".
                String cmd2 = "#1,R2" + cmd.substring(5);

                this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd2);

                cmd = cmd2;
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = cmd2.replace("XXB", "XB");
                this.aManager.AddCommand2(cmd, null);
            } else {
                String unit2Cmd = cmd;
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    unit2Cmd = cmd.replace("XXB", "XB");

                this.aManager.AddCommand2(unit2Cmd, null);

                String cmd2 = "#1,R2" + cmd.substring(5);

                this.aManager.Setup.UpdateCommandForSourceSoundLevel(cmd2);
            }
        }


        // Unit type 977 gets two commands in one string, and the whole string is later stored by
        // SetDiffFilter. Types 971, 973 and 975 use FF instead of MC.
        if(spinerFilter.getSelectedItemPosition() == 0) {
            cmd = "#7,MC,1;";
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971) {
                cmd = "#7,FF,1;";
            }
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977)
                cmd = "#7,MC,1;#7,FC,1;";

        }
        else {
            cmd = "#7,MC,2;";
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971) {
                cmd = "#7,FF,2;";
            }

            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 977)
                cmd = "#7,MC,1;#7,FC,2;";
        }

        this.aManager.AddCommand(cmd, null, 500);

        this.aManager.Setup.SetDiffFilter(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type);

        if (this.aManager.IsMulticonnected()) {
            // The second unit's filter command is chosen from its own type, so the two units can
            // receive different strings for the same spinner choice.
            if (spinerFilter.getSelectedItemPosition() == 0) {
                cmd = "#7,MC,1;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = "#7,FF,1;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 977)
                    cmd = "#7,MC,1;#7,FC,1;";
            } else {
                cmd = "#7,MC,2;";
                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                        this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                    cmd = "#7,FF,2;";

                if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 977)
                    cmd = "#7,MC,1;#7,FC,2;";
            }

            this.aManager.AddCommand2(cmd, null);
            this.aManager.Setup.SetDiffFilter(cmd, this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type);
        }

        // Both units get the same windscreen command, because unlike the filter it does not depend
        // on unit type.
        if(spinerWindscreen.getSelectedItemPosition() == 0)
            cmd = "#7,WD,0;";
        else
            cmd = "#7,WD,1;";
        this.aManager.AddCommand(cmd, null, 500);
        if (this.aManager.IsMulticonnected())
            this.aManager.AddCommand2(cmd, null);


        this.aManager.Setup.SetWindscreen(cmd);

        // Runs last, after every command is queued and Setup is updated, so the saved setup
        // matches what was sent.
        this.aManager.Setup.save(this.aManager);
    }

    private void doubleRecordReverberationTime(Project p) {
        // With confirmation enabled, recording starts only after Yes. No closes the dialog and
        // does nothing.
        if(this.aManager.GetStartActivity().myParameters.checkConfirmOnStart)
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStartMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doubleRecordReverberationTime_(p);
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        else
            doubleRecordReverberationTime_(p);
    }

    private void doubleRecordReverberationTime_(final Project p) {
        // Clear both cancel flags so that a cancel from an earlier run does not carry into this
        // one.
        onCancelDialog = false;
        onCancelDialog2 = false;

        selectetSPLResult = false;

        // This branch starts and reads the device on connection 2, and it fills result2.
        if (this.aManager.useUnit1) {

            isStarted2 = true;
            this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).SetStarted(1);

            final SoundLevelResult result2 = p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, mPositionIndex, 0);
            result2.SetSettings(this.aManager.Setup.GetStrForReverbParam(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type, p.GetTypeFullName()));
            result2.SetDiffFilter(this.aManager.Setup.GetDiffFilter(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type));
            result2.SetWindscreen(this.aManager.Setup.GetWindscreen());
            result2.SetUnitNumber(this.aManager.GetCurentUnit2Number());

            final String unit2Code;
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection2Name()).type == 971)
                unit2Code = "DC";
            else
                unit2Code = "JT";

            // Types 971, 973 and 975 answer with "DC", and all others with "JT". The same code is
            // used to find the file name in the reply.
            this.aManager.AddCommand2("#S," + unit2Code + ";", new IStringResult() {

                @Override
                public void Warning(String msg) {
                    aManager.ShowMessage(msg);
                }

                @Override
                public void Loaded(String val) {
                    try {
                        int idx = val.indexOf(unit2Code);
                        if (idx > 0) {
                            // The reply is expected as prefix, code, one separator, file name,
                            // terminator. For "#S,JT,FILE1;", idx is 3 and substring(6, 11) gives
                            // "FILE1". If the code is missing or sits at index 0, no file name is
                            // set.
                            String val2 = val.substring(idx + 3, val.length() - 1);
                            result2.SetFileName(val2);
                        }

                        // The status query is queued ahead of other pending commands. If the reply
                        // contains "S0", the callback waits one second before reading the folder.
                        aManager.AddCommandFirst2("#1,S1,S?;", new IStringResult() {

                            @Override
                            public void Warning(String msg) {
                                aManager.ShowMessage(msg);
                            }

                            @Override
                            public void Loaded(String val) {
                                try {

                                    if (val.contains("S0")) {
                                        Thread.sleep(1000);
                                    }

                                    readFolder2(result2);
                                    isStarted2 = true;
                                    // Reset the timeout reference for connection 2 now that
                                    // recording has started.
                                    reverberationTimeOut2 = Time.GetTime();

                                    readReverberationTime2(result2, p);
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
        } else {
            // When this side is not recording, its reference data is replaced with 21 values,
            // sized through the project table.
            DoubleArray data = new DoubleArray();
            data.Size = 21;

            //extra tabele
            p.CheckTableSize(data);
            mBarView.SetReferensData(data);
        }

        // This branch starts and reads the device on connection 1, and it fills result1.
        if (this.aManager.useUnit2) {
            isStarted = true;
            this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).SetStarted(1);

            final SoundLevelResult result1 = p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, mPositionIndex, 0);
            result1.SetSettings(this.aManager.Setup.GetStrForReverbParam(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type, p.GetTypeFullName()));
            result1.SetDiffFilter(this.aManager.Setup.GetDiffFilter(this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type));
            result1.SetWindscreen(this.aManager.Setup.GetWindscreen());
            result1.SetUnitNumber(this.aManager.GetCurentUnit1Number());

            final String unit1Code;
            if (this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                    this.aManager.GetUnitInfo(this.aManager.GetCurentDeviceConnection1Name()).type == 971)
                unit1Code = "DC";
            else
                unit1Code = "JT";

            this.aManager.AddCommand("#S," + unit1Code + ";", new IStringResult() {
                @Override
                public void Warning(String msg) {
                    aManager.ShowMessage(msg);
                }

                @Override
                public void Loaded(String val) {
                    try {
                        int idx = val.indexOf(unit1Code);
                        if (idx > 0) {
                            // Same parsing as the second connection: skip the two-letter code and
                            // one separator, and drop the last character.
                            String val2 = val.substring(idx + 3, val.length() - 1);
                            result1.SetFileName(val2);
                        }

                        aManager.AddCommandFirst("#1,S1,S?;", new IStringResult() {

                            @Override
                            public void Warning(String msg) {
                                aManager.ShowMessage(msg);
                            }

                            @Override
                            public void Loaded(String val) {
                                try {
                                    if (val.contains("S0")) {
                                        Thread.sleep(1000);
                                    }

                                    readFolder(result1);
                                    isStarted = true;
                                    // Reset the timeout reference for connection 1 now that
                                    // recording has started.
                                    reverberationTimeOut = Time.GetTime();

                                    readReverberationTime1(result1, p);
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
        } else {
            // When this side is not recording, the main chart is given 21 values with blank
            // frequency labels.
            DoubleArray data = new DoubleArray();
            data.Size = 21;
            String[] freq = new String[21];
            for (int i = 0; i < 21; i++)
                freq[i] = "";

            //extra tabele
            p.CheckTableSize(data);
            mBarView.SetData(data, freq);
        }


        TextView textIndex = viewAnimator.getCurrentView().findViewById(R.id.measIndex);
        multiChartIndex = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);

        // With both units recording, two results were just created, so the label shows the
        // previous and the newest index, for example "3&4". One unit shows "4/4".
        if (this.aManager.useUnit1 && this.aManager.useUnit2)
            textIndex.setText((multiChartIndex - 1) + "&" + multiChartIndex);
        else
            textIndex.setText(multiChartIndex + "/" + multiChartIndex);

        // Counted again after both results exist. activeRow and multiChartIndex both point at the
        // newest reverberation result.
        activeRow = multiChartIndex = p.GetSoundLevelSize(SoundLevelType.ReverberationTime, mPositionIndex, mStipaIndex);

        // The record button is switched to Stop on the UI thread. Any failure is shown to the user
        // instead of being thrown.
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout relative = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);

                    ImageView imageRecord = relative.findViewById(R.id.imageRecord);
                    imageRecord.setImageResource(R.drawable.ico_stop);

                    TextView textRecord = relative.findViewById(R.id.textRec);
                    textRecord.setText(Labels.Stop);
                } catch (Exception e) {
                    aManager.ShowMessage(e.getMessage());
                }
            }
        });
    }

    private void doubleRecordBackground(Project p) {
        // Same confirmation rule as for reverberation time: No leaves everything unchanged.
        if(this.aManager.GetStartActivity().myParameters.checkConfirmOnStart)
            new AlertDialog.Builder(aManager.GetStartActivity())
                    .setMessage(Labels.AreYouSureYouWantToStartMeasurement)
                    .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doubleRecordBackground_(p);
                        }
                    })
                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        else
            doubleRecordBackground_(p);
    }

	/**
	 * Results status in allowed dynamic range.
	 */
	public enum ResultStatus {

		/** Normal result */
		Normal, 
		/** Manually change */
		Manually, 
		/** RT30 result */
		RT30,
		/** RT20 result */
		RT20, 
		/**
		 * EDT result
		 */
		EDT, 
		/** Overload detected */
		Overload;

		/**
		 * Normal maps to an empty string, so the bar chart shows no status text for ordinary
		 * values.
		 */
		@Override
		public String toString() {
			if (this == EDT)
				return Labels.sEDT;
			if (this == Overload)
				return Labels.sOverload;
			if (this == RT30)
				return Labels.sRT30;
			if (this == RT20)
				return Labels.sRT20;
			if (this == Manually)
				return Labels.sManually;

			return "";
		}
	}
//------------elements----------------------

	private void doubleRecordBackground_(final Project project)
	{
		isStarted = true;
		isStarted2 = true;
		selectetSPLResult = false;
		if(aManager.useUnit1)
		{
			final SoundLevelResult res2 = project.CreateSoundLevelResult(mLastSLType, mPositionIndex, 0);
			res2.SetSettings(aManager.Setup.GetCommandForReceivSoundLevel(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type));
			res2.SetDiffFilter(aManager.Setup.GetDiffFilter(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type));
			res2.SetWindscreen(aManager.Setup.GetWindscreen());
			res2.SetUnitNumber(aManager.GetCurentUnit2Number());
			aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(1);
			// Unit types 971, 973 and 975 put DC in the save command, and every other type puts
			// JT. The reply is later searched for the same code.
			final String type = aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 973||
								aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 975 ||
								aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).type == 971  ? "DC":"JT";
			aManager.AddCommand2("#S,"+type+";", new lantedor.ba.common.IStringResult() {
				
				@Override
				public void Warning(String warning) {
					aManager.ShowMessage(warning);
					
				}
				
				@Override
				public void Loaded(String result) {
					try {					
						// A reply such as "#S,DC,NAME;" gives i = 3 and substring(6, 10) = "NAME".
						// The +3 skips the two-letter code and the comma, and length-1 drops the
						// trailing ';'. A code that is missing or found at position 0 leaves the
						// file name unset.
						int i = result.indexOf(type);	
						if(0<i)
						{
							result = result.substring(i+3, result.length()-1);
							res2.SetFileName(result);
						}

					// This is queued ahead of other commands with a 500 delay. A reply containing
					// S0 causes a one-second wait before the folder and spectrum are read. That
					// wait blocks the callback's thread.
					aManager.AddCommandFirst2("#1,S1,S?;", new lantedor.ba.common.IStringResult() {
					
					@Override
					public void Warning(String warning) {
						aManager.ShowMessage(warning);
						
					}
					
					@Override
					public void Loaded(String result) {
						try {
							if(result.contains("S0"))
							{
								Thread.sleep(1000);
							}
							readFolder2(res2);
							readSpectrum2(res2, project);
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

		}
		else
		{
			// With no data from this unit, the reference bars are reset to 21 entries, which
			// matches the 21 value cells of a full table row.
			DoubleArray mData2 = new DoubleArray();
			mData2.Size = 3* 7;
			project.CheckTableSize(mData2);
			mBarView.SetReferensData(mData2);
		}
		
		
		if(aManager.useUnit2 )
		{
			final SoundLevelResult res1 = project.CreateSoundLevelResult(mLastSLType, mPositionIndex, 0);
			res1.SetSettings(aManager.Setup.GetCommandForReceivSoundLevel(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type));
			res1.SetDiffFilter(aManager.Setup.GetDiffFilter(aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type));
			res1.SetWindscreen(aManager.Setup.GetWindscreen());
			res1.SetUnitNumber(aManager.GetCurentUnit1Number());
			aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(1);
			final String type = aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
								aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
								aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971  ? "DC":"JT";
			aManager.AddCommand("#S,"+type+";", new lantedor.ba.common.IStringResult() {
				
				@Override
				public void Warning(String warning) {
					aManager.ShowMessage(warning);
					
				}
			
				@Override
				public void Loaded(String result) {
					try {
						int i = result.indexOf(type);	
						if(0<i)
						{
							result = result.substring(i+3, result.length()-1);
							res1.SetFileName(result);
						}
						aManager.AddCommandFirst("#1,S1,S?;", new lantedor.ba.common.IStringResult() {
							
							@Override
							public void Warning(String warning) {
								aManager.ShowMessage(warning);
								
							}
							
							@Override
							public void Loaded(String result) {
								try {
									if(result.contains("S0"))
									{
										Thread.sleep(1000);
									}
									readFolder(res1);
									readSpectrum1(res1, project);
									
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
		}
		else
		{
			DoubleArray mData = new DoubleArray();
			mData.Size = 3* 7;
	        // Status strings must match the data length. Empty strings mean no status labels are
	        // drawn.
	        String[] out = new String[3* 7];
	        for (int i = 0; i < out.length; i++) {
				out[i] = "";
			}
			project.CheckTableSize(mData);
			mBarView.SetData(mData,out);
		}
		
		TextView mRec2 = (TextView)viewAnimator.getCurrentView().findViewById(R.id.measIndex);
		// This count already includes the results created above. With both units, the last two
		// rows are shown, e.g. "3&4" for 4 results. Otherwise it shows "4/4".
		multiChartIndex = project.GetSoundLevelSize(mLastSLType,mPositionIndex, mStipaIndex);
		if(aManager.useUnit1 && aManager.useUnit2 )
		mRec2.setText(multiChartIndex-1+"&"+multiChartIndex);
		else
			mRec2.setText(multiChartIndex+"/"+multiChartIndex);
		// View changes must run on the UI thread. Here the record button switches to its stop
		// state.
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					RelativeLayout rl = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
					((ImageView)rl.findViewById(R.id.imageRecord)).setImageResource(R.drawable.ico_stop);
					((TextView)(rl.findViewById(R.id.textRec))).setText(Labels.Stop);
					
				} catch (Exception e) {
					aManager.ShowMessage(e.getMessage());
				} 
			}
		});

		showDialogProgress(true);
	}

	/**
	 * Calibration starts without a table row. Every other type appends a new result plus a
	 * matching row to both the number table and the value table.
	 */
	private void record_( final Project project) {
		autoRepeat = true;
		if (mSLType == SoundLevelType.Calibration) {

			start(null,project,null);
		} else {

			activeRow = 0;
			fillRecords(project);
			final SoundLevelResult res = project.CreateSoundLevelResult(	mSLType, mPositionIndex, mStipaIndex);
			// The new result is always the last one, so its row index is size minus one.
			final int rowID = project.GetSoundLevelSize(mSLType,mPositionIndex,mStipaIndex) - 1;	
			activeRow = rowID;
			LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();
			final TableLayout table2 = (TableLayout)viewAnimator.getCurrentView().findViewById(R.id.table123);
			final TableLayout table3 = (TableLayout)viewAnimator.getCurrentView().findViewById(R.id.table123_);
			// The first result clears both tables, so rows from an earlier measurement do not
			// remain.
			if(activeRow == 0)
			{
				table3.removeAllViews();
				table2.removeAllViews();
			}
			TableRow tr2 = (TableRow)inflater.inflate(R.layout.table_sl_row_number, null);
			for (int i = 0; i < tr2.getChildCount(); i++) {
				View tp = tr2.getChildAt(i);
				if(tp instanceof TextView)
				{
					final TextView text = (TextView)tp;
					// The row number shown is 1-based, e.g. rowID 2 is labelled 3.
					text.setText(String.valueOf(++ activeRow));
					text.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							showSettings(res.GetSettings(),res.GetDiffFilter(),res.GetWindscreen(),rowID,project);
							return false;
						}
					});
					final int pos = i;
					text.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Inclusion can be toggled only while the measurement is not marked
							// done. Selection and averages are refreshed either way.
							if (!project.IsDone(mSLType, mPositionIndex, mStipaIndex)) {
								if (project.GetSoundLevel(rowID, mPositionIndex,mStipaIndex, mSLType).ChangeUseForCalculations()) {
									aManager.ShowDialog(Labels.Row + " " + (rowID + 1) + " " + Labels.HasBeenRestored);
									changeUseForCalculationStipa(mPositionIndex,rowID,1);
									if(project.IsStipaProj(false))
										project.GetSoundLevel(rowID, mPositionIndex,mStipaIndex, mSLType).ChangeStipaFileName(true);
									
								} else {
									aManager.ShowDialog(Labels.Row + " " + (rowID + 1) + " " + Labels.WillNotParticipate);
									changeUseForCalculationStipa(mPositionIndex,rowID,0);
									if(project.IsStipaProj(false))
										project.GetSoundLevel(rowID, mPositionIndex,mStipaIndex, mSLType).ChangeStipaFileName(false);
									
								}
								
							}
							// Both tables grow one row per result, so the value row shares rowID
							// with the number row.
							final TableRow tableRowChild = (TableRow) table3.getChildAt(rowID);
							aManager.GetStartActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									selectRow(tableRowChild, false, rowID,project, pos);									
								}
							});
							
							refreshAVG(project);
							
						}
					});
				}
			}
			table2.addView(tr2);
			table2.invalidate();

			final TableRow tr = (TableRow)inflater.inflate(R.layout.table_sl_row, null);
			// The row layout has 21 value cells. Each trim runs only on an untrimmed row, so if
			// several conditions match, only the first cut applies. Only trailing cells are
			// removed, so cell index k still equals the result's value index.
			if (project.GetTypeFullName().compareTo(TaskType.ImpRub.GetFullName()) == 0)
				if (tr.getChildCount() == 21)
					tr.removeViewsInLayout(12, 9);// impact rubber floor rows have fewer columns
			if (mSLType == SoundLevelType.Stipa)
				if (tr.getChildCount() == 21)
					tr.removeViewsInLayout(5, 16);
			if ((mSLType == SoundLevelType.Distortion)
					|| (mSLType == SoundLevelType.Calibration))
				if (tr.getChildCount() == 21)
					tr.removeViewsInLayout(7, 14);
			if (project.GetTypeFullName().compareTo(TaskType.ReverberationTime_1.GetFullName()) == 0)
				if (tr.getChildCount() == 21)
					tr.removeViewsInLayout(7, 14);
			for (int i = 0; i < tr.getChildCount(); i++) {
				View mChild = tr.getChildAt(i);
				if (mChild instanceof TextView) {
					TextView mtView = (TextView) mChild;
					final int k = i;
					mtView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg) {
							
							// The tag only marks that the cell has been clicked at least once.
							if (arg.getTag() == null)
								arg.setTag(true);
							
							{
								aManager.GetStartActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										selectRow(tr, false, rowID,project, k);								
									}
								});
							}							
						}
					});
					final TextView mt = (TextView) mChild;
					
					mt.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							// Manual values cannot be entered after the measurement is marked
							// completed.
							if (project.IsDone(mSLType, mPositionIndex,
									mStipaIndex)) {
								aManager.ShowMessage(Labels.MeasurementIsMarkedAsCompleted);
							} else {
								// set new value
								final TextView text = (TextView) mChild;
								String val = formatDouble(res.GetVal(k));
								aManager.SetDoubleValue(Labels.SetValue, val,
										new IStringResult() {

											@Override
											public void Loaded(
													String newValue) {
												try {
													// Non-numeric input throws here. The dialog then
													// shows the error, and the stored value and status
													// stay unchanged.
													double nval = Double
															.valueOf(newValue);
													res.SetVal(nval, k);
													res.SetStatus(
															ResultStatus.Manually,
															k);
													setStatusColor(text,
															ResultStatus.Manually);
													text.setText(newValue);
													refreshAVG(project);
													DoubleArray mRes = new DoubleArray();
													DoubleArray mRes2 = new DoubleArray();
													mRes.Size = 3* 7;
													mRes2.Size = 3* 7;
							
										            String[] out = new String[3* 7];
													// The chart is rebuilt from all 21 values, with the
													// maxima used as reference bars, so it matches the
													// edited value.
													for (int a = 0; a < 3* 7; a++) {
														mRes.Array[a] = res.GetVal(a);
														mRes2.Array[a] = res.GetMax(a);
														out[a] =  res.GetStatus(a).toString();
														
													}	
													project.CheckTableSize(mRes);
													project.CheckTableSize(mRes2);
													mBarView.SetData(mRes, out);
													mBarView.SetReferensData(mRes2);
													// For STIPA projects the cursor is not moved.
													if(project.GetTypeFullName().compareTo(TaskType.STIPA.GetFullName()) !=0 )
														mBarView.SetCursorPosition(k);
													if(verify(project, res ))
														showVerifyMessages(rowID);
												} catch (Exception e) {
													aManager.ShowDialog(e.getMessage());
												}

											}

											@Override
											public void Warning(
													String warning) {
												aManager.ShowDialog(warning);
												
											}
										});

							}
							return false;
						}
					});
				}
			}
			table3.addView(tr);
			table3.invalidate();

			selectRow(tr, false,rowID,project, -1);
			// The row must already be in the table before start receives it.
			start(res, project, tr);
			addEmptyRows(project);
		}
	}

	/**
	 * Only Manually, RT20 and EDT (blue) and Overload (red) recolour the text. Normal and RT30
	 * keep the current colour.
	 */
	private void setStatusColor(final TextView text, final ResultStatus status) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (status.compareTo(ResultStatus.Manually) == 0)
					text.setTextColor(Color.BLUE);
				if (status.compareTo(ResultStatus.Overload) == 0)
					text.setTextColor(Color.RED);
				if (status.compareTo(ResultStatus.RT20) == 0)
					text.setTextColor(Color.BLUE);
				if (status.compareTo(ResultStatus.EDT) == 0)
					text.setTextColor(Color.BLUE);				
			}
		});

	}

	
	

	/**
	 * The warning list is cleared first, so it holds only this check's warnings.
	 */
	private boolean verify(final  Project project ,final  SoundLevelResult res) {
			aManager.WarningsList.clear();
			return 	verify(project, res, mSLType);
	}

	
	/**
	 * This check runs only in multi-connected mode. It adds at most one warning per direction, and
	 * rows excluded from calculations never produce one.
	 */
	private boolean verifyPlacement(final  Project project, final SoundLevelResult res, SoundLevelType mSLType2) {
		if(!aManager.IsMulticonnected())
			return false;
		
		boolean res2 = false;
		aManager.WarningsList.clear();
		SoundLevelResult AVG = project.GetSoundLevelAVG(mSLType2,mPositionIndex,mStipaIndex);
		SoundLevelResult DEL = project.GetSoundLevelDEL(mSLType2,mPositionIndex,mStipaIndex);
		if(res.UseForCalculations)
		{
			if(mSLType2.compareTo(SoundLevelType.Receiving) == 0 && !project.IsImpact())
			{
				SoundLevelResult resSource = project.GetSoundLevelAVG(SoundLevelType.Source, mPositionIndex, mStipaIndex);	
				for (int i = 0; i < 21; i++) {
					// A source value of -100 is skipped. The warning is raised when receiving
					// exceeds source by more than 20 in any cell, and setting i to 21 ends the
					// loop.
					if((resSource.GetVal(i)!= -100) && ((resSource.GetVal(i) - res.GetVal(i)) <-20))
					{
						aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
						res2 = true;
						i=21;
					}
						
				}
			}
			
			if(mSLType2.compareTo(SoundLevelType.Source) == 0)
			{
				SoundLevelResult resRec = project.GetSoundLevelAVG(SoundLevelType.Receiving, mPositionIndex, mStipaIndex);	
				for (int i = 0; i < 21; i++) {
					// A receiving value of -100 is skipped. This is the same rule seen from the
					// source side.
					if((resRec.GetVal(i)!= -100) && ((res.GetVal(i)- resRec.GetVal(i)) <-20))
					{
						aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
						res2 = true;
						i=21;
					}
				}
				
			}
				
		}
		return res2;
	}


    /**
     * Adds warnings about the result being saved to aManager.WarningsList and updates the alert
     * icon. Returns true only if a comparison or STIPA check failed.
     */
    private boolean verify(Project p,SoundLevelResult FinalResultToSave, SoundLevelType colSLType)
    {
        boolean result = false;

        // Multi-connected results are read and checked under the Receiving rules.
        if (colSLType==SoundLevelType.MultiConnenct)
        {
            colSLType=SoundLevelType.Receiving;
        }

        SoundLevelResult avg = p.GetSoundLevelAVG(colSLType, mPositionIndex, mStipaIndex);
        SoundLevelResult del = p.GetSoundLevelDEL(colSLType, mPositionIndex, mStipaIndex);

        // The reverberation lookup is only a probe. Any exception means no RT60 result is
        // available, and it only adds a warning.
        try {
            p.GetSoundLevel(0, 0, 0, SoundLevelType.ReverberationTime);
        }
        catch(Exception err)
        {
            aManager.WarningsList.add(Labels.RT60HasNotBeenDone);
        }


        // The spread check is skipped for STIPA projects. Like the RT60 warning, it does not
        // change the return value, which only the checks below set. A band value of -100 means no
        // value.
        boolean IsStipa = p.IsStipaProj(true);
        if (!IsStipa) {
            for(int i=4;i<21;i++)
            {
                if(avg.GetVal(i)!=-100)
                {
                    if(del.GetVal(i)>10.0)
                    {
                        aManager.WarningsList.add(Labels.WarringDifferenceTooHigh);
                        // Setting i past the end stops the loop at the first failing band, so this
                        // warning is added at most once per call.
                        i=21;
                    }
                }
            }
        }

        // The source and receiving comparisons run only for results marked for use in
        // calculations.
        if (FinalResultToSave.UseForCalculations == true) {

            if (colSLType.compareTo(SoundLevelType.Receiving) == 0) {
                avg = p.GetSoundLevelAVG(SoundLevelType.Background, mPositionIndex, mStipaIndex);
                for(int i=4;i<21;i++)
                {
                    if(avg.GetVal(i)!=-100.0) {
                        // Receiving must exceed background by at least 6 in every band from index
                        // 4 up, and the first band that fails is named in the warning. For
                        // example, 50 over 46 gives 4 and warns. A background of -100 means no
                        // value and is skipped.
                        if (FinalResultToSave.GetVal(i) - avg.GetVal(i) < 6) {
                            aManager.WarningsList.add(Labels.WarringBackgroundTooHigh + Labels.frec[i]);
                            result = true;
                            i=21;
                        }
                    }
                }

                if(p.IsImpact() !=true)
                {
                    avg = p.GetSoundLevelAVG(SoundLevelType.Source, mPositionIndex, mStipaIndex);
                    for(int i=0;i<21;i++) {
                        if (avg.GetVal(i) > 0) {
                            // The source average must not be below receiving in any band where the
                            // source is positive.
                            if (avg.GetVal(i) - FinalResultToSave.GetVal(i) < 0) {
                                aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
                                result = true;
                                i=21;
                            }
                        }
                    }
                }
            }
            if (colSLType.compareTo(SoundLevelType.Source) == 0) {
                avg = p.GetSoundLevelAVG(SoundLevelType.Receiving, mPositionIndex, mStipaIndex);
                for(int i=0;i<21;i++) {
                    if (avg.GetVal(i) > 0) {
                        // The source result being saved must not be below the receiving average in
                        // any band where receiving is positive.
                        if (FinalResultToSave.GetVal(i) - avg.GetVal(i) < 0) {
                            aManager.WarningsList.add(Labels.WarringDifferenceBetweenSourceAndReceiving);
                            result = true;
                            i=21;
                        }
                    }
                }
                double prev = FinalResultToSave.GetVal(4);

                for(int i=4;i<21;i++) {
                    if (avg.GetVal(i) > 0) {
                        // Flags a jump of more than 8 between neighbouring bands in either
                        // direction. For example, 60 followed by 69 gives -9 and warns. Bands
                        // where the receiving average is not positive are skipped, but prev still
                        // moves on to them.
                        if (prev - FinalResultToSave.GetVal(i) > 8 || prev - FinalResultToSave.GetVal(i) < -8) {
                            aManager.WarningsList.add(Labels.WarringUnevenFrequencyResponse + Labels.frec[i] + ".");
                            result = true;
                            i=21;
                        }
                    }
                    prev = FinalResultToSave.GetVal(i);
                }
            }
        }

        if (colSLType.compareTo(SoundLevelType.Stipa) == 0)//is Stipa avg
        {
            int numberOfMas = p.GetStipaMeasurementsNumber(mStipaIndex, mPositionIndex);
            if (p.GetNormFullName().compareTo(Project.Norm.DIN0833_4.GetFullName()) == 0) {
                // A single measurement gives no spread, so only the STI value itself is checked,
                // here against 0.63.
                if (numberOfMas < 2) {
                    if (avg.GetVal(0) < 0.63) {
                        aManager.WarningsList.add(Labels.StipaWarningSTI063);
                        result = true;
                    }
                } else {
                    // With two or more measurements under DIN, a spread above 0.055 always warns.
                    // A spread above 0.035 up to 0.055 warns only while fewer than three
                    // measurements exist, so 0.04 with three measurements passes.
                    if (del.GetVal(0) > 0.035) {
                        if (del.GetVal(0) > 0.055) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta005);
                            result = true;
                        } else if (numberOfMas < 3) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003);
                            result = true;
                        }
                    }

                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0) {
                // ISO60268x2 needs at least two measurements. A spread above 0.035 warns only
                // while exactly two exist.
                if (numberOfMas < 2) {
                    aManager.WarningsList.add(Labels.StipaWarningTwoMeas);
                    result = true;

                } else if (del.GetVal(0) > 0.035) {
                    if (numberOfMas < 3) {
                        aManager.WarningsList.add(Labels.StipaWarningDelta003);
                        result = true;
                    }
                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0) {
                // ISO60268x3 needs at least three measurements. A spread above 0.035 keeps warning
                // until six exist.
                if (numberOfMas < 3) {
                    aManager.WarningsList.add(Labels.StipaWarningThreeMeas);
                    result = true;
                } else if (del.GetVal(0) > 0.035) {
                    if (numberOfMas < 6) {
                        aManager.WarningsList.add(Labels.StipaWarningDelta003);
                        result = true;
                    }
                }
            } else if (p.GetNormFullName().compareTo(Project.Norm.AS1670_4.GetFullName()) == 0) {
                // A single measurement gives no spread, so only the STI value itself is checked,
                // here against 0.56.
                if (numberOfMas < 2) {
                    if (avg.GetVal(0) < 0.56) {
                        aManager.WarningsList.add(Labels.StipaWarningSTI056);
                        result = true;
                    }
                } else {
                    // With two measurements, a spread above 0.035 asks for another one. With three
                    // or more, the same spread gives the discard warning instead.
                    if (del.GetVal(0) > 0.035) {
                        if (numberOfMas < 3) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003);
                            result = true;
                        } else if (del.GetVal(0) > 0.035) {
                            aManager.WarningsList.add(Labels.StipaWarningDelta003_discard);
                            result = true;
                        }
                    }
                }
            }
        }
        // The warning list is not cleared here, so the icon also reflects warnings added before
        // this call.
        setAlertIcon();
        return result;
    }

    private void setAlertIcon()
    {
        // The current view may have no alert image, in which case nothing changes.
        final ImageView imAlert = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageAlert);
        if(imAlert==null) return;

        if(aManager.WarningsList.size()>0) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts);
                    Drawable myDrawable = imAlert.getDrawable();
                    if(myDrawable!=null)
                    {
                        // The drawable is cast to Animatable; a drawable that is not animatable
                        // would throw ClassCastException here.
                        Animatable anim = (Animatable) myDrawable;
                        if(true!=anim.isRunning()) {
                            anim.start();
                        }

                    }
                }
            });
        }
        else
        {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imAlert.setImageResource(R.drawable.alerts_b);
                    Drawable myDrawable = imAlert.getDrawable();
                    if(myDrawable!=null)
                    {
                        // The drawable is cast to Animatable; a drawable that is not animatable
                        // would throw ClassCastException here.
                        Animatable anim = (Animatable) myDrawable;
                        if(true==anim.isRunning()) {
                            anim.stop();
                        }

                    }
                }
            });
        }
    }

    /**
     * Turns status bits into text: bit 4 gives "E", bit 1 a down arrow, bit 2 an up arrow, and
     * none a check mark. For example, 5 gives "E" followed by the down arrow. -100 means no value.
     */
    private String status(int bit) {
        String x = "";

        if (bit == -100)
            return "--";

        if ((bit & 0x00000004) == 4) x += "E";
        if ((bit & 0x00000001) == 1) x += Html.fromHtml("&#x2193");
        if ((bit & 0x00000002) == 2) x+= Html.fromHtml("&#x2191");
        if (x.length()==0) x= Html.fromHtml("&#x2713").toString();

        return x;
    }

    private void refreshAVG(Project p)
    {
        final SoundLevelResult slResultAVG = p.GetSoundLevelAVG(mSLType, mPositionIndex, mStipaIndex);
        final SoundLevelResult slResultDEL = p.GetSoundLevelDEL(mSLType, mPositionIndex, mStipaIndex);

        TableLayout tableAvg = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableAvg);
        TableLayout tableDel = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.tableDel);

        HorizontalScrollView HSCR3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        HorizontalScrollView HSCR4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        // the last table row inside each scroll view holds the value cells
        TableRow tR1 = null;

        for (int i = 0; i < HSCR3.getChildCount(); i++) {
            View v = HSCR3.getChildAt(i);
            if (v instanceof TableRow) {
                tR1 = (TableRow) v;
            }
        }

        TableRow tR2 = null;
        for (int i = 0; i < HSCR4.getChildCount(); i++) {
            View v = HSCR4.getChildAt(i);
            if (v instanceof TableRow) {
                tR2 = (TableRow) v;
            }
        }


        for (int i = 0; i < tableAvg.getChildCount(); i++) {
            View v = tableAvg.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow tR = (TableRow) v;
                for (int j = 0; j < tR.getChildCount(); j++) {
                    v = tR.getChildAt(j);
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;


                        if(textView.getTag()==null)
                        {
                            textView.setTag(true);
                        }

                        // tR1 must exist. A scroll view without a TableRow leaves it null, and
                        // this line throws NullPointerException.
                        for (int k = 0; k < tR1.getChildCount(); k++) {
                            v = tR1.getChildAt(k);
                            if (v instanceof TextView) {

                                TextView textView1 = (TextView) v;
                                // STIPA columns are as follows: 0 is STI or the value at index 5
                                // depending on the unit, 1 is the category, and 4 shows the status
                                // bits. The others show value k-1, so column 2 shows value 1.
                                if (mSLType == SoundLevelType.Stipa) {
                                    if (k == 0) {
                                        String str;
                                        if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                                            str = formatDouble(slResultAVG.GetVal(0), "%.2f");
                                        } else {
                                            str = formatDouble(slResultAVG.GetVal(5), "%.2f");
                                        }
                                        aManager.SetTextView(textView1, str);
                                    } else if (k == 1) {
                                        aManager.SetTextView(textView1, StiResult.Category( slResultAVG.GetVal(0)));


                                    } else if (k == 4) {
                                        aManager.SetTextView(textView1, status((int) slResultAVG.GetVal(4)));
                                    } else {
                                        String str = formatDouble(slResultAVG.GetVal(k - 1));
                                        aManager.SetTextView(textView1, str);
                                    }
                                } else {
                                    // Other types show band k directly, with -100 shown as "--".
                                    String str = formatDouble(slResultAVG.GetVal(k));
                                    if (-100 == slResultAVG.GetVal(k)) {
                                        str = "--";
                                    }
                                    aManager.SetTextView(textView1, str);
                                }

                                final int index = k;
                                final TableRow fRowAvg = tR1;


                                textView1.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // -1 marks the average row as the chart source, so each
                                        // refresh below redraws the chart from it.
                                        activeRow = -1;
                                        DoubleArray ar = new DoubleArray();
                                        ar.Size = 21;
                                        for (int i = 0; i < ar.Size; i++) {
                                            ar.Array[i] = slResultAVG.GetVal(i);

                                        }
                                        if (mSLType == SoundLevelType.Stipa) {
                                            ar = p.GetSoundLevelAVGStiLAZ(mPositionIndex, mStipaIndex);
                                            fillStipaTableAvg(mPositionIndex, p);
                                        }

                                        p.CheckTableSize(ar);
                                        mBarView.SetData(ar, null);
                                        mBarView.SetReferensData(null);
                                        // The cursor is not placed for STIPA tasks.
                                        if (p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())!=0) {
                                            mBarView.SetCursorPosition(index);
                                        }


                                        deselectAll();

                                        // The chosen row is marked by tag false and the
                                        // cell_shape_s background.
                                        for (int i = 0; i < fRowAvg.getChildCount(); i++) {
                                            View child = fRowAvg.getChildAt(i);
                                            if (child instanceof TextView) {
                                                TextView textView = (TextView) child;
                                                textView.setTag(false);
                                                textView.setBackgroundResource(R.drawable.cell_shape_s);
                                            }
                                        }

                                    }


                                });
                            }
                        }


                        // While the average row is the chart source, the chart is redrawn with the
                        // fresh values on every refresh.
                        if (activeRow < 0) {
                            DoubleArray ar = new DoubleArray();
                            ar.Size = 21;
                            for (int n = 0; n < ar.Size; n++)
                                ar.Array[n] = slResultAVG.GetVal(n);

                            if (mSLType == SoundLevelType.Stipa) {
                                ar = p.GetSoundLevelAVGStiLAZ(mPositionIndex, mStipaIndex);
                            }

                            p.CheckTableSize(ar);
                            mBarView.SetData(ar, null);
                            mBarView.SetReferensData(null);


                        }
                    }
                }
            }
        }

        for (int i = 0; i < tableDel.getChildCount(); i++) {
            View v = tableDel.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow tR = (TableRow) v;
                for (int j = 0; j < tR.getChildCount(); j++) {
                    v = tR.getChildAt(j);
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;
                        if(textView.getTag()==null)
                        {
                            textView.setTag(true);
                        }
                        for (int k = 0; k < tR2.getChildCount(); k++) {
                            v = tR2.getChildAt(k);
                            if (v instanceof TextView) {
                                TextView textView1 = (TextView) v;


                                // The spread table uses the same STIPA column layout as the
                                // average table.
                                if (mSLType == SoundLevelType.Stipa) {
                                    if (k == 0) {
                                        String str;
                                        if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {

                                            str = formatDouble(slResultDEL.GetVal(0), "%.2f");
                                        } else {
                                            str = formatDouble(slResultDEL.GetVal(5), "%.2f");
                                        }
                                        aManager.SetTextView(textView1, str);
                                    } else if (k == 1) {
                                        // Category does not apply to a spread, so this STIPA
                                        // column shows "-".
                                        aManager.SetTextView(textView1, "-");
                                    } else if (k == 4) {
                                        // Status bits do not apply to a spread, so this STIPA
                                        // column shows "-".
                                        aManager.SetTextView(textView1, "-");
                                    } else {

                                        String str=formatDouble(  slResultDEL.GetVal(k -1));
                                        aManager.SetTextView(textView1, str);

                                    }
                                } else {
                                    String str=formatDouble(slResultDEL.GetVal(k));
                                    if (-100 == slResultDEL.GetVal(k)) {
                                        str = "--";
                                    }
                                    aManager.SetTextView(textView1, str);
                                }

                                final int index = k;
                                final TableRow fRowDel = tR2;

                                textView1.setOnClickListener(new View.OnClickListener() {


                                    @Override
                                    public void onClick(View v) {
                                        // -1 marks the spread row as the chart source, using the
                                        // same flag as the average row.
                                        activeRow = -1;

                                        DoubleArray ar = new DoubleArray();
                                        ar.Size = 21;
                                        for (int i = 0; i < 21; i++)
                                            ar.Array[i] = slResultDEL.GetVal(i);

                                        if (mSLType == SoundLevelType.Stipa) {
                                            ar = p.GetSoundLevelDELTAStiLAZ(mPositionIndex, mStipaIndex);
                                            fillStipaTableAvg(mPositionIndex, p);
                                        }

                                        p.CheckTableSize(ar);
                                        mBarView.SetData(ar, null);
                                        mBarView.SetReferensData(null);
                                        if (p.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName())!=0) {
                                            mBarView.SetCursorPosition(index);
                                        }

                                        deselectAll();

                                        for (int i = 0; i < fRowDel.getChildCount(); i++) {
                                            View child = fRowDel.getChildAt(i);
                                            if (child instanceof TextView) {
                                                TextView textView = (TextView) child;
                                                textView.setTag(false);
                                                textView.setBackgroundResource(R.drawable.cell_shape_s);
                                            }
                                        }


                                    }

                                });
                            }
                        }
                        // While the chart source is the average or spread row, the chart ends up
                        // showing spread values here, because this block runs after the average
                        // one.
                        if (activeRow < 0) {
                            DoubleArray ar = new DoubleArray();
                            ar.Size = 21;
                            for (int n = 0; n < 21; n++)
                                ar.Array[n] = slResultDEL.GetVal(n);

                            if (mSLType == SoundLevelType.Stipa) {
                                ar = p.GetSoundLevelDELTAStiLAZ(mPositionIndex, mStipaIndex);
                            }

                            p.CheckTableSize(ar);
                            mBarView.SetData(ar, null);
                            mBarView.SetReferensData(null);
                        }
                    }
                }
            }
        }
    }


    /**
     * Trims the band count for the chart. The STIPA check runs last, so a project that is both
     * keeps 7.
     */
    private void checkSize(Project p,DoubleArray c) {
        if(p.IsRubberBal())
        c.Size=12;

        if(p.IsStipaProj(true))
        {
            c.Size=7;
        }
    }
    private void setDefaultSettings(View mainView1)
    {
        Spinner sp1=(Spinner)mainView1.findViewById(R.id.spinerRange);
        Spinner sp2=(Spinner)mainView1.findViewById(R.id.spinerIntegPeriod);
        Spinner sp3=(Spinner)mainView1.findViewById(R.id.spinerDetector);
        Spinner sp4=(Spinner)mainView1.findViewById(R.id.spinerFilter);
        Spinner sp5=(Spinner)mainView1.findViewById(R.id.spinerWindscreen);

        // Source-side types use range index 1, and every other case, multi-connected or not, uses
        // 0.
        if(mSLType==SoundLevelType.MultiConnenct && aManager.IsMulticonnected())
        {
            setSelection(sp1,0);
        }else if(mSLType==SoundLevelType.Source || mSLType==SoundLevelType.ContributionImpactSource || mSLType==SoundLevelType.ContributionAirbornSource)
        {
            setSelection(sp1,1);
        }else setSelection(sp1,0);

        // Calibration uses integration period index 22, and all other types use 14.
        if(mSLType==SoundLevelType.Calibration)
            setSelection(sp2,22);
        else setSelection(sp2,14);

        setSelection(sp3,0);

        setSelection(sp4,1);
        setSelection(sp5,0);
    }

    /**
     * Starts a paired recording. Only when multi-connected are a receiving and a source result
     * created together. Otherwise, and for impact source, the background path is used.
     */
    private void doubleRecord_(Project p) {

        // Static, so this is shared by every instance of this class.
        selectetSPLResult = false;


        TextView measIndex = (TextView) viewAnimator.getCurrentView().findViewById(R.id.measIndex);

        if(aManager.IsMulticonnected()) {
            final SoundLevelResult r1;
            final SoundLevelResult r2;
            if (mLastSLType == SoundLevelType.ContributionAirbornReceiving || mLastSLType== SoundLevelType.ContributionAirbornSource ) {
                r1 = p.CreateSoundLevelResult(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, 0);
                r2= p.CreateSoundLevelResult(SoundLevelType.ContributionAirbornSource, mPositionIndex, 0);
                // The list size of the last type is shown as "n/n" below, so the new pair appears
                // as the latest entry.
                multiChartIndex= p.GetSoundLevelSize(mLastSLType,mPositionIndex,mStipaIndex);

            } else if (mLastSLType == SoundLevelType.ContributionImpactSource) {
                doubleRecordBackground(p);
                return;
            } else {

                r1 = p.CreateSoundLevelResult(SoundLevelType.Receiving, mPositionIndex, 0);
                r2= p.CreateSoundLevelResult(SoundLevelType.Source, mPositionIndex, 0);
                multiChartIndex= p.GetSoundLevelSize(mLastSLType,mPositionIndex,mStipaIndex);


            }

            // 1 moves the chart source off the average row, which is -1.
            activeRow = 1;
            start(r1, r2, p, true);
            measIndex.setText(multiChartIndex + "/" + multiChartIndex);
            final ImageView imDelete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imDelete.setImageResource(R.drawable.ico_bin);
                }
            });

            showDialogProgress(true);



            return;

        }
        else
        {
            doubleRecordBackground(p);
        }



    }

    /**
     * Requests T30 from the first connection and, on a full reply, chains T20 and EDT to fill the
     * gaps. It then saves the project and shows the bars. Any other reply is treated as a status
     * report and may poll again by calling this method recursively.
     */
    private void readReverberationTime1(final SoundLevelResult result,
                                        final Project project) {
        rtDialog = false;
        onCancelDialog = false;
        // Both cancel flags are cleared here, so starting a read on one connection also drops a
        // pending cancel on the other.
        onCancelDialog2 = false;
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog = true;
                aManager.StopWaiting();

            }
        };

        // Every callback catches its own exceptions and only prints them. After a parse error the
        // chain stops and nothing retries.
        aManager.AddCommand("#2,T30;", new IStringResult() {

            @Override
            public void Loaded(String result1) {
                try {

                    String[] dividedString = result1.split(",");
                    // A full reply has 27 or 33 fields (21 bands) or 13 or 15 fields (7 bands).
                    // Bands start at field 3, so a 13-field reply is read from fields 3 to 9. Any
                    // other length is treated as a status reply and handled after this block.
                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;
                        int SimpleCount = 21;
                        if (dividedString.length == 13 || dividedString.length == 15)
                            SimpleCount = 7;
                        for (int i = 0; i < SimpleCount; i++) {
                            // Only the part after ':' is used. If it has 3 characters or fewer,
                            // the band gets no value. Otherwise its last character is dropped
                            // before parsing, so a 4-character part yields its first 3 characters
                            // as the double. A field without ':' throws at div[1] and ends in the
                            // catch below without a retry.
                            String div[] = dividedString[i + 3].split(":");
                            if (div[1].length() > 3) {
                                String outS = div[1].substring(0, div[1].length() - 1);
                                result.SetVal(Double.valueOf(outS), i);
                                result.SetStatus(ResultStatus.RT30, i);
                            }else{
                                // -100.0 marks a band with no value yet. The T20 and EDT passes
                                // fill only bands still holding it, so each band keeps T30 if
                                // present, else T20, else EDT. A band none of them fills stays at
                                // -100.0 and keeps whatever status the result already had.
                                result.SetVal(-100.0, i);
                            }
                        }
                        // The band count is fixed by the T30 reply and copied to a final local for
                        // the inner callbacks. The T20 and EDT replies are read for that many
                        // bands whatever their own length, as long as it is one of the four
                        // accepted lengths.
                        final int TMPSC = SimpleCount;
                        // T20 is requested only after a complete T30 reply, and EDT only after a
                        // complete T20 reply, so the three reads always run in the order T30, T20,
                        // EDT.
                        aManager.AddCommandFirst("#2,T20;", new IStringResult() {
                            @Override
                            public void Loaded(String result1) {
                                try {
                                    String[] dividedString = result1.split(",");
                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                                        if (dividedString[0].compareTo("#2") != 0)
                                            return;
                                        if (dividedString[1].compareTo("T20") != 0)
                                            return;

                                        for (int i = 0; i < TMPSC; i++) {
                                            String div[] = dividedString[i + 3].split(":");
                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                result.SetVal(Double.valueOf(outS), i);
                                                result.SetStatus(ResultStatus.RT20, i);
                                            }
                                        }

                                        int SimpleCount = TMPSC;
                                        aManager.AddCommandFirst("#2,EDT;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result1) {
                                                try {
                                                    String[] dividedString = result1.split(",");
                                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15){
                                                        if (dividedString[0].compareTo("#2") != 0)
                                                           return;
                                                        if (dividedString[1].compareTo("EDT") != 0)
                                                           return;

                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            String div[] = dividedString[i + 3].split(":");
                                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                                result.SetVal(Double.valueOf(outS), i);
                                                                result.SetStatus(ResultStatus.EDT, i);
                                                            }
                                                        }
                                                        // Clearing isStarted ends the timeout and cancel
                                                        // checks for unit 1.
                                                        isStarted = false;
                                                        aManager.SaveData(project);
                                                        DoubleArray a = new DoubleArray();
                                                        a.Size = SimpleCount;
                                                        String[] s = new String[SimpleCount];
                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            a.Array[i] = result.GetVal(i);
                                                            // A band with Normal status gets an empty label,
                                                            // since toString returns "" for it.
                                                            s[i] = result.GetStatus(i).toString();
                                                        }
                                                        project.CheckTableSize(a);
                                                        mBarView.SetLabelVersion(2);
                                                        // Unit 1 feeds the main data with per-band status
                                                        // labels. Unit 2 feeds the reference data without
                                                        // labels.
                                                        mBarView.SetData(a, s);
                                                        // For unit 1 the image and wait indicator are
                                                        // stopped only when useUnit2 is set.
                                                        // readReverberationTime2 does this only when it is
                                                        // clear.
                                                        if (aManager.useUnit2) {
                                                            stopImage();
                                                            aManager.StopWaiting();
                                                        }
                                                        // Marks the first connection's unit as no longer
                                                        // started once the results are shown.
                                                        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).SetStarted(0);
                                                        // rtDialog is reset on each call, so the completion
                                                        // dialog appears at most once per read.
                                                        if (!rtDialog)
                                                            aManager.ShowDialog(Labels.MeasurementCompleted,
                                                                    2);
                                                        rtDialog = true;
                                                    } else {
                                                        // An EDT reply of unexpected length also restarts
                                                        // from T30 rather than repeating EDT alone.
                                                        readReverberationTime1(result, project);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void Warning(String result) {

                                            }
                                        }, 3000);
                                    } else {
                                        // A T20 reply of unexpected length restarts the whole
                                        // chain from T30. The new T30 pass overwrites every band,
                                        // including those already filled.
                                        readReverberationTime1(result, project);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void Warning(String result) {

                            }
                        }, 3000);
                        return;
                    }


                    if (aManager.IsClosing())
                        return;
                    if (isStarted) {
                        // 120000 ms is the 2-minute limit counted from reverberationTimeOut. Going
                        // past it is handled exactly like the user cancelling the wait dialog.
                        if (Time.GetTime() - reverberationTimeOut > 120000)
                            onCancelDialog = true;
                        if (onCancelDialog) {
                            // If the cancel comes while the device reports state 3, one extra
                            // command is queued ahead of the rest before stopping.
                            if (dividedString.length == 4 && dividedString[3].compareTo("3;") == 0)
                                aManager.AddCommandFirst("#0,b;", null, 100);
                            stop_();
                            aManager.StopWaiting();
                            aManager.ShowDialog(Labels.Cancel);
                            // One result is removed per active unit. With two connections and
                            // useUnit2 set, the last result is removed twice.
                            deleteLastResult(project);
                            if (aManager.IsMulticonnected() && aManager.useUnit2)
                                deleteLastResult(project);
                            aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                    mPositionIndex);
                        } else {
                            readReverberationTime1(result, project);
                        }
                    }
                    // This cancel flag is set either by the timeout above or by the wait dialog's
                    // cancel listener. Once set, the status reply is not processed further.
                    if (onCancelDialog)
                        return;
                    // While started, the branch above has already polled again. Otherwise a short
                    // reply triggers a new poll, except the exact reply "#2,?;", which ends polling
                    // for this read.
                    if (dividedString.length < 4) {
                        if (result1.compareTo("#2,?;") == 0 || isStarted)
                            return;
                        readReverberationTime1(result, project);

                    } else {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;

                        // Field 3 holds the state code. 0 means no results, 1 means waiting (for a
                        // trigger or for stabilisation, per isImpulseMethod), 2 means measuring, 3
                        // means calculating and 4 means stable signal. For replies of 4 or more
                        // fields, polling is repeated only from the isStarted branch above, not
                        // from these branches.
                        if (dividedString[2].compareTo("0") == 0) {
                            if (dividedString[3].compareTo("0;") == 0) {
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.NoResults);
                                return;
                            }
                            if (dividedString[3].compareTo("1;") == 0) {
                                // A timeout in state 1 or 4 always removes the last result. Only
                                // when useUnit2 is set does it also stop waiting, show the dialog
                                // and reopen the window.
                                if (Time.GetTime() - reverberationTimeOut > 120000) {
                                    stop_();
                                    if (aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);
                                } else {
                                    if (isImpulseMethod) {
                                        if (aManager.useUnit2)
                                            aManager.StartWaiting(Labels.WaitingForTrigger,
                                                    onCancel);
                                    } else {
                                        if (aManager.useUnit2)
                                            aManager
                                                    .StartWaiting(
                                                            Labels.WaitingForStabilization,
                                                            onCancel);
                                    }
                                }
                            } else if (dividedString[3].compareTo("2;") == 0) {
                                if (aManager.useUnit2)
                                    aManager.StartWaiting(Labels.MeasurementInProgress,
                                            onCancel);
                            } else if (dividedString[3].compareTo("3;") == 0) {
                                if (aManager.useUnit2)
                                    aManager.StartWaiting(Labels.Calculations,
                                            onCancel);
                            } else if (dividedString[3].compareTo("4;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut > 120000) {// 2 minuty
                                    stop_();
                                    if (aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);

                                } else {

                                    if (aManager.useUnit2)
                                        aManager.StartWaiting(Labels.StableSignal,
                                                onCancel);
                                    // In state 4 the source is stopped within the time limit. The
                                    // wait text changes only when useUnit2 is set.
                                    aManager.StopSource(1000, null);
                                }
                            }
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void Warning(String result) {

            }
        });

    }

    /**
     * Counterpart of readReverberationTime1 for the second connection, using the *2 command
     * methods. It sends results to SetReferensData, inverts the useUnit2 conditions for UI
     * updates, and on cancel reopens the window at position 0.
     */
    private void readReverberationTime2(final SoundLevelResult result,
                                              final Project project) {
        rtDialog2 = false;
        // Like readReverberationTime1, this clears both cancel flags.
        onCancelDialog = false;
        onCancelDialog2 = false;
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog2 = true;
                aManager.StopWaiting();

            }
        };

        aManager.AddCommand2("#2,T30;", new IStringResult() {

            @Override
            public void Loaded(String result1) {
                try {

                    String[] dividedString = result1.split(",");

                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;

                        int SimpleCount = 21;
                        if (dividedString.length == 13 || dividedString.length == 15)
                            SimpleCount = 7;

                        for (int i = 0; i < SimpleCount; i++) {
                            String div[] = dividedString[i + 3].split(":");
                            if (div[1].length() > 3) {
                                String outS = div[1].substring(0, div[1].length() - 1);
                                result.SetVal(Double.valueOf(outS), i);
                                result.SetStatus(ResultStatus.RT30, i);
                            }else{
                                result.SetVal(-100.0, i);
                            }
                        }
                        final int TMPSC = SimpleCount;
                        aManager.AddCommandFirst2("#2,T20;", new IStringResult() {
                            @Override
                            public void Loaded(String result1) {
                                try {
                                    String[] dividedString = result1.split(",");
                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                                        if (dividedString[0].compareTo("#2") != 0)
                                            return;
                                        if (dividedString[1].compareTo("T20") != 0)
                                            return;
                                        for (int i = 0; i < TMPSC; i++) {
                                            String div[] = dividedString[i + 3].split(":");
                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                result.SetVal(Double.valueOf(outS), i);
                                                result.SetStatus(ResultStatus.RT20, i);
                                            }
                                        }

                                        int SimpleCount = TMPSC;
                                        aManager.AddCommandFirst2("#2,EDT;", new IStringResult() {
                                            @Override
                                            public void Loaded(String result1) {
                                                try {
                                                    String[] dividedString = result1.split(",");
                                                    if (dividedString.length == 27 || dividedString.length == 33 || dividedString.length == 13 || dividedString.length == 15) {
                                                        if (dividedString[0].compareTo("#2") != 0)
                                                            return;
                                                        if (dividedString[1].compareTo("EDT") != 0)
                                                            return;

                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            String div[] = dividedString[i + 3].split(":");
                                                            if (div[1].length() > 3 && result.GetVal(i) == -100.0) {
                                                                String outS = div[1].substring(0, div[1].length() - 1);
                                                                result.SetVal(Double.valueOf(outS), i);
                                                                result.SetStatus(ResultStatus.EDT, i);
                                                            }

                                                        }

                                                        // Clearing isStarted2 ends the timeout and cancel
                                                        // checks for unit 2.
                                                        isStarted2 = false;
                                                        aManager.SaveData(project);
                                                        DoubleArray a = new DoubleArray();
                                                        a.Size = SimpleCount;
                                                        for (int i = 0; i < SimpleCount; i++) {
                                                            a.Array[i] = result.GetVal(i);
                                                        }
                                                        project.CheckTableSize(a);
                                                        mBarView.SetLabelVersion(2);
                                                        mBarView.SetReferensData(a);
                                                        // Only when useUnit2 is clear does this reader stop
                                                        // the wait indicator and show the completion dialog,
                                                        // at most once per read.
                                                        if (!aManager.useUnit2) {
                                                            stopImage();
                                                            aManager.StopWaiting();
                                                            if (!rtDialog2)
                                                                aManager.ShowDialog(Labels.MeasurementCompleted,
                                                                        2);
                                                            rtDialog2 = true;
                                                        }
                                                        aManager.GetUnitInfo(aManager.GetCurentDeviceConnection2Name()).SetStarted(0);
                                                    } else {
                                                        readReverberationTime2(result, project);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void Warning(String result) {

                                            }
                                        }, 3000);
                                    } else {
                                        readReverberationTime2(result, project);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void Warning(String result) {

                            }
                        }, 3000);
                        return;
                    }

                    if (aManager.IsClosing())
                        return;
                    if (isStarted2) {
                        if (Time.GetTime() - reverberationTimeOut2 > 120000)
                            onCancelDialog2 = true;
                        if (onCancelDialog2) {
                            if (dividedString.length == 4 && dividedString[3].compareTo("3;") == 0)
                                aManager.AddCommandFirst2("#0,b;", null, 100);
                            stop_();
                            aManager.StopWaiting();
                            aManager.ShowDialog(Labels.Cancel);
                            deleteLastResult(project);
                            // A second result is removed only when useUnit1 is set, one per active
                            // unit.
                            if (aManager.useUnit1)
                                deleteLastResult(project);
                            aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                    0);
                        } else {
                            readReverberationTime2(result, project);
                        }
                    }
                    if (onCancelDialog2)
                        return;
                    // While started, the branch above has already polled again.
                    if (dividedString.length < 4) {
                        if (result1.compareTo("#2,?;") == 0 || isStarted2)
                            return;
                        readReverberationTime2(result, project);

                    } else {
                        if (dividedString[0].compareTo("#2") != 0)
                            return;
                        if (dividedString[1].compareTo("T30") != 0)
                            return;
                        if (dividedString[2].compareTo("0") == 0) {
                            if (dividedString[3].compareTo("0;") == 0) {
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.NoResults);
                                return;
                            }
                            if (dividedString[3].compareTo("1;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut2 > 120000) {
                                    stop_();
                                    if (!aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (!aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (!aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);

                                } else {
                                    if (isImpulseMethod) {
                                        if (!aManager.useUnit2)
                                            aManager.StartWaiting(Labels.WaitingForTrigger,
                                                    onCancel);
                                    } else {
                                        if (!aManager.useUnit2)
                                            aManager
                                                    .StartWaiting(
                                                            Labels.WaitingForStabilization,
                                                            onCancel);
                                    }

                                }
                            } else if (dividedString[3].compareTo("2;") == 0) {
                                if (!aManager.useUnit2)
                                    aManager.StartWaiting(Labels.MeasurementInProgress,
                                            onCancel);
                            } else if (dividedString[3].compareTo("3;") == 0) {
                                if (!aManager.useUnit2)
                                    aManager.StartWaiting(Labels.Calculations,
                                            onCancel);
                            } else if (dividedString[3].compareTo("4;") == 0) {
                                if (Time.GetTime() - reverberationTimeOut2 > 120000) {// 2 minuty
                                    stop_();
                                    if (!aManager.useUnit2)
                                        aManager.StopWaiting();
                                    if (!aManager.useUnit2)
                                        aManager.ShowDialog(Labels.TimeOutTryAgain);
                                    deleteLastResult(project);
                                    if (!aManager.useUnit2)
                                        aManager.GetStartActivity().OpenMultiConnectReverberationTimeWindow(project.GetGuid(),
                                                mPositionIndex);
                                } else {
                                    if (!aManager.useUnit2)
                                        aManager.StartWaiting(Labels.StableSignal,
                                                onCancel);
                                    aManager.StopSource(1000, null);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void Warning(String result) {

            }
        });
    }



    /**
     * Removes the newest result for the current type, position and STIPA index, meaning the entry
     * at size - 1. For an empty list the index passed is -1.
     */
    private void deleteLastResult(Project project) {
        int i;
        i = project.GetSoundLevelSize(mSLType, mPositionIndex, mStipaIndex);
        project.DeleteSoundLevelResult(mSLType,
                mPositionIndex, i - 1,
                mStipaIndex);

    }


    private void readReverberationTime(final Project proj, final TableRow rowViewR, final SoundLevelResult s, final int index) {
        // Both cancel flags are reset on every poll, including each retry, so a cancel counts only
        // if it happens while this query is outstanding.
        onCancelDialog = false;
        onCancelDialog2 = false;
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelDialog = true;
                aManager.StopWaiting();
            }
        };

        aManager.AddCommand("#2,T30;", new IStringResult() {
            @Override
            public void Loaded(final String s1) {

                try {

                    String[] res = new String[rowViewR.getChildCount()];
                    String[] ss1 = s1.split(",");
                    // Only the complete result replies have 27, 33, 13 or 15 comma-separated
                    // fields. Any other length is a status reply, and polling continues while
                    // isStarted is set.
                    if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                        if (aManager.IsClosing()) return;
                        // onCancelDialog is set by the cancel listener between polls. Once set,
                        // status codes are no longer shown and the cancel branch below handles the
                        // reply.
                        if (onCancelDialog == false) {
                            // A reply with fewer than 4 fields cannot carry a status code, so the
                            // same query is sent again.
                            if (ss1.length < 4)
                            {
                                readReverberationTime(proj, rowViewR, s, index + 1);
                                return;
                            }
                            if (ss1[0].compareTo("#2") != 0) {
                                return;
                            }
                            if (ss1[1].compareTo("T30") != 0) {
                                return;
                            }
                            // Status code in field 3, with field 2 equal to "0". "0;" means no
                            // results and abandons the measurement. "1;" and "4;" are waiting
                            // states bounded by the timeout. "2;" and "3;" only update the waiting
                            // message.
                            if (ss1[2].compareTo("0") == 0)
                            {
                                if (ss1[3].compareTo("0;") == 0)
                                {
                                    stop_();
                                    aManager.StopWaiting();
                                    aManager.ShowDialog(Labels.NoResults);

                                    proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
                                    aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
                                    return;
                                }
                                else
                                if (ss1[3].compareTo("1;") == 0)
                                {
									// reverberationTimeOut holds the start time. After 120000 ms
									// (2 minutes) in a waiting state, the result is deleted and
									// the RT60 window reopens.
									if (Time.GetTime() - reverberationTimeOut > 120000) {
										stop_();
										aManager.StopWaiting();
										aManager.ShowDialog(Labels.TimeOutTryAgain);

										proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
										aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
									} else {
										if (isImpulseMethod) {
											aManager.StartWaiting(Labels.WaitingForTrigger, onCancel);
										} else {
											aManager.StartWaiting(Labels.WaitingForStabilization, onCancel);
										}
									}
                                } else
                                if (ss1[3].compareTo("2;") == 0)
                                {
                                    aManager.StartWaiting(Labels.MeasurementInProgress, onCancel);
                                } else
                                if (ss1[3].compareTo("3;") == 0)
                                {
                                    aManager.StartWaiting(Labels.Calculations, onCancel);
                                } else
                                if (ss1[3].compareTo("4;") == 0)
                                {
									if (Time.GetTime() - reverberationTimeOut > 120000) {
										stop_();
										aManager.StopWaiting();
										aManager.ShowDialog(Labels.TimeOutTryAgain);

										proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
										aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());
									} else {
										aManager.StartWaiting(Labels.StableSignal, onCancel);
										// The signal is stable, so the source is stopped after
										// 1000 ms while the meter continues.
										aManager.StopSource(1000,null);
									}
                                }
                            }
                        }

                        // Status handling falls through to here. The next poll is issued only
                        // while the measurement is marked started, and a cancel is acted on at
                        // this next reply.
                        if (isStarted)
                        {
                            if (onCancelDialog)
                            {
                                // A cancel during the calculation stage ("3;" in a 4-field reply)
                                // sends "#0,b;" to the meter first.
                                if (ss1.length == 4 && ss1[3].compareTo("3;") == 0) {
                                    aManager.AddCommandFirst("#0,b;", null, 100);
                                }
                                stop_();
                                aManager.StopWaiting();
                                aManager.ShowDialog(Labels.Cancel);

                                proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
                                aManager.GetStartActivity().OpenRT60Window(proj.GetGuid());

                                return;
                            }
                            readReverberationTime(proj, rowViewR, s, index + 1);
                        }
                        return;
                    }

                    aManager.StopWaiting();

                    if (ss1[0].compareTo("#2") != 0) {
                        return;
                    }
                    if (ss1[1].compareTo("T30") != 0) {
                        return;
                    }

                    // Band count follows the reply length: 27 or 33 fields give 21 values, and 13
                    // or 15 give 7. Values start at field 3, so a 27-field reply carries fields
                    // 3..23. res has one slot per row child, so the row needs at least MSize
                    // children.
                    int MSize = 21;
                    if (ss1.length == 13 || ss1.length == 15) MSize = 7;
                    for (int i1 = 0; i1 < MSize; i1++) {
                        String[] ss2 = ss1[i1 + 3].split(":");
                        // The part after ':' must be longer than 3 characters to count as a value.
                        // Its last character is dropped before parsing. Shorter entries become
                        // "--" with -100.0, which marks the band as still empty for the T20 and
                        // EDT passes.
                        if (ss2[1].length() > 3) {
                            res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                            s.SetVal(Double.valueOf(res[i1]), i1);
                            s.SetStatus(ResultStatus.RT30, i1);
                        } else {
                            res[i1] = "--";
                            s.SetVal(-100.0, i1);
                        }
                    }

                    final int MSize_ = MSize;
                    // Second pass. T20 fills only bands T30 left as "--", and the status records
                    // which method supplied each value. AddCommandFirst puts this query ahead of
                    // anything already queued.
                    aManager.AddCommandFirst("#2,T20;", new IStringResult() {
                        @Override
                        public void Loaded(String s1) {
                            try {

                                String[] ss1 = s1.split(",");
                                if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                                    readReverberationTime(proj, rowViewR, s, index + 1);
                                    return;
                                }
                                if (ss1[0].compareTo("#2") != 0) {
                                    return;
                                }
                                if (ss1[1].compareTo("T20") != 0) {
                                    return;
                                }

                                for (int i1 = 0; i1 < MSize_; i1++) {
                                    String[] ss2 = ss1[i1 + 3].split(":");
                                    if (ss2[1].length() > 3) {
                                        if (res[i1].compareTo("--") == 0) {
                                            res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                                            s.SetVal(Double.valueOf(res[i1]), i1);
                                            s.SetStatus(ResultStatus.RT20, i1);
                                        }
                                    }
                                }

                                // Third pass. EDT fills whatever T30 and T20 both left empty.
                                aManager.AddCommandFirst("#2,EDT;", new IStringResult() {
                                    @Override
                                    public void Loaded(String s1) {
                                        try {

                                            String[] ss1 = s1.split(",");
                                            if (ss1.length != 27 && ss1.length != 33 && ss1.length != 13 && ss1.length != 15) {
                                                readReverberationTime(proj, rowViewR, s, index + 1);
                                                return;
                                            }
                                            if (ss1[0].compareTo("#2") != 0) {
                                                return;
                                            }
                                            if (ss1[1].compareTo("EDT") != 0) {
                                                return;
                                            }

                                            for (int i1 = 0; i1 < MSize_; i1++) {
                                                String[] ss2 = ss1[i1 + 3].split(":");
                                                if (ss2[1].length() > 3) {
                                                    if (res[i1].compareTo("--") == 0) {
                                                        res[i1] = ss2[1].substring(0, ss2[1].length() - 1);

                                                        s.SetVal(Double.valueOf(res[i1]), i1);
                                                        s.SetStatus(ResultStatus.EDT, i1);
                                                    }
                                                }
                                            }

                                            // res is indexed by child position here, so the
                                            // TextViews must sit at the same positions as the
                                            // bands.
                                            for (int i1 = 0; i1 < rowViewR.getChildCount(); i1++) {
                                                View v = rowViewR.getChildAt(i1);
                                                if (v instanceof TextView) {
                                                    TextView valV = (TextView) v;

                                                    String text = res[i1];

                                                    // The device sends its own separator, and it is
                                                    // swapped for the separator the activity uses.
                                                    if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
                                                        text = text.replace(",", ".");
                                                    } else {
                                                        text = text.replace(".", ",");
                                                    }

                                                    aManager.SetTextView(valV, text);
                                                    setStatusColor(valV, s.GetStatus(i1));
                                                }
                                            }

                                            verify(proj, s);
                                            refreshAVG(proj);
                                            DoubleArray array = new DoubleArray();
                                            array.Size = MSize_;

                                            String[] sArray = new String[MSize_];

                                            for (int i1 = 0; i1 < MSize_; i1++) {
                                                array.Array[i1] = s.GetVal(i1);
                                                sArray[i1] = s.GetStatus(i1).toString();
                                            }

                                            proj.CheckTableSize(array);

                                            mBarView.SetLabelVersion(2);

                                            mBarView.SetData(array, sArray);
                                            mBarView.SetReferensData(null);

                                            // These steps run only after all three passes succeed.
                                            // Any exception in a pass is printed and swallowed,
                                            // which ends the chain with no retry.
                                            isStarted = false;
                                            stopImage();

                                            aManager.StopWaiting();
                                            hideProgressBar();

                                            aManager.ShowDialog(Labels.MeasurementCompleted, 2);

                                            aManager.SaveData(proj);

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void Warning(String s) {

                                    }
                                }, 3000);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void Warning(String s1) {

                        }
                    }, 3000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Warning(String s1) {

            }
        }, 3000);
    }

    private void setDeleteIcon() {
        // The delete icon is searched inside spaceRight first, then in the whole current view. The
        // text label is looked up only in spaceRight and may be absent.
        RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageDelete = (ImageView) spaceRight.findViewById(R.id.imageDelete);

        if (imageDelete == null) {
            imageDelete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
        }

        if (imageDelete == null) return;

        final TextView tDelete = (TextView) spaceRight.findViewById(R.id.textDelete);

        final ImageView imDelete = imageDelete;
        // View changes are posted to the UI thread because this can be called from command
        // callbacks.
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imDelete.setImageResource(R.drawable.ico_bin);
                if (tDelete != null) {
                    tDelete.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Polls measurement status with a 1000 ms timeout, ahead of queued commands.
     */
    private void checkMeasuremetsStatus(IStringResult resultString) {
        aManager.AddCommandFirst("#1,S?;", resultString, 1000);
    }

    private void checkMeasuremetsStatus2(IStringResult resultString) {
        aManager.AddCommandFirst2("#1,S?;", resultString, 1000);
    }

    private void _readStipaResult(final Project proj, final TableRow rowViewR, final SoundLevelResult s)
    {
        int i = 0;
        int cc = 0;
        for (int i1 = 0; i1 < rowViewR.getChildCount(); i1++)
        {
            View v = rowViewR.getChildAt(i1);

            if (v instanceof TextView)
            {
                TextView valV = (TextView) v;
                cc++;

                // TextView children are filled in order: 1 is STI or CIS (per display unit), 2 is
                // category, 3 is LAeq, 4 is LCeq and 5 is error status. Other views and extra
                // TextViews are skipped.
                if (cc == 1)
                {
                    if (aManager.GetStartActivity().myStipaDisplay.UnitIsSTI) {
                        aManager.SetTextView(valV, formatDouble(((StiResult)s).STI,"%.2f"));
                    } else {
                        aManager.SetTextView(valV, formatDouble(((StiResult)s).CIS(),"%.2f"));
                    }
                }

                if (cc == 2)
                {
                    aManager.SetTextView(valV, ((StiResult)s).CategorySti());
                }

                if (cc == 3)
                {
                    aManager.SetTextView(valV, formatDouble(((StiResult)s).LAeq,"%.1f"));
                }

                if (cc == 4)
                {
                    aManager.SetTextView(valV, formatDouble(((StiResult)s).LCeq,"%.1f"));
                }

                if (cc == 5)
                {
                    aManager.SetTextView(valV, status(((StiResult)s).Error));
                }

            }
        }

        refreshAVG(proj);

        // The bar chart gets the 7 tLZeq values with empty status labels.
        DoubleArray aTL = new DoubleArray();
        aTL.Size = 7;
        String[] sArray = new String[7];
        while (i < 7)
        {
            aTL.Array[i] = ((StiResult)s).tLZeq[i];
            sArray[i] = "";
            i++;
        }

        mBarView.SetData(aTL, sArray);
        fillStipaTable(s);
        checkMeasuremetsStatus(new IStringResult() {
            @Override
            public void Loaded(String s1) {
                // "#1,S0;" means the unit has stopped. Any other reply shows interim values, waits
                // 1000 ms on the callback thread, and polls again.
                if (s1.compareTo("#1,S0;") == 0) {

                    aManager.GetUnitInfo().SetStarted(0);

                    // The stop arrived while still marked started, so one final full read is done
                    // instead of finishing here.
                    if (isStarted) {
                        isStarted = false;

                        hideProgressBar();
                        readStipaResultAll(proj, rowViewR, s);
                    } else {
                        stopImage();
                        aManager.StopSource(null);
                        aManager.StopWaiting();
                        hideProgressBar();

                        if (aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted) {
                            aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                        }

                        aManager.SaveData(proj);

                        // For ISO60268x2 and ISO60268x3, a verified result starts another
                        // recording when autoRepeat is on. It returns before setDeleteIcon in that
                        // case.
                        if (verify(proj, s))
                        {
                            if (proj.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0 || proj.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0) {
                                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (autoRepeat) {
                                            record(proj);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        else
                        {
                            // An unverified result under these norms closes the task and returns
                            // to the project task window.
                            if (proj.GetNormFullName().compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0 || proj.GetNormFullName().compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0)
                            {
                                if (proj.GetNormFullName().compareTo(Project.Norm.Manual.GetFullName())!= 0)
                                {
                                    proj.Done(aManager, mSLType, mPositionIndex, mStipaIndex);
                                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            aManager.GetStartActivity().OpenProjTaskWindow(proj.GetGuid());
                                        }
                                    });
                                }
                            }
                        }

                        setDeleteIcon();
                    }
                } else {
                    showStiDialog((StiResult) s);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readStipaResult(proj, rowViewR, s);
                }
            }

            @Override
            public void Warning(String s) {

            }
        });
    }

    private void showDialogProgress(final boolean checkTime) {
        // An open plain dialog is cancelled first so that it never stays under the progress
        // dialog.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        // The progress dialog is created at most once, and only while the unit reports started ==
        // 1.
        if (dialogProgress == null && aManager.GetUnitInfo().started() == 1) {

            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _showDialogProgress(checkTime);
                }
            });
            incrementProgressBar();
        }
    }

    private void showStiDialog(final StiResult val) {
        // If the progress dialog already exists, its fields are updated in place. Otherwise it is
        // created and the progress bar advances.
        if (dialogProgress != null) {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because dialogProgress may be cleared before the posted
                        // runnable runs.
                        if (dialogProgress != null) {
                            TextView textValue = (TextView) dialogProgress.findViewById(R.id.textValue);
                            if (textValue != null)
                                textValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI ? formatDouble(val.STI, "%.2f") : formatDouble(val.CIS(), "%.2f"));

                            TextView measuredValue = (TextView) dialogProgress.findViewById(R.id.measuredValue);
                            if (measuredValue != null)
                                measuredValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI ? formatDouble(val.STIMeas, "%.2f") : formatDouble(val.CISMeasure(), "%.2f"));

                            TextView laeqValue = (TextView) dialogProgress.findViewById(R.id.laeqValue);
                            if (laeqValue != null) laeqValue.setText(formatDouble(val.LAeq));

                            TextView lasValue = (TextView) dialogProgress.findViewById(R.id.lasValue);
                            if (lasValue != null) lasValue.setText(formatDouble(val.LAS));

                            TextView stiCategory = (TextView) dialogProgress.findViewById(R.id.stiCategory);
                            if (stiCategory != null) stiCategory.setText(val.CategorySti());

                            TextView measCategory = (TextView) dialogProgress.findViewById(R.id.measCategory);
                            if (measCategory != null) measCategory.setText(val.CategoryStiMeas());

                            // A positive Error replaces the STI text with the error status.
                            if (val.Error > 0) {
                                TextView stiValue = (TextView) dialogProgress.findViewById(R.id.stiValue);
                                if (stiValue != null) stiValue.setText(status(val.Error));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _showStiDialog(val);
                }
            });
            incrementProgressBar();
        }
    }
	
	
	/**
	 * This builds a non-cancelable progress dialog docked at the bottom with no dimming. Any
	 * previous progress dialog is cancelled first.
	 */
	private void _showDialogProgress(final boolean checkTime) {
		AlertDialog.Builder builder=new AlertDialog.Builder(aManager.GetStartActivity());  	
		LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater(); 
		
		builder.setCancelable(false);
			
		View view=inflater.inflate(R.layout.dialog_progress, null);
		
		builder.setView(view);
		
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		 TextView title = (TextView)view.findViewById(R.id.textTitle);
		 title.setText(Labels.MeasurementInProgress);

		 RelativeLayout pStop=(RelativeLayout)view.findViewById(R.id.pRecord);
		 TextView labelStop = (TextView)view.findViewById(R.id.textRec);
		 labelStop.setText(Labels.Stop);
		 pStop.setVisibility(View.INVISIBLE);

		 final RelativeLayout stopButton=pStop;
		 // the stop button becomes usable only after a short delay
		 Thread myThread = new Thread() {

			    @Override
			    public void run() {
			       try {
			          super.run();
			          // The stop button stays hidden and has no listeners for the first 3 seconds.
			          // Its visibility is changed through runOnUiThread because views belong to
			          // the UI thread.
			          sleep(3000);
			          stopButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundLevel.this.stop();
					}
				});
			          stopButton.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						
						if(dialog!=null)
							dialog.cancel();
						return false;
					}
				});
			          
			          aManager.GetStartActivity().runOnUiThread(new Runnable() {

			        	  public void run() {
			               stopButton.setVisibility(View.VISIBLE);
			          }
			          });
			       } 
			       catch(Exception e) {
			          e.printStackTrace();
			       }
			    }
			 };

			 myThread.start();
		 
		    // The default maximum of 70 equals the "5s" mapping and stays in place when checkTime
		    // is false or the reply cannot be read.
		    progressBar.setMax(70);
	        progressBar.setProgress(0);
		 
		  progressBar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The field is cleared as well as the dialog cancelled, which stops
				// incrementProgressBar.
				if(dialogProgress!=null)
				{
					dialogProgress.cancel();
					dialogProgress = null;
				}
		        return false;
			}
		});
		  if(checkTime)
		      {
				  // the progress maximum follows the measurement duration reported by the unit
				  aManager.AddCommand("#1,D?;",new IStringResult() {
						
						@Override
						public void Loaded(String result) {
							int ind = result.indexOf("D");
							// A reply where "D" is missing or is the first character leaves the
							// maximum unchanged.
							if(ind>0)
							{
								String buffer = "";
								result = result.substring(ind+1);
								
								// This collects characters up to the first comma or semicolon,
								// drops that delimiter, and ends the loop by moving i past the
								// end. For example, "#1,D10s;" gives "10s".
								for(int i=0;i<result.length();i++)
								{
									buffer+=result.substring(i,i+1);
									if(buffer.contains(",") || buffer.contains(";"))
									{
										buffer = buffer.substring(0,buffer.length()-1);
										i = result.length();
									}
								}
								
								// The maximum is ten units per second of duration plus 20 (for
								// example, "10s" gives 120 and "60s" gives 620). The bar gains 5
								// every 500 ms, so it fills about two seconds after the duration
								// ends. A value not listed leaves the current maximum.
								if(buffer.compareTo("1s")==0)
								{
									progressBar.setMax(30);
								}
								if(buffer.compareTo("2s")==0)
								{
									progressBar.setMax(40);
								}
								if(buffer.compareTo("3s")==0)
								{
									progressBar.setMax(50);
								}
								if(buffer.compareTo("4s")==0)
								{
									progressBar.setMax(60);
								}
								if(buffer.compareTo("5s")==0)
								{
									progressBar.setMax(70);
								}
								if(buffer.compareTo("6s")==0)
								{
									progressBar.setMax(80);
								}
								if(buffer.compareTo("7s")==0)
								{
									progressBar.setMax(90);
								}
								if(buffer.compareTo("8s")==0)
								{
									progressBar.setMax(100);
								}
								if(buffer.compareTo("9s")==0)
								{
									progressBar.setMax(110);
								}
								if(buffer.compareTo("10s")==0)
								{
									progressBar.setMax(120);
								}
								if(buffer.compareTo("11s")==0)
								{
									progressBar.setMax(130);
								}
								if(buffer.compareTo("12s")==0)
								{
									progressBar.setMax(140);
								}
								if(buffer.compareTo("13s")==0)
								{
									progressBar.setMax(150);
								}
								if(buffer.compareTo("14s")==0)
								{
									progressBar.setMax(160);
								}
								if(buffer.compareTo("15s")==0)
								{
									progressBar.setMax(170);
								}
								if(buffer.compareTo("16s")==0)
								{
									progressBar.setMax(180);
								}
								if(buffer.compareTo("17s")==0)
								{
									progressBar.setMax(190);
								}
								if(buffer.compareTo("18s")==0)
								{
									progressBar.setMax(200);
								}
								if(buffer.compareTo("19s")==0)
								{
									progressBar.setMax(210);
								}
								if(buffer.compareTo("20s")==0)
								{
									progressBar.setMax(220);
								}
								if(buffer.compareTo("25s")==0)
								{
									progressBar.setMax(270);
								}
								if(buffer.compareTo("30s")==0)
								{
									progressBar.setMax(320);
								}
								if(buffer.compareTo("40s")==0)
								{
									progressBar.setMax(420);
								}
								if(buffer.compareTo("50s")==0)
								{
									progressBar.setMax(520);
								}
								if(buffer.compareTo("60s")==0)
								{
									progressBar.setMax(620);
								}
								// "0s" gets the largest maximum, 1220.
								if(buffer.compareTo("0s")==0)
								{
									progressBar.setMax(1220);
								}
								
							}
							
						}
						
						@Override
						public void Warning(String error) {
						}
					});  			
		        
		      }
		if(dialogProgress!=null)
		{
			dialogProgress.cancel();
			dialogProgress = null;
		}
		dialogProgress = builder.create();
		dialogProgress.getWindow().setGravity(Gravity.BOTTOM);
		dialogProgress.getWindow().setDimAmount(0f);
		dialogProgress.show();
		// The width is set after show() so that it applies to the window actually displayed.
		dialogProgress.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The result dialog replaces the progress dialog in the same field, so a running
	 * incrementProgressBar chain keeps advancing this dialog's bar.
	 */
	private void _showStiDialog(StiResult soundLevelResult) {
				AlertDialog.Builder builder=new AlertDialog.Builder(aManager.GetStartActivity());  	
				LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater(); 
				
				builder.setCancelable(false);
					
				View view=inflater.inflate(R.layout.dialog_sti, null);
				
				
				builder.setView(view);
				if(dialogProgress!=null)
				{
					dialogProgress.cancel();
					dialogProgress = null;
				}
				dialogProgress = builder.create();
				dialogProgress.show();
				TextView prValue = (TextView)view.findViewById(R.id.textValue);
				// The unit setting decides whether STI or CIS values are shown, both with two
				// decimals.
				if(prValue!=null)
					prValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI?formatDouble(soundLevelResult.STI,"%.2f"):formatDouble(soundLevelResult.CIS(),"%.2f"));
				 
				prValue = (TextView)view.findViewById(R.id.measuredValue);
				if(prValue!=null)
					prValue.setText(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI?formatDouble(soundLevelResult.STIMeas,"%.2f"):formatDouble(soundLevelResult.CISMeasure(),"%.2f"));
				
				prValue = (TextView)view.findViewById(R.id.laeqValue);
				if(prValue!=null)
					prValue.setText(formatDouble(soundLevelResult.LAeq));
				
				prValue = (TextView)view.findViewById(R.id.lasValue);
				if(prValue!=null)
					prValue.setText(formatDouble(soundLevelResult.LAS));
				
				prValue = (TextView)view.findViewById(R.id.stiCategory);
				if(prValue!=null)
					prValue.setText(soundLevelResult.CategorySti());
				
				prValue = (TextView)view.findViewById(R.id.measCategory);
				if(prValue!=null)
					prValue.setText(soundLevelResult.CategoryStiMeas());
				
				prValue = (TextView)view.findViewById(R.id.labelValue);
				if(prValue!=null)
					prValue.setText(Labels.NoiseAdded);
				
				prValue = (TextView)view.findViewById(R.id.labelMeasured);
				if(prValue!=null)
					prValue.setText(Labels.Measured);
				
				if(aManager.GetStartActivity().myStipaDisplay.UnitIsSTI)
				{
					prValue = (TextView)view.findViewById(R.id.stiValue);
					if(prValue!=null)
						prValue.setText("STI");
				}
				else
				{
					prValue = (TextView)view.findViewById(R.id.stiValue);
					if(prValue!=null)
						prValue.setText("CIS");
				}
				
				ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			    progressBar.setMax(170);
		        progressBar.setProgress(0);
			    progressBar.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
					        // Clearing the field also ends the incrementProgressBar chain.
					        dialogProgress.cancel();
					        dialogProgress = null;
					        return false;
					}
				});
	}
	
	/**
	 * Every 500 ms this adds 5 to the bar of whatever dialog dialogProgress holds, then calls
	 * itself from a new thread. The chain ends only when dialogProgress is null or an exception is
	 * caught, and each extra call starts a second chain that doubles the rate.
	 */
	private void incrementProgressBar() {
			    Thread myThread = new Thread() {
			    	@Override
			   public void run() {
			      try {
			         super.run();
			         sleep(500);
			         if(dialogProgress!=null)
			         {
					  ProgressBar progressBar = (ProgressBar)dialogProgress.findViewById(R.id.progressBar);
					  if(progressBar!=null)
					         progressBar.incrementProgressBy(5); 
					  incrementProgressBar();     
			         }
			      } 
			      catch(Exception e) {
			         e.printStackTrace();
			      }
			   }
			};

			myThread.start();
	}

private void readStipaResultAll(final Project proj,final TableRow rowViewR,final SoundLevelResult s) {
// check that the unit's measurement counter matches the active row before reading
final int pInd = ((StiResult)s).PointIndex;
final int measuremetIndex = ((StiResult)s).MeasurementIndex;
String command = "#2,STI,MC,"+pInd+";";

aManager.AddCommand(command,new IStringResult() {
	
	@Override
	public void Loaded(String result) {
			///read mc
			String searchStr = ",MC,"+pInd+",";
			
			// If the reply does not contain ",MC,<point>," exactly once, nothing happens and no
			// further command is sent.
			String[] parse=result.split(searchStr);
			if (parse.length==2)
	    	{
				String dateValue = parse[1];  		
				// This drops the final terminator character, so a reply ending ",MC,3,2;" gives 2.
				// A non-numeric remainder throws NumberFormatException.
				int measIndByUnit =Integer.valueOf(dateValue.substring(0, dateValue.length()-1));
				// The unit numbers measurements from 1 and activeRow from 0, so a match means the
				// unit holds exactly the row being filled. On a mismatch, the local result is
				// deleted and the STIPA window is reopened.
				if(measIndByUnit == (activeRow+1))
				{
					_readStipaResultAll(proj, rowViewR, s);
				}
				else
				{
					if(dialog!=null)
						dialog.cancel();
					hideProgressBar();
					aManager.ShowDialog(Labels.MeasurementCanceled, 6);
					
					proj.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
					
				
					aManager.GetStartActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							aManager.GetStartActivity().OpenSTIPAWindow(proj.GetGuid(), pInd, mStipaIndex);
						}
					});
					

				}
	    	}
	}

	@Override
	public void Warning(String error) {
		aManager.ShowMessage(error);
	}
});	

}

/**
 * MF1, MF2 and Err are requested one after another, each from the previous reply's callback, and
 * readStipaResult runs last. Only a "#2,?;" reply to MF1 stops the chain. Malformed replies only
 * leave the array entries unchanged.
 */
private void _readStipaResultAll(final Project proj,final TableRow rowViewR,final SoundLevelResult s) {
// reads MF1, MF2 and the error flags one after another
String command = "#2,STI,FR,"+((StiResult)s).PointIndex+","+((StiResult)s).MeasurementIndex+",MF1;";
aManager.AddCommand(command,new IStringResult() {
	
	@Override
	public void Loaded(String result) {
		if(result.compareTo("#2,?;")==0)	
		{
			aManager.ShowDialog(Labels.ReadResultError);
		}
		else	
		{
			///read mf1
			String[] parse=result.split(",");
			// A valid reply has 13 comma-separated fields. Fields 6 to 12 are seven "name:value"
			// pairs stored in index order 0 to 6, and a pair without exactly one colon is skipped.
			if (parse.length==13)
	    	{
				String dateValue = parse[6];  		
	             String[] valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[0] = doubleRes;
	             }
	             dateValue = parse[7];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[1] = doubleRes;
	             }
	             dateValue = parse[8];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[2] = doubleRes;
	             }
	             dateValue = parse[9];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[3] = doubleRes;
	             }
	             dateValue = parse[10];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[4] = doubleRes;
	             }
	             dateValue = parse[11];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	   			  double doubleRes = Double.valueOf(valParser[1]);
	   			 ((StiResult)s).tMf1[5] = doubleRes;
	             }
	             dateValue = parse[12];  		
	             valParser= dateValue.split(":");
	             if(valParser.length==2)
	             {
	            	 String strRes = valParser[1];  		
	                 // Only the last pair carries the reply terminator, which is cut off before
	                 // parsing.
	                 strRes = strRes.substring(0, strRes.length()-1);
	   			  double doubleRes = Double.valueOf(strRes);
	   			 ((StiResult)s).tMf1[6] = doubleRes;
	             }
				}
			String command = "#2,STI,FR,"+((StiResult)s).PointIndex+","+((StiResult)s).MeasurementIndex+",MF2;";
			aManager.AddCommand(command,new IStringResult() {
				
				@Override
				public void Loaded(String result) {
					///read mf2
					String[] parse=result.split(",");
					if (parse.length==13)
					  	{
							String dateValue = parse[6];  		
				             String[] valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[0] = doubleRes;
				             }
				             dateValue = parse[7];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[1] = doubleRes;
				             }
				             dateValue = parse[8];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[2] = doubleRes;
				             }
				             dateValue = parse[9];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[3] = doubleRes;
				             }
				             dateValue = parse[10];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[4] = doubleRes;
				             }
				             dateValue = parse[11];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				   			  double doubleRes = Double.valueOf(valParser[1]);
				   			 ((StiResult)s).tMf2[5] = doubleRes;
				             }
				             dateValue = parse[12];  		
				             valParser= dateValue.split(":");
				             if(valParser.length==2)
				             {
				            	 String strRes = valParser[1];  		
					                 strRes = strRes.substring(0, strRes.length()-1);
				   			  double doubleRes = Double.valueOf(strRes);
				   			 ((StiResult)s).tMf2[6] = doubleRes;
				             }
				    	}
						
						String command = "#2,STI,FR,"+((StiResult)s).PointIndex+","+((StiResult)s).MeasurementIndex+",Err;";
						aManager.AddCommand(command,new IStringResult() {
							
							@Override
							public void Loaded(String result) {
								//read Err
								String[] parse=result.split(",");
								if (parse.length==13)
						    	{
									int isError = 0;
									String dateValue = parse[6];  		
						             String[] valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						             String strRes = valParser[1];  		
						   			 ((StiResult)s).tErr[0] = strRes.compareTo("1")==0;
						   			 if(((StiResult)s).tErr[0])
						   			 {
						   			   isError=1;
						   			 }
						   			
						             }
						             dateValue = parse[7];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
							   			 ((StiResult)s).tErr[1] = strRes.compareTo("1")==0;
							   			 if(((StiResult)s).tErr[1])
							   			 {
							   			   isError=1;
							   			 }
							   			
							             }
						             dateValue = parse[8];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
							   			 ((StiResult)s).tErr[2] = strRes.compareTo("1")==0;
							   			 if(((StiResult)s).tErr[2])
							   			 {
							   			   isError=1;
							   			 }
							   			
							             }
						             dateValue = parse[9];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
							   			 ((StiResult)s).tErr[3] = strRes.compareTo("1")==0;
							   			 if(((StiResult)s).tErr[3])
							   			 {
							   			   isError=1;
							   			 }
							   			
							             }
						             dateValue = parse[10];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
							   			 ((StiResult)s).tErr[4] = strRes.compareTo("1")==0;
							   			 if(((StiResult)s).tErr[4])
							   			 {
							   			   isError=1;
							   			 }
							   			
							             }
						             dateValue = parse[11];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
							   			 ((StiResult)s).tErr[5] = strRes.compareTo("1")==0;
							   			 if(((StiResult)s).tErr[5])
							   			 {
							   			   isError=1;
							   			 }
							   			
							             }
						             dateValue = parse[12];  		
						             valParser= dateValue.split(":");
						             if(valParser.length==2)
						             {
						            	 String strRes = valParser[1];  		
						                 // A flag counts as set only when its value is exactly
						                 // "1".
						                 strRes = strRes.substring(0, strRes.length()-1);
						   			 ((StiResult)s).tErr[6] = strRes.compareTo("1")==0;
						   			 if(((StiResult)s).tErr[6])
						   			 {
						   			   isError=1;
						   			 }
						           
						             }
						             // Any set flag adds bit 4 to Error. OR keeps bits that are
						             // already set, and no flag clears it.
						             if(isError==1)
						             {
						            	 ((StiResult)s).Error |= 4;
						             }
						        }
								
								// This runs even when the Err reply is malformed, so the result is
								// processed with whatever flags were parsed.
								readStipaResult(proj, rowViewR, s);
							}

							@Override
							public void Warning(String error) {
							}
						});
					
				}

				@Override
				public void Warning(String error) {
				}
			});
	    	
		}
	}
	@Override
	public void Warning(String error) {
	}
});

}
	/**
	 * Each reply stores a level, refreshes the display, then polls the status. The status callback
	 * calls this method again until repeatIndex reaches zero.
	 */
	private void readStipaCalibration(final Project proj) {

			aManager.AddCommand("#2,1,R;",new IStringResult() {
				
				@Override
				public void Loaded(String result) {
					// An empty reply skips storing a level but still polls the status, so the loop
					// continues.
					if(result.length()>0)
					{
						
						///read the calibration level
						 String searchStr = "1,R";
						 
						 String[] parse=result.split(searchStr);
						 if (parse.length==2)
				    	{
							String dateValue = parse[1];  		
			   			  // The level is the text after "1,R" minus the terminator, so
			   			  // "#2,1,R94.2;" gives 94.2.
			   			  double doubleRes = Double.valueOf(dateValue.substring(0, dateValue.length()-1));
			   			  // Only field 1 (real signal) or 2 (STIPA signal) receives the level. Any
			   			  // other value stores nothing.
			   			  if(activeCalibrationField==1)
			   			  {
			   			   proj.SetStipaRealSignal(mStipaIndex, doubleRes);
			   			  }
			   			  if(activeCalibrationField==2)
			   			  {
			   				   proj.SetStipaStipaSignal(mStipaIndex, doubleRes);
			   			  }
				   			 
				    	}
						 
						
					}
								
					checkMeasuremetsStatus(new IStringResult() {
						
						@Override
						public void Loaded(String result) {
							// An "#1,S0;" reply marks the unit as stopped. repeatIndex is reset to
							// 3 only if it has run out, so finishing takes three stopped polls in
							// a row (3, 2, 1, 0), with a calibration reading between each.
							if(result.compareTo("#1,S0;")==0)
							{
								 aManager.GetUnitInfo().SetStarted(0);
								 isStarted = false;
								 stopImage();
								 aManager.StopSource(null);
								 if(repeatIndex<=0)
								 {
									 repeatIndex=3;
								 }
								
							} 
							// If isStarted is already false and the reply is not S0, the counter
							// still drops and can go below zero until an S0 reply resets it.
							if(isStarted==false)
							{
								repeatIndex--;
								if(repeatIndex==0)
								{
									 aManager.StopWaiting();	
									
									
									hideProgressBar();
									aManager.SaveData(proj);
									
									setDeleteIcon();
										TextView prValue = (TextView)viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
										
										if(activeCalibrationField==2)
										{	
											
											aManager.ShowDialog(Labels.StipaCalibrationInfo, 15);
											
											
										}
										setStipaSignalPoint();
									
								}
								else
								{
									readStipaCalibration(proj);
								}
							
							}
							else
							{
								readStipaCalibration(proj);
							}
						}
						
						@Override
						public void Warning(String error) {
						}
					});
					
					showDialogProgress(true);
					
					
					
					// Any exception while refreshing the three values is shown as a message and
					// does not stop the polling.
					try {
						TextView prValue = (TextView)viewAnimator.getCurrentView().findViewById(R.id.textRealSignalValue);
						TextView prValue1 = (TextView)viewAnimator.getCurrentView().findViewById(R.id.textStipaSignalValue);
						TextView prValue2 = (TextView)viewAnimator.getCurrentView().findViewById(R.id.textCalibrationValue);
						aManager.SetTextView(prValue, formatDouble(proj.GetStipaRealSignal(mStipaIndex),"%.1f dB"));
						aManager.SetTextView(prValue1, formatDouble(proj.GetStipaStipaSignal(mStipaIndex),"%.1f dB"));						
						aManager.SetTextView(prValue2, formatDouble(proj.GetStipaStipaDifference(mStipaIndex),"%.1f dB"));	
																			 
				} catch (Exception e) {
					aManager.ShowMessage(e.getMessage());
				}	
				}
				
				@Override
				public void Warning(String error) {
				}
			});
		
	}

    private void readStipaResult(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        // The MR reply must have exactly 11 comma-separated fields. Fields 5 to 9 fill STI, LAeq,
        // LCeq, LAS and STIMeas, and field 10 holds flags. With any other count nothing is
        // updated, but the FR request below is still sent.
        String command = "#2,STI,MR," + ((StiResult) soundResult).PointIndex + ","
                + ((StiResult) soundResult).MeasurementIndex + ",STI,LAQ,LCQ,LAS,STM,FLG;";
        aManager.AddCommand(command, new IStringResult() {
            @Override
            public void Loaded(String str) {
                try {
                    String[] results = str.split(",");
                    if (results.length == 11) {
                        double val = 0;
                        // A field equal to the literal "-122.88" is skipped, so that value keeps
                        // whatever it held before.
                        if (results[5].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[5]);
                            // An STI outside the range 0 to 1 is dropped and the previous STI
                            // stays.
                            if (val <= 1 && val >= 0)
                                ((StiResult) soundResult).STI = val;
                        }
                        if (results[6].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[6]);
                            ((StiResult) soundResult).LAeq = val;
                        }
                        if (results[7].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[7]);
                            ((StiResult) soundResult).LCeq = val;
                        }
                        if (results[8].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[8]);
                            ((StiResult) soundResult).LAS = val;
                        }
                        if (results[9].compareTo("-122.88") != 0) {
                            val = Double.valueOf(results[9]);
                            ((StiResult) soundResult).STIMeas = val;
                        }
                        // The last field ends with one terminating character, which is cut off
                        // before parsing, so "5;" becomes 5. Error is OR-ed, so flag bits from
                        // earlier reads are never cleared here.
                        String strVal = results[10].substring(0, results[10].length() - 1);
                        ((StiResult) soundResult).Error |= Integer.valueOf(strVal);
                    }
                } catch (Exception ex) {
                    // A parse failure only hides the progress bar. The FR request below is still
                    // queued, so the chain of reads goes on.
                    ex.printStackTrace();
                    hideProgressBar();
                }
                // FR is queued from inside the MR callback, so the order is always MR, then FR,
                // then _readStipaResult.
                String command = "#2,STI,FR," + ((StiResult) soundResult).PointIndex + ","
                        + ((StiResult) soundResult).MeasurementIndex + ",LZQ;";
                aManager.AddCommand(command, new IStringResult() {
                    @Override
                    public void Loaded(String str) {
                        try {
                            String[] results = str.split(",");
                            // The FR reply must have 13 fields. Fields 6 to 12 are "label:value"
                            // pairs that fill tLZeq[0..6]. A pair without exactly one colon leaves
                            // its band unchanged.
                            if (results.length == 13) {
                                String[] subs = results[6].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[0] = Double.valueOf(subs[1]);
                                subs = results[7].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[1] = Double.valueOf(subs[1]);
                                subs = results[8].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[2] = Double.valueOf(subs[1]);
                                subs = results[9].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[3] = Double.valueOf(subs[1]);
                                subs = results[10].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[4] = Double.valueOf(subs[1]);
                                subs = results[11].split(":");
                                if (subs.length == 2)
                                    ((StiResult) soundResult).tLZeq[5] = Double.valueOf(subs[1]);
                                subs = results[12].split(":");
                                if (subs.length == 2) {
                                    // The last pair carries the terminator, so "x:62.4;" yields
                                    // 62.4.
                                    String strVal = subs[1].substring(0, subs[1].length() - 1);
                                    ((StiResult) soundResult).tLZeq[6] = Double.valueOf(strVal);
                                }
                            }
                        } catch (Exception ex) {
                            hideProgressBar();
                            ex.printStackTrace();

                        }
                        // This runs even after a failed parse, so a bad reply does not stall the
                        // sequence.
                        _readStipaResult(project, rowViewR, soundResult);
                    }

                    @Override
                    public void Warning(String err) {

                    }
                });
            }

            @Override
            public void Warning(String err) {

            }
        });
    }

    private void readSpectrum(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        // The V? reply is checked from its first "V" onward. Only an exact "V1;" marks all 21
        // bands and the row's cells as Overload. A "V" at position 0 is not checked because of the
        // > 0 test.
        aManager.AddCommandFirst("#2,1,V?;", new IStringResult() {
            @Override
            public void Loaded(String str) {
                int indx = str.indexOf("V");
                if (indx > 0) {
                    if (str.substring(indx).compareTo("V1;") == 0) {
                        aManager.StartWaiting(Labels.Overload, null);
                        for (int i = 0; i < 21; i++)
                            soundResult.SetStatus(ResultStatus.Overload, i);
                        for (int i = 0; i < rowViewR.getChildCount(); i++) {
                            View view = rowViewR.getChildAt(i);
                            if (view instanceof TextView) {
                                TextView textView = (TextView) view;
                                setStatusColor(textView, ResultStatus.Overload);
                            }
                        }
                    }
                }
                // The spectrum read follows either way, so an overload does not stop the
                // measurement.
                _readSpectrum(project, rowViewR, soundResult);
            }

            @Override
            public void Warning(String err) {

            }
        }, 2000);
    }

    /**
     * Reads alternate between averages ("#3,A;") and maxima ("#3,M;"). max_mode flips only after a
     * spectrum is accepted, so a rejected read retries the same kind.
     */
    private void _readSpectrum(final Project project, final TableRow rowViewR, final SoundLevelResult soundResult) {
        final DoubleArray spectrum = new DoubleArray();
        String command = "#3,A;";
        if (max_mode)
            command = "#3,M;";
        aManager.AddCommand(command, spectrum, new IStringResult() {
            @Override
            public void Loaded(String str) {
                TableRow row = rowViewR;
                // Only these reply codes are treated as a spectrum. Any other reply starts a new
                // readSpectrum poll.
                if (str.compareTo("38") == 0
                        || str.compareTo("34") == 0
                        || str.compareTo("31") == 0
                        || str.compareTo("14") == 0
                        || str.compareTo("13") == 0
                        || str.compareTo("12") == 0)
                {
                    boolean isFill = true;
                    boolean isAutoTI = true;
                    // startIndex is where band values begin in the spectrum array. The default is
                    // 21 bands from index 4. Code "38" starts at 8, and "14", "13" and "12" give 7
                    // bands starting at 3, 2 and 2.
                    int startIndex = 4;
                    DoubleArray spectrumValues = new DoubleArray();
                    spectrumValues.Size = 21;
                    if (str.compareTo("38") == 0)
                        startIndex = 8;

                    if (str.compareTo("14") == 0) {
                        startIndex = 3;
                        spectrumValues.Size = 7;
                    }

                    if (str.compareTo("13") == 0) {
                        startIndex = 2;
                        spectrumValues.Size = 7;
                    }
                    if (str.compareTo("12") == 0) {
                        startIndex = 2;
                        spectrumValues.Size = 7;
                    }
                    String[] statuses = new String[21];
                    // The length check uses the row's cell count. With code "38" and 21 cells,
                    // spectrum.Size must be at least 29.
                    if (!checkResult(spectrum, row.getChildCount(), startIndex)) {
                        isFill = false;
                    }
                    if (isFill) {
                        isAutoTI = true;
                        for (int i = 0; i < row.getChildCount(); i++) {
                            View view = rowViewR.getChildAt(i);
                            if (view instanceof TextView) {
                                TextView textView = (TextView) view;
                                // Cell i takes entry i + startIndex, so with "38" cell 0 reads
                                // Array[8].
                                double val = spectrum.Array[i + startIndex];
                                String txt = formatDouble(val);
                                if (!max_mode) {
                                    aManager.SetTextView(textView, txt);
                                    // This comparison must come before SetVal, which overwrites
                                    // the previous value. Any band moving more than 0.5 dB clears
                                    // isAutoTI. If every band stays within 0.5, stop_() is called.
                                    if (aManager.Setup.IsAutoIntegratetTime) {
                                        double prew = soundResult.GetVal(i);
                                        if (Math.abs(prew - val) > 0.5) {
                                            isAutoTI = false;
                                        }
                                    }
                                    soundResult.SetVal(val, i);
                                } else {
                                    soundResult.SetMax(val, i);
                                }
                                spectrumValues.Array[i] = val;
                                ResultStatus resultStatus = soundResult.GetStatus(i);
                                statuses[i] = resultStatus.toString();
                            }
                        }
                        if (!max_mode)
                            refreshAVG(project);
                        if (aManager.Setup.IsAutoIntegratetTime && !max_mode) {
                            if (isAutoTI) {
                                stop_();
                            }
                        }

                        // The values pass through CheckTableSize before they reach the bar view.
                        project.CheckTableSize(spectrumValues);
                        if (max_mode)
                            mBarView.SetReferensData(spectrumValues);
                        else
                            mBarView.SetData(spectrumValues, statuses);

                        verify(project, soundResult);
                        // The flip makes the next read fetch the other kind, either averages or
                        // maxima.
                        max_mode = !max_mode;
                    }

                    // The status check runs whether or not this spectrum was accepted.
                    checkMeasuremetsStatus(new IStringResult() {
                        @Override
                        public void Loaded(String str) {
                            // "#1,S0;" is handled as a stopped unit. repeatIndex is set to 3 only
                            // if it is not already positive, so repeated stop replies do not
                            // restart the countdown.
                            if (str.compareTo("#1,S0;") == 0) {
                                aManager.GetUnitInfo().SetStarted(0);
                                isStarted = false;
                                stopImage();
                                aManager.StopSource(null);
                                if (repeatIndex <= 0) {
                                    repeatIndex = 3;
                                }
                            }
                            if (isStarted) {
                                readSpectrum(project, rowViewR, soundResult);
                            } else {
                                // Worked example: the first stop sets 3, which is decremented to 2
                                // and another read follows. The next stop takes it to 1. The third
                                // reaches 0 and finishes. So two extra spectrum reads follow the
                                // stop.
                                repeatIndex--;
                                if (repeatIndex == 0) {
                                    // Completion happens once per countdown. Progress is closed,
                                    // the optional dialog is shown, the project is saved, then
                                    // verification messages and the delete icon follow.
                                    aManager.StopWaiting();
                                    hideProgressBar();
                                    if (aManager.GetStartActivity().myParameters.showMessageOnMeasurementCompleted)
                                        aManager.ShowDialog(Labels.MeasurementCompleted, 2);
                                    aManager.SaveData(project);
                                    if (verify(project, soundResult)) {
                                        showVerifyMessages(activeRow);
                                    }
                                    setDeleteIcon();
                                } else {
                                    readSpectrum(project, rowViewR, soundResult);
                                }
                            }
                        }

                        @Override
                        public void Warning(String err) {

                        }
                    });
                } else {
                    readSpectrum(project, rowViewR, soundResult);
                }
                // This is called on every reply, including rejected codes.
                showDialogProgress(true);
            }

            @Override
            public void Warning(String err) {

            }
        });

    }

    /**
     * Rejects if spectrum holds fewer than octs + startIndex entries, or if any band equals -100
     * or -122.88 or falls outside 1 to 140. For example, octs 21 with startIndex 4 needs Size of
     * at least 25.
     */
    private boolean checkResult(DoubleArray spectrum, int octs, int startIndex) {
        if (spectrum.Size < octs + startIndex)
            return false;
        for (int i = 0; i < octs; i++) {
            double val = spectrum.Array[i + startIndex];
            if (val == -100)
                return false;
            if (val == -122.88)
                return false;
            if (val < 1)
                return false;
            if (val > 140)
                return false;
        }
        return true;
    }

    /**
     * Fills cells 1 to 3 of a Stipa row: LZeq through formatDouble(val), and Mf1 and Mf2 with two
     * decimals. Band i is coloured by Err[i]. Cell 0 is left untouched.
     */
    private void fillRow(final TableRow row, int i, final DoubleArray valLZeq, final DoubleArray valMf1, final DoubleArray valMf2, final boolean Err[]) {
        View view;
        view = row.getChildAt(1);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valLZeq.Array[i]);
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
        view = row.getChildAt(2);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valMf1.Array[i], "%.2f");
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
        view = row.getChildAt(3);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String txt = formatDouble(valMf2.Array[i], "%.2f");
            aManager.SetTextView(textView, txt);
            if (Err[i])
                aManager.SetTextViewColor(textView, R.color.read);
            else
                aManager.SetTextViewColor(textView, R.color.black);
        }
    }

    /**
     * Only Stipa views are filled. The header is still set to Averaged when project is null.
     */
    private void fillStipaTableAvg(int index, Project project) {
        if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
            if (project != null) {
                DoubleArray valLZeq = project.GetSoundLevelAVGStiLAZ(index, mStipaIndex);
                DoubleArray valMf1 = project.GetSoundLevelAVGStiMf1(index, mStipaIndex);
                DoubleArray valMf2 = project.GetSoundLevelAVGStiMf2(index, mStipaIndex);
                boolean Err[] = project.GetSoundLevelAVGStiErr(index, mStipaIndex);
                TableRow row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row1);
                fillRow(row, 0, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row2);
                fillRow(row, 1, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row3);
                fillRow(row, 2, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row4);
                fillRow(row, 3, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row5);
                fillRow(row, 4, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row6);
                fillRow(row, 5, valLZeq, valMf1, valMf2, Err);

                row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row7);
                fillRow(row, 6, valLZeq, valMf1, valMf2, Err);
            }

            TextView textView = (TextView) viewAnimator.getCurrentView().findViewById(R.id.tableHeader);
            String txt = Labels.Averaged;
            if (textView != null)
                textView.setText(txt);
        }
    }

    /**
     * sr must be a StiResult, because the casts below throw otherwise. Exactly 7 bands are copied
     * into Row1 to Row7.
     */
    private void fillStipaTable(SoundLevelResult sr) {
        DoubleArray valLZeq = new DoubleArray();
        DoubleArray valMf1 = new DoubleArray();
        DoubleArray valMf2 = new DoubleArray();
        boolean Err[] = new boolean[7];
        valLZeq.Size = 7;
        valMf1.Size = 7;
        valMf2.Size = 7;
        for (int i = 0; i < 7; i++) {
            valLZeq.Array[i] = ((StiResult) sr).tLZeq[i];
            valMf1.Array[i] = ((StiResult) sr).tMf1[i];
            valMf2.Array[i] = ((StiResult) sr).tMf2[i];
            Err[i] = ((StiResult) sr).tErr[i];
        }
        TableRow row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row1);
        fillRow(row, 0, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row2);
        fillRow(row, 1, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row3);
        fillRow(row, 2, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row4);
        fillRow(row, 3, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row5);
        fillRow(row, 4, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row6);
        fillRow(row, 5, valLZeq, valMf1, valMf2, Err);

        row = (TableRow) viewAnimator.getCurrentView().findViewById(R.id.Row7);
        fillRow(row, 6, valLZeq, valMf1, valMf2, Err);
    }

    /**
     * Without a project an empty StiResult is shown. The header is set for every type and is
     * 1-based, so index 0 shows MeasNo 1.
     */
    private void fillStipaTable(int index, Project project) {
        if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
            SoundLevelResult sr = new StiResult();
            if (project != null) {
                sr = project.GetSoundLevel(index, mPositionIndex, mStipaIndex, mSLType);
            }
            fillStipaTable(sr);
        }
        TextView textView = (TextView) viewAnimator.getCurrentView().findViewById(R.id.tableHeader);
        String txt = Labels.MeasNo + " " + (index + 1);
        if (textView != null)
            textView.setText(txt);
    }

    /**
     * The test is by identity against Boolean.FALSE, and FALSE selects the row. Tag false with
     * cell_shape_s marks a selected cell, and tag true with cell_shape marks an unselected one.
     */
    private void selectRow(TableRow row, Boolean select, int index, Project project, int stiIndex) {
        activeRow = index;
        if (select == Boolean.FALSE) {
            deselectAll();
            SoundLevelResult soundResult = new SoundLevelResult();
            if (project != null) {
                soundResult = project.GetSoundLevel(index, mPositionIndex, mStipaIndex, mSLType);
                verify(project, soundResult);
            }
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTag(false);
                    textView.setBackgroundResource(R.drawable.cell_shape_s);
                    // Strike-through marks results excluded from calculations.
                    if (soundResult.UseForCalculations)
                        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            DoubleArray spectrumValuesV = new DoubleArray();
            DoubleArray spectrumValuesM = new DoubleArray();
            spectrumValuesV.Size = 21;
            spectrumValuesM.Size = 21;
            String[] statuses = new String[21];
            for (int i = 0; i < 21; i++) {
                spectrumValuesV.Array[i] = soundResult.GetVal(i);
                spectrumValuesM.Array[i] = soundResult.GetMax(i);
                statuses[i] = soundResult.GetStatus(i).toString();
            }
            // project is dereferenced here without a null test, so it must be non-null on this
            // path.
            project.CheckTableSize(spectrumValuesV);
            project.CheckTableSize(spectrumValuesM);
            // For Stipa the 21 values are replaced by 7 tLZeq bands with empty statuses. The max
            // reference keeps 21 bands.
            if (mSLType.compareTo(SoundLevelType.Stipa) == 0) {
                spectrumValuesV = new DoubleArray();
                spectrumValuesV.Size = 7;
                statuses = new String[7];
                for (int i = 0; i < 7; i++) {
                    spectrumValuesV.Array[i] = ((StiResult) soundResult).tLZeq[i];
                    statuses[i] = "";
                }
            }
            mBarView.SetData(spectrumValuesV, statuses);

            fillStipaTable(index, project);
            mBarView.SetReferensData(spectrumValuesM);
            // The cursor is moved for every project type except STIPA.
            if (project.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName()) != 0)
                mBarView.SetCursorPosition(stiIndex);
        } else {
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTag(true);
                    textView.setBackgroundResource(R.drawable.cell_shape);
                    textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                }
            }
        }
    }

    private String formatDouble(double val, String format) {
        return aManager.GetStartActivity().formatDouble(val, format);
    }

    /**
     * Values get one decimal, or two for ReverberationTime.
     */
    private String formatDouble(double val) {
        String txt = aManager.GetStartActivity().formatDouble(val, "%.1f");
        if (mSLType == SoundLevelType.ReverberationTime)
            txt = aManager.GetStartActivity().formatDouble(val, "%.2f");
        return txt;
    }

    /**
     * Every change is posted to the UI thread and runs after this method returns. Body cells keep
     * a status colour (see isStatusColor), while title cells in both scroll views always go back
     * to black.
     */
    private void deselectAll() {
        TableLayout tableLayout = (TableLayout) viewAnimator.getCurrentView().findViewById(R.id.table123_);
        for (int j = 0; j < tableLayout.getChildCount(); j++) {
            View viewc = tableLayout.getChildAt(j);
            if (viewc instanceof TableRow) {
                TableRow rowc = (TableRow) viewc;
                for (int k = 0; k < rowc.getChildCount(); k++) {
                    View view = rowc.getChildAt(k);
                    if (view instanceof TextView) {
                        final TextView textView = (TextView) view;
                        aManager.GetStartActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setTag(true);
                                textView.setBackgroundResource(R.drawable.cell_shape);
                                if (!isStatusColor(textView.getCurrentTextColor()))
                                    textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                            }
                        });
                    }
                }
            }
        }
        final HorizontalScrollView scroll3 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR3);
        final HorizontalScrollView scroll4 = (HorizontalScrollView) viewAnimator.getCurrentView().findViewById(R.id.HSCR4);

        TableRow row = (TableRow) scroll3.findViewById(R.id.tableTitle);
        for (int i = 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTag(true);
                        textView.setBackgroundResource(R.drawable.cell_shape);
                        textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                    }
                });
            }
        }

        row = (TableRow) scroll4.findViewById(R.id.tableTitle);
        for (int i = 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTag(true);
                        textView.setBackgroundResource(R.drawable.cell_shape);
                        textView.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.black));
                    }
                });
            }
        }
    }

    /**
     * Returns true only for blue or red text, which deselectAll leaves unchanged.
     */
    private boolean isStatusColor(int color) {
        if (color == Color.BLUE)
            return true;
        if (color == Color.RED)
            return true;
        if (color == Color.BLUE)
            return true;
        if (color == Color.BLUE)
            return true;
        return false;
    }

    private void waitingForStart() {
    }
}
