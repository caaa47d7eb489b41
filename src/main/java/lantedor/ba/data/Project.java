/*
 * Holds one acoustic measurement project: its task type, norm, measurement method,
 * per-source-position sound-level results, STIPA and background data, partition and photos.
 * Callers pass a SoundLevelType plus position and source indices, and every accessor routes them
 * to the matching list in pResults or in the lazily created StiCombo. The usual order is
 * CreateSoundLevelResult to add a measurement, Done to mark that slot finished and save the
 * project, and UnLock to reopen it. IsDone derives the overall status by counting finished flags
 * against a total expected for the norm and task type. GetSTIResult formats STIPA figures for one
 * source or averaged across all sources, and checks them against the selected norm's limits.
 */
package lantedor.ba.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lantedor.ba.AssManager;
import lantedor.ba.calculation.Averager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.Time;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.data.stipa.MDPoint;
import lantedor.ba.data.stipa.MSPoint;
import lantedor.ba.data.stipa.StiCombo;
import lantedor.ba.data.stipa.StiResult;
import lantedor.ba.data.stipa.Stipa;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/**
 * Most fields are package-private, so other classes in lantedor.ba.data can read and write them
 * directly, not only through these accessors.
 */
public class Project {

    /**
     * Each constant carries a display name and an isStipa flag. The flag splits the constants into
     * building-acoustics norms and speech-intelligibility norms for List, and the display name is
     * the key that GetNorm matches on.
     */
    public enum Norm {
        ISO140("ISO-140", false),
        ISO140UK("ISO-140 UK", false),
        ISO16283("ISO-16283", false),
        GBT19889("GBT19889", false),
        Manual("Manual", true),
        ISO60268x2("IEC 60268-16x2", true),
        ISO60268x3("IEC 60268-16x3", true),
        AS1670_4("AS 1670.4", true),
        DIN0833_4("DIN 0833-4", true),
        PN_EN60849_2001("PN-EN 60849:2001", true),
        PN_EN50849_2017("PN-EN 50849:2017", true),
        PN_B_02151_4_2015("PN-B-02151-4:2015", true);
        private String val;
        private boolean isStipa;
        Norm(String val, boolean isStipa) {
            this.val = val;
            this.isStipa = isStipa;
        }

        /**
         * The three norms accepted here are also the ones that IsDone handles with fixed finished
         * counts of 3 or 4 instead of counts derived from the number of source positions.
         */
        public boolean Is140Family()
        {
            return this == ISO140 || this == ISO140UK || this == GBT19889;
        }

        public String GetFullName() {
            return val;
        }

        /**
         * Keeps declaration order. List(false) gives the four building norms, from ISO-140 to
         * GBT19889, and List(true) gives the eight STIPA norms, starting with Manual.
         */
        public static List<String> List(boolean isStipa) {
            List<String> l = new ArrayList<>();
            for (Norm ph : Norm.values()) {
                if(ph.isStipa == isStipa)l.add(ph.GetFullName());
            }
            return l;
        }

        /**
         * The match is an exact, case-sensitive string comparison against GetFullName. A name that
         * matches nothing falls back to ISO16283 instead of null, so an unknown stored name
         * quietly becomes the default norm.
         */
        public static lantedor.ba.data.Project.Norm GetNorm(String name) {
            for (lantedor.ba.data.Project.Norm ph : lantedor.ba.data.Project.Norm.values()) {
                if (ph.GetFullName().compareTo(name) == 0) return ph;
            }
            return ISO16283;
        }

    }
    /**
     * Discrete and Scanning have isStipa false and serve the building tasks; None and Include have
     * isStipa true and serve STIPA projects. The display name is mutable because Translate
     * replaces it.
     */
    public enum MeasMethod {
        Discrete("Discrete points",false),
        Scanning("Scanning",false),
        None("None",true),
        Include("Include",true);
        private String val;
        private boolean isStipa;
        MeasMethod(String val, boolean isStipa) {
            this.val = val;
            this.isStipa = isStipa;
        }

        public String GetFullName() {
            return val;
        }

        public static List<String> List(boolean isStipa) {
            List<String> l = new ArrayList<>();
            for (MeasMethod ph : MeasMethod.values()) {
                if (ph.isStipa == isStipa) l.add(ph.GetFullName());
            }
            return l;
        }

        /**
         * Falls back to Include when no display name matches. After Translate has run, the name
         * passed in must be the translated text, because GetFullName then returns the Labels
         * value.
         */
        public static lantedor.ba.data.Project.MeasMethod GetType(String name) {
            for (MeasMethod ph : values()) {
                if (ph.GetFullName().compareTo(name) == 0) return ph;
            }
            return Include;
        }
        /**
         * Overwrites the display string of every constant with the matching Labels text. Enum
         * constants exist once per JVM, so this changes what List, GetFullName and GetType see for
         * every project from then on, and the Labels values have to be loaded before it is called.
         */
        public static void Translate()
        {
            for (MeasMethod mm : values()) {
                if(mm==Discrete)mm.val= Labels.MM_Discrete;
                else if(mm==Scanning)mm.val= Labels.MM_Scanning;
                else if(mm==None)mm.val= Labels.MM_None;
                else if(mm==Include)mm.val= Labels.MM_Include;
            }
        }

    }
    public enum ProjectStatus {
        New, InProgress, Done;
        /**
         * New is the fallback branch, so any status other than InProgress or Done shows the New
         * label.
         */
        public String Label() {
            String ret;
            if(this==InProgress)ret=Labels.StatusInProgress;
            else if(this==Done)ret=Labels.StatusDone;
            else ret=Labels.StatusNew;
            return ret;
        }
    }

    /**
     * forImport is true for the first five constants (the building tasks and 1/3-octave
     * reverberation) and false for 1/1-octave reverberation, STIPA and Background. List(false)
     * uses this flag.
     */
    public enum TaskType {
        STL("Airborne insulation",true),
        Fac("Facade",true),
        Imp("Impact-tapping mach.",true),
        ImpRub("Impact-rubber ball",true),
        ReverberationTime("Reverberation 1/3 oct.",true),
        ReverberationTime_1("Reverberation 1/1 oct.",false),
        STIPA("STIPA",false),
        Distortion("Background",false)
        ;

        private String val;
        private boolean forImport;
        TaskType(String val,boolean forImport) {
            this.forImport = forImport;
            this.val = val;
        }

        public String GetFullName() {
            return val;
        }
        /**
         * Returns every constant except STIPA and Distortion, which gives six names in declaration
         * order.
         */
        public static List<String> List() {
            List<String> l = new ArrayList<>();
            for (TaskType ph : TaskType.values()) {
                if(ph==lantedor.ba.data.Project.TaskType.STIPA || ph==lantedor.ba.data.Project.TaskType.Distortion)continue;
                l.add(ph.GetFullName());
            }
            return l;
        }
        /**
         * With all true it returns all eight names. With all false it returns only the five
         * constants whose forImport flag is set.
         */
        public static List<String> List(boolean all) {
            List<String> l = new ArrayList<>();
            for (TaskType ph : TaskType.values()) {
                if(all)l.add(ph.GetFullName());
                else if(ph.forImport)l.add(ph.GetFullName());
            }
            return l;
        }

        /**
         * Unmatched names fall back to STL. Like MeasMethod.GetType, it compares against the
         * current, possibly translated, display names.
         */
        public static lantedor.ba.data.Project.TaskType GetType(String name) {
            for (lantedor.ba.data.Project.TaskType ph : lantedor.ba.data.Project.TaskType.values()) {
                if (ph.GetFullName().compareTo(name) == 0) return ph;
            }
            return STL;
        }
        /**
         * Same mechanism as MeasMethod.Translate. Because GetTypeLabel and IsImpact compare
         * pType's name with TaskType names, both sides change together and those comparisons still
         * match after translation.
         */
        public static void Translate()
        {
            for (TaskType tt : values()) {
                if(tt==STL)tt.val= Labels.TT_STL;
                else if(tt==Fac)tt.val= Labels.TT_Fac;
                else if(tt==Imp)tt.val= Labels.TT_Imp;
                else if(tt==ImpRub)tt.val= Labels.TT_ImpRub;
                else if(tt==STIPA)tt.val= Labels.TT_STIPA;
                else if(tt==ReverberationTime)tt.val=Labels.TT_Reverberation_13_Oct;
                else if(tt==ReverberationTime_1)tt.val=Labels.TT_Reverberation_11_Oct;
                else if(tt==Distortion)tt.val= Labels.TT_Distortion;
            }
        }
    }
    /**
     * Only declares the report kinds; pReportType selects one of them, and undefined is its
     * starting value.
     */
    public enum ReportType {
        ISO140_DnTw,ISO140_Ln,ISO140_LnT,ISO140_R45,ISO140_Rw,
        ISO16283_DnTw,ISO16283_LiFmax,ISO16283_Ln,ISO16283_LnT,ISO16283_R45,ISO16283_Rw,
        stipa,
        undefined
    }

