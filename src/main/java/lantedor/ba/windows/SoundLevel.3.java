package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.ProjectObject;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.StiResult;

public class SoundLevel {

	private Base mBase;
	
	private SoundLevelType mSLType;
	
	private String mProjGUID = "";
	private int mPositionIndex = 0;
	private int mStipaIndex = 0;

	private AssManager aManager;

	public enum ResultStatus
	{
		Normal,
		Manually,
		RT30,
		RT20,
		EDT,
		Overload;
		
		public String toString()
		{
			if (this == EDT) {
				return Labels.sEDT;
			} else if (this == Overload) {
				return Labels.sOverload;
			} else if (this == RT30){
				return Labels.sRT30;
			} else if (this == RT20){
				return Labels.sRT20;
			} else if (this == Manually){
				return Labels.sManually;
			}
			// Normal has no label, so its chart label is an empty string.
			return "";
		}
	}
	
	public enum SoundLevelType{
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

		public int GetIndex()
		{
			return this.index;
		}
		
		/**
		 * Every constant uses the no-argument constructor, so GetIndex returns 0 for all of them.
		 */
		private int index = 0;
		
		SoundLevelType()
		{
		}
		
		SoundLevelType(int r_ind)
		{
			this.index = r_ind;
		}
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
	
	private ViewAnimator viewAnimator;
	private BarChartView mBarView;
		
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
	
	private int activeRow = 0;
	
	private int scrollIndex = 0;
	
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
}
