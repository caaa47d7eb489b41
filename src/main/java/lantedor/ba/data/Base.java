/*
 * Holds the measurement projects in memory as a SystemData tree of project objects, each with its
 * own Projects list, and reads and writes that tree as JSON through one shared Gson instance.
 * Loading first tries a DATA folder that holds one .spr file per project. Only when that folder is
 * missing does it read the single DataBase.dat file, then write it back out as per-project files.
 * Public save and rename calls start a new thread that locks dataLock, and each existing file is
 * renamed to .back before it is rewritten, so a damaged file can later be rebuilt from that copy.
 * The query methods walk mySystemData.PObjects and their Projects, matching on GUID, task name,
 * type, date, receiving room or partition description, so a load must run before any query.
 */
package lantedor.ba.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.common.Labels;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.data.stipa.Stipa;
import lantedor.ba.windows.SoundLevel;

public class Base {

    /**
     * Monitor object that the background save and rename threads synchronize on, so only one of
     * them works on the project files at a time.
     */
    private Boolean dataLock = new Boolean(true);
    /**
     * Supplies the working folder and photo folder, and is where log entries and user messages go.
     */
    private AssManager aManager;
    /**
     * Package-private and replaced as a whole by each load or restore; it stays null until
     * LoadSystemData, LoadSystemData2 or restoreBackup assigns it.
     */
    SystemData mySystemData;
    /**
     * Single-file database path, built by plain concatenation with no separator added, unlike
     * dataFolder, which inserts File.separator.
     */
    private String path;
    /**
     * Copy of the single-file database kept by _saveSystemData and read back by restoreBackup().
     */
    private String pathBack;
    private String workingFolder;
    /**
     * Shared serializer that writes nulls, pretty-prints, leaves HTML characters unescaped and
     * formats dates without a time zone; files read back must use the same instance so dates
     * parse.
     */
    private Gson gson;

    /**
     * Folder that holds one .spr file and one optional .back file per project, keyed by
     * Project.pFileName; it is recomputed on every call from workingFolder.
     */
    public String dataFolder() {
        return workingFolder + File.separator + "DATA";
    }

    /**
     * Gives other code the same configured Gson, so JSON it writes or reads uses the same date
     * format as the data files.
     */
    public Gson Gson() {
        return gson;
    }

    /**
     * Only builds the paths and the serializer, with no file access, so LoadSystemData or
     * LoadSystemData2 must be called before any query. It requires aManager.GetStartActivity() to
     * return an activity that already knows its working folder.
     */
    public Base(AssManager assManager) {
        aManager = assManager;
        gson = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        workingFolder = aManager.GetStartActivity().GetWorkingFolder();
        path = workingFolder + "DataBase.dat";
        pathBack = workingFolder + "DataBase.back";
    }

    @Deprecated
    public String GetPath() {
        return path;
    }

    /**
     * Maps a measurement type to a settings key, and the order of the checks decides conflicts.
     * ReverberationTime is tested before isRubberBalance, so it always yields "Reverb". Rubber
     * balance then overrides every other type: for example, Source with isRubberBalance true gives
     * "RubberBal", not "Source". The three source-like types share "Source", and any type not
     * listed falls through to "Default".
     */
    public String GetSettingsPath(SoundLevel.SoundLevelType type, boolean isRubberBalance) {

        if (type == SoundLevel.SoundLevelType.ReverberationTime)
            return "Reverb";

        if (isRubberBalance)
            return "RubberBal";

        if (type == SoundLevel.SoundLevelType.Source)
            return "Source";

        if (type == SoundLevel.SoundLevelType.ContributionImpactSource)
            return "Source";
        if (type == SoundLevel.SoundLevelType.ContributionAirbornSource)
            return "Source";
        if (type == SoundLevel.SoundLevelType.Distortion)
            return "Distortion";

        if (type == SoundLevel.SoundLevelType.Stipa)
            return "SRegion";
        if (type == SoundLevel.SoundLevelType.Calibration)
            return "SCalibration";

        return "Default";

    }

    /**
     * Each header array holds exactly 14 bytes. These are the shared static instances, so a caller
     * that writes into a returned array changes it for every later caller.
     */
    private static final byte[] NameHeaderSettings =
            {1, 14, 83, 101, 116, 116, 105, 110, 103, 115, 0, 2, -74, 28};  // Settings

    private static final byte[] NameHeaderSource =
            {1, 14, 83, 111, 117, 114, 99, 101, 0, 0, 0, 2, -74, 28};  // Source

    private static final byte[] NameHeaderReceiv =
            {1, 14, 82, 101, 99, 101, 105, 118, 0, 0, 0, 2, -74, 28};  // Receiv

    private static final byte[] NameHeaderBackgr =
            {1, 14, 66, 97, 99, 107, 103, 114, 0, 0, 0, 2, -74, 28};  // Backgr

    private static final byte[] NameHeaderReverb =
            {1, 14, 82, 101, 118, 101, 114, 98, 0, 0, 0, 2, -74, 28};  // Reverb

    /**
     * Only two of the headers are ever returned: the Reverb one for ReverberationTime and the
     * Receiv one for every other type, including null.
     */
    public byte[] GetSettingsNameHeader(SoundLevel.SoundLevelType type) {

        if (type == SoundLevel.SoundLevelType.ReverberationTime) return NameHeaderReverb;

        return NameHeaderReceiv;

    }