    String pTaskName;
    /**
     * Starts as undefined until a report kind is assigned.
     */
    public ReportType pReportType = ReportType.undefined;
    public String ShortLabel = "";
    public String ObjectName = "";
    public String ObjectShortLabel = "";
    /**
     * Fixed tag string kept in each project instance.
     */
    String Version = "MBA#2.0";
    public boolean Archive = false;
    TaskType pType;
    /**
     * Set to the moment the object is constructed; GetDate renders it as yyyy-MM-dd.
     */
    Date pDate = new Date();
    /**
     * A new random UUID is generated for every constructed instance and returned by GetGuid.
     */
    String GUID = UUID.randomUUID().toString();
    /**
     * Holds the source, receiving, background, reverberation and contribution measurement lists
     * and their done flags, which almost every SoundLevelType branch below reads or writes.
     */
    Results pResults = new Results();
    Norm pNorm = Norm.ISO16283;
    /**
     * Defaults to 2. AddSourcePositionNumber and ClouseSourcePositionNumber change this counter
     * together with the per-position lists in pResults, and IsDone uses it to compute the expected
     * finished count for ISO16283 and the 140-family norms.
     */
    int SourcePositionNumber = 2;
    String pDescription = "";
    Partition pPartition = new Partition();
    /**
     * List order matters: SetRepresentativePhoto puts the chosen photo at index 0, and GetPhotos
     * returns names in this order.
     */
    ArrayList<Photo> pPhotos = new ArrayList<>();
    MeasMethod pMeasMethod = MeasMethod.Discrete;
    String pFileName = "";
    public boolean IsSelected = false;

    /**
     * Created lazily by pStCombo, so code should go through that method instead of reading this
     * field, which may still be null.
     */
    private StiCombo _StiCombo;

    /**
     * Creates the StiCombo on first use and returns the same instance afterwards. Every STIPA and
     * background accessor goes through here.
     */
    public StiCombo pStCombo() {
        if (_StiCombo == null) _StiCombo = new StiCombo();
        return _StiCombo;
    }

    public int GetSourcePositionNumber() {
        return SourcePositionNumber;
    }

    /**
     * Counts every point of the given source, whether it is enabled or not.
     */
    public int GetStipaPointsNumber(int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.size();
    }

    /**
     * Counts only the results flagged UseForCalculations. For example, a point with four results
     * of which one is excluded gives 3.
     */
    public int GetStipaMeasurementsNumber(int nStipa, int nPoint) {
        int n = 0;

        for (StiResult p : pStCombo().pStipa.get(nStipa).pointsList.get(nPoint).mResults) {
            if (p.UseForCalculations) n++;
        }
        return n;
    }

    public double GetStipaRealSignal(int nStipa) {
        return pStCombo().pStipa.get(nStipa).RealSignal;
    }

    /**
     * -100 marks a missing level. If either the STIPA signal or the real signal is -100 the method
     * returns -100; otherwise it returns real minus STIPA, so real 85 and STIPA 80 give 5.
     */
    public double GetStipaStipaDifference(int nStipa) {
        if (pStCombo().pStipa.get(nStipa).StipaSignal == -100) {
            return -100;
        } else if (pStCombo().pStipa.get(nStipa).RealSignal == -100) {
            return -100;
        }
        return pStCombo().pStipa.get(nStipa).RealSignal - pStCombo().pStipa.get(nStipa).StipaSignal;
    }

    public double GetStipaStipaSignal(int nStipa) {
        return pStCombo().pStipa.get(nStipa).StipaSignal;
    }

    public void SetStipaRealSignal(int nStipa, double val) {
        pStCombo().pStipa.get(nStipa).RealSignal = val;
    }

    public void SetStipaStipaSignal(int nStipa, double val) {
        pStCombo().pStipa.get(nStipa).StipaSignal = val;
    }

    /**
     * True only when the source has exactly one point and that point has no results yet. Two or
     * more points, or a single point with results, give false.
     */
    public boolean IsStipaPointsEmpty(int nStipa) {
        //czy mateme tylko 1 pozycje i czy maja tam byc wyniki
        if (pStCombo().pStipa.get(nStipa).pointsList.size() == 1) {
            if (pStCombo().pStipa.get(nStipa).pointsList.get(0).mResults.size() == 0) return true;
            else return false;
        }
        return false;
    }

    public boolean IsEnableDistortionPoint(int nPoint) {
        return pStCombo().pDistortion.pointsList.get(nPoint).isEnable;
    }

    public boolean IsEnableStipaPoint(int nPoint, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(nPoint).isEnable;
    }

    public int GetDistortionPointsNumber() {
        return pStCombo().pDistortion.pointsList.size();
    }

    /**
     * Compares pType directly, so pType has to be set before this is called.
     */
    public boolean IsRubberBal() //ball rubber impact
    {
        return pType.compareTo(TaskType.ImpRub) == 0;
    }

    /**
     * The checks run in order and a later match overwrites an earlier one. Rubber ball sets 12
     * bands, 1/1-octave reverberation sets 7, and STIPA or Background sets 7. Any other type
     * leaves the size unchanged.
     */
    public void CheckTableSize(DoubleArray table) {
        if (IsRubberBal()) {
            table.Size = 12;
        }
        if (pType == TaskType.ReverberationTime_1) {
            table.Size = 7;
        }

        if (IsStipaProj(true)) {
            table.Size = 7;
        }
    }

    /**
     * Returns false when no task type is set. STIPA always counts, and Background (Distortion)
     * counts only when withDistorion is true.
     */
    public boolean IsStipaProj(boolean withDistorion) {
        if(pType==null)return false;
        boolean b=false;
        if(pType.compareTo(TaskType.STIPA)==0)
        {
            return true;
        }else if(withDistorion&&pType.compareTo(TaskType.Distortion)==0)
        {
            return true;
        }
        return b;
    }
    /**
     * True for both the 1/3-octave and the 1/1-octave reverberation task types, and false when
     * pType is null.
     */
    public boolean IsReverberationTime() {
        if(pType==null)return false;
        boolean b=false;
        if(pType.compareTo(TaskType.ReverberationTime)==0)
        {
            return true;
        }else if(pType.compareTo(TaskType.ReverberationTime_1)==0)
        {
            return true;
        }
        return b;
    }

    public void SetStipaAmbientNoise(AmbientNoiseResult a) {
        pStCombo().pAmbientNoiseCurrent = a;
    }

    /**
     * Only a Background (Distortion) project returns a table: the average over its points. STIPA
     * and every other type return null.
     */
    public Double[] GetStiProjAVG() {
        DoubleArray s = new DoubleArray();
        if (pType.compareTo(TaskType.STIPA) == 0) {
            return null;
        } else if (pType.compareTo(TaskType.Distortion) == 0) {
            return pStCombo().pDistortion.AVG().table;
        }
        return null;
    }

    /**
     * Keeps the five per-position lists in pResults the same length as SourcePositionNumber by
     * appending an empty entry to each. The index of the new position is the old count.
     */
    public void AddSourcePositionNumber() {
        SourcePositionNumber++;
        pResults.Source.add(new ArrayList<SoundLevelResult>());
        pResults.Receiving.add(new ArrayList<SoundLevelResult>());
        pResults.Contribution.add(new Contribution());
        pResults.SourceSoundLevelDone.add(false);
        pResults.ReceivingSoundLevelDone.add(false);
    }

    /**
     * Adds a new empty STIPA source only for STIPA projects; for any other type nothing happens.
     */
    public void AddStiSourcePosition() {

        if (pType.compareTo(TaskType.STIPA) == 0) {
            pStCombo().pStipa.add(new Stipa());
        }
    }

    /**
     * For STIPA the point is appended to the given source. For Background it is appended to the
     * single distortion point list and nStipa is ignored.
     */
    public void AddStiProjPoint(int nStipa) {
        if (pType.compareTo(TaskType.STIPA) == 0) {
            pStCombo().pStipa.get(nStipa).pointsList.add(new MSPoint());
        } else if (pType.compareTo(TaskType.Distortion) == 0) {
            pStCombo().pDistortion.pointsList.add(new MDPoint());
        }
    }

