/*
 * Builds and drives a screen that imports existing measurements from other tasks into the project
 * identified by pGuid. Fill labels the views, loads the object and type lists, and chains six
 * read-only fields (object, type, task name, date, room, description) to spinners, so that picking
 * a value clears the fields below it and calls setFiltr. setFiltr rebuilds the task name, date,
 * room and description lists from the current field text, then chackData decides whether the
 * import button looks active. When clicked and ready, importDate copies the checked kinds of data
 * (reverberation time, background, source sound level) into the project, saves it and opens a
 * result window. A background thread then pre-fills the fields from the project and from a sibling
 * project that has matching data.
 */
package lantedor.ba.windows;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;

/**
 * Every view lookup goes through viewAnimator.getCurrentView(), so the import layout must be the
 * view on show whenever Fill, setFiltr, chackData or importDate run, including from the delayed
 * thread and the listeners.
 */
public class Import
{
    private ViewAnimator viewAnimator ;
    private Base mBase ;
    private AssManager aManager ;
    /**
     * Serves as the blank first entry added to each filtered spinner list and as the value used to
     * clear fields further down the chain.
     */
    final private String empty = "";

    public Import(ViewAnimator view, Base base, AssManager manager)
    {
        viewAnimator=view ;
        mBase=base ;
        aManager=manager ;
    }

    /**
     * Selects the first entry of list equal to name, matched with compareTo == 0, so the position
     * found matches the adapter built from the same list. If nothing matches, the spinner keeps
     * whatever selection it already had. For example, ["", "A", "B"] with name "B" selects
     * position 2.
     */
    private void setSelected(Spinner spinner, List<String> list, final String name)
    {
        int i= 0 ;
        for (String text : list)
            if (text.compareTo(name)==0)
            {
                spinner.setSelection(i);
                return ;
            }else i++ ;
    }

