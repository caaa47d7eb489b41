/*
 * Drives the task setup screen shown in the view animator's current view. Fill looks a task up in
 * Base by GUID and fills the labels, edit fields and spinners either from that task or from
 * defaults for a new Project, then wires every listener. Plain view tags act as small flags shared
 * between spinner callbacks, text watchers and the expression toggles. Numeric fields may hold an
 * arithmetic expression or its evaluated value. The OK handler evaluates the fields, saves them
 * through Base, renames the project file, may send a command for STIPA tasks and opens the task
 * window, while the back image offers to save first when anything changed.
 */
package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.calculation.Interpreter;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Partition;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;

/**
 * One instance keeps its fields across calls to Fill. Fill never resets isChanged, and it sets
 * saved only when the task already exists, so a second Fill on the same instance starts from
 * whatever these flags held before.
 */
public class TaskDefinition {


    private AssManager aManager;
    private ViewAnimator viewAnimator;
    private Base mBase;
    private String mTaskGUID = "";
    /**
     * True once the screen shows a task stored in Base, either because Fill loaded it or because
     * the OK handler saved it. The photo handler clears it again. The back handler uses it to
     * choose between reopening the task window and returning to the projects window.
     */
    private boolean saved = false;
    /**
     * Ambient noise result for STIPA tasks. It is taken from the project on load, or from Base's
     * distortion average when a method is chosen, and is null until one of those paths runs. The
     * OK handler sets its label and enabled flag, stores it in the saved task and encodes its
     * seven values into a command.
     */
    private AmbientNoiseResult ambientNoiseAver = null;
    /**
     * Set by nearly every edit, focus change and button handler, and by SetIsChanged, and never
     * cleared here. Even moving focus into or out of a numeric field sets it. While it is set, the
     * back image asks whether to save before leaving.
     */
    private boolean isChanged = false;

    /**
     * Keeps references only; nothing is read from the views until Fill runs against the animator's
     * current view.
     */
    public TaskDefinition(ViewAnimator viewAnimatorRef, Base base, AssManager aM) {
        viewAnimator = viewAnimatorRef;
        mBase = base;
        aManager = aM;
    }

    /**
     * Returns the first name made of Labels.Task followed by a number from 1 to 299 that equals no
     * existing project name. Example: with projects named Task label + 1 and Task label + 2, str
     * is blanked for i = 1 and i = 2, and label + 3 is returned. If all 299 names are taken, the
     * method falls back to label + 1.
     */
    private String createNewTaskName() {
        List<String> projects = mBase.GetProjectsNamesList();
        for (int i = 1; i < 300; i++) {
            String str = Labels.Task + i;

            for (String name : projects) {
                if (str.compareTo(name) == 0)
                    str = "";
            }
            // A blanked str means some project had exactly this name; compareTo is exact and
            // case-sensitive.
            if (str.length() > 0)
                return str;
        }
        return Labels.Task + "1";
    }

    /**
     * Lets other code mark the screen as edited, so that the back image prompts to save.
     */
    public void SetIsChanged() {
        isChanged = true;
    }

