package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import lantedor.ba.calculation.Excel;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Parameters;
import lantedor.ba.data.Project;
import lantedor.ba.windows.SoundLevel;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public Parameters myParameters;
	private ViewAnimator viewAnimator;
	private static AssManager aManager;
	private boolean saveParameters;

    private SoundLevel mSoundLevel;
	
	/**
	 * Marks a row as done or not done: swaps the row background and toggles only its ImageView
	 * children, with untagged images shown when done and tagged ones shown when not done. Other
	 * child views are left as they are.
	 */
	private void setDone(RelativeLayout list, boolean isDone){
		for (int j=0; j<list.getChildCount();j++){
			View view = list.getChildAt(j);
			if(view instanceof ImageView){
				if(isDone)
					view.setVisibility(View.VISIBLE);
				else
					view.setVisibility(View.INVISIBLE);
				// Tagged images show the opposite state
				if (view.getTag()!=null){
					if(!isDone)
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.INVISIBLE);
				}
			}
		}	
		if(isDone)
			list.setBackgroundResource(R.drawable.cell_shape_g);
		else
			list.setBackgroundResource(R.drawable.cell_shape);
	}

	/**
	 * Does nothing unless the project status is Done. A project with an empty file name gets a new
	 * one before any report is built.
	 */
	private void OpenReport(final String a_GUID) {
        final Project p = mBase().GetProject(a_GUID);

        if(p.IsDone() == Project.ProjectStatus.Done) {
			if( p.GetFileName().length() == 0)
				p.SetFileName( mBase().GetNewFileName());
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			LayoutInflater inflater = getLayoutInflater();

			builder.setTitle(Labels.YouWantToDisplayOrSend);
			builder.setCancelable(false);

			View view = inflater.inflate(R.layout.dialog_report_type, null);
			RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);

			final RadioButton rb = (RadioButton) view.findViewById(R.id.radioButtonR);
			rb.setChecked( myParameters.useR);
			final RadioButton rb1 = (RadioButton) view.findViewById(R.id.radioButtonD);
			rb1.setChecked( ! myParameters.useR);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			checkBox.setText(Labels.StoreDataInInstrument);
			// INVISIBLE alone keeps the row's space, so the store row is also shrunk to zero
			// height. The checkbox still exists and is still read by both buttons.
			if(!aManager.IsConnectedDevice()){
				checkBox.setVisibility(View.INVISIBLE);
				LinearLayout llp = (LinearLayout) view.findViewById(R.id.storeLayout);
				ViewGroup.LayoutParams params = llp.getLayoutParams();
				params.height=0;	
				llp.setLayoutParams(params);
			}
					
			if (p.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0||p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
				rb.setVisibility(View.VISIBLE);
				rb1.setVisibility(View.INVISIBLE);
			} else {
				rb.setVisibility(View.VISIBLE);
				rb1.setVisibility(View.VISIBLE);				
			}
			// This runs after the task-type visibility check, so for Stipa projects it overrides
			// it. Both choices are hidden and the group is collapsed to zero height.
			if(p.IsStipaProj( true )) {
				rb.setVisibility(View.INVISIBLE);
				rb1.setVisibility(View.INVISIBLE);		

				ViewGroup.LayoutParams params = rg.getLayoutParams();
				params.height=0;	
				rg.setLayoutParams(params);
			}

			if (p.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) {
				rb.setText(Labels.NormalizedImpactLevel);
				rb1.setText(Labels.StandardizedImpactLevel);				
			} else if (p.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
				rb.setText(Labels.MaxImpactLevel);
			} else if (p.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
				rb.setText(Labels.ApparentSoundReductionForFacade);
			} else {
				rb.setText(Labels.ApparentSoundReduction);
				rb1.setText(Labels.StandardizedLevelDifference);
			}
			// Only rb writes useR. Selecting the other choice reaches it as rb becoming unchecked,
			// which stores false.
			rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					myParameters.useR = isChecked;
				}
			});
			builder.setView(view);

			builder.setPositiveButton(Labels.Display, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing to the instrument happens only when the box is ticked. The box is
					// only shown while a device is connected.
					if (checkBox.isChecked())
						aManager.SaveProjectFile( p, new IStringResult() {
							@Override
							public void Loaded(String string) {
								aManager.ShowMessage(string);
							}

							@Override
							public void Warning(String string) {
								aManager.ShowMessage("Warning:" + string);
							}
						}, false );
					final Excel e = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(), p.GetNormFullName(), p.GetTypeFullName(), myParameters.excelWithMacro);
					// Filling the report runs off the UI thread, bracketed by the waiting
					// indicator.
					new Thread() {
						public void run() {
							super.run();
							aManager.StartWaiting(Labels.CompletingExcelReport, null );
							e.FillFile( aManager, p, false);
							aManager.StopWaiting();
						};
					}.start();
				}
			});
			// Same as Display except FillFile gets true, which is the only difference between
			// sending and displaying.
			builder.setNegativeButton(Labels.Send, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (checkBox.isChecked())
						aManager.SaveProjectFile( p, new IStringResult() {
							@Override
							public void Loaded(String string) {
								aManager.ShowMessage(string);
							}

							@Override
							public void Warning(String string) {
								aManager.ShowMessage("Warning:" + string);
							}
						}, false);
					final Excel e = new Excel(aManager.GetStartActivity(), aManager.GetStartActivity().GetWorkingFolder(), p.GetNormFullName(), p.GetTypeFullName(), myParameters.excelWithMacro);
					new Thread() {
						public void run() {
							super.run();
							aManager.StartWaiting(Labels.CompletingExcelReport, null );
							e.FillFile( aManager, p, true);
							aManager.StopWaiting();
						};
					}.start();
				}
			});
			// This later call overrides the setCancelable(false) above, so the dialog can be
			// cancelled.
			builder.setCancelable(true);
			builder.create();
			builder.show();
		}
	}
	
	/**
	 * Both back and OK return to the system window with the same arguments. Only OK calls
	 * saveParameters first, so leaving by back does not save edits.
	 */
	private void fillDataBaseWindow(final String projGUID, final SoundLevel.SoundLevelType type, final int sourcePositionIndex, SoundLevel.SoundLevelType sourceSoundLevelType){
		RelativeLayout topLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
		RelativeLayout okLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
		ImageView imageNavigation = (ImageView) topLayout.findViewById(R.id.imageNavigation);
		imageNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Assumes the animator's current view is a DrawerLayout. Any other root fails the
				// cast.
				DrawerLayout dl = (DrawerLayout) viewAnimator.getCurrentView();
				dl.openDrawer(Gravity.LEFT);
			}
		});
		NavigationView navView = (NavigationView) findViewById(R.id.nav_view_database);

		navView.setNavigationItemSelectedListener(this);
		Menu menu = navView.getMenu();
		
		// The menu is addressed by position. It needs item 0 with a submenu of at least three
		// entries, plus an item 1, or the call throws.
		menu.getItem(0).setTitle(Labels.DataBase);
		menu.getItem(0).getSubMenu().getItem(0).setTitle( Labels.System);
		menu.getItem(0).getSubMenu().getItem(0).setIcon(R.drawable.ico_empty);
		menu.getItem(0).getSubMenu().getItem(1).setTitle( Labels.Parameters);
		menu.getItem(0).getSubMenu().getItem(1).setIcon(R.drawable.ico_empty);		
		menu.getItem(0).getSubMenu().getItem(2).setTitle(Labels.DataBase);
		menu.getItem(0).getSubMenu().getItem(2).setIcon(R.drawable.ic_menu_send);		
		menu.getItem(1).setTitle(Labels.Tasks);
		TextView appName = (TextView) topLayout.findViewById(R.id.textView);
		appName.setText(Labels.ApplicationDataBase);
		TextView projectName1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textProject);
		projectName1.setText(Labels.DataBase);		

		TextView tb1 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB1);
		tb1.setText(Labels.SendDB);
		TextView tb2 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB2);
		tb2.setText(Labels.BackupDB);
		TextView tb3 = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textB3);
		tb3.setText(Labels.RestoreDB);
		TextView textOK = (TextView) okLayout.findViewById(R.id.textOK);		
		textOK.setText(Labels.Ok);

		ImageView back=(ImageView) topLayout.findViewById(R.id.imageBack);		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenSystemWindow(projGUID, type, sourcePositionIndex, sourceSoundLevelType);
			}
		});

		loadParameters();
		
		ImageView image = (ImageView) okLayout.findViewById(R.id.imageOK);
		RelativeLayout pok = (RelativeLayout) okLayout.findViewById(R.id.pOk);
		pok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveParameters();
				OpenSystemWindow(projGUID, type, sourcePositionIndex, sourceSoundLevelType);				
			}
		});	
		
		RelativeLayout b1=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button1);
		RelativeLayout b2=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button2);
		RelativeLayout b3=(RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.button3);		


		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				sendDataBase();				
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupDataBase();					
			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importDataBase();				
			}
		});		
	}
	
	/**
	 * Before SoundLevel is built, the second connection is dropped for Stipa, Distortion and
	 * Calibration whenever several connections are open.
	 */
	private void fillSoundLevelWindow(final String projGUID, final int sourcePositionIndex, int index, SoundLevel.SoundLevelType soundLevelType){
		try{
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Stipa)
			aManager.DisconnectSecondConnection();
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Distortion)
			aManager.DisconnectSecondConnection();
		if(aManager.IsMulticonnected()&&soundLevelType==SoundLevel.SoundLevelType.Calibration)
			aManager.DisconnectSecondConnection();
		mSoundLevel = new SoundLevel(viewAnimator, mBase(), aManager, soundLevelType, sourcePositionIndex, index);
		Project p = mSoundLevel.Fill( projGUID );
		
		RelativeLayout topLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);		
		ImageView imageNavigation = (ImageView) topLayout.findViewById(R.id.imageNavigation);
		imageNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				DrawerLayout dl = (DrawerLayout) viewAnimator.getCurrentView();
				dl.openDrawer(Gravity.LEFT);
			}
		});
		
		// The order of these checks matters. The three contribution types win over the Stipa
		// check, and Stipa wins over the source-count check.
		if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionImpactSource)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionAirbornReceiving)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if(soundLevelType.compareTo(SoundLevel.SoundLevelType.ContributionAirbornSource)==0)
			fillNavigationViewContribution(projGUID, soundLevelType, sourcePositionIndex);
		else if (p.IsStipaProj( true ))
			fillNavigationViewStipa(projGUID, sourcePositionIndex);
		else if (p.GetSourcePositionNumber() > 1)
			fillNavigationView(projGUID, soundLevelType, sourcePositionIndex);
		else
			fillNavigationView(projGUID, soundLevelType);
		}
		catch(Exception e){
			aManager.AddToLog( e.getMessage() );
			ShowMessage(e.getMessage());
		}
	}

}