    public void LoadSystemData() {

        try {

            if (!LoadSystemData2()) { // jeśli nie wykryto bazy, gdzie każdy projekt jest w oddzielnym pliku

                // Reached only when the DATA folder is absent; if DataBase.dat is also missing,
                // the FileNotFoundException goes to the catch below, which falls back to
                // restoreBackup().
                FileReader readFile = new FileReader(new File(path));

                try {
                    mySystemData = gson.fromJson(readFile, SystemData.class);
                } finally {
                    readFile.close();
                }

                // Gson returns null for an empty file, so an empty database becomes a fresh
                // SystemData instead of staying null.
                if (mySystemData == null)
                    mySystemData = new SystemData();

                // Writes the just-read data out as per-project files on a background thread, so
                // the DATA folder exists on the next start and this branch is skipped from then
                // on.
                SaveSystemData();

            }

        } catch (Exception e) {
            // Any read or parse failure ends here, and restoreBackup() always leaves mySystemData
            // non-null, either with the backup contents or with an empty SystemData.
            aManager.AddToLog("Data file is broken.");
            Log.e("LoadSystemData", String.valueOf(e.getMessage()));
            restoreBackup();
        }

    }

    /**
     * Returns at once, and the files are written later by _saveSystemData2 on a new thread. That
     * thread reads mySystemData when it runs, not when this is called, so it saves the state at
     * that moment.
     */
    public void SaveSystemData() {

        Thread t = new Thread() {
            @Override

            public void run() {
                super.run();

                _saveSystemData2();

            }
        };

        t.start();

    }

    /**
     * Renames <oldName>.spr to <newName>.spr in the DATA folder on a new thread, creating the
     * folder first if needed. If the old file does not exist nothing happens, and the renameTo
     * result is not checked. Exceptions are only logged.
     */
    public void RenameProjectFile(String oldName, String newName) {

        Thread t = new Thread() {
            @Override

            public void run() {

                super.run();

                try {


                    // Holding dataLock keeps the rename from running while a save thread is
                    // writing files in the same folder.
                    synchronized (dataLock) {

                        File folder = new File(dataFolder());
                        if (!folder.exists())
                            folder.mkdir();

                        File f = new File(dataFolder() + File.separator + oldName + ".spr");

                        File s = new File(dataFolder() + File.separator + newName + ".spr");


                        if (f.exists()) {
                            f.renameTo(s);
                        }

                    }

                } catch (Exception e) {

                    Log.e("SaveSystemData", String.valueOf(e.getMessage()));
                }

            }
        };

        t.start();

    }


    /**
     * Convenience overload that stamps the project with the current time before saving.
     */
    public void SaveProjectData(Project project) {
        SaveProjectData(project, true);
    }


    /**
     * Writes one project to <pFileName>.spr on a new thread and returns before the write is done.
     * It stamps pDate first when SetCurrentDate is true. ArchiveProject and LoadSystemData2 pass
     * false, so archiving or moving a project into "Restore" keeps its original date.
     */
    public void SaveProjectData(Project proj, boolean SetCurrentDate) {

        Thread t = new Thread() {
            @Override

            public void run() {
                super.run();

                try {

                    synchronized (dataLock) {

                        // The date is taken inside the thread, so it records when the write ran,
                        // not when the call was made.
                        if (SetCurrentDate) proj.pDate = new Date();

                        File folder = new File(dataFolder());
                        if (!folder.exists())
                            folder.mkdir();

                        String s = dataFolder() + File.separator + proj.pFileName + ".spr";

                        File f = new File(s);
                        File b = new File(dataFolder() + File.separator + proj.pFileName + ".back");


                        // The previous version is moved to .back before the new file is opened, so
                        // a write that fails part way still leaves the last complete copy, which
                        // restoreBackup(String) reads.
                        if (f.exists()) {

                            f.renameTo(b);
                        }


                        FileWriter writeFile = new FileWriter(f);

                        try {
                            gson.toJson(proj, writeFile);
                        } finally {
                            writeFile.close();
                        }

                    }

                } catch (Exception e) {

                    // Any failure, such as an unwritable folder, is only logged, and the caller is
                    // never told because it has already returned.
                    Log.e("SaveSystemData", String.valueOf(e.getMessage()));
                }

            }
        };

        t.start();

    }


    /**
     * Rebuilds the in-memory data from DataBase.back when the main file cannot be used. The
     * current DataBase.dat is moved to the first free numbered name, the user is told, and the
     * restored data is written back as DataBase.dat with a new LastModificationDate. Only the
     * single-file database is written here; the per-project files are not.
     */
    public void restoreBackup() {

        try {

            FileReader readFile = new FileReader(new File(pathBack));
            try {
                mySystemData = gson.fromJson(readFile, SystemData.class);
            } finally {
                readFile.close();
            }
            if (mySystemData == null)
                mySystemData = new SystemData();

            File f = new File(path);
            File b = new File(path + "1");

            // Finds the first unused numbered name. For example, if DataBase.dat1 and
            // DataBase.dat2 exist, b moves from dat1 to dat2 to dat3 and stops there, so the
            // broken file becomes DataBase.dat3 and no earlier copy is overwritten.
            int index = 2;

            while (b.exists()) {
                b = new File(path + index);
                ++index;
            }

            // The broken file is moved aside before the new DataBase.dat is written, so the
            // damaged contents are kept for inspection instead of being overwritten.
            if (f.exists())
                f.renameTo(b);

            aManager.AddToLog(Labels.DataFileHasBeenRestore);
            aManager.ShowMessage(Labels.DataFileHasBeenRestore);

            FileWriter writeFile = new FileWriter(new File(path));
            mySystemData.LastModificationDate = new Date();
            try {
                gson.toJson(mySystemData, writeFile);
            } finally {
                writeFile.close();
            }

        } catch (Exception e) {
            // When the backup cannot be read either, the session starts with an empty SystemData,
            // so callers never see mySystemData as null after a load.
            aManager.AddToLog("Backup file is broken.");

            Log.e("LoadSystemData", String.valueOf(e.getMessage()));

            mySystemData = new SystemData();

        }
    }