    /**
     * Each list is narrowed by the fields above it: task names by object and type, dates by those
     * plus task name, rooms by those plus date, and descriptions by all five. The lists are read
     * from the fields before any spinner changes.
     */
    private void setFiltr(String pGuid)
    {
        EditText eObject = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditObject);
        EditText eType = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditType);
        EditText eTaskName = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditTaskName);
        EditText eDate = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDate);
        EditText eRoom = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditRoom);
        EditText eDescription = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDescription);

        final String object = eObject.getText().toString() ;
        final String type = eType.getText().toString() ;
        final String taskName = eTaskName.getText().toString() ;
        final String date = eDate.getText().toString() ;
        final String room = eRoom.getText().toString() ;
        final String description = eDescription.getText().toString() ;

        Spinner sPTaskName = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerTaskName);
        // Clearing the tag arms the guard in the task name listener, so the selection event caused
        // by the new adapter only sets the tag back to true and does not overwrite the field or
        // start another setFiltr.
        eTaskName.setTag(null);
        List<String> list = mBase.GetTaskNameList(pGuid, object, type);
        // The list returned by mBase is changed in place. The leading blank lets "no filter" be
        // selected at position 0, and an empty field text matches it in setSelected. For example,
        // ["T1", "T2"] becomes ["", "T1", "T2"].
        list.add(0, empty);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPTaskName.setAdapter(adapter);
        // Re-selects the entry equal to the field text, so the spinner stays in step with the
        // field after its list is rebuilt.
        setSelected(sPTaskName, list, taskName);

        Spinner sPDate = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerDate);
        eDate.setTag(null);
        // The date list depends on the task name already read from the field, not on the new task
        // name spinner state, so the text fields are the real filter state throughout.
        list = mBase.GetDateList(pGuid, object, type, taskName);
        list.add(0, empty);
        adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPDate.setAdapter(adapter);
        setSelected(sPDate, list, date);

        Spinner sPRoom = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerRoom);
        eRoom.setTag(null);
        list = mBase.GetRoomsList(pGuid, object, type, taskName, date);
        list.add(0, empty);
        adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPRoom.setAdapter(adapter);
        setSelected(sPRoom, list, room);


        Spinner sPDescription = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerDescription);
        eDescription.setTag(null);
        list = mBase.GetDescriptionsList(pGuid, object, type, taskName, date, room);
        list.add(0, empty);
        adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPDescription.setAdapter(adapter);
        setSelected(sPDescription, list, description);

        // The button state is refreshed after each refilter, so it tracks the fields whenever they
        // change through a spinner or the pre-fill thread.
        chackData(pGuid);
    }

    /**
     * Runs only after chackData returned true, so each checked kind has been found non-null once
     * with the same filter. The lookups are repeated here with the same arguments.
     */
    private void importDate(String pGuid)
    {
        Project proj = mBase.GetProject(pGuid) ;

        EditText eObject = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditObject);
        EditText eType = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditType);
        EditText eTaskName = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditTaskName);
        EditText eDate = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDate);
        EditText eRoom = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditRoom);
        EditText eDescription = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDescription);

        CheckBox cbBackground = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxBackground);
        CheckBox cbRT60 = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxRT60);
        CheckBox cbSourceSL = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxSourceSL);

        final String object = eObject.getText().toString() ;
        final String type = eType.getText().toString() ;
        final String taskName = eTaskName.getText().toString() ;
        final String date = eDate.getText().toString() ;
        final String room = eRoom.getText().toString() ;
        final String description = eDescription.getText().toString() ;
        final boolean bIBackground = cbBackground.isChecked() ;
        final boolean bIRT60 = cbRT60.isChecked() ;
        final boolean bISource = cbSourceSL.isChecked() ;

        // Does nothing unless at least one box is checked. Each checked kind is imported in the
        // fixed order reverberation time, background, source sound level.
        if (bIRT60 || bIBackground || bISource) {

            if (bIRT60) {
                proj.ImportReverberationTime(mBase.GetRT60(pGuid, object, type, taskName, date, room, description, true));
                // Reverberation time and background are marked done with both extra arguments 0.
                // The source sound level import has no such call.
                proj.Done(aManager, SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            }

            if (bIBackground) {
                proj.ImportBackground(mBase.GetBackground(pGuid, object, type, taskName, date, room, description, true));
                proj.Done(aManager, SoundLevel.SoundLevelType.Background, 0, 0);
            }

            if (bISource) {
                proj.ImportSourceSL(mBase.GetSourceSoundLevel(pGuid, object, type, taskName, date, room, description));
            }

            // The success dialog is shown before the project is saved. If SaveProjectData throws,
            // the click handler in Fill shows the exception message after this dialog has been
            // raised.
            aManager.ShowDialog(Labels.ImportSucceeded);
            mBase.SaveProjectData(proj);

            // The window opened follows a priority order: source sound level first, then
            // background, then reverberation time, whatever other boxes were also checked.
            if (bISource)
                aManager.GetStartActivity().OpenSourceSoundLevelWindow(pGuid,0);
            else if(bIBackground)
                aManager.GetStartActivity().OpenBackgroundSoundLevelWindow(pGuid);
            else if(bIRT60)
                aManager.GetStartActivity().OpenRT60Window(pGuid);
            else
                aManager.GetStartActivity().OpenProjTaskWindow(pGuid);
        }
    }

    /**
     * Reports whether an import can run and sets the import button's look to match. The result is
     * false when no box is checked, or when any checked kind finds no data (null) for the current
     * fields and pGuid.
     */
    private boolean chackData(String pGuid)
    {
        EditText eObject = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditObject);
        EditText eType = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditType);
        EditText eTaskName = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditTaskName);
        EditText eDate = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDate);
        EditText eRoom = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditRoom);
        EditText eDescription = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDescription);

        CheckBox cbBackground = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxBackground);
        CheckBox cbRT60 = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxRT60);
        CheckBox cbSourceSL = (CheckBox) viewAnimator.getCurrentView().findViewById(R.id.checkBoxSourceSL);

        final String object = eObject.getText().toString() ;
        final String type = eType.getText().toString() ;
        final String taskName = eTaskName.getText().toString() ;
        final String date = eDate.getText().toString() ;
        final String room = eRoom.getText().toString() ;
        final String description = eDescription.getText().toString() ;
        final boolean bIBackground = cbBackground.isChecked() ;
        final boolean bIRT60 = cbRT60.isChecked() ;
        final boolean bISource = cbSourceSL.isChecked() ;

        // Starts as true and can only be switched off: one failing condition is enough to block
        // the import.
        boolean bIready = true;
        if (bIRT60 && mBase.GetRT60(pGuid, object, type, taskName, date, room, description, true) == null)
            bIready = false;
        if (bIBackground && mBase.GetBackground(pGuid, object, type, taskName, date, room, description,true) == null)
            bIready = false;
        if (bISource && mBase.GetSourceSoundLevel(pGuid, object, type, taskName, date, room, description) == null)
            bIready = false;
        // With all three boxes unchecked, none of the checks above runs, so this line is the one
        // that blocks the import.
        if (!bIRT60 && !bIBackground && !bISource)
            bIready = false;

        RelativeLayout infoRelativeLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageChange = (ImageView) infoRelativeLayout.findViewById(R.id.imageChange);
        TextView textChange = (TextView) infoRelativeLayout.findViewById(R.id.textChange);
        // Ready shows the import3 image with white text. Not ready shows import3_g with whiteLight
        // text. The button stays clickable in both cases, and the click handler calls chackData
        // again before importing.
        if (bIready) {
            imageChange.setImageResource(R.drawable.import3);
            textChange.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
            return true ;
        }
        else {
            imageChange.setImageResource(R.drawable.import3_g);
            textChange.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.whiteLight));
            return false ;
        }
    }

    /**
     * Sets up the screen for project pGuid and must run while the import layout is the current
     * view. Labels come first, then each spinner is wired top-down, then the import, back and
     * source checkbox handlers. Last, a delayed thread pre-fills the fields.
     */
    public void Fill(final String pGuid)
    {
        RelativeLayout infoRelativeLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        TextView textView = (TextView) infoRelativeLayout.findViewById(R.id.textView);
        textView.setText(Labels.ImportExistingMeasurements);

        final EditText eObject = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditObject);
        final EditText eType = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditType);
        final EditText eTaskName = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditTaskName);
        final EditText eDate = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDate);
        final EditText eRoom = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditRoom);
        final EditText eDescription = (EditText)viewAnimator.getCurrentView().findViewById(R.id.textEditDescription);

        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textProject)).setText(Labels.FilterTasks);
        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textObject)).setText(Labels.Object);
        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textType)).setText(Labels.Type);
        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textTaskName)).setText(Labels.TaskName);
        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textDate)).setText(Labels.Date);
        final TextView tViewRoom = ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textRoom));
        tViewRoom.setText(Labels.Room);
        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textDescription)).setText(Labels.Description);

        ((TextView)viewAnimator.getCurrentView().findViewById(R.id.textPartition)).setText(Labels.Import);
        ((CheckBox)viewAnimator.getCurrentView().findViewById(R.id.checkBoxRT60)).setText(Labels.ReverberationTime);
        final CheckBox cbBackground = (CheckBox)viewAnimator.getCurrentView().findViewById(R.id.checkBoxBackground);
        cbBackground.setText(Labels.Background);
        final CheckBox cbSourceSL = (CheckBox)viewAnimator.getCurrentView().findViewById(R.id.checkBoxSourceSL);
        cbSourceSL.setText(Labels.SourceSoundLevel);

        final Spinner sPObject = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerObject);
        // The object list is not filtered and gets no blank entry, unlike the lists built in
        // setFiltr.
        List<String> list = mBase.GetObjectList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPObject.setAdapter(adapter);

        // The fields cannot take focus, so their text changes only through the spinners, the
        // checkbox handler or the pre-fill thread. Tapping the icon opens the spinner's drop-down.
        eObject.setFocusable(false);
        final ImageView imageView = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageObjct);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPObject.performClick();
            }
        });

        sPObject.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                Object object = sPObject.getItemAtPosition(position);
                // A null tag means this is a selection event the code has chosen to ignore. It
                // only sets the tag to true, so the next real choice is applied. A choice sets the
                // object text, clears every field below except type, and refilters.
                if (object != null && eObject.getTag() != null) {
                    eObject.setText(object.toString());
                    eTaskName.setText(empty) ;
                    eDate.setText(empty) ;
                    eRoom.setText(empty) ;
                    eDescription.setText(empty) ;
                    setFiltr(pGuid);
                }
                else eObject.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        // The object and type tags are set to true before setSelection(0), so the first selection
        // event for these two spinners is applied: item 0 is copied into the field and setFiltr
        // runs.
        eObject.setTag(true);
        sPObject.setSelection(0);


        final Spinner sPType = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerType);
        // Type values come from Project.TaskType.List(false), not from the database.
        list = Project.TaskType.List(false);
        adapter = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPType.setAdapter(adapter);

        eType.setFocusable(false);
        final ImageView imageViewType = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageType);
        imageViewType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPType.performClick();
            }
        });

        sPType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                Object object = sPType.getItemAtPosition(position);
                if (object != null && eType.getTag() != null) {
                    eType.setText(object.toString());
                    eTaskName.setText(empty) ;
                    eDate.setText(empty) ;
                    eRoom.setText(empty) ;
                    eDescription.setText(empty) ;

                    setFiltr(pGuid);

                    // Choosing the reverberation time type (matched by full name) unchecks and
                    // disables the background and source boxes. Any other type only re-enables
                    // them and leaves their checked state as it is. Unchecking the source box also
                    // fires its listener below, which re-enables the room controls.
                    if (object.toString().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0) {
                        cbSourceSL.setChecked(false);
                        cbSourceSL.setEnabled(false);
                        cbBackground.setChecked(false);
                        cbBackground.setEnabled(false);
                    }
                    else {
                        cbSourceSL.setEnabled(true);
                        cbBackground.setEnabled(true);
                    }
                }
                else eType.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        eType.setTag(true);
        sPType.setSelection(0);


        final Spinner sPTaskName = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerTaskName);
        eTaskName.setFocusable(false);
        final ImageView imageTaskName = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageTaskName);
        imageTaskName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPTaskName.performClick();
            }
        });

        sPTaskName.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                Object object = sPTaskName.getItemAtPosition(position);
                // A new task name clears date, room and description, but keeps object and type.
                if (object != null && eTaskName.getTag() != null) {
                    eTaskName.setText(object.toString());
                    eDate.setText(empty) ;
                    eRoom.setText(empty) ;
                    eDescription.setText(empty) ;
                    setFiltr(pGuid);
                }
                else eTaskName.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        // The task name, date, room and description tags start null, so the first selection event
        // of each spinner is swallowed. setFiltr sets them null again before each new adapter for
        // the same reason.
        eTaskName.setTag(null);

        final Spinner sPDate = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerDate);
        eDate.setFocusable(false);
        final ImageView imageDate = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDate);
        imageDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPDate.performClick();
            }
        });

        sPDate.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                Object object = sPDate.getItemAtPosition(position);
                // A chosen date clears only room and description, the fields filtered by it.
                if (object != null && eDate.getTag() != null) {
                    eDate.setText(object.toString());
                    eRoom.setText(empty) ;
                    eDescription.setText(empty) ;
                    setFiltr(pGuid);
                }
                else eDate.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        eDate.setTag(null);


        final Spinner sPRoom = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerRoom);
        eRoom.setFocusable(false);
        final ImageView imageRoom = (ImageView)viewAnimator.getCurrentView().findViewById(R.id.imageRoom);
        imageRoom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPRoom.performClick();
            }
        });

        sPRoom.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0,View arg1,int position,long id)
            {
                Object object = sPRoom.getItemAtPosition(position);
                if (object != null && eRoom.getTag() != null) {
                    eRoom.setText(object.toString());
                    eDescription.setText(empty) ;
                    setFiltr(pGuid);
                }
                else eRoom.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        // Same guard as the other dependent spinners. The room spinner can also be disabled by the
        // source checkbox below.
        eRoom.setTag(null);


        final Spinner sPDescription = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerDescription);
        eDescription.setFocusable(false);
        final ImageView imageDescription = (ImageView)viewAnimator.getCurrentView().findViewById(R.id.imageDescription);
        imageDescription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sPDescription.performClick();
            }
        });

        sPDescription.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                Object object = sPDescription.getItemAtPosition(position);
                if (object != null && eDescription.getTag() != null) {
                    eDescription.setText(object.toString());
                    setFiltr(pGuid);
                }
                else eDescription.setTag(true) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        // The description has no fields below it, so its listener only sets its own text and
        // refilters.
        eDescription.setTag(null);

        RelativeLayout rightRelativeLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        ImageView imageChange = (ImageView) rightRelativeLayout.findViewById(R.id.imageChange);
        TextView textChange = (TextView) rightRelativeLayout.findViewById(R.id.textChange);
        textChange.setText(Labels.TImport);

        RelativeLayout relativeLayout = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.pChange);
        // The import area runs chackData again before importing, so an inactive-looking button
        // does nothing.
        relativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                try
                {
                    if(chackData(pGuid))
                        importDate(pGuid);
                } catch(Exception ex) {
                    // Any exception thrown while checking, importing, saving or opening the next
                    // window is shown as a message, not passed up.
                    aManager.ShowMessage(ex.getMessage());
                }
            }
        });


        ImageView imageBack = (ImageView) infoRelativeLayout.findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The back icon returns to the project task window without saving anything.
                aManager.GetStartActivity().OpenProjTaskWindow(pGuid);
            }
        });

        cbSourceSL.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking the source box clears the room field, disables the room spinner, field
                // and icon, dims the room label, and refilters, so the lists below are no longer
                // narrowed by room.
                if (isChecked)
                {
                    sPRoom.setEnabled(false);
                    eRoom.setText("");
                    eRoom.setEnabled(false);
                    imageRoom.setEnabled(false);
                    tViewRoom.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.button));
                    setFiltr(pGuid);
                } else {
                    // Unchecking only re-enables the room controls. It does not refilter or
                    // restore the room value cleared earlier.
                    sPRoom.setEnabled(true);
                    eRoom.setEnabled(true);
                    imageRoom.setEnabled(true);
                    tViewRoom.setTextColor(aManager.GetStartActivity().getResources().getColor(R.color.white));
                }
            }
        });

        // Pre-fills the filter off the UI thread. Views are changed only inside runOnUiThread
        // blocks or through aManager.SetTextView, as Android requires UI work to happen on the
        // main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                try
                {
                    // Waits 300 ms before reading the project, and 300 ms more after setting the
                    // object text, before the first setFiltr.
                    sleep(300);

                    Project proj = mBase.GetProject(pGuid) ;
                    // Loads the other projects that share this project's ObjectName. They are used
                    // below to copy filter values.
                    final ArrayList<Project> pList = mBase.GetProjectsBrother(proj.ObjectName);

                    // The object field is set directly, without the object spinner listener, so
                    // lower fields are not cleared here. The later setFiltr call builds the lists
                    // from this text.
                    aManager.SetTextView(eObject, proj.ObjectName) ;
                    sleep(300);

                    aManager.GetStartActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            setFiltr(pGuid);
                        }
                    });

                    // Takes the first other project in pList whose receiving partition name equals
                    // this project's and that has background marked done with arguments 0, 0. Only
                    // that project's values are copied, then the thread ends.
                    for (final Project fp : pList) {
                        if (fp.GetGuid().compareTo(pGuid) != 0 && fp.GetPartition().GetReceiving().GetName().compareTo(proj.GetPartition().GetReceiving().GetName()) == 0)
                            if (fp.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                                aManager.GetStartActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Each field is set and then setFiltr runs, so each next
                                        // list is built with the previous value in place. For
                                        // example, the date list is rebuilt after the task name is
                                        // set. The type is set directly, so the reverberation time
                                        // checkbox rules in the type listener do not run.
                                        eType.setText(fp.GetTypeFullName()) ;
                                        setFiltr(pGuid);

                                        eTaskName.setText(fp.GetTaskName()) ;
                                        setFiltr(pGuid);

                                        eDate.setText(fp.GetDate()) ;
                                        setFiltr(pGuid);

                                        eRoom.setText(fp.GetPartition().GetReceiving().GetName()) ;
                                        setFiltr(pGuid);
                                     }
                                });
                                // Stops after the first match, whether or not its values are found
                                // in the rebuilt lists.
                                return ;
                            }
                    }
                } catch(Exception ex) {
                    // Exceptions here, including an interrupted sleep or a failed project lookup,
                    // are only printed. The fields keep whatever was set before the failure.
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
