package lantedor.ba.windows;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.commands.SetupString;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.Project.TaskType;
import lantedor.ba.data.SoundLevelResult;

/**
 * Sound level measurement screen.
 */
public class SoundLevel {

	private ViewAnimator viewAnimator;
	private AssManager aManager;
	/**
	 * Sound level mode for measurement to setup in application.
	 */
	public enum SoundLevelType {

		/** Source measurement */
		Source, 
		/** Receiving measurement */
		Receiving, 
		/** Background measurement */
		Background, 
		/** Reverberation Time measurement */
		ReverberationTime, 
		/** Contribution of airborn sound source measurement */
		ContributionAirbornSource, 
		/** Contribution of airborn sound receiving measurement */
		ContributionAirbornReceiving, 
		/** Contribution of impact sound source measurement */
		ContributionImpactSource,
		/** STIPA Project */
		Stipa, 
		/** Distortion measurement */
		Distortion, 
		/** Calibration measurement */
		Calibration,
		/** MultiConnenct mode */
		MultiConnenct;
		
		/**
		 * Every constant here uses the no-argument constructor, so GetIndex returns 0 for each of
		 * them.
		 */
		private int index = 0;
		SoundLevelType(){}
		SoundLevelType(int index){
			this.index = index;
		}
		/**
		 * Returns index of sound level mode recording
		 * @return the index of this mode
		 */
		public int GetIndex()
		{
			return this.index;
		}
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
	private BarChartView mBarView;


	private SoundLevelType mSLType;


	private int mPositionIndex = 0;
	private int mStipaIndex = 0;

	private int activeRow = 0;

	private boolean isStarted = false;
	private boolean isStarted2 = false;
	private int multiChartIndex = -1;
	private boolean autoRepeat = true;
	/**
	 * This is static, so one value is shared by every SoundLevel instance.
	 */
	private static boolean selectetSPLResult = true;

	private SoundLevelType mLastSLType;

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



}