    /**
     * Rebinds the whole screen to the task with this GUID, or to a fresh unsaved Project when Base
     * has none. The order of steps matters. Old watchers are detached first, then fields are
     * filled and listeners attached. Only at the very end are the edit fields' tags cleared, so
     * that the spinner callbacks fired by the initial adapters and selections are skipped once and
     * arm their listeners for later user choices.
     */
    public void Fill(String prTaskGUID) {

        final Project fProject;
        String objectName;
        String taskName;

        // A null result selects the new-task branch below; everything after that branch works on
        // fProject.
        Project project = mBase.GetProject(prTaskGUID);
        RelativeLayout topSpace = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
        final Spinner spinnerObject = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerObject);
        final EditText eObject = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditObject);
        final EditText eTaskName = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditTaskName);
        // Clearing this tag stops a task-name watcher left over from an earlier Fill from copying
        // the task name into the file name when eTaskName is set further down. The tag becomes
        // true at the end of Fill to arm the watcher.
        eTaskName.setTag(null);
        final EditText eFileName = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditFileName);
        final Spinner spinnerType = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerType);
        final EditText eType = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditType);
        final Spinner spinnerNorm = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerNorm);
        final EditText eNorm = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNorm);
        final Spinner spinnerMethod = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerMethod);
        final EditText eMethod = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditMethod);
        final EditText ePartArea = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditArea);
        final EditText ePartDescrip = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditDescription);
        final Spinner spinnerNameS = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerNameS);
        final EditText eNameS = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNameS);
        final EditText eVolumeS = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditVolumeS);
        final Spinner spinnerNameR = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerNameR);
        final EditText eNameR = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNameR);
        final EditText eVolumeR = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditVolumeR);
        final EditText eDescription = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditDescriptionToReport);

        // Fill can run again on the same views, so any TextWatcher held in a spinner's tag is
        // detached from its edit field before the fields are refilled. Without this, the old
        // watchers would stay attached while the text is replaced and alongside the new ones added
        // later.
        TextWatcher watcher = (TextWatcher) spinnerObject.getTag();
        if (watcher != null)
            eObject.removeTextChangedListener(watcher);

        watcher = (TextWatcher) spinnerNameR.getTag();
        if (watcher != null)
            eNameR.removeTextChangedListener(watcher);

        watcher = (TextWatcher) spinnerNameS.getTag();
        if (watcher != null)
            eNameS.removeTextChangedListener(watcher);

        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textGeneral)).setText(Labels.General);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textProject)).setText(Labels.Measurement);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textObject)).setText(Labels.Object);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textTaskName)).setText(Labels.TaskName);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textFileName)).setText(Labels.FileName);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textType)).setText(Labels.Type);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textNorm)).setText(Labels.Standard);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textMethod)).setText(Labels.MeasuringMethod);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textPartition)).setText(Labels.Partition);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textArea)).setText(Labels.Area);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textDescription2)).setText(Labels.Description);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textSource)).setText(Labels.SourceRoom);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textNameS)).setText(Labels.Name);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textVolumeS)).setText(Labels.Volume);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textReceiving)).setText(Labels.ReceivingRoom);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textNameR)).setText(Labels.Name);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textVolumeR)).setText(Labels.Volume);
        ((TextView) viewAnimator.getCurrentView().findViewById(R.id.textDescription)).setText(Labels.Note);
        ((TextView) topSpace.findViewById(R.id.textView)).setText(Labels.TaskSetup);

        ImageView imMethod = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageMethod);
        ImageView imNorm = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageNorm);
        ImageView imageArea = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageArea);
        ImageView imageVoluneS = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageVolumeS);
        ImageView imageVolumeR = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageVolumeR);
        // lOk is final because the back handler's save dialog clicks it programmatically.
        final RelativeLayout spaceRight = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceRight);
        final RelativeLayout lOk = (RelativeLayout) spaceRight.findViewById(R.id.pOk);

        String typeName;
        String normName;
        String measMethodName;

        // Loading an existing task. Numbers are converted with + "", which gives the same text as
        // String.valueOf. That is the form the expression handlers below compare against when
        // deciding whether a shown value still matches its stored expression.
        if (project != null) {
            objectName = mBase.GetObjectName(prTaskGUID);
            taskName = project.GetTaskName();
            typeName = project.GetTypeFullName();
            normName = project.GetNormFullName();
            measMethodName = project.GetMeasMethodFullName();
            eFileName.setText(project.GetFileName());
            Partition part = project.GetPartition();
            ePartArea.setText(part.GetArea() + "");
            ePartDescrip.setText(part.GetDescription());
            eNameS.setText(part.GetSource().GetName());
            eVolumeS.setText(part.GetSource().GetVolume() + "");
            eNameR.setText(part.GetReceiving().GetName());
            eVolumeR.setText(part.GetReceiving().GetVolume() + "");
            eDescription.setText(project.ProjectDescriprtion());
            // Starting from the project's stored ambient noise means the OK handler keeps it
            // unless a method choice replaces it.
            ambientNoiseAver = project.GetStipaAmbientNoise();
            // An existing task counts as saved, so leaving without saving returns to its task
            // window.
            saved = true;
        } else {
            // Defaults for a new task are object PROJ1, type STL, norm ISO16283, discrete method
            // and area 10. Room 1 is the source and room 2 the receiving room.
            mBase.GetObjectList();
            objectName = "PROJ1";
            typeName = Project.TaskType.STL.GetFullName();
            normName = Project.Norm.ISO16283.GetFullName();
            measMethodName = Project.MeasMethod.Discrete.GetFullName();
            eDescription.setText("");
            eNameR.setText(Labels.Room + "2");
            eNameS.setText(Labels.Room + "1");
            // Base's volume is used only when positive, otherwise the text 25 is shown. Example: a
            // stored 30.0 shows as 30.0, while 0 or a negative value gives 25.
            double vol = mBase.GetRoomVolume("PROJ1", Labels.Room + "2");
            if (vol > 0)
                eVolumeR.setText(vol + "");
            else
                eVolumeR.setText("25");
            vol = mBase.GetRoomVolume("PROJ1", Labels.Room + "1");
            if (vol > 0)
                eVolumeS.setText(vol + "");
            else
                eVolumeS.setText("25");
            // A fresh Project carries only the file name and, later, the area and volume
            // expressions. Its GUID is what the OK and photo handlers pass to SaveTaskDefinition.
            taskName = createNewTaskName();
            ePartArea.setText("10");

            project = new Project();
            project.SetFileName(taskName);
            eFileName.setText(taskName);
        }
        // A final copy lets the anonymous listeners reach the project. Every listener below reads
        // and writes the stored expressions on this single object.
        fProject = project;


        // On focus gain, if the source room has a stored expression and the shown text equals its
        // evaluated value, the expression is shown for editing; otherwise the text is
        // re-evaluated. On focus loss the text is evaluated, kept as the expression when its text
        // differs from the result, and replaced by the result. Example: typing 5*4 stores 5*4 and
        // shows 20.0. Typing 20 also stores 20, because String.valueOf(20.0) is 20.0, not 20.
        eVolumeS.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    isChanged = true;
                    if (hasFocus) {
                        // An empty stored expression skips straight to clearing the tag, leaving
                        // the shown text as it is.
                        if (fProject.GetPartition().GetSource().GetVolumeCalculation().length() > 0) {// if Calculation exists
                            if (eVolumeS.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetSource().GetVolumeCalculation()))) == 0) { // if Value==Calculation
                                eVolumeS.setText(fProject.GetPartition().GetSource().GetVolumeCalculation());
                            } else {
                                eVolumeS.setText(String.valueOf(Interpreter.eval(eVolumeS.getText().toString()))); //if value !=Calculation

                            }
                        }
                        // The image toggle further down reads this tag. Null sends it down the
                        // show-expression path, and any other value down the evaluate path.
                        eVolumeS.setTag(null);
                    } else {

                        // The comparison is textual, so any text not already in Java's double
                        // format is stored as an expression, even a plain number.
                        double val = Interpreter.eval(eVolumeS.getText().toString());
                        if (String.valueOf(val).compareTo(eVolumeS.getText().toString()) != 0) {

                            fProject.GetPartition().GetSource().SetVolumeCalculation(eVolumeS.getText().toString());
                        }
                        eVolumeS.setText(String.valueOf(val));
                        eVolumeS.setTag(true);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });
        // Same expression handling as for the source volume, but reading and storing the receiving
        // room's expression.
        eVolumeR.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    isChanged = true;
                    if (hasFocus) {
                        if (fProject.GetPartition().GetReceiving().GetVolumeCalculation().length() > 0) {// if Calculation exists
                            if (eVolumeR.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetReceiving().GetVolumeCalculation()))) == 0) { // if Value==Calculation
                                eVolumeR.setText(fProject.GetPartition().GetReceiving().GetVolumeCalculation());
                            } else {
                                eVolumeR.setText(String.valueOf(Interpreter.eval(eVolumeR.getText().toString()))); //if value !=Calculation

                            }
                        }
                        eVolumeR.setTag(null);
                    } else {

                        double val = Interpreter.eval(eVolumeR.getText().toString());
                        if (String.valueOf(val).compareTo(eVolumeR.getText().toString()) != 0) {

                            fProject.GetPartition().GetReceiving().SetVolumeCalculation(eVolumeR.getText().toString());
                        }
                        eVolumeR.setText(String.valueOf(val));
                        eVolumeR.setTag(true);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });
        // Same expression handling again for the partition area, whose expression is stored on the
        // partition itself rather than on a room.
        ePartArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    isChanged = true;
                    if (hasFocus) {
                        if (fProject.GetPartition().GetAreaCalculation().length() > 0) {// if Calculation exists
                            if (ePartArea.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetAreaCalculation()))) == 0) { // if Value==Calculation
                                ePartArea.setText(fProject.GetPartition().GetAreaCalculation());
                            } else {
                                ePartArea.setText(String.valueOf(Interpreter.eval(ePartArea.getText().toString()))); //if value !=Calculation

                            }
                        }
                        ePartArea.setTag(null);
                    } else {

                        double val = Interpreter.eval(ePartArea.getText().toString());
                        if (String.valueOf(val).compareTo(ePartArea.getText().toString()) != 0) {

                            fProject.GetPartition().SetAreaCalculation(ePartArea.getText().toString());
                        }
                        ePartArea.setText(String.valueOf(val));
                        ePartArea.setTag(true);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });
        // Toggles the area field without a focus change. With a null tag it shows the stored
        // expression, if the shown value still matches it, and sets the tag. With a set tag it
        // evaluates the text, stores any expression, shows the value and clears the tag. Because
        // focus loss leaves the tag true, the first click after leaving the field takes the
        // evaluate path, and a second click shows the expression.
        imageArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    isChanged = true;
                    if (ePartArea.getTag() == null) {
                        if (fProject.GetPartition().GetAreaCalculation().length() > 0) {// if Calculation exists
                            if (ePartArea.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetAreaCalculation()))) == 0) { // if Value==Calculation
                                ePartArea.setText(fProject.GetPartition().GetAreaCalculation());
                            } else {
                                ePartArea.setText(String.valueOf(Interpreter.eval(ePartArea.getText().toString()))); //if value !=Calculation

                            }
                        }
                        ePartArea.setTag(true);
                    } else {

                        double val = Interpreter.eval(ePartArea.getText().toString());
                        if (String.valueOf(val).compareTo(ePartArea.getText().toString()) != 0) {

                            fProject.GetPartition().SetAreaCalculation(ePartArea.getText().toString());
                        }
                        ePartArea.setText(String.valueOf(val));
                        ePartArea.setTag(null);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });
        // Same two-state toggle for the receiving volume field, sharing its tag with that field's
        // focus listener.
        imageVolumeR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    isChanged = true;
                    if (eVolumeR.getTag() == null) {
                        if (fProject.GetPartition().GetReceiving().GetVolumeCalculation().length() > 0) {// if Calculation exists
                            if (eVolumeR.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetReceiving().GetVolumeCalculation()))) == 0) { // if Value==Calculation
                                eVolumeR.setText(fProject.GetPartition().GetReceiving().GetVolumeCalculation());
                            } else {
                                eVolumeR.setText(String.valueOf(Interpreter.eval(eVolumeR.getText().toString()))); //if value !=Calculation

                            }
                        }
                        eVolumeR.setTag(true);
                    } else {

                        double val = Interpreter.eval(eVolumeR.getText().toString());
                        if (String.valueOf(val).compareTo(eVolumeR.getText().toString()) != 0) {

                            fProject.GetPartition().GetReceiving().SetVolumeCalculation(eVolumeR.getText().toString());
                        }
                        eVolumeR.setText(String.valueOf(val));
                        eVolumeR.setTag(null);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }
            }
        });
        // Same two-state toggle for the source volume field, sharing its tag with that field's
        // focus listener.
        imageVoluneS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    isChanged = true;
                    if (eVolumeS.getTag() == null) {
                        if (fProject.GetPartition().GetSource().GetVolumeCalculation().length() > 0) {// if Calculation exists
                            if (eVolumeS.getText().toString().compareTo(String.valueOf(Interpreter.eval(fProject.GetPartition().GetSource().GetVolumeCalculation()))) == 0) { // if Value==Calculation
                                eVolumeS.setText(fProject.GetPartition().GetSource().GetVolumeCalculation());
                            } else {
                                eVolumeS.setText(String.valueOf(Interpreter.eval(eVolumeS.getText().toString()))); //if value !=Calculation

                            }
                        }
                        eVolumeS.setTag(true);
                    } else {

                        double val = Interpreter.eval(eVolumeS.getText().toString());
                        if (String.valueOf(val).compareTo(eVolumeS.getText().toString()) != 0) {

                            fProject.GetPartition().GetSource().SetVolumeCalculation(eVolumeS.getText().toString());
                        }
                        eVolumeS.setText(String.valueOf(val));
                        eVolumeS.setTag(null);
                    }
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });

        // Base's object names feed both this spinner and the watcher attached to eObject below.
        List<String> objectsList = mBase.GetObjectList();
        ArrayAdapter<String> objectAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, objectsList);
        objectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerObject.setAdapter(objectAdapter);

        ImageView imageObject = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageObjct);
        // Each image beside a spinner only opens that spinner's dropdown. The chosen text is then
        // copied into the edit field by the spinner's listener.
        imageObject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerObject.performClick();
            }
        });
        // A chosen object is applied only when eObject's tag is non-null; a callback arriving with
        // a null tag just arms the listener. Applying it reloads both room spinners with that
        // object's rooms. The name tags are set to false (non-null) so that the new adapters'
        // first selections fill the room names and volumes, and the name watchers are rebound to
        // the new lists.
        spinnerObject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    // findViewById returns null once the animator shows a screen without this
                    // field, so a late callback does nothing.
                    EditText editTestText = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNameR);
                    if (editTestText == null)
                        return;

                    // Empty items are not applied. Like a null tag, they only set the tag to true.
                    Object selectedItem = spinnerObject.getItemAtPosition(position);
                    if (selectedItem != null && eObject.getTag() != null && selectedItem.toString().length() > 0) {
                        isChanged = true;
                        eObject.setText(selectedItem.toString());
                        eObject.setTag(false);
                        List<String> roomsListS = mBase.GetRoomsList(selectedItem.toString());
                        ArrayAdapter<String> roomsAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, roomsListS);
                        roomsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        eNameS.setTag(false);
                        spinnerNameS.setAdapter(roomsAdapter);

                        List<String> roomsListR = mBase.GetRoomsList(selectedItem.toString());
                        ArrayAdapter<String> roomsAdapterR = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, roomsListR);
                        roomsAdapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        eNameR.setTag(false);
                        spinnerNameR.setAdapter(roomsAdapterR);


                        // The watchers held in the spinners' tags are detached before new ones
                        // bound to the fresh room lists are attached.
                        TextWatcher watcher = (TextWatcher) spinnerNameR.getTag();
                        if (watcher != null)
                            eNameR.removeTextChangedListener(watcher);

                        watcher = (TextWatcher) spinnerNameS.getTag();
                        if (watcher != null)
                            eNameS.removeTextChangedListener(watcher);

                        new MyWatcher(aManager).SetWatcher(eNameS, spinnerNameS, roomsListS);
                        new MyWatcher(aManager).SetWatcher(eNameR, spinnerNameR, roomsListR);
                    } else
                        eObject.setTag(true);
                } catch (Exception e) {
                    // Errors here are only printed to the log; no dialog is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Any tag set just below for an empty name is overwritten by the tag reset at the end of
        // Fill.
        eObject.setText(objectName);
        new MyWatcher(aManager).SetWatcher(eObject, spinnerObject, objectsList);
        if (objectName.length() == 0)
            eObject.setTag(true);


        eTaskName.setText(taskName);


        // The type spinner is filled from Project.TaskType.List(true). eType is not focusable, so
        // its text changes only through the spinner listener or Fill.
        List<String> typeList = Project.TaskType.List(true);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, typeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerType.setAdapter(typeAdapter);
        eType.setFocusable(false);

        TextView tObject = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textObject);
        TextView tTaskName = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textTaskName);
        TextView tNorm = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textNorm);
        TextView tMethod = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textMethod);
        EditText textEditNorm = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNorm);
        Spinner spinerNorm = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerNorm);
        ImageView imageNorm = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageNorm);
        EditText textEditMethod = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditMethod);
        Spinner spinerMethod = (Spinner) viewAnimator.getCurrentView().findViewById(R.id.spinerMethod);
        ImageView imageMethod = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageMethod);
        TextView tPartition = (TextView) viewAnimator.getCurrentView().findViewById(R.id.textPartition);

        RelativeLayout sLay0 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.panel0);
        RelativeLayout sLay1 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.panel1);
        RelativeLayout sLay2 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.panel2);
        RelativeLayout sLay3 = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.panel3);

        // isStipa ends up true for STIPA, Distortion and both reverberation-time types, while
        // notStipa is true for every type except STIPA. So panel0 is hidden only for Distortion
        // and the reverberation types, and panels 1 to 3 for all four. Example: Distortion gives
        // isStipa true and notStipa true, hiding every panel, while STIPA keeps panel0 visible.
        boolean isStipa = typeName.compareTo(Project.TaskType.STIPA.GetFullName()) == 0;
        boolean notStipa = !isStipa;
        if (!isStipa)
            isStipa = typeName.compareTo(Project.TaskType.Distortion.GetFullName()) == 0;
        if (!isStipa)
            isStipa = typeName.compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || typeName.compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0;

        hideLayout(sLay0, isStipa && notStipa);
        hideLayout(sLay1, isStipa);
        hideLayout(sLay2, isStipa);
        hideLayout(sLay3, isStipa);

        // The flag already includes the reverberation types here, so on initial fill they also get
        // the project, STIPA area and distortion labels.
        if (isStipa) {
            tObject.setText(Labels.Project);
            tTaskName.setText(Labels.StipaArea);
            tMethod.setText(Labels.StipaDistortion);
        } else {
            tObject.setText(Labels.Object);
            tTaskName.setText(Labels.TaskName);
            tMethod.setText(Labels.MeasuringMethod);
        }

        if (typeName.compareTo(Project.TaskType.Fac.GetFullName()) == 0) {
            tPartition.setText(Labels.Facade);
        } else {
            tPartition.setText(Labels.Partition);
        }

        // This overrides the earlier panel2 setting. panel2 shows only for STL, and every other
        // type also forces the source volume text to 0.
        if (typeName.compareTo(Project.TaskType.STL.GetFullName()) == 0) {
            hideLayout(sLay2, false);
        } else {
            hideLayout(sLay2, true);
            eVolumeS.setText("0");
        }

        ImageView typeImage = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageType);
        typeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerType.performClick();
            }
        });
        // Applies a new type only once a non-null eType tag has armed the listener. Unlike the
        // initial setup, the labels are chosen before the reverberation types are folded into
        // isStipa, so those types keep the ordinary labels here. The panels and the norm and
        // method lists then use the full flag.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                Object selectedItem = spinnerType.getItemAtPosition(position);
                // As with the object spinner, an empty item or a null tag only sets the tag to
                // true.
                if (selectedItem != null && eType.getTag() != null && selectedItem.toString().length() > 0) {
                    isChanged = true;
                    eType.setText(selectedItem.toString());
                    eType.setTag(false);
                    boolean isStipa = selectedItem.toString().compareTo(Project.TaskType.STIPA.GetFullName()) == 0;
                    boolean notStipa = !isStipa;
                    if (!isStipa)
                        isStipa = selectedItem.toString().compareTo(Project.TaskType.Distortion.GetFullName()) == 0;
                    if (isStipa) {
                        tObject.setText(Labels.Project);
                        tTaskName.setText(Labels.StipaArea);
                        tMethod.setText(Labels.StipaDistortion);
                    } else {
                        tObject.setText(Labels.Object);
                        tTaskName.setText(Labels.TaskName);
                        tMethod.setText(Labels.MeasuringMethod);
                    }

                    if (!isStipa)
                        isStipa = selectedItem.toString().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || selectedItem.toString().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0;

                    hideLayout(sLay0, isStipa && notStipa);
                    hideLayout(sLay1, isStipa);
                    hideLayout(sLay2, isStipa);
                    hideLayout(sLay3, isStipa);

                    // The norm and method lists are rebuilt for the new type. For STIPA,
                    // aManager.AddDistortionList receives the method list and task GUID before the
                    // adapter is built.
                    List<String> normList = Project.Norm.List(isStipa);
                    ArrayAdapter<String> normAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, normList);
                    normAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerNorm.setAdapter(normAdapter);

                    List<String> methodList = Project.MeasMethod.List(isStipa);

                    if (selectedItem.toString().compareTo(Project.TaskType.STIPA.GetFullName()) == 0)
                        aManager.AddDistortionList(methodList, prTaskGUID);

                    ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, methodList);
                    methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerMethod.setAdapter(methodAdapter);

                    // As in the initial setup, panel2 stays visible only for STL. Here, though,
                    // the source volume text is left unchanged.
                    hideLayout(sLay2, selectedItem.toString().compareTo(Project.TaskType.STL.GetFullName()) != 0);

                    if (selectedItem.toString().compareTo(Project.TaskType.Fac.GetFullName()) == 0)
                        tPartition.setText(Labels.Facade);
                    else
                        tPartition.setText(Labels.Partition);

                    // ImpRub disables both the method and norm images and fixes the method to the
                    // first entry of the non-STIPA method list. The norm text becomes the third
                    // entry of the non-STIPA norm list, and the norm spinner moves to position 2
                    // of the list just loaded.
                    if (selectedItem.toString().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                        imageMethod.setEnabled(false);
                        eMethod.setText(Project.MeasMethod.List(false).get(0));
                        imageNorm.setEnabled(false);
                        spinnerNorm.setSelection(2);
                        eNorm.setText(Project.Norm.List(false).get(2));
                    } else {
                        imageMethod.setEnabled(true);
                        imageNorm.setEnabled(true);
                    }
                } else
                    eType.setTag(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Only STL, Fac and Imp have a spinner position set here (0, 1 and 2). Other types leave
        // the spinner at its default selection while eType shows the stored name.
        eType.setText(typeName);
        if (typeName.compareTo(Project.TaskType.STL.GetFullName()) == 0)
            spinnerType.setSelection(0);
        if (typeName.compareTo(Project.TaskType.Fac.GetFullName()) == 0)
            spinnerType.setSelection(1);
        if (typeName.compareTo(Project.TaskType.Imp.GetFullName()) == 0)
            spinnerType.setSelection(2);
        if (typeName.length() == 0)
            eType.setTag(true);

        // The initial norm list uses isStipa as computed above, which includes the reverberation
        // types.
        List<String> normList = Project.Norm.List(isStipa);
        ArrayAdapter<String> normAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, normList);
        normAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNorm.setAdapter(normAdapter);
        eNorm.setFocusable(false);

        imNorm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerNorm.performClick();
            }
        });
        // The tag is set to true after every callback, so the first callback after the final reset
        // only arms the listener. Later callbacks copy the chosen norm into eNorm.
        spinnerNorm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                Object selectedItem = spinnerNorm.getItemAtPosition(position);
                if (selectedItem != null && eNorm.getTag() != null) {
                    isChanged = true;
                    eNorm.setText(selectedItem.toString());
                }
                eNorm.setTag(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Positions depend on which norm list was loaded. The first four norms use indices 0 to 3
        // and the rest use 1 to 7, so the same index means different norms in the two lists.
        eNorm.setText(normName);
        if (normName.compareTo(Project.Norm.ISO140.GetFullName()) == 0)
            spinnerNorm.setSelection(0);
        else if (normName.compareTo(Project.Norm.ISO140UK.GetFullName()) == 0)
            spinnerNorm.setSelection(1);
        else if (normName.compareTo(Project.Norm.ISO16283.GetFullName()) == 0)
            spinnerNorm.setSelection(2);
        else if (normName.compareTo(Project.Norm.GBT19889.GetFullName()) == 0)
            spinnerNorm.setSelection(3);
        else if (normName.compareTo(Project.Norm.ISO60268x2.GetFullName()) == 0)
            spinnerNorm.setSelection(1);
        else if (normName.compareTo(Project.Norm.ISO60268x3.GetFullName()) == 0)
            spinnerNorm.setSelection(2);
        else if (normName.compareTo(Project.Norm.AS1670_4.GetFullName()) == 0)
            spinnerNorm.setSelection(3);
        else if (normName.compareTo(Project.Norm.DIN0833_4.GetFullName()) == 0)
            spinnerNorm.setSelection(4);
        else if (normName.compareTo(Project.Norm.PN_EN60849_2001.GetFullName()) == 0)
            spinnerNorm.setSelection(5);
        else if (normName.compareTo(Project.Norm.PN_EN50849_2017.GetFullName()) == 0)
            spinnerNorm.setSelection(6);
        else if (normName.compareTo(Project.Norm.PN_B_02151_4_2015.GetFullName()) == 0)
            spinnerNorm.setSelection(7);
        else {
            // An unmatched norm leaves the spinner wherever the adapter put it, while eNorm still
            // shows the stored name.
            if (normName.length() == 0)
                eNorm.setTag(true);
        }

        // For STIPA tasks, AddDistortionList is given the method list together with the task GUID,
        // as in the type listener.
        List<String> methodList = Project.MeasMethod.List(isStipa);

        if (typeName.compareTo(Project.TaskType.STIPA.GetFullName()) == 0)
            aManager.AddDistortionList(methodList, prTaskGUID);

        ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, methodList);
        methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMethod.setAdapter(methodAdapter);
        eMethod.setFocusable(false);

        imMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerMethod.performClick();
            }
        });
        // Once armed, a choice is copied into eMethod and then handled by its text. Include shows
        // the distortion dialog with the project's stored ambient noise, or a new empty result.
        // The bracketed Measure entry moves the type spinner to position 7 and shows the
        // new-ambient message, with 6 as the second argument. Any other entry except None, while
        // eType reads STIPA, shows the dialog with Base's distortion average for that entry.
        spinnerMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (eMethod.getTag() != null) {
                    isChanged = true;
                    Object selectedItem = spinnerMethod.getItemAtPosition(position);
                    eMethod.setText(selectedItem.toString());
                    if (selectedItem.toString().compareTo(Project.MeasMethod.Include.GetFullName()) == 0) {

                        ambientNoiseAver = fProject.GetStipaAmbientNoise();
                        if (ambientNoiseAver == null)
                            ambientNoiseAver = new AmbientNoiseResult();
                        aManager.ShowDistortionDialog(ambientNoiseAver, fProject.IsStipaPointsEmpty(0));
                    }
                    else if (selectedItem.toString().compareTo("[" + Labels.Measure + "]") == 0) {
                        // Changing the type selection here goes through the type listener, which
                        // rebuilds the norm and method lists.
                        spinnerType.setSelection(7);
                        aManager.ShowDialog(Labels.NewAmbientMessage, 6);
                    }
                    else if (selectedItem.toString().compareTo(Project.MeasMethod.None.GetFullName()) != 0) {
                        // Here the type is read from the eType text, which reflects an unsaved
                        // type choice.
                        if (eType.getText().toString().compareTo(Project.TaskType.STIPA.GetFullName()) == 0) {
                            ambientNoiseAver = mBase.DistortionAverage(selectedItem.toString());
                            if (ambientNoiseAver == null)
                                ambientNoiseAver = new AmbientNoiseResult();
                            aManager.ShowDistortionDialog(ambientNoiseAver, fProject.IsStipaPointsEmpty(0));
                        }
                    }
                }
                eMethod.setTag(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Only the discrete and scanning methods get a spinner position here.
        eMethod.setText(measMethodName);
        if (measMethodName.compareTo(Project.MeasMethod.Discrete.GetFullName()) == 0)
            spinnerMethod.setSelection(0);
        if (measMethodName.compareTo(Project.MeasMethod.Scanning.GetFullName()) == 0)
            spinnerMethod.setSelection(1);
        if (measMethodName.length() == 0)
            eMethod.setTag(true);

        // Clicking the method text reopens the distortion dialog for the current method without
        // choosing it again. Unlike the spinner path, it checks the type stored on fProject rather
        // than eType, so an unsaved type change is not seen here.
        eMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isChanged = true;
                if (fProject == null)
                    return;

                if (eMethod.getText().toString().compareTo(Project.MeasMethod.Include.GetFullName()) == 0) {

                    ambientNoiseAver = fProject.GetStipaAmbientNoise();
                    if (ambientNoiseAver == null)
                        ambientNoiseAver = new AmbientNoiseResult();
                    aManager.ShowDistortionDialog(ambientNoiseAver, fProject.IsStipaPointsEmpty(0));
                } else if (eMethod.getText().toString().compareTo(Project.MeasMethod.None.GetFullName()) != 0) {
                    if (fProject.GetTypeFullName().compareTo(Project.TaskType.STIPA.GetFullName()) == 0) {
                        ambientNoiseAver = mBase.DistortionAverage(eMethod.getText().toString());
                        if (ambientNoiseAver == null)
                            ambientNoiseAver = new AmbientNoiseResult();
                        aManager.ShowDistortionDialog(ambientNoiseAver, fProject.IsStipaPointsEmpty(0));
                    }
                }
            }
        });


        // Both room spinners use the rooms of whatever object eObject shows after it was set
        // above.
        String selectedObjName = eObject.getText().toString();
        List<String> roomsListS = mBase.GetRoomsList(selectedObjName);
        ArrayAdapter<String> roomsAdapter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, roomsListS);
        roomsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerNameS.setAdapter(roomsAdapter);

        ImageView imageNameS = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageNameS);
        imageNameS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerNameS.performClick();
            }
        });
        // Applies a chosen source room once armed. It also replaces the source volume with Base's
        // volume for that object and room, written with String.valueOf, so 25 appears as 25.0.
        spinnerNameS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                EditText editTestText = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNameR);
                if (editTestText == null)
                    return;

                Object selectedItem = spinnerNameS.getItemAtPosition(position);
                if (selectedItem != null && eNameS.getTag() != null && selectedItem.toString().length() > 0) {
                    isChanged = true;
                    eNameS.setText(selectedItem.toString());
                    eNameS.setTag(false);
                    // The shown volume comes straight from Base even when it is 0, unlike the
                    // new-task defaults, which fall back to 25.
                    double vol = mBase.GetRoomVolume(eObject.getText().toString(), selectedItem.toString());
                    eVolumeS.setText(String.valueOf(vol));
                } else
                    eNameS.setTag(true);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        }

        );


        List<String> roomsListR = mBase.GetRoomsList(selectedObjName);
        ArrayAdapter<String> roomsAdapterR = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, roomsListR);
        roomsAdapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerNameR.setAdapter(roomsAdapterR);

        ImageView imageNameR = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageNameR);
        imageNameR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerNameR.performClick();
            }
        });
        // Same behaviour for the receiving room, updating the receiving volume.
        spinnerNameR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                EditText editTestText = (EditText) viewAnimator.getCurrentView().findViewById(R.id.textEditNameR);
                if (editTestText == null)
                    return;

                Object selectedItem = spinnerNameR.getItemAtPosition(position);
                if (selectedItem != null && eNameR.getTag() != null && selectedItem.toString().length() > 0) {
                    isChanged = true;
                    eNameR.setText(selectedItem.toString());
                    eNameR.setTag(false);
                    double vol = mBase.GetRoomVolume(eObject.getText().toString(), selectedItem.toString());
                    eVolumeR.setText(String.valueOf(vol));
                } else
                    eNameR.setTag(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ImageView iOF = (ImageView) spaceRight.findViewById(R.id.imageOK);
        TextView tOF = (TextView) spaceRight.findViewById(R.id.textOK);
        tOF.setText(Labels.Ok);

        // When the keyboard test returns true, the press only hides the keyboard and nothing is
        // saved. Before that test, every press evaluates the area and both volumes, stores any
        // expressions on fProject and compares Base's stored room volumes, showing a dialog on a
        // mismatch.
        lOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    isChanged = true;
                    // The Double.valueOf calls further down can parse these fields because this
                    // handler has already replaced each one with String.valueOf of its evaluated
                    // value.
                    double val = Interpreter.eval(ePartArea.getText().toString());
                    if (String.valueOf(val).compareTo(ePartArea.getText().toString()) != 0) {

                        fProject.GetPartition().SetAreaCalculation(ePartArea.getText().toString());
                    }

                    ePartArea.setText(String.valueOf(val));
                    ePartArea.setTag(null);

                    double sourceVolume = Interpreter.eval(eVolumeS.getText().toString());
                    if (String.valueOf(sourceVolume).compareTo(eVolumeS.getText().toString()) != 0) {

                        fProject.GetPartition().GetSource().SetVolumeCalculation(eVolumeS.getText().toString());
                    }

                    eVolumeS.setText(String.valueOf(sourceVolume));
                    eVolumeS.setTag(null);

                    // The source check is skipped for Imp, ImpRub, STIPA, Distortion and Fac,
                    // leaving RoomVolumeS at 0 so no warning appears. Example: Base holds 30.0 for
                    // the source room and the field evaluates to 25.0, so the dialog names the
                    // room and 30.0, and the handler carries on.
                    double RoomVolumeS = 0;
                    if (eType.getText().toString().compareTo(Project.TaskType.Imp.GetFullName()) != 0
                            && eType.getText().toString().compareTo(Project.TaskType.ImpRub.GetFullName()) != 0
                            && eType.getText().toString().compareTo(Project.TaskType.STIPA.GetFullName()) != 0
                            && eType.getText().toString().compareTo(Project.TaskType.Distortion.GetFullName()) != 0
                            && eType.getText().toString().compareTo(Project.TaskType.Fac.GetFullName()) != 0
                    )
                        RoomVolumeS = mBase.GetRoomVolume(eObject.getText().toString(), eNameS.getText().toString());
                    // STIPA and reverberation-time projects, as reported by fProject, never get
                    // this warning.
                    if (RoomVolumeS > 0 && RoomVolumeS != sourceVolume && !fProject.IsStipaProj(true) && !fProject.IsReverberationTime())
                        aManager.ShowDialog(eNameS.getText().toString() + " " + Labels.ThisRoomAleradeInBase + " " + RoomVolumeS);

                    double receivingVolumeS = Interpreter.eval(eVolumeR.getText().toString());
                    if (String.valueOf(receivingVolumeS).compareTo(eVolumeR.getText().toString()) != 0) {

                        fProject.GetPartition().GetReceiving().SetVolumeCalculation(eVolumeR.getText().toString());
                    }

                    eVolumeR.setText(String.valueOf(receivingVolumeS));
                    eVolumeR.setTag(null);

                    // The receiving room is checked for every type; only the project flags
                    // suppress the warning.
                    RoomVolumeS = mBase.GetRoomVolume(eObject.getText().toString(), eNameR.getText().toString());
                    if (RoomVolumeS > 0 && RoomVolumeS != receivingVolumeS && !fProject.IsStipaProj(true) && !fProject.IsReverberationTime())
                        aManager.ShowDialog(eNameR.getText().toString() + " " + Labels.ThisRoomAleradeInBase + " " + RoomVolumeS);
                    if (aManager.GetStartActivity().testKeyboard()) {

                        aManager.HideKeyboard(eObject);

                    } else {
                        aManager.HideKeyboard(eObject);

                        // The object and room-name watchers are detached before the task is saved
                        // and the screen is left.
                        TextWatcher watcher = (TextWatcher) spinnerObject.getTag();
                        if (watcher != null)
                            eObject.removeTextChangedListener(watcher);

                        watcher = (TextWatcher) spinnerNameR.getTag();
                        if (watcher != null)
                            eNameR.removeTextChangedListener(watcher);

                        watcher = (TextWatcher) spinnerNameS.getTag();
                        if (watcher != null)
                            eNameS.removeTextChangedListener(watcher);

                        // Returns the stored task. The expressions come from fProject, and the
                        // task is identified by fProject's GUID.
                        Project savedTask = mBase.SaveTaskDefinition(eObject.getText().toString(), eTaskName.getText().toString(), eType.getText().toString(),
                                eNorm.getText().toString(), eMethod.getText().toString(), Double.valueOf(ePartArea.getText().toString()), ePartDescrip.getText().toString(),
                                eNameS.getText().toString(), Double.valueOf(eVolumeS.getText().toString()), eNameR.getText().toString(), Double.valueOf(eVolumeR.getText().toString()),
                                eDescription.getText().toString(), fProject.GetPartition().GetAreaCalculation(), fProject.GetPartition().GetSource().GetVolumeCalculation(),
                                fProject.GetPartition().GetReceiving().GetVolumeCalculation(), fProject.GetGuid());

                        // checkFileName may replace the file name text with Base's checked version
                        // before the file is renamed from the saved task's current name to that
                        // text.
                        checkFileName(savedTask, eFileName);

                        String oldFileName = savedTask.GetFileName();
                        String newFileName = eFileName.getText().toString();
                        mBase.RenameProjectFile(oldFileName, newFileName);
                        savedTask.SetFileName(newFileName);

                        mBase.SaveProjectData(savedTask);

                        saved = true;

                        if (ambientNoiseAver == null)
                            ambientNoiseAver = new AmbientNoiseResult();
                        // For STIPA projects the ambient noise label becomes the chosen method,
                        // and the result is enabled unless that method is None.
                        if (savedTask.IsStipaProj(false)) {
                            if (eMethod.getText() != null)
                                ambientNoiseAver.label = eMethod.getText().toString();
                            else
                                ambientNoiseAver.label = Project.MeasMethod.None.GetFullName();
                            ambientNoiseAver.enabled = ambientNoiseAver.label.compareTo(Project.MeasMethod.None.GetFullName()) != 0;
                            savedTask.SetStipaAmbientNoise(ambientNoiseAver);

                            if (ambientNoiseAver != null) {

                                // Encodes the ambient noise as #2,STI,SN, then 1 or 0 for enabled,
                                // then seven values with one decimal each. A value of -100 is sent
                                // as 0.0, and a locale comma decimal separator is turned into a
                                // dot. Example: enabled with values -100, 41.27, and so on gives
                                // #2,STI,SN,1,0.0,41.3,…;
                                String data = "#2,STI,SN";
                                if (ambientNoiseAver.enabled)
                                    data += ",1";
                                else
                                    data += ",0";
                                // Reads Values[0] to Values[6], so the array must hold at least
                                // seven entries.
                                for (int i = 0; i < 7; i++) {
                                    data += ",";
                                    if (ambientNoiseAver.Values[i] == -100)
                                        data += "0.0";
                                    else
                                        data += String.format("%.1f", ambientNoiseAver.Values[i]).replace(",", ".");
                                }
                                data += ";";
                                // Both callbacks ignore the reply; 4000 is passed as the last
                                // argument.
                                aManager.AddCommand(data, new IStringResult() {

                                    @Override
                                    public void Warning(String message) {
                                    }

                                    @Override
                                    public void Loaded(String data) { }
                                }, 4000);
                            }
                        } else if (savedTask.IsScanningMethod()) {
                            // Scanning tasks set both sound-level commands to D0s; any other
                            // non-STIPA task restores the measurement time.
                            aManager.Setup.UpdateCommandForSourceSoundLevel("D0s");
                            aManager.Setup.UpdateCommandForReceivSoundLevel("D0s");
                        } else
                            aManager.Setup.RestoreMeasurementTime();

                        // Opened with the saved task's GUID, which for a new task is fProject's
                        // GUID as passed to SaveTaskDefinition.
                        aManager.GetStartActivity().OpenProjTaskWindow(savedTask.GetGuid());
                    }
                } catch (Exception e) {
                    // Any failure, including an evaluation or parse error, is shown as a dialog
                    // and the screen stays open. Steps already done, such as expressions stored on
                    // fProject or a rename, are not undone.
                    aManager.ShowDialog(e.getMessage());
                }

            }
        });

        ImageView iPhoto = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imagePhoto);

        // Stores the fields through SaveTaskDefinition and then opens the gallery for the task's
        // GUID. No file name check, rename or SaveProjectData happens on this path.
        iPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    isChanged = true;
                    // Evaluates the numeric fields as it saves, so a field still holding an
                    // expression is saved as its value. An exception is shown in a dialog, and
                    // the gallery does not open.
                    Project savedTask = mBase.SaveTaskDefinition(eObject.getText().toString(), eTaskName.getText().toString(), eType.getText().toString(),
                            eNorm.getText().toString(), eMethod.getText().toString(), Interpreter.eval(ePartArea.getText().toString()), ePartDescrip.getText().toString(),
                            eNameS.getText().toString(), Interpreter.eval(eVolumeS.getText().toString()), eNameR.getText().toString(), Interpreter.eval(eVolumeR.getText().toString()),
                            eDescription.getText().toString(), fProject.GetPartition().GetAreaCalculation(), fProject.GetPartition().GetSource().GetVolumeCalculation(),
                            fProject.GetPartition().GetReceiving().GetVolumeCalculation(), fProject.GetGuid());

                    // Cleared, so that a later back press without saving goes to the projects
                    // window.
                    saved = false;

                    aManager.GetStartActivity().OpenPhotoGallery(savedTask.GetGuid());
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }
            }
        });


        ImageView iBackToTaskConfigWindow = (ImageView) topSpace.findViewById(R.id.imageBack);
        // With changes pending, it asks on the UI thread. Save clicks OK, which may itself only
        // hide the keyboard. No reloads Base's system data and leaves. Without changes it reloads
        // and leaves directly. Leaving goes to the task window when saved is true, otherwise to
        // the projects window.
        iBackToTaskConfigWindow.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if (isChanged) {
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(aManager.GetStartActivity())
                                    .setMessage(Labels.DoSave)
                                    .setPositiveButton(Labels.Save, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            lOk.performClick();
                                        }

                                    })
                                    .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // LoadSystemData runs before leaving on both the No
                                            // path and the unchanged path.
                                            mBase.LoadSystemData();
                                            if (saved)
                                                aManager.GetStartActivity().OpenProjTaskWindow(prTaskGUID);
                                            else
                                                aManager.GetStartActivity().OpenProjectsWindow();
                                        }

                                    }).show();
                        }
                    });
                } else {
                    mBase.LoadSystemData();
                    if (saved)
                        aManager.GetStartActivity().OpenProjTaskWindow(prTaskGUID);
                    else
                        aManager.GetStartActivity().OpenProjectsWindow();
                }
            }
        });

        eFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    isChanged = true;
                    // On losing focus, the typed file name is passed through Base's check and may
                    // be replaced.
                    if (!hasFocus)
                        checkFileName(fProject, eFileName);
                } catch (Exception e) {
                    aManager.ShowDialog(e.getMessage());
                }
            }
        });

        // the file name follows the task name once the task name has been initialised
        TextWatcher taskNameWatcher = (TextWatcher) eTaskName.getTag(R.id.textEditTaskName);
        // The watcher is kept under the keyed tag R.id.textEditTaskName, separate from the plain
        // tag used as its on/off flag, so that a later Fill can find and remove it.
        if (taskNameWatcher != null)
            eTaskName.removeTextChangedListener(taskNameWatcher);
        taskNameWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The plain tag is null from the start of Fill until the reset below. So filling
                // in the task name does not overwrite a loaded file name; only later edits copy
                // the task name across and check it.
                if (eTaskName.getTag() != null) {
                    eFileName.setText(eTaskName.getText());
                    checkFileName(fProject, eFileName);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        eTaskName.addTextChangedListener(taskNameWatcher);
        eTaskName.setTag(R.id.textEditTaskName, taskNameWatcher);

        // The final reset. Clearing these tags makes each spinner's first selection callback,
        // which Android delivers after this method returns, only arm its listener. This way the
        // values filled above are not overwritten by the adapters' initial selections.
        eObject.setTag(null);
        eType.setTag(null);
        eNameR.setTag(null);
        eNameS.setTag(null);
        eNorm.setTag(null);
        eMethod.setTag(null);
        eTaskName.setTag(true);

        // The room name watchers are attached last, bound to the room lists of the object shown in
        // eObject.
        new MyWatcher(aManager).SetWatcher(eNameS, spinnerNameS, roomsListS);
        new MyWatcher(aManager).SetWatcher(eNameR, spinnerNameR, roomsListR);
    }

    /**
     * Replaces the field's text with Base's checked version of it for the given project; Base
     * alone decides what changes.
     */
    private void checkFileName(Project savedTask, EditText eFileNameRef) {
        String oldFileName = eFileNameRef.getText().toString();
        eFileNameRef.setText(mBase.CheckFileName(oldFileName, savedTask));
    }

    /**
     * Collapses a panel by setting its layout height to 0 and restores it with WRAP_CONTENT. The
     * view's visibility is left alone, so it stays in the layout with zero height.
     */
    private void hideLayout(RelativeLayout lay, boolean isHide) {
        if (isHide) {
            ViewGroup.LayoutParams params = lay.getLayoutParams();
            params.height = 0;
            lay.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = lay.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lay.setLayoutParams(params);

        }
    }
}