    /**
     * Writes the whole tree as one JSON file at path, first moving the current file to pathBack,
     * which is the file restoreBackup() reads. It runs on the caller's thread while holding
     * dataLock.
     */
    private void _saveSystemData() {

        try {

            synchronized (dataLock) {

                File f = new File(path);
                File b = new File(pathBack);

                if (f.exists())
                    f.renameTo(b);

                FileWriter writeFile = new FileWriter(new File(path));

                // The modification stamp is set just before serializing, so it is included in the
                // file being written.
                mySystemData.LastModificationDate = new Date();

                gson.toJson(mySystemData, writeFile);

                writeFile.close();

            }

        } catch (Exception e) {

            Log.e("SaveSystemData", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Writes every project to its own .spr file while holding dataLock, creating the DATA folder
     * if needed. Each existing file is moved to .back first, as SaveProjectData does. Because the
     * whole loop sits in one try, an exception on one project stops the writes for all the
     * projects after it.
     */
    private void _saveSystemData2() {

        try {

            synchronized (dataLock) {

                File folder = new File(dataFolder());
                if (!folder.exists())
                    folder.mkdir();


                for (int i = 0; i < mySystemData.PObjects.size(); i++) {
                    for (int k = 0; k < mySystemData.PObjects.get(i).Projects.size(); k++) {

                        Project proj = mySystemData.PObjects.get(i).Projects.get(k);

                        // A per-project file is the only record of which object a project belongs
                        // to, so the object's Name and ShortLabel are copied into the project
                        // before writing. LoadSystemData2 regroups projects using these two
                        // fields.
                        proj.ObjectName = mySystemData.PObjects.get(i).Name;
                        proj.ObjectShortLabel = mySystemData.PObjects.get(i).ShortLabel;


                        File f = new File(dataFolder() + File.separator + proj.pFileName + ".spr");
                        File b = new File(dataFolder() + File.separator + proj.pFileName + ".back");

                        if (f.exists())
                            f.renameTo(b);

                        FileWriter writeFile = new FileWriter(f);

                        try {
                            gson.toJson(proj, writeFile);
                        } finally {
                            writeFile.close();
                        }


                    }
                }

            }

        } catch (Exception e) {

            Log.e("SaveSystemData", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Deletes the project's photos from the photo folder, then its .spr file, all on the caller's
     * thread. Each photo path is the photo folder string plus the photo name plus ".jpg", joined
     * with no separator, and files that do not exist are skipped.
     */
    private void deleteProjectFile(Project project) {

        Photo photo = null;

        String photoPath = aManager.GetStartActivity().photoFolder();

        for (String item : project.GetPhotos()) {

            photo = project.GetPhoto(item);
            photo.Name += ".jpg";

            File fileToDelete = new File(photoPath + photo.Name);
            if (fileToDelete.exists()) fileToDelete.delete();

        }


        // Only the .spr file is removed here.
        String s = dataFolder() + File.separator + project.pFileName + ".spr";

        File f = new File(s);

        if (f.exists()) f.delete();

    }


    /**
     * Rebuilds mySystemData from the .spr files in the DATA folder. It returns false only when
     * that folder does not exist, which makes LoadSystemData fall back to DataBase.dat. When the
     * folder exists it returns true, even if the folder is empty or some files failed, so the
     * legacy file is not read again. Any error outside the per-file handling runs the full
     * restoreBackup() and still returns true.
     */
    public boolean LoadSystemData2() {


        try {

            File dataFile = new File(dataFolder());

            if (dataFile.exists()) {

                // The data starts empty and every project comes only from the files found, so
                // projects in memory but without a file are lost.
                mySystemData = new SystemData();

                // listFiles gives no particular order, so when two files carry different
                // ShortLabels for the same object, whichever is read last wins.
                for (File file : dataFile.listFiles()) {


                    // Requires more than four characters, so a file named just ".spr" is skipped.
                    if (file.getName().length() > 4) {

                        // The case-sensitive suffix test skips .back files and the numbered copies
                        // such as "x.spr1" that restoreBackup(String) creates, so broken copies
                        // are never loaded again.
                        if (file.getName().substring(file.getName().length() - 4).compareTo(".spr") == 0) {

                            try {

                                FileReader readFile = new FileReader(file);

                                Project proj;
                                try {
                                    proj = gson.fromJson(readFile, Project.class);
                                } finally {
                                    readFile.close();
                                }


                                // A project whose ObjectName matches no object is moved into the
                                // "Restore" object, renamed to match, and saved again on a
                                // background thread without changing its date. The result for
                                // "Restore" is used without a null check.
                                ProjectObject obj = mySystemData.GetProjObject(proj.ObjectName);

                                if (obj == null) {
                                    obj = mySystemData.GetProjObject("Restore");
                                    proj.ObjectName = "Restore";
                                    SaveProjectData(proj, false);
                                }


                                obj.Projects.add(proj);

                                // A non-empty short label stored in the file is pushed back onto
                                // its object, which rebuilds object labels that only the project
                                // files hold.
                                if (proj.ObjectShortLabel != null && proj.ObjectShortLabel.length() > 0)
                                    mySystemData.GetProjObject(proj.ObjectName).ShortLabel = proj.ObjectShortLabel;


                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // A file that cannot be opened or parsed is replaced from its
                                // .back copy; the loop then goes on with the other files.
                                restoreBackup(file.getName());

                            }


                        }

                    }


                }

                return true;

            } else {
                return false;
            }


        } catch (Exception e) {
            aManager.AddToLog("Data file is broken.");
            Log.e("LoadSystemData", String.valueOf(e.getMessage()));

            restoreBackup();

            return true;
        }

    }

    /**
     * Recovers one project file that failed to parse. The broken file is moved to the first free
     * numbered name, for example "A.spr" to "A.spr1", or to "A.spr2" if "A.spr1" is already taken.
     * The project is then read from "A.back", added to its object in mySystemData, the user is
     * told, and "A.spr" is rewritten from the backup. If the backup is missing or unreadable, the
     * failure is only logged and the project is left out of this session.
     */
    private void restoreBackup(String fileName) {

        try {

            String filePath = dataFolder() + File.separator + fileName;
            File f = new File(filePath);
            File b = new File(filePath + "1");

            int index = 2;

            while (b.exists()) {
                b = new File(filePath + index);
                ++index;
            }

            if (f.exists())
                f.renameTo(b);

            // String.replace changes every ".spr" in the full path, not just the ending, so the
            // backup path is right only when ".spr" appears nowhere else in the folder or file
            // name.
            String backFilePath = filePath.replace(".spr", ".back");

            FileReader readFile = new FileReader(backFilePath);

            Project proj;
            try {
                proj = gson.fromJson(readFile, Project.class);
            } finally {
                readFile.close();
            }

            // Unlike LoadSystemData2, there is no move to "Restore" here; the project goes
            // straight into the object named in the backup.
            mySystemData.GetProjObject(proj.ObjectName).Projects.add(proj);

            if (proj.ObjectShortLabel != null && proj.ObjectShortLabel.length() > 0)
                mySystemData.GetProjObject(proj.ObjectName).ShortLabel = proj.ObjectShortLabel;


            aManager.AddToLog(Labels.DataFileHasBeenRestore + " - " + fileName);
            aManager.ShowMessage(Labels.DataFileHasBeenRestore + " - " + fileName);

            FileWriter writeFile = new FileWriter(new File(filePath));
            try {
                gson.toJson(proj, writeFile);
            } finally {
                writeFile.close();
            }


        } catch (Exception e) {
            aManager.AddToLog("Backup file is broken.");

            Log.e("LoadSystemData", String.valueOf(e.getMessage()));

        }

    }


    /**
     * Uses the same Gson settings as the data files, so the string matches what a .spr file would
     * contain for this project.
     */
    public String ProjToJson(Project proj) {
        return gson.toJson(proj);
    }


    /**
     * Fills in a project's task definition and returns it without writing anything to disk; the
     * caller must save it afterwards. It returns null when no object has ObjectName. Otherwise it
     * gets the project from that object's GetProject and sets the measurement method, description
     * and a false Archive flag. The remaining fields depend on sType, and the string comparisons
     * against the type full names are exact and case-sensitive.
     */
    public Project SaveTaskDefinition(String ObjectName, String TaskName, String sType, String sNorm, String sMeasMethod, Double pcArea, String partitionDescription, String sourceName, double sourceVolume,
                                      String receivingName, double receivingVolume, String description, String areaCalculation, String sourceVolumeCalculation, String receivingVolumeCalculation, String taskGUID) {


        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return null;

        Project proj = obj.GetProject(mySystemData, TaskName, sType, sNorm, taskGUID);

        proj.pMeasMethod = Project.MeasMethod.GetType(sMeasMethod);


        // STIPA tasks get no rooms or partition; instead every Stipa entry is labelled with the
        // object name.
        if (sType.compareTo(Project.TaskType.STIPA.GetFullName()) == 0) {

            for (Stipa st : proj.pStCombo().pStipa
            ) {
                st.ProjectLabel = ObjectName;
            }

        } else {

            // Distortion tasks get neither rooms nor a partition. Every other type gets its source
            // room, receiving room and partition through the object, together with their
            // calculation texts, and the partition is attached to the project.
            if (sType.compareTo(Project.TaskType.Distortion.GetFullName()) != 0) {

                Room Source = obj.GetRoom(sourceName, sourceVolume);
                Source.SetVolumeCalculation(sourceVolumeCalculation);

                Room Receiving = obj.GetRoom(receivingName, receivingVolume);
                Receiving.SetVolumeCalculation(receivingVolumeCalculation);

                Partition part = obj.GetPartition(pcArea, partitionDescription, Source, Receiving);
                part.SetAreaCalculation(areaCalculation);
                proj.pPartition = part;


            }

        }

        proj.SetProjectDescription(description);
        proj.Archive = false;

        return proj;

    }


    /**
     * Searches all objects for the first Distortion project whose task name matches exactly, and
     * returns its averaged values rounded to two decimals, one per slot of avg.Values. It returns
     * null when no such project exists.
     */
    public AmbientNoiseResult DistortionAverage(String taskName) {


        for (ProjectObject pObject : mySystemData.PObjects
        ) {

            for (Project proj : pObject.Projects
            ) {

                if (proj.pType.compareTo(Project.TaskType.Distortion) == 0) {

                    if (proj.pTaskName.compareTo(taskName) == 0) {

                        AmbientNoiseResult avg = new AmbientNoiseResult();
                        SoundLevelResult distResult = proj.pStCombo().pDistortion.AVG();
                        avg.label = proj.GetTaskName();

                        for (int i = 0; i < avg.Values.length; i++) {

                            // The tiny offset pushes values that are stored just below a rounding
                            // midpoint up past it. For example, 1.005 is held as 1.00499999…, and
                            // 100.4999… would round to 1.0. With the offset it becomes
                            // 100.50000001, which rounds to 1.01.
                            double avgValue = distResult.GetVal(i) + 0.0000000001;
                            avgValue = Math.round(avgValue * 100.0) / 100.0;
                            avg.Values[i] = avgValue;

                        }


                        return avg;

                    }

                }

            }

        }


        return null;
    }

    /**
     * Returns null when no object has ObjectName; otherwise the object's GetProject supplies the
     * project for these arguments.
     */
    public Project GetProject(String ObjectName, String TaskName, String sType, String sNorm, String taskGUID) {

        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return null;

        return obj.GetProject(mySystemData, TaskName, sType, sNorm, taskGUID);


    }

    public String GetNewFileName() {
        return mySystemData.CreateFileName();
    }


    /**
     * Linear search over all projects by exact GUID, returning the owning object or null when none
     * matches.
     */
    public ProjectObject GetObject(String projGuid) {


        for (ProjectObject obj : mySystemData.PObjects) {
            for (Project proj : obj.Projects
            ) {

                if (proj.GUID.compareTo(projGuid) == 0) return obj;

            }
        }

        return null;

    }

    /**
     * Same search as GetObject, but it returns "" instead of null when the GUID is unknown.
     */
    public String GetObjectShortLabel(String projGuid) {


        for (ProjectObject obj : mySystemData.PObjects) {
            for (Project proj : obj.Projects
            ) {

                if (proj.GUID.compareTo(projGuid) == 0) return obj.ShortLabel;

            }
        }

        return "";

    }

    /**
     * Returns "" for an unknown GUID. GetRT60(Project) and GetBackground(Project) pass the result
     * on as the object name, so an unknown project finds no object and gets null.
     */
    public String GetObjectName(String projGuid) {


        for (ProjectObject obj : mySystemData.PObjects) {
            for (Project proj : obj.Projects
            ) {

                if (proj.GUID.compareTo(projGuid) == 0) return obj.Name;

            }
        }

        return "";

    }


    /**
     * Clears the selection flag in memory only; nothing is saved.
     */
    public void DeselectAllProjects() {


        for (ProjectObject obj : mySystemData.PObjects)
            for (Project proj : obj.Projects)
                proj.IsSelected = false;


    }


    /**
     * Returns the first project with this exact GUID, or null.
     */
    public Project GetProject(String projGuid) {

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects)
                if (proj.GUID.compareTo(projGuid) == 0)
                    return proj;

        }

        return null;
    }


    /**
     * The list is new, but it holds the live Project objects, so changes to them change the stored
     * data.
     */
    public ArrayList<Project> GetSelectedProjectsList() {

        ArrayList<Project> list = new ArrayList<>();

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects) {

                if (proj.IsSelected)
                    list.add(proj);
            }
        }

        return list;
    }


    /**
     * Marks only the first project with this GUID as archived and saves its file on a background
     * thread, keeping its date. An unknown GUID changes nothing.
     */
    public void ArchiveProject(String projGuid) {

        ArrayList<String> list = new ArrayList<>();
        Project p = null;

        for (ProjectObject obj : mySystemData.PObjects
        ) {

            for (int i = 0; i < obj.Projects.size(); i++) {

                p = obj.Projects.get(i);

                if (p.GetGuid().compareTo(projGuid) == 0) {

                    p.Archive = true;
                    SaveProjectData(p, false);

                    return;
                }

            }

        }

    }


    /**
     * Removes the first project with this GUID from its object, then deletes its photos and .spr
     * file on the caller's thread. An unknown GUID changes nothing.
     */
    public void DeleteProject(String projGuid) {

        ArrayList<String> list = new ArrayList<>();
        Project p = null;

        for (ProjectObject obj : mySystemData.PObjects
        ) {

            for (int i = 0; i < obj.Projects.size(); i++) {

                p = obj.Projects.get(i);

                if (p.GetGuid().compareTo(projGuid) == 0) {

                    obj.Projects.remove(i);

                    deleteProjectFile(p);

                    return;
                }

            }

        }

    }


    /**
     * Returns the GUID of the first project whose task name matches exactly, or "" when none does;
     * if task names repeat, only the first is found.
     */
    public String GetProjectGuidByName(String name) {

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects)
                if (proj.GetTaskName().compareTo(name) == 0)
                    return proj.GetGuid();

        }

        return "";
    }


