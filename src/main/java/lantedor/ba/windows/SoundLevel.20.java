package lantedor.ba.windows;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.StiResult;

public class SoundLevel {

	private int mPositionIndex = 0;
	private int mStipaIndex = 0;
	/**
	 * This is a zero-based row index. The unit's measurement counter for the same row is activeRow
	 * + 1.
	 */
	private int activeRow = 0;

	AlertDialog dialog = null;
	/**
	 * This holds either the progress dialog or the STI result dialog, never both at once.
	 */
	AlertDialog dialogProgress = null;

	private ViewAnimator viewAnimator;
    private SoundLevelType mSLType;
    private AssManager aManager;

	private boolean isStarted = false;
	/**
	 * A value of 1 stores calibration readings as the real signal, and 2 stores them as the STIPA
	 * signal.
	 */
	private int activeCalibrationField=1;
	
	/**
	 * This counts the status polls left before calibration finishes. It can become negative.
	 */
	private int repeatIndex = 0;
	
	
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
						stop();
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
	
}