    /**
     * Flips the enable flag of a STIPA point and returns the new state, so calling it twice
     * restores the original value.
     */
    public boolean DisableStipaPositionNumber(int position, int nStipa) {
        pStCombo().pStipa.get(nStipa).pointsList.get(position).isEnable = !pStCombo().pStipa.get(nStipa).pointsList.get(position).isEnable;
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).isEnable;
    }

    public void SetStipaPointNameForUser(String label, int position, int nStipa) {
        pStCombo().pStipa.get(nStipa).pointsList.get(position).uLabel = label;
    }

    public void SetDistortionPointNameForUser(String label, int position) {
        pStCombo().pDistortion.pointsList.get(position).uLabel = label;
    }

    /**
     * An empty user label is replaced by Labels.Point followed by the 1-based index (position 2
     * becomes "… 3") and stored back on the point. If the lookup throws, for example on a bad
     * index, the same default is returned without storing anything.
     */
    public String GetDistortionPointNameForUser(int position) {
        String ret = "";
        try {
            if (pStCombo().pDistortion.pointsList.get(position).uLabel.length() == 0) {
                pStCombo().pDistortion.pointsList.get(position).uLabel = Labels.Point + " " + (position + 1);
            }
            ret = pStCombo().pDistortion.pointsList.get(position).uLabel;
        } catch (Exception ex) {
            ret = Labels.Point + " " + (position + 1);
        }
        return ret;
    }

    /**
     * Same lazy default as the background version, applied to a point of the given STIPA source.
     */
    public String GetStipaPointNameForUser(int position, int nStipa) {
        String ret = "";
        try {
            if (pStCombo().pStipa.get(nStipa).pointsList.get(position).uLabel.length() == 0) {
                pStCombo().pStipa.get(nStipa).pointsList.get(position).uLabel = Labels.Point + " " + (position + 1);
            }
            ret = pStCombo().pStipa.get(nStipa).pointsList.get(position).uLabel;
        } catch (Exception ex) {
            ret = Labels.Point + " " + (position + 1);
        }
        return ret;
    }

    public void SetStipaPointNameForDevice(String label, int position, int nStipa) {
        pStCombo().pStipa.get(nStipa).pointsList.get(position).dLabel = label;
    }

    /**
     * The device label defaults to the bare 1-based index, such as "1", and is stored back on the
     * point when it was empty.
     */
    public String GetStipaPointNameForDevice(int position, int nStipa) {
        String ret = "";
        try {
            if (pStCombo().pStipa.get(nStipa).pointsList.get(position).dLabel.length() == 0) {
                pStCombo().pStipa.get(nStipa).pointsList.get(position).dLabel = "" + (position + 1);
            }
            ret = pStCombo().pStipa.get(nStipa).pointsList.get(position).dLabel;
        } catch (Exception ex) {
            ret = "" + (position + 1);
        }
        return ret;
    }

    /**
     * An empty source label becomes Labels.SourcePosition plus the 1-based source index and is
     * stored back. On an exception the default is returned without storing.
     */
    public String GetStipaSourceNameForUser(int nStipa) {
        String ret = "";
        try {
            if (pStCombo().pStipa.get(nStipa).uLabel.length() == 0) {
                pStCombo().pStipa.get(nStipa).uLabel = Labels.SourcePosition + " " + (nStipa + 1);
            }
            ret = pStCombo().pStipa.get(nStipa).uLabel;
        } catch (Exception ex) {
            ret = Labels.SourcePosition + " " + (nStipa + 1);
        }
        return ret;
    }

    /**
     * Exceptions such as a bad index are printed and swallowed, so the call has no effect for a
     * missing source.
     */
    public void SetStipaSourceNameForUser(int nStipa, String label) {
        try {
            pStCombo().pStipa.get(nStipa).uLabel = label;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removing a source shifts every later source down by one, so any index a caller holds for
     * those sources changes.
     */
    public void ClouseStipaSourceNumber(int nStipa) {
        pStCombo().pStipa.remove(nStipa);
    }

    /**
     * Returns the stored sLabel as it is. If the lookup throws, the exception is printed and an
     * empty string is returned.
     */
    public String GetStipaSourceName(int nStipa) {
        try {
            return pStCombo().pStipa.get(nStipa).sLabel;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void SetStipaSourceName(int nStipa, String label) {
        try {
            pStCombo().pStipa.get(nStipa).sLabel = label;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike DisableStipaPositionNumber, this sets the flag to the given value instead of toggling
     * it.
     */
    public void SetDisableStipaPositionNumber(int position, int nStipa, boolean b) {
        pStCombo().pStipa.get(nStipa).pointsList.get(position).isEnable = b;
    }

    /**
     * Toggle for a background point that returns the new enable state.
     */
    public boolean DisableDistortionPositionNumber(int position) {
        pStCombo().pDistortion.pointsList.get(position).isEnable = !pStCombo().pDistortion.pointsList.get(position).isEnable;
        return pStCombo().pDistortion.pointsList.get(position).isEnable;
    }

    /**
     * No minimum-size guard here, unlike the background version, so the last point of a source can
     * be removed.
     */
    public void ClouseStipaPositionNumber(int position, int nStipa) {
        pStCombo().pStipa.get(nStipa).pointsList.remove(position);
    }

    /**
     * Refuses to remove the last remaining background point, so the list keeps at least one entry.
     */
    public void ClouseDistortionPositionNumber(int position) {
        if (pStCombo().pDistortion.pointsList.size() == 1) {
            return;
        }
        pStCombo().pDistortion.pointsList.remove(position);
    }

    /**
     * Refuses to drop below one source position. It then removes the same index from all five
     * parallel lists so they stay aligned with SourcePositionNumber.
     */
    public void ClouseSourcePositionNumber(int position) {
        if (SourcePositionNumber == 1) {
            return;
        }

        SourcePositionNumber--;
        pResults.Source.remove(position);
        pResults.Receiving.remove(position);
        pResults.SourceSoundLevelDone.remove(position);
        pResults.ReceivingSoundLevelDone.remove(position);
        pResults.Contribution.remove(position);
    }

    /**
     * Returns null when the STIPA source list itself is null; otherwise it returns the current
     * ambient noise result, which may also be null.
     */
    public AmbientNoiseResult GetStipaAmbientNoise() {
        if (pStCombo().pStipa == null) return null;
        return pStCombo().pAmbientNoiseCurrent;
    }

    /**
     * pSourceCalibrationCurrent and pAmbientNoiseCurrent are the values that
     * CreateSoundLevelResult copies onto each new STIPA measurement.
     */
    public void SetStipaSourceCalibrationParam(double p) {
        if (pStCombo().pStipa == null) return;
        pStCombo().pSourceCalibrationCurrent = p;
    }

    /**
     * Returns 0 when the STIPA source list is null.
     */
    public double GetStipaSourceCalibrationParam() {
        if (pStCombo().pStipa == null) return 0;
        return pStCombo().pSourceCalibrationCurrent;
    }

    /**
     * Creates a measurement and appends it to the list that matches the type and indices. The
     * caller fills it in and then calls Done. Source, receiving and the three contribution types
     * use position as the source-position index; Distortion uses it as the point index.
     */
    public SoundLevelResult CreateSoundLevelResult(SoundLevelType SLType, int position, int nStipa) {
        SoundLevelResult result = new SoundLevelResult();
        if (SLType == SoundLevelType.Source) {
            pResults.Source.get(position).add(result);
        } else if (SLType == SoundLevelType.Receiving) {
            pResults.Receiving.get(position).add(result);
        } else if (SLType == SoundLevelType.Background) {
            pResults.Background.add(result);
        } else if (SLType == SoundLevelType.ReverberationTime) {
            pResults.ReverberationTime.add(result);
        } else if (SLType == SoundLevelType.ContributionImpactSource) {
            pResults.Contribution.get(position).ImpactSource.add(result);
        } else if (SLType == SoundLevelType.ContributionAirbornSource) {
            pResults.Contribution.get(position).AirborneSource.add(result);
        } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
            pResults.Contribution.get(position).AirborneReceiving.add(result);
        } else if (SLType == SoundLevelType.Distortion) {
            pStCombo().pDistortion.pointsList.get(position).mResults.add(result);
        } else if (SLType == SoundLevelType.Stipa) {
            // STIPA measurements are StiResult objects. MeasurementIndex is the result count
            // before adding, so a point that already holds three results gives the new one index
            // 3.
            StiResult s = new StiResult();
            s.PointIndex = position;
            s.MeasurementIndex = pStCombo().pStipa.get(nStipa).pointsList.get(position).mResults.size();
            pStCombo().pStipa.get(nStipa).pointsList.get(position).mResults.add(s);
            // The point stores pAmbientNoiseCurrent.Clone() and the current calibration parameter,
            // so a later SetStipaAmbientNoise call does not replace what this point holds. Each
            // new measurement overwrites these values on the point, which
            // pStipa.get(nStipa).pointsList.get(position) must already contain, and
            // pAmbientNoiseCurrent must be non-null.
            pStCombo().pStipa.get(nStipa).pointsList.get(position).ambientNoise = pStCombo().pAmbientNoiseCurrent.Clone();
            pStCombo().pStipa.get(nStipa).pointsList.get(position).sourceCalibrationParam = pStCombo().pSourceCalibrationCurrent;
            return s;
        } else if (SLType == SoundLevelType.Calibration) {
        }
        return result;
    }

    /**
     * Marks the slot finished and saves the project file.
     */
    public void Done(AssManager aManager, SoundLevelType SLType, int position, int nStipa) {
        Done(aManager, SLType, position, nStipa, false);
    }

    /**
     * Sets the done flag that matches the type and position, clears Archive and, unless nosave is
     * set, saves the project through the AssManager. The save messages and warnings are shown
     * through aManager.ShowMessage.
     */
    public void Done(AssManager aManager, SoundLevelType SLType, int position, int nStipa, boolean nosave) {
        if (SLType == SoundLevelType.Source) {
            pResults.SourceSoundLevelDone.set(position, true);
        } else if (SLType == SoundLevelType.Receiving) {
            pResults.ReceivingSoundLevelDone.set(position, true);
        } else if (SLType == SoundLevelType.ReverberationTime) {
            pResults.ReverberationTimeDone = true;
        } else if (SLType == SoundLevelType.Background) {
            pResults.BackgroundSoundLevelDone = true;
        } else if (SLType == SoundLevelType.ContributionImpactSource) {
            pResults.Contribution.get(position).ImpactSourceDone = true;
        } else if (SLType == SoundLevelType.ContributionAirbornSource) {
            pResults.Contribution.get(position).AirborneSourceDone = true;
        } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
            pResults.Contribution.get(position).AirborneReceivingDone = true;
        } else if (SLType == SoundLevelType.Distortion) {
            pStCombo().pDistortion.pointsList.get(position).isDone = true;
        } else if (SLType == SoundLevelType.Stipa) {
            // A STIPA point that was already done is marked again without saving, so repeated
            // completions of the same point do not rewrite the file.
            if (pStCombo().pStipa.get(nStipa).pointsList.get(position).isDone) nosave = true;
            pStCombo().pStipa.get(nStipa).pointsList.get(position).isDone = true;
        } else if (SLType == SoundLevelType.Calibration) {
            pStCombo().pStipa.get(nStipa).CalibrationIsDone = true;
        } else if (SLType == SoundLevelType.MultiConnenct) {
            pResults.SourceSoundLevelDone.set(position, true);
            pResults.ReceivingSoundLevelDone.set(position, true);
        }
        // Any change in completion clears Archive, including when nosave skips the save.
        Archive = false;
        if (nosave) {
            return;
        }
        // The last argument false is passed straight to SaveProjectFile; the callback only
        // displays the messages it receives.
        aManager.SaveProjectFile(this, new IStringResult() {
            @Override
            public void Loaded(String mess) {
                aManager.ShowMessage(mess);
            }

            @Override
            public void Warning(String mess) {
                aManager.ShowMessage("Warning:" + mess);
            }
        }, false);
    }

    //region STIPA
    private String GetStiAVGResult(String signal, boolean displayLabel) {
        // Aggregates one STIPA figure across all sources for GetSTIResult when no single source is
        // selected. Most branches skip any source whose value is the -100 sentinel and average the
        // rest; an unknown signal name returns an empty string.
        String ret = "";
        double v = 0;
        int nCounter = 0;
        // Mean STI over the sources that have one, followed by its category. Sources at 0.60 and
        // 0.70 plus one at -100 give 0.65.
        if (signal.compareTo(Labels.SSTI) == 0) {
            for (Stipa s : pStCombo().pStipa) {
                if (s.Aver() != -100) {
                    v += s.Aver();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SSTI + " = " + format(v / nCounter, 2) + " " + StiResult.Category(v / nCounter);
                } else {
                    ret = format(v / nCounter, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SSTI + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo(Labels.SCIS) == 0) {
            // CIS is derived from the mean STI as 1 + log10(mean), so a mean of 0.5 gives 1 -
            // 0.301 = 0.70 after rounding.
            for (Stipa s : pStCombo().pStipa) {
                if (s.Aver() != -100) {
                    v += s.Aver();
                    nCounter++;
                }
            }
            double cis = 1 +Math.log10(v / nCounter);
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SCIS + " = " + format(cis, 2);
                } else {
                    ret = format(cis, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SCIS + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo(Labels.SDeviation) == 0) {
            // Averages the per-source deviation, skipping sentinel values.
            for (Stipa s : pStCombo().pStipa) {
                if (s.Deviation() != -100) {
                    v += s.Deviation();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SDeviation + " = " + format(v / nCounter, 2);
                } else {
                    ret = format(v / nCounter, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SDeviation + " = --";
                } else {
                    ret = "--";
                }
            }
        }else if (signal.compareTo("DeviationCis") == 0) {
            // Averages DeviationCIS over sources whose Deviation is not the sentinel, and labels
            // the result with the ordinary deviation label.
            for (Stipa s : pStCombo().pStipa) {
                if (s.Deviation() != -100) {
                    v += s.DeviationCIS();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SDeviation + " = " + format(v / nCounter, 2);
                } else {
                    ret = format(v / nCounter, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SDeviation + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo(Labels.SSTI_Deviation) == 0) {
            // Only sources that have both an average and a deviation take part. It returns mean
            // STI minus mean deviation; for example 0.62 and 0.05 give 0.57.
            double dev = 0;
            for (Stipa s : pStCombo().pStipa) {
                if (s.Aver() != -100 && s.Deviation() != -100) {
                    v += s.Aver();
                    dev += s.Deviation();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SSTI + " - " + Labels.SDeviation + " = " + format((v / nCounter) - (dev / nCounter), 2);
                } else {
                    ret = format((v / nCounter) - (dev / nCounter), 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SSTI + " - " + Labels.SDeviation + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo("CIS-Deviation") == 0) {
            // Same filter as the STI-minus-deviation branch, but it subtracts the mean
            // DeviationCIS from the mean CIS.
            double dev = 0;
            for (Stipa s : pStCombo().pStipa) {
                if (s.Aver() != -100 && s.Deviation() != -100) {
                    v += s.CIS();
                    dev += s.DeviationCIS();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.SCIS + " - " + Labels.SDeviation + " = " + format((v / nCounter) - (dev / nCounter), 2);
                } else {
                    ret = format((v / nCounter) - (dev / nCounter), 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.SCIS + " - " + Labels.SDeviation + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo(Labels.SSTImin) == 0) {
            // Reports the smallest per-source STImin through Averager.MinVal; sentinel sources are
            // skipped.
            Averager averager = new Averager();
            for (Stipa s : pStCombo().pStipa) {
                if (s.STImin() != -100) {
                    averager.addValue(s.STImin());
                }
            }
            if (displayLabel) {
                ret = Labels.SSTImin + " = " + format(averager.MinVal(), 2);
            } else {
                ret = format(averager.MinVal(), 2);
            }
        } else if (signal.compareTo("CIS min") == 0) {
            // Filters sources on STImin being present and collects their CISmin, then reports the
            // smallest value.
            Averager averager = new Averager();
            for (Stipa s : pStCombo().pStipa) {
                if (s.STImin() != -100) {
                    averager.addValue(s.CISmin());
                }
            }
            if (displayLabel) {
                ret = "CIS min = " + format(averager.MinVal(), 2);
            } else {
                ret = format(averager.MinVal(), 2);
            }
        } else if (signal.compareTo(Labels.DEL) == 0) {
            // Mean of the per-source Delta values that are not the sentinel.
            for (Stipa s : pStCombo().pStipa) {
                if (s.Delta() != -100) {
                    v += s.Delta();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.DEL + " = " + format(v / nCounter, 2);
                } else {
                    ret = format(v / nCounter, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.DEL + " = --";
                } else {
                    ret = "--";
                }
            }
        }else if (signal.compareTo("DELCis") == 0) {
            // Mean of the per-source DeltaCis values, shown under the same DEL label as Delta.
            for (Stipa s : pStCombo().pStipa) {
                if (s.DeltaCis() != -100) {
                    v += s.DeltaCis();
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                if (displayLabel) {
                    ret = Labels.DEL + " = " + format(v / nCounter, 2);
                } else {
                    ret = format(v / nCounter, 2);
                }
            } else {
                if (displayLabel) {
                    ret = Labels.DEL + " = --";
                } else {
                    ret = "--";
                }
            }
        } else if (signal.compareTo(Labels.SLAeq) == 0) {
            // Levels are averaged through Averager.avgValue and shown to one decimal with a dB
            // suffix.
            Averager av = new Averager();
            for (Stipa s : pStCombo().pStipa) {
                if (s.LAEQ() != -100) {
                    av.addValue(s.LAEQ());
                }
            }
            if (displayLabel) {
                ret = Labels.SLAeq + " = " + format(av.avgValue(), 1) + "dB";
            } else {
                ret = format(av.avgValue(), 1);
            }
        } else if (signal.compareTo(Labels.SLCeq) == 0) {
            // Same averaging and one-decimal dB formatting as LAeq, applied to LCeq.
            Averager av = new Averager();
            for (Stipa s : pStCombo().pStipa) {
                if (s.LCEQ() != -100) {
                    av.addValue(s.LCEQ());
                }
            }
            if (displayLabel) {
                ret = Labels.SLCeq + " = " + format(av.avgValue(), 1) + "dB";
            } else {
                ret = format(av.avgValue(), 1);
            }
        } else if (signal.compareTo(Labels.SPoints) == 0) {
            // Sums the point counts of all sources with no sentinel filter and prints the total
            // without decimals.
            double sum = 0;
            for (Stipa s : pStCombo().pStipa) {
                sum += s.Points();
            }
            if (displayLabel) {
                ret = Labels.SPoints + " = " + String.format("%.0f", sum);
            } else {
                ret = String.format("%.0f", sum);
            }
        } else if (signal.compareTo(Labels.SToleranceLimits) == 0) {
            // Builds the mean STI, mean deviation and mean DeviationCIS from sources that have
            // both an average and a deviation. It also collects their STImin values for the
            // minimum checks, then applies the threshold rule of the selected norm.
            Averager av = new Averager();
            double dev = 0;
            double devCIS = 0;
            for (Stipa s : pStCombo().pStipa) {
                if (s.Aver() != -100 && s.Deviation() != -100) {
                    v += s.Aver();
                    dev += s.Deviation();
                    devCIS += s.DeviationCIS();
                    av.addValue(s.STImin());
                    nCounter++;
                }
            }
            if (nCounter > 0) {
                double avSTI = v / nCounter;
                double avDEV = dev / nCounter;
                double avDEVCIS = devCIS / nCounter;
                // For the two IEC 60268-16 variants the limit is mean STI minus mean deviation
                // below 0.45. For example 0.62 - 0.05 = 0.57 meets it.
                if (pNorm.compareTo(Norm.ISO60268x2) == 0 || pNorm.compareTo(Norm.ISO60268x3) == 0) {
                    if ((avSTI - avDEV) < 0.45) {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    } else {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                } else if (pNorm.compareTo(Norm.AS1670_4) == 0 || pNorm.compareTo(Norm.DIN0833_4) == 0) {
                    // The AS 1670.4 and DIN 0833-4 rule only looks at mean STI, which must reach
                    // 0.5.
                    if (avSTI< 0.5) {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    } else {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                } else if (pNorm.compareTo(Norm.PN_EN60849_2001) == 0) {
                    // Converts the mean STI to CIS as log10(STI)+1 and subtracts the mean CIS
                    // deviation. A mean STI of 0.5 already gives about 0.699, below 0.7, so it
                    // exceeds the limit for any non-negative deviation.
                    double vv = Math.log10(avSTI)+1-avDEVCIS;
                    if(vv<0.7)
                    {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    }else
                    {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                } else if (pNorm.compareTo(Norm.PN_EN50849_2017) == 0) {
                    // Both conditions must hold to meet the limit: mean STI at least 0.5 and
                    // smallest STImin at least 0.45.
                    if (avSTI< 0.5 || av.MinVal()<0.45) {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    } else {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                } else if (pNorm.compareTo(Norm.PN_B_02151_4_2015) == 0) {
                    // Stricter pair than the 2017 rule: mean STI at least 0.6 and smallest STImin
                    // at least 0.55.
                    if (avSTI< 0.6|| av.MinVal()<0.55) {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    } else {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                } else {
                    // All other norms, including Manual, use mean STI of at least 0.5 as the
                    // limit.
                    if (avSTI < 0.5) {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                        } else {
                            ret = Labels.SToleranceLimitExceed;
                        }
                    } else {
                        if (displayLabel) {
                            ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                        } else {
                            ret = Labels.SToleranceLimitMeet;
                        }
                    }
                }
            } else {
                // With no usable source the limit result is shown as "--".
                if (displayLabel) {
                    ret = Labels.SToleranceLimits + " = --";
                } else {
                    ret = "--";
                }
            }
        }
        return ret;
    }

    /**
     * Formats one STIPA figure for a single source. Any nStipa at or beyond the number of sources
     * is turned into -1, and -1 returns the value averaged across all sources. Values still at
     * -100 print as "--" through format, and an unknown signal gives an empty string.
     */
    public String GetSTIResult(String signal, boolean displayLabel, int nStipa) {
        String ret = "";
        if(nStipa>=pStCombo().pStipa.size())nStipa=-1;
        if(nStipa==-1)return GetStiAVGResult(signal, displayLabel);
        if (signal.compareTo(Labels.SSTI) == 0) {
            if (displayLabel) {
                ret = Labels.SSTI + " = " + format(pStCombo().pStipa.get(nStipa).Aver(), 2) + " " + StiResult.Category(pStCombo().pStipa.get(nStipa).Aver());
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).Aver(), 2);
            }
        } else if (signal.compareTo(Labels.SCIS) == 0) {
            if (displayLabel) {
                ret = Labels.SCIS + " = " + format(pStCombo().pStipa.get(nStipa).CIS(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).CIS(), 2);
            }
        } else if (signal.compareTo(Labels.SDeviation) == 0) {
            if (displayLabel) {
                ret = Labels.SDeviation + " = " + format(pStCombo().pStipa.get(nStipa).Deviation(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).Deviation(), 2);
            }
        } else if (signal.compareTo("DeviationCis") == 0) {
            if (displayLabel) {
                ret = Labels.SDeviation + " = " + format(pStCombo().pStipa.get(nStipa).DeviationCIS(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).DeviationCIS(), 2);
            }
        } else if (signal.compareTo(Labels.SSTI_Deviation) == 0) {
            // Subtracts directly without sentinel checks, so a -100 in either term yields an
            // ordinary number instead of "--".
            double v = pStCombo().pStipa.get(nStipa).Aver() - pStCombo().pStipa.get(nStipa).Deviation();
            if (displayLabel) {
                ret = Labels.SSTI + " - " + Labels.SDeviation + " = " + format(v, 2);
            } else {
                ret = format(v, 2);
            }
        } else if (signal.compareTo("CIS-Deviation") == 0) {
            double v = pStCombo().pStipa.get(nStipa).CIS() - pStCombo().pStipa.get(nStipa).DeviationCIS();
            if (displayLabel) {
                ret = Labels.SCIS + " - " + Labels.SDeviation + " = " + format(v, 2);
            } else {
                ret = format(v, 2);
            }
        } else if (signal.compareTo(Labels.SSTImin) == 0) {
            if (displayLabel) {
                ret = Labels.SSTImin + " = " + format(pStCombo().pStipa.get(nStipa).STImin(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).STImin(), 2);
            }
        } else if (signal.compareTo("CIS min") == 0) {
            if (displayLabel) {
                ret = "CIS min = " + format(pStCombo().pStipa.get(nStipa).CISmin(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).CISmin(), 2);
            }
        } else if (signal.compareTo(Labels.DEL) == 0) {
            if (displayLabel) {
                ret = Labels.DEL + " = " + format(pStCombo().pStipa.get(nStipa).Delta(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).Delta(), 2);
            }
        }else if (signal.compareTo("DELCis") == 0) {
            if (displayLabel) {
                ret = Labels.DEL + " = " + format(pStCombo().pStipa.get(nStipa).DeltaCis(), 2);
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).DeltaCis(), 2);
            }
        } else if (signal.compareTo(Labels.SLAeq) == 0) {
            if (displayLabel) {
                ret = Labels.SLAeq + " = " + format(pStCombo().pStipa.get(nStipa).LAEQ(), 1) + "dB";
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).LAEQ(), 1);
            }
        } else if (signal.compareTo(Labels.SLCeq) == 0) {
            if (displayLabel) {
                ret = Labels.SLCeq + " = " + format(pStCombo().pStipa.get(nStipa).LCEQ(), 1) + "dB";
            } else {
                ret = format(pStCombo().pStipa.get(nStipa).LCEQ(), 1);
            }
        } else if (signal.compareTo(Labels.SPoints) == 0) {
            if (displayLabel) {
                ret = Labels.SPoints + " = " + String.format("%.0f", pStCombo().pStipa.get(nStipa).Points());
            } else {
                ret = String.format("%.0f", pStCombo().pStipa.get(nStipa).Points());
            }
        } else if (signal.compareTo(Labels.SToleranceLimits) == 0) {
            // Same norm rules as the averaged version, applied to this source's own Aver and
            // Deviation.
            double v = pStCombo().pStipa.get(nStipa).Aver();

            double dev = pStCombo().pStipa.get(nStipa).Deviation();
            if (pNorm.compareTo(Norm.ISO60268x2) == 0 || pNorm.compareTo(Norm.ISO60268x3) == 0) {
                if (v - dev < 0.45) {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                } else {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            } else if (pNorm.compareTo(Norm.AS1670_4) == 0 || pNorm.compareTo(Norm.DIN0833_4) == 0) {
                if (v< 0.5) {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                } else {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            } else if (pNorm.compareTo(Norm.PN_EN60849_2001) == 0) {
                // Here the CIS form takes this source's own CIS minus DeviationCIS and compares it
                // with 0.7.
                double vv = pStCombo().pStipa.get(nStipa).CIS() - pStCombo().pStipa.get(nStipa).DeviationCIS();
                if(vv<0.7)
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                }else
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            }else if (pNorm.compareTo(Norm.PN_EN50849_2017) == 0) {
                // Uses this source's own STImin, with the same 0.5 and 0.45 thresholds as the
                // averaged rule.
                if(v<0.5||pStCombo().pStipa.get(nStipa).STImin()<0.45)
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                }else
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            }else if (pNorm.compareTo(Norm.PN_B_02151_4_2015) == 0) {
                // Same 0.6 and 0.55 thresholds as the averaged rule, applied to this source.
                if(v<0.6||pStCombo().pStipa.get(nStipa).STImin()<0.55)
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                }else
                {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            } else {
                if (v < 0.5) {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitExceed;
                    } else {
                        ret = Labels.SToleranceLimitExceed;
                    }
                } else {
                    if (displayLabel) {
                        ret = Labels.SToleranceLimits + " = " + Labels.SToleranceLimitMeet;
                    } else {
                        ret = Labels.SToleranceLimitMeet;
                    }
                }
            }
        }
        return ret;
    }
    /**
     * With isEndGlish false, every dot in the whole result string becomes a comma, so 0.65 shows
     * as 0,65; labels that contain dots change too.
     */
    public String GetSTIResult(String signal, boolean displayLabel, int nStipa,boolean isEndGlish) {
        if(isEndGlish)return GetSTIResult(signal, displayLabel, nStipa);
        return GetSTIResult(signal, displayLabel, nStipa).replace(".",",");
    }


    /**
     * -100 is the missing-value sentinel and prints as "--". pre 2 rounds to two decimals; any
     * other pre rounds to one.
     */
    private String format(double val, int pre) {
        if(val==-100)return "--";
        // The small offset pushes values stored just under a rounding half upward. For example
        // 1.005 is held as 1.00499…, and with the offset it rounds to 1.01 instead of 1.00.
        val=val+0.0000000001;
        String ret;
        if (pre == 2) {
            ret = String.format("%.2f", Math.round(val * 100.000) / 100.000);
        } else {
            ret = String.format("%.1f", Math.round(val * 10.000) / 10.000);
        }
        // String.format uses the default locale, which may produce a decimal comma; replacing it
        // keeps a dot so that the English/local switch in GetSTIResult controls the separator.
        return ret.replace(",", ".");
    }

    /**
     * Counts finished flags and compares the count, plus one, with a total expected for the norm
     * and task type. No flags gives New, an exact match gives Done, and anything else stays
     * InProgress. pType must be set.
     */
    public ProjectStatus IsDone() {
        ProjectStatus ret = ProjectStatus.InProgress;
        int tmp=0;
        // source levels are not counted for impact tasks
        if(pType!=TaskType.ImpRub&&pType!=TaskType.Imp)
        {
            for (Boolean b : pResults.SourceSoundLevelDone) {
                if (b) tmp++;
            }
        }
        // Receiving levels count for every task type, including impact.
        for (Boolean b : pResults.ReceivingSoundLevelDone) {
            if (b) tmp++;
        }
        // A finished reverberation measurement adds one to the count for every task type.
        if (pResults.ReverberationTimeDone) tmp++;

        // STIPA adds one for each finished point across all sources, and Background adds one for
        // each finished distortion point.
        if(pType.compareTo(TaskType.STIPA)==0)
        {
            for(Stipa p : pStCombo().pStipa) {
                for(MSPoint d : p.pointsList)
                {
                    if(d.isDone)tmp++;
                }
            }
        }
        if(pType.compareTo(TaskType.Distortion)==0)
        {
            for(MDPoint d : pStCombo().pDistortion.pointsList)
            {
                if(d.isDone)tmp++;
            }
        }

        if (tmp == 0) {
            ret = ProjectStatus.New;
        } else {
            // The branches below compare against totals that include this extra one, and the first
            // matching branch wins.
            tmp++;
            // The 140-family norms use fixed totals: 4 in general, or 3 for the two impact types.
            // For example one finished source, one receiving level and reverberation give 3 + 1 =
            // 4.
            if (tmp == 4 && pNorm == Norm.ISO140) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.ISO140 && pType == TaskType.Imp) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.ISO140 && pType == TaskType.ImpRub) ret = ProjectStatus.Done;

            else if (tmp == 4 && pNorm == Norm.ISO140UK) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.ISO140UK && pType == TaskType.Imp) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.ISO140UK && pType == TaskType.ImpRub) ret = ProjectStatus.Done;

            else if (tmp == 4 && pNorm == Norm.GBT19889) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.GBT19889 && pType == TaskType.Imp) ret = ProjectStatus.Done;
            else if (tmp == 3 && pNorm == Norm.GBT19889 && pType == TaskType.ImpRub) ret = ProjectStatus.Done;

            else if (tmp == (2 + (SourcePositionNumber * 1)) && pNorm == Norm.ISO16283 && pType == TaskType.Imp) ret = ProjectStatus.Done;
            else if (tmp == (2 + (SourcePositionNumber * 1)) && pNorm == Norm.ISO16283 && pType == TaskType.ImpRub) ret = ProjectStatus.Done;
            else if (tmp == (2 + (SourcePositionNumber * 2)) && pNorm == Norm.ISO16283) ret = ProjectStatus.Done;
            else if (tmp == (2 + (SourcePositionNumber * 2)) && pNorm == Norm.ISO140) ret = ProjectStatus.Done;
            else if (tmp == (2 + (SourcePositionNumber * 2)) && pNorm == Norm.ISO140UK) ret = ProjectStatus.Done;
            else if (tmp == (2 + (SourcePositionNumber * 2)) && pNorm == Norm.GBT19889) ret = ProjectStatus.Done;
            else if (tmp == 2 && pType == TaskType.ReverberationTime) ret = ProjectStatus.Done;
            else if (tmp == 2 && pType == TaskType.ReverberationTime_1) ret = ProjectStatus.Done;

            else if (pType.compareTo(TaskType.STIPA) == 0) {
                // STIPA is done when the count equals all points of all sources plus one, so every
                // point of every source must be finished. Three points over two sources need a
                // count of 4.
                int lMax=0;
                for(Stipa p : pStCombo().pStipa) {
                    lMax+=p.pointsList.size();
                }
                lMax++;
                if (tmp == lMax) ret = ProjectStatus.Done;
            }else if (pType.compareTo(TaskType.Distortion) == 0) {
                // Background is done when every distortion point is finished: three points need a
                // count of 4.
                if (tmp == pStCombo().pDistortion.pointsList.size()+1) ret = ProjectStatus.Done;
            }
        }
        return ret;
    }

    /**
     * Returns 0.0 only when there is no partition; otherwise it reads the receiving room's Volume.
     */
    public double GetReceivingVolume() {
        if (pPartition != null) {
            return pPartition.GetReceiving().Volume;

        } else {
            return 0.0;
        }
    }

    /**
     * True only when all three contribution parts of the position (airborne receiving, airborne
     * source and impact source) are marked done.
     */
    public boolean IsContributionDone(int position) {
        boolean ret = false;
        if (pResults.Contribution.get(position).AirborneReceivingDone == false) return ret;
        if (pResults.Contribution.get(position).AirborneSourceDone == false) return ret;
        if (pResults.Contribution.get(position).ImpactSourceDone == false) return ret;
        return true;
    }

    /**
     * Reads the same flags that Done sets and UnLock clears, with the same index meaning per type.
     * Types without a branch return false.
     */
    public boolean IsDone(SoundLevelType SLType, int position, int nStipa) {
        if (SLType == SoundLevelType.Source) {
            return pResults.SourceSoundLevelDone.get(position);
        } else if (SLType == SoundLevelType.Receiving) {
            return pResults.ReceivingSoundLevelDone.get(position);
        } else if (SLType == SoundLevelType.ReverberationTime) {
            return pResults.ReverberationTimeDone;
        } else if (SLType == SoundLevelType.Background) {
            return pResults.BackgroundSoundLevelDone;
        } else if (SLType == SoundLevelType.ContributionImpactSource) {
            return pResults.Contribution.get(position).ImpactSourceDone;
        } else if (SLType == SoundLevelType.ContributionAirbornSource) {
            return pResults.Contribution.get(position).AirborneSourceDone;
        } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
            return pResults.Contribution.get(position).AirborneReceivingDone;
        } else if (SLType == SoundLevelType.Distortion) {
            return pStCombo().pDistortion.pointsList.get(position).isDone;
        } else if (SLType == SoundLevelType.Stipa) {
            return pStCombo().pStipa.get(nStipa).pointsList.get(position).isDone;
        } else if (SLType == SoundLevelType.Calibration) {
            return pStCombo().pStipa.get(nStipa).CalibrationIsDone;
        }
        return false;
    }

    /**
     * Number of stored measurements for the slot. Calibration and unmatched types report 0.
     */
    public int GetSoundLevelSize(SoundLevelType SLType, int position, int nStipa) {
        if (SLType == SoundLevelType.Source) {
            return pResults.Source.get(position).size();
        } else if (SLType == SoundLevelType.Receiving) {
            return pResults.Receiving.get(position).size();
        } else if (SLType == SoundLevelType.Background) {
            return pResults.Background.size();
        } else if (SLType == SoundLevelType.ReverberationTime) {
            return pResults.ReverberationTime.size();
        } else if (SLType == SoundLevelType.ContributionImpactSource) {
            return pResults.Contribution.get(position).ImpactSource.size();
        } else if (SLType == SoundLevelType.ContributionAirbornSource) {
            return pResults.Contribution.get(position).AirborneSource.size();
        } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
            return pResults.Contribution.get(position).AirborneReceiving.size();
        } else if (SLType == SoundLevelType.Distortion) {
            // A null point entry counts as zero measurements; a missing index still throws from
            // get.
            if (pStCombo().pDistortion.pointsList.get(position) == null) return 0;
            return pStCombo().pDistortion.pointsList.get(position).mResults.size();
        } else if (SLType == SoundLevelType.Stipa) {
            if (pStCombo().pStipa.get(nStipa).pointsList.get(position) == null) return 0;
            return pStCombo().pStipa.get(nStipa).pointsList.get(position).mResults.size();
        } else if (SLType == SoundLevelType.Calibration) {
            return 0;
        }
        return 0;
    }

    /**
     * Nmr is the measurement index inside the slot. Any exception, such as a bad index, is printed
     * and answered with a new empty result instead of null, and Calibration always gets a new
     * empty result.
     */
    public SoundLevelResult GetSoundLevel(int Nmr, int position, int nStipa, SoundLevelType SLType) {
        try {
            if (SLType == SoundLevelType.Source) {
                return pResults.Source.get(position).get(Nmr);
            } else if (SLType == SoundLevelType.Receiving) {
                return pResults.Receiving.get(position).get(Nmr);
            } else if (SLType == SoundLevelType.ContributionImpactSource) {
                return pResults.Contribution.get(position).ImpactSource.get(Nmr);
            } else if (SLType == SoundLevelType.ContributionAirbornSource) {
                return pResults.Contribution.get(position).AirborneSource.get(Nmr);
            } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
                return pResults.Contribution.get(position).AirborneReceiving.get(Nmr);
            } else if (SLType == SoundLevelType.Background) {
                return pResults.Background.get(Nmr);
            } else if (SLType == SoundLevelType.ReverberationTime) {
                return pResults.ReverberationTime.get(Nmr);
            } else if (SLType == SoundLevelType.Stipa) {
                return pStCombo().pStipa.get(nStipa).pointsList.get(position).mResults.get(Nmr);
            } else if (SLType == SoundLevelType.Distortion) {
                return pStCombo().pDistortion.pointsList.get(position).mResults.get(Nmr);
            } else if (SLType == SoundLevelType.Calibration) {
                return new SoundLevelResult();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new SoundLevelResult();
    }

    /**
     * Appends the imported results after any existing reverberation measurements.
     */
    public void ImportReverberationTime(ArrayList<SoundLevelResult> list) {
        for (SoundLevelResult v : list) {
            pResults.ReverberationTime.add(v);
        }
    }

    /**
     * Adds source positions until there is at least one list per imported position, then appends
     * each imported list to the same index. Existing measurements stay in front.
     */
    public void ImportSourceSL(ArrayList<ArrayList<SoundLevelResult>> list) {
        while (list.size() > pResults.Source.size()) {
            AddSourcePositionNumber();
        }
        int N = 0;
        for (ArrayList<SoundLevelResult> l : list) {
            for (SoundLevelResult v : l) {
                pResults.Source.get(N).add(v);
            }
            N++;
        }
    }

    /**
     * Appends imported background results after the existing ones.
     */
    public void ImportBackground(ArrayList<SoundLevelResult> list) {
        for (SoundLevelResult v : list) {
            pResults.Background.add(v);
        }
    }

    /**
     * These STIPA accessors return the per-point averages, deltas and error flags that the point
     * computes from its own results.
     */
    public DoubleArray GetSoundLevelAVGStiLAZ(int position, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetAVGStiLAZ();
    }

    public DoubleArray GetSoundLevelAVGStiMf1(int position, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetAVGStiMf1();
    }
    public DoubleArray GetSoundLevelAVGStiMf2(int position, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetAVGStiMf2();
    }
    public boolean[] GetSoundLevelAVGStiErr(int position, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetAVGStiErr();
    }

    public DoubleArray GetSoundLevelDELTAStiLAZ(int position, int nStipa) {
        return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetDELTAStiLAZ();
    }

    /**
     * Flattens every measurement of all source positions, or of all receiving positions, into one
     * list and averages it with BResult.GetAVG. Other types return null.
     */
    public SoundLevelResult GetSoundLevelAVGAllPosition(SoundLevelType SLType) {
        ArrayList<SoundLevelResult> list = new ArrayList<>();
        if (SLType.compareTo(SoundLevelType.Source) == 0) {
            for (int n1 = 0; n1 < pResults.Source.size(); n1++) {
                for (int n2 = 0; n2 < pResults.Source.get(n1).size(); n2++) {
                    list.add(pResults.Source.get(n1).get(n2));
                }
            }
            return BResult.GetAVG(list);
        } else if (SLType.compareTo(SoundLevelType.Receiving) == 0) {
            for (int n1 = 0; n1 < pResults.Receiving.size(); n1++) {
                for (int n2 = 0; n2 < pResults.Receiving.get(n1).size(); n2++) {
                    list.add(pResults.Receiving.get(n1).get(n2));
                }
            }
            return BResult.GetAVG(list);
        }
        return null;
    }

    /**
     * Average for one slot: STIPA and background points compute their own, Calibration gives null,
     * and the rest are delegated to pResults. Any exception returns an empty result.
     */
    public SoundLevelResult GetSoundLevelAVG(SoundLevelType SLType, int position, int nStipa) {
        try {
            if (SLType.compareTo(SoundLevelType.Distortion) == 0) {
                return pStCombo().pDistortion.pointsList.get(position).GetAVG();
            } else if (SLType.compareTo(SoundLevelType.Stipa) == 0) {
                return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetAVG();
            } else if (SLType.compareTo(SoundLevelType.Calibration) == 0) {
                return null;
            } else {
                return pResults.GetAVG(SLType, position);
            }
        } catch (Exception ex) {
            return new SoundLevelResult();
        }
    }

    /**
     * Variant without a position, delegated to pResults as it stands.
     */
    public SoundLevelResult GetSoundLevelAVG(SoundLevelType SLType) {
        return pResults.GetAVG(SLType);
    }

    /**
     * Returns the per-position maximum average computed by pResults.
     */
    public SoundLevelResult GetSoundLevelMaxAVG(SoundLevelType SLType, int position) {
        return pResults.GetMaxAVG(SLType, position);
    }

    /**
     * Same routing as GetSoundLevelAVG but without the exception guard, so a bad index throws to
     * the caller.
     */
    public SoundLevelResult GetSoundLevelDEL(SoundLevelType SLType, int position, int nStipa) {
        if (SLType.compareTo(SoundLevelType.Distortion) == 0) {
            return pStCombo().pDistortion.pointsList.get(position).GetDEL();
        } else if (SLType.compareTo(SoundLevelType.Stipa) == 0) {
            return pStCombo().pStipa.get(nStipa).pointsList.get(position).GetDEL();
        } else if (SLType.compareTo(SoundLevelType.Calibration) == 0) {
            return null;
        } else {
            return pResults.GetDEL(SLType, position);
        }
    }

    /**
     * Compares display names instead of constants, so it gives false when pType is null because
     * the name is then empty.
     */
    public boolean IsImpact() {
        return ((GetTypeFullName().compareTo(TaskType.Imp.GetFullName()) == 0) || (GetTypeFullName().compareTo(TaskType.ImpRub.GetFullName()) == 0));
    }

    public String GetTypeFullName() {
        return pType == null ? "" : pType.GetFullName();
    }

    /**
     * Maps the task type to its Labels text. The reverberation types and a null type have no
     * branch and give an empty string.
     */
    public String GetTypeLabel() {
        String T = "";
        if (GetTypeFullName().compareTo(TaskType.STL.GetFullName()) == 0) T = Labels.STL;
        else if (GetTypeFullName().compareTo(TaskType.Fac.GetFullName()) == 0) T = Labels.FacadeL;
        else if (GetTypeFullName().compareTo(TaskType.Imp.GetFullName()) == 0) T = Labels.ImpactL;
        else if (GetTypeFullName().compareTo(TaskType.ImpRub.GetFullName()) == 0)
            T = Labels.ImpRubL;
        else if (GetTypeFullName().compareTo(TaskType.STIPA.GetFullName()) == 0) T = Labels.StipaL;
        else if (GetTypeFullName().compareTo(TaskType.Distortion.GetFullName()) == 0) T = Labels.DistortionL;
        return T;
    }


    public boolean NormIs140Family() {
        return pNorm.Is140Family();
    }

    public String GetNormFullName() {
        return pNorm.GetFullName();
    }

    public String GetMeasMethodFullName() {
        return pMeasMethod.GetFullName();
    }

    public String GetTaskName() {
        return pTaskName;
    }

    public String GetFileName() {
        return pFileName;
    }

    public void SetFileName(String name) {
        pFileName = name;
    }

    /**
     * Renders the creation date as year-month-day.
     */
    public String GetDate() {
        return Time.getDate(pDate.getTime(), "yyyy-MM-dd");
    }

    public String GetGuid() {
        return GUID;
    }

    /**
     * Removes measurement Nmr from the slot; later measurements shift down one index. Failures
     * such as a bad index are printed and ignored.
     */
    public void DeleteSoundLevelResult(SoundLevelType SLType, int position, int Nmr, int nStipa) {
        try {
            if (SLType == SoundLevelType.Source) {
                pResults.Source.get(position).remove(Nmr);
            } else if (SLType == SoundLevelType.Receiving) {
                pResults.Receiving.get(position).remove(Nmr);
            } else if (SLType == SoundLevelType.Background) {
                pResults.Background.remove(Nmr);
            } else if (SLType == SoundLevelType.ReverberationTime) {
                pResults.ReverberationTime.remove(Nmr);
            } else if (SLType == SoundLevelType.ContributionImpactSource) {
                pResults.Contribution.get(position).ImpactSource.remove(Nmr);
            } else if (SLType == SoundLevelType.ContributionAirbornSource) {
                pResults.Contribution.get(position).AirborneSource.remove(Nmr);
            } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
                pResults.Contribution.get(position).AirborneReceiving.remove(Nmr);
            } else if (SLType == SoundLevelType.Stipa) {
                pStCombo().pStipa.get(nStipa).pointsList.get(position).mResults.remove(Nmr);
            } else if (SLType == SoundLevelType.Distortion) {
                pStCombo().pDistortion.pointsList.get(position).mResults.remove(Nmr);
            } else if (SLType == SoundLevelType.Calibration) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Partition GetPartition() {
        return pPartition;
    }

    /**
     * A null or empty description is replaced by Labels.ProjectDescriptionExample. The result is
     * then written back into that static field, so it becomes the default text for the next
     * project with no description.
     */
    public String ProjectDescriprtion() {
        if (pDescription == null) pDescription = Labels.ProjectDescriptionExample;
        if (pDescription.length() == 0) pDescription = Labels.ProjectDescriptionExample;
        Labels.ProjectDescriptionExample = pDescription;
        return pDescription;
    }

    /**
     * Also updates the shared static example, so it affects the default that later projects
     * receive.
     */
    public void SetProjectDescription(String p) {
        pDescription = p;
        Labels.ProjectDescriptionExample = p;
    }

    /**
     * Does not check for an existing photo with the same name, so duplicates can be added;
     * GetPhoto then returns the first.
     */
    public Photo AddPhoto(String name) {
        Photo p = new Photo();
        p.Name = name;
        pPhotos.add(p);
        return p;
    }

    /**
     * Returns null when no photo has that name.
     */
    public Photo GetPhoto(String name) {
        for (Photo p : pPhotos) {
            if (p.Name.compareTo(name) == 0) return p;
        }
        return null;
    }

    public void DeletePhoto(Photo p) {
        pPhotos.remove(p);
    }

    /**
     * Looks for the first label PhotoLabel+n, with n from 1, that no photo's Label already uses.
     * If every n up to 8999 is taken, it returns PhotoLabel+9000 without checking it.
     */
    public String GetPhotoName() {
        String name = Labels.PhotoLabel + 1;
        for (int n = 1; n < 9000; n++) {
            boolean ok = true;
            for (Photo p : pPhotos) {
                if (p.Label.compareTo(name) == 0) ok = false;
            }
            if (ok) return name;
            name = Labels.PhotoLabel + (n + 1);
        }
        return name;
    }

    /**
     * Builds a new list with p first, followed by the other photos in order. Any photo whose Name
     * equals p's is dropped, and pPhotos is replaced by the new list object.
     */
    public void SetRepresentativePhoto(Photo p) {
        ArrayList<Photo> list = new ArrayList<>();
        list.add(p);
        for (Photo p2 : pPhotos) {
            if (p2.Name.compareTo(p.Name) == 0) continue;
            list.add(p2);
        }
        pPhotos = list;
    }

    /**
     * Names come back in list order, so index 0 is the representative photo.
     */
    public String[] GetPhotos() {
        String[] r = new String[pPhotos.size()];
        int n = 0;
        for (Photo p : pPhotos) {
            r[n] = p.Name;
            n++;
        }
        return r;
    }

    public boolean IsScanningMethod() {
        return pMeasMethod.compareTo(MeasMethod.Scanning) == 0;
    }

    /**
     * Number of STIPA sources, not SourcePositionNumber, which counts building-acoustics
     * positions.
     */
    public int GetStipaSourcePositionNumber() {
        return pStCombo().pStipa.size();
    }

    /**
     * Reverses Done for one slot so it can be measured again. STIPA and background points are also
     * re-enabled, Archive is cleared, and unlike Done no save is made.
     */
    public void UnLock(SoundLevelType SLType, int position, int nStipa) {
        if (SLType == SoundLevelType.Source) {
            pResults.SourceSoundLevelDone.set(position, false);
        } else if (SLType == SoundLevelType.Receiving) {
            pResults.ReceivingSoundLevelDone.set(position, false);
        } else if (SLType == SoundLevelType.ReverberationTime) {
            pResults.ReverberationTimeDone = false;
        } else if (SLType == SoundLevelType.Background) {
            pResults.BackgroundSoundLevelDone = false;
        } else if (SLType == SoundLevelType.ContributionImpactSource) {
            pResults.Contribution.get(position).ImpactSourceDone = false;
        } else if (SLType == SoundLevelType.ContributionAirbornSource) {
            pResults.Contribution.get(position).AirborneSourceDone = false;
        } else if (SLType == SoundLevelType.ContributionAirbornReceiving) {
            pResults.Contribution.get(position).AirborneReceivingDone = false;
        } else if (SLType == SoundLevelType.Distortion) {
            pStCombo().pDistortion.pointsList.get(position).isDone = false;
            pStCombo().pDistortion.pointsList.get(position).isEnable = true;
        } else if (SLType == SoundLevelType.Stipa) {
            pStCombo().pStipa.get(nStipa).pointsList.get(position).isDone = false;
            pStCombo().pStipa.get(nStipa).pointsList.get(position).isEnable = true;
        } else if (SLType == SoundLevelType.Calibration) {
            pStCombo().pStipa.get(nStipa).CalibrationIsDone = false;
        }
        Archive = false;
    }
}