    /**
     * Returns task names, not GUIDs, and a name shared by several projects of this type appears
     * once for each of them.
     */
    public List<String> GetProjectsByType(Project.TaskType type) {

        List<String> list = new ArrayList<String>();

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects)
                if (proj.pType.compareTo(type) == 0)
                    list.add(proj.GetTaskName());

        }

        return list;

    }

    /**
     * The list always begins with an empty string, followed by every project's task name in
     * storage order, with duplicates kept.
     */
    public List<String> GetProjectsNamesList() {

        List<String> list = new ArrayList<String>();

        list.add("");

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects)
                list.add(proj.GetTaskName());

        }

        return list;
    }


    /**
     * Returns the GUIDs of the matching projects, newest first. The search text is split on single
     * spaces: the first word filters all projects, and each later word narrows that result. For
     * example, "hall reverb" first keeps projects where any checked field contains HALL, ignoring
     * case, then keeps those that also contain REVERB. Archived projects are skipped unless
     * archive is true.
     */
    public String[] GetProjectsList(String search, boolean archive) {

        List<Project> list = new ArrayList<Project>();

        // An empty or all-space search leaves one empty word, and every string contains "", so all
        // projects pass apart from skipped archived ones. Repeated spaces also produce empty
        // words, which filter nothing.
        String find = search.trim();
        String[] arr = find.split(" ");

        if (arr.length > 1) find = arr[0].trim();

        // search must be non-null, because it is trimmed before this check.
        if (mySystemData == null) return new String[0];

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects) {

                // A project is added at most once: the else-if chain stops at the first field that
                // matches.
                if (proj.Archive && !archive) continue;

                if (proj.ObjectName.toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.GetTaskName().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.GetDate().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.GetFileName().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.GetTypeFullName().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.GetTypeLabel().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.IsDone().Label().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);
                else if (proj.Archive) {
                    // For an archived project the chain ends here, so its description is never
                    // searched; a match on the archive label itself still includes it.
                    if (Labels.Archive.toUpperCase().contains(find.toUpperCase())) list.add(proj);
                } else if (proj.ProjectDescriprtion().toUpperCase().contains(find.toUpperCase()))
                    list.add(proj);

            }

        }


        // The later words re-check only the projects that passed the first word, so all words must
        // match, though each may match a different field.
        for (int i = 1; i < arr.length; i++) {

            find = arr[i].trim();
            List<Project> innerList = new ArrayList<Project>();

            for (Project proj : list
            ) {

                if (proj.Archive && !archive) continue;

                if (proj.ObjectName.toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.GetTaskName().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.GetDate().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.GetFileName().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.GetTypeFullName().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.GetTypeLabel().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.IsDone().Label().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);
                else if (proj.Archive) {
                    if (Labels.Archive.toUpperCase().contains(find.toUpperCase()))
                        innerList.add(proj);
                } else if (proj.ProjectDescriprtion().toUpperCase().contains(find.toUpperCase()))
                    innerList.add(proj);

            }

            list = innerList;

        }

        // Sorts by pDate descending, so the newest project comes first.
        list.sort(new Comparator<Project>() {
            @Override
            public int compare(Project p1, Project p2) {
                return p2.pDate.compareTo(p1.pDate);  // descending order
            }
        });

        String[] output = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            output[i] = list.get(i).GetGuid();
        }

        return output;
    }


    /**
     * Returns every project's GUID, archived ones included, newest first by pDate.
     */
    public String[] GetProjectsList() {

        List<Project> list = new ArrayList<Project>();

        for (ProjectObject po : mySystemData.PObjects) {

            for (Project proj : po.Projects)
                list.add(proj);

        }

        list.sort(new Comparator<Project>() {
            @Override
            public int compare(Project p1, Project p2) {
                return p2.pDate.compareTo(p1.pDate);  // descending order
            }
        });

        String[] output = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            output[i] = list.get(i).GetGuid();
        }

        return output;
    }


    /**
     * Returns the volume of the first room in the named object whose name matches exactly, or 0.0
     * when the object or room is not found.
     */
    public double GetRoomVolume(String objName, String roomName) {

        ProjectObject pOb = mySystemData.GetProjObject(objName);

        if (pOb != null)
            for (Room r : pOb.Rooms()
            ) {
                if (r.GetName().compareTo(roomName) == 0) return r.Volume;
            }

        return 0.0;
    }

    /**
     * Returns the object's own Projects list, not a copy, so adding or removing entries changes
     * the stored data.
     */
    public ArrayList<Project> GetProjectsBrother(String objectName) {

        ProjectObject pOb = mySystemData.GetProjObject(objectName);

        return pOb.Projects;
    }

    /**
     * Returns null when the project's IsDone check for reverberation time is true. Otherwise it
     * searches the same object for another project with the same receiving room. The project's
     * type name is passed only so the search is not empty.
     */
    public ArrayList<SoundLevelResult> GetRT60(Project proj) {

        if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) return null;

        return GetRT60(proj.GUID, GetObjectName(proj.GUID), proj.GetTypeFullName(), "", "", proj.pPartition.GetReceiving().GetName(), "", false);
    }

    /**
     * Finds reverberation-time results from another project in the same object. Only the non-empty
     * filters among task name, date, receiving room and description are checked, and all of them
     * must match. sType only has to be non-empty; its value is not compared. The first match with
     * a non-empty list supplies the result, while matches with empty lists are skipped. When
     * current is true, any further match after that returns null.
     */
    public ArrayList<SoundLevelResult> GetRT60(String guid, String ObjectName, String sType,
                                               String sTaskName, String sDate, String sReceiving, String sDescription, boolean current) {


        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return null;

        ArrayList<SoundLevelResult> result = null;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (sType.length() > 0) {

                    int checkCount = 0;
                    int foundCount = 0;

                    if (sTaskName.length() > 0) {
                        ++checkCount;
                        if (proj.GetTaskName().compareTo(sTaskName) == 0)
                            ++foundCount;
                    }

                    if (sDate.length() > 0) {
                        ++checkCount;
                        if (proj.GetDate().compareTo(sDate) == 0) ++foundCount;
                    }

                    if (sReceiving.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Receiving.GetName().compareTo(sReceiving) == 0)
                            ++foundCount;
                    }

                    if (sDescription.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Description.compareTo(sDescription) == 0)
                            ++foundCount;
                    }

                    // foundCount > 0 makes a call with every filter empty match nothing. For
                    // example, with only sReceiving "Room A" given, checkCount is 1, and a project
                    // matches only when its receiving room is named "Room A".
                    if (foundCount > 0 && foundCount == checkCount) {

                        if (result == null) result = (proj.pResults.ReverberationTime.size() > 0 ? proj.pResults.ReverberationTime : null);
                        else if (current) return null;

                    }

                }

            }

        }

        if (result != null && result.size() == 0) return null;
        return result;
    }


    /**
     * Same as GetRT60(Project), but it checks and fetches background-noise results.
     */
    public ArrayList<SoundLevelResult> GetBackground(Project proj) {

        if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) return null;

        return GetBackground(proj.GUID, GetObjectName(proj.GUID), proj.GetTypeFullName(), "", "", proj.pPartition.GetReceiving().GetName(), "", false);
    }

    /**
     * Same matching rules as the full GetRT60, but the results come from pResults.Background.
     */
    public ArrayList<SoundLevelResult> GetBackground(String guid, String ObjectName, String sType, String sTaskName, String sDate, String sReceiving, String sDescription, boolean current) {


        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return null;

        ArrayList<SoundLevelResult> result = null;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (sType.length() > 0) {

                    int checkCount = 0;
                    int foundCount = 0;

                    if (sTaskName.length() > 0) {
                        ++checkCount;
                        if (proj.GetTaskName().compareTo(sTaskName) == 0)
                            ++foundCount;
                    }

                    if (sDate.length() > 0) {
                        ++checkCount;
                        if (proj.GetDate().compareTo(sDate) == 0) ++foundCount;
                    }

                    if (sReceiving.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Receiving.GetName().compareTo(sReceiving) == 0)
                            ++foundCount;
                    }

                    if (sDescription.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Description.compareTo(sDescription) == 0)
                            ++foundCount;
                    }

                    if (foundCount > 0 && foundCount == checkCount) {

                        if (result == null) result = (proj.pResults.Background.size() > 0 ? proj.pResults.Background : null);
                        else if (current) return null;

                    }

                }

            }

        }

        if (result != null && result.size() == 0) return null;
        return result;

    }


    /**
     * Finds source sound levels from exactly one other project in the same object whose type full
     * name equals sType and whose given filters all match. A second match returns null right away,
     * even if the first match had no values. The first match's list is taken as it is, even when
     * empty.
     */
    public ArrayList<ArrayList<SoundLevelResult>> GetSourceSoundLevel(String guid, String ObjectName, String sType, String
            sTaskName, String sDate, String sReceiving, String sDescription) {

        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return null;

        ArrayList<ArrayList<SoundLevelResult>> result = null;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (sType.length() > 0 && proj.GetTypeFullName().compareTo(sType) == 0) {

                    int checkCount = 0;
                    int foundCount = 0;


                    if (sTaskName.length() > 0) {
                        ++checkCount;
                        if (proj.GetTaskName().compareTo(sTaskName) == 0)
                            ++foundCount;
                    }

                    if (sDate.length() > 0) {
                        ++checkCount;
                        if (proj.GetDate().compareTo(sDate) == 0) ++foundCount;
                    }

                    if (sReceiving.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Receiving.GetName().compareTo(sReceiving) == 0)
                            ++foundCount;
                    }

                    if (sDescription.length() > 0) {
                        ++checkCount;
                        if (proj.GetPartition().Description.compareTo(sDescription) == 0)
                            ++foundCount;
                    }

                    if (foundCount > 0 && foundCount == checkCount) {

                        if (result == null) result = proj.pResults.Source;
                        else return null;

                    }

                }

            }

        }

        // Result lists whose inner lists are all empty count as no data, so the method returns
        // null.
        if (result != null) {

            boolean noValues = true;

            for (int i = 0; i < result.size(); i++) {

                if (result.get(i).size() != 0) noValues = false;

            }

            if (noValues) return null;
        }


        return result;
    }

    /**
     * Collects, without duplicates, the dates of the other projects in the object. An empty
     * typeName turns off all filtering, so TaskName is ignored in that case. An unknown object
     * gives an empty list.
     */
    public List<String> GetDateList(String guid, String objName, String typeName, String TaskName) {


        List<String> result = new ArrayList<String>();

        ProjectObject obj = mySystemData.GetProjObject(objName);

        if (obj == null) return result;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (typeName.length() > 0) {

                    if (proj.GetTypeFullName().compareTo(typeName) == 0) {


                        if (TaskName.length() > 0) {

                            if (proj.GetTaskName().compareTo(TaskName) == 0) {

                                result.add(proj.GetDate());

                            }

                        } else {

                            result.add(proj.GetDate());

                        }

                    }

                } else {

                    result.add(proj.GetDate());

                }

            }

        }

        return clearList(result);
    }

    /**
     * Collects the task names of the other projects, filtered by type when typeName is non-empty.
     * Unlike the date, room and description lists, this one keeps duplicates.
     */
    public List<String> GetTaskNameList(String guid, String objName, String typeName) {


        List<String> result = new ArrayList<String>();

        ProjectObject obj = mySystemData.GetProjObject(objName);

        if (obj == null) return result;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (typeName.length() > 0) {

                    if (proj.GetTypeFullName().compareTo(typeName) == 0) {

                        result.add(proj.GetTaskName());

                    }

                } else {

                    result.add(proj.GetTaskName());

                }

            }

        }

        return result;
    }

    /**
     * Collects, without duplicates, the partition descriptions of the other projects that match
     * each non-empty filter among type, task name, date and receiving room. When a receiving room
     * is given, a matching project's description is added even if it is empty; otherwise empty
     * descriptions are left out. For example, with only date given, each other project with that
     * date and a non-empty description adds it once.
     */
    public List<String> GetDescriptionsList(String guid, String objname, String typeName, String TaskName, String date,
                                            String Receiving) {


        List<String> result = new ArrayList<String>();

        ProjectObject obj = mySystemData.GetProjObject(objname);

        if (obj == null) return result;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (typeName.length() > 0) {

                    if (proj.GetTypeFullName().compareTo(typeName) == 0) {

                        if (TaskName.length() > 0) {

                            if (proj.GetTaskName().compareTo(TaskName) == 0) {

                                if (date.length() > 0) {

                                    if (proj.GetDate().compareTo(date) == 0) {

                                        if (Receiving.length() > 0) {

                                            if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                                result.add(proj.GetPartition().Description);
                                            }

                                        } else if (proj.GetPartition().Description.length() > 0) {
                                            result.add(proj.GetPartition().Description);
                                        }

                                    }

                                } else if (Receiving.length() > 0) {

                                    if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                        result.add(proj.GetPartition().Description);
                                    }

                                } else if (proj.GetPartition().Description.length() > 0) {
                                    result.add(proj.GetPartition().Description);
                                }

                            }

                        } else if (date.length() > 0) {

                            if (proj.GetDate().compareTo(date) == 0) {

                                if (Receiving.length() > 0) {

                                    if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                        result.add(proj.GetPartition().Description);
                                    }

                                } else {

                                    if (proj.GetPartition().Description.length() > 0) {
                                        result.add(proj.GetPartition().Description);
                                    }

                                }

                            }

                        } else if (Receiving.length() > 0) {

                            if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        } else {

                            if (proj.GetPartition().Description.length() > 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        }

                    }

                } else if (TaskName.length() > 0) {

                    if (proj.GetTaskName().compareTo(TaskName) == 0) {

                        if (date.length() > 0) {

                            if (proj.GetDate().compareTo(date) == 0) {

                                if (Receiving.length() > 0) {

                                    if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                        result.add(proj.GetPartition().Description);
                                    }

                                } else {


                                    if (proj.GetPartition().Description.length() > 0) {
                                        result.add(proj.GetPartition().Description);
                                    }

                                }

                            }

                        } else if (Receiving.length() > 0) {

                            if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        } else {


                            if (proj.GetPartition().Description.length() > 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        }

                    }

                } else if (date.length() > 0) {

                    if (proj.GetDate().compareTo(date) == 0) {

                        if (Receiving.length() > 0) {

                            if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        } else {


                            if (proj.GetPartition().Description.length() > 0) {
                                result.add(proj.GetPartition().Description);
                            }

                        }

                    }

                } else if (Receiving.length() > 0) {

                    if (proj.GetPartition().GetReceiving().GetName().compareTo(Receiving) == 0) {
                        result.add(proj.GetPartition().Description);
                    }

                } else {


                    if (proj.GetPartition().Description.length() > 0) {
                        result.add(proj.GetPartition().Description);
                    }

                }

            }

        }

        return clearList(result);
    }

    /**
     * Collects, without duplicates, the receiving-room names of the other projects that match
     * every non-empty filter among type, task name and date. With all filters empty, every other
     * project in the object adds its receiving room.
     */
    public List<String> GetRoomsList(String guid, String ObjectName, String typeName, String taskName, String
            date) {


        List<String> result = new ArrayList<String>();

        ProjectObject obj = mySystemData.GetProjObject(ObjectName);


        if (obj == null) return result;


        for (Project proj : obj.Projects) {

            if (proj.GetGuid().compareTo(guid) != 0) {

                if (typeName.length() > 0) {

                    if (proj.GetTypeFullName().compareTo(typeName) == 0) {

                        if (taskName.length() > 0) {

                            if (proj.GetTaskName().compareTo(taskName) == 0) {

                                if (date.length() > 0) {

                                    if (proj.GetDate().compareTo(date) == 0) {
                                        result.add(proj.GetPartition().Receiving.Name);
                                    }


                                } else {
                                    result.add(proj.GetPartition().Receiving.Name);
                                }

                            }

                        } else if (date.length() > 0) {

                            if (proj.GetDate().compareTo(date) == 0) {
                                result.add(proj.GetPartition().Receiving.Name);
                            }


                        } else {
                            result.add(proj.GetPartition().Receiving.Name);
                        }

                    }

                } else if (taskName.length() > 0) {

                    if (proj.GetTaskName().compareTo(taskName) == 0) {

                        if (date.length() > 0) {

                            if (proj.GetDate().compareTo(date) == 0) {
                                result.add(proj.GetPartition().Receiving.Name);
                            }


                        } else {
                            result.add(proj.GetPartition().Receiving.Name);
                        }

                    }

                } else if (date.length() > 0) {

                    if (proj.GetDate().compareTo(date) == 0) {
                        result.add(proj.GetPartition().Receiving.Name);
                    }


                } else {
                    result.add(proj.GetPartition().Receiving.Name);
                }

            }

        }

        return clearList(result);
    }

    /**
     * Removes duplicates and keeps the first occurrence of each string in order; for example, [B,
     * A, B] becomes [B, A]. Its cost grows with the square of the list length.
     */
    public List<String> clearList(List<String> list) {

        List<String> result = new ArrayList<String>();

        for (String st : list)
            if (!result.contains(st)) result.add(st);

        return result;
    }

    /**
     * Returns an empty string followed by each room name of the object. An unknown object returns
     * an empty list with no blank entry.
     */
    public List<String> GetRoomsList(String ObjectName) {

        List<String> result = new ArrayList<String>();

        ProjectObject obj = mySystemData.GetProjObject(ObjectName);

        if (obj == null) return result;

        result.add("");

        for (Room room :
                obj.Rooms()) {

            result.add(room.Name);

        }

        return result;

    }

    /**
     * Always starts with an empty string, followed by every object's name in storage order.
     */
    public List<String> GetObjectList() {

        List<String> result = new ArrayList<String>();

        result.add("");

        for (ProjectObject obj :
                mySystemData.PObjects) {

            result.add(obj.Name);

        }

        return result;
    }

    /**
     * Leaves the name check to SystemData, passing the project and a starting argument of 0.
     */
    public String CheckFileName(String sName, Project p) {
        return mySystemData.CheckFileName(sName, p, 0);
    }


}
