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
		    		int maxPos = p.GetSourcePositionNumber();
		    		// Positions are handled one at a time. Each call blocks until the previous one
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
								String cmd2 = new String("#S,QX:"+p.GetStipaSourceName(index));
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
}
