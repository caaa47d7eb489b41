package lantedor.ba.calculation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import lantedor.ba.AssManager;
import lantedor.ba.HomeActivity;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.data.stipa.StiResult;
import lantedor.ba.windows.SoundLevel;

/**
 * One instance is bound to one working folder, norm and task type, all fixed by the constructor.
 * Only FillTable changes mType afterwards. Every report method reads the shared tmp name, so
 * CreateNewTmpFile must have produced that file before a workbook is opened. Every report method
 * also reassigns out, so after a call out holds the file name of the last report written by this
 * instance.
 */
public class Excel {


    /**
     * Size of the read buffer used when the working template is copied to the tmp file: 1 * 1024 *
     * 1024 = 1,048,576 bytes. A larger template is still copied completely, because the copy loop
     * keeps reading until read returns -1.
     */
    private int maxSize = 1 * 1024 * 1024;
    /**
     * Number of bands handled on the ImpRub paths (bands 0 to 11). Arrays there are still sized
     * 21. In calculateLMaxTable, slots 12 to 20 of the SoundTransLoss array stay null and the
     * matching result entries stay 0.0.
     */
    final int impRubSize = 12;

    /**
     * Resolved from the strings passed to the constructor. They select the template, are passed to
     * every SoundTransLoss, and decide whether impact or airborne rules apply in calculationDelta
     * and CalculateResult.
     */
    Project.Norm mNorm = null;
    Project.TaskType mType = null;


    /**
     * tmp is the working copy of the template that the fill methods open. out is reassigned on
     * each report to the cleaned task name plus excelFormat, so it names the last file written.
     */
    String tmp;
    String out;
    private String mWorkingFolder;


    private Context mContext;

    /**
     * Extension shared by the template file name, the tmp copy and the output file. The
     * constructor replaces this initial value, so only the useR argument given there decides it.
     */
    private String excelFormat = ".xlsm";

    public Excel(Context context, String aWorkingFolder, String sNorm, String sType, boolean useR)
    {
        tmp = "tmp" + excelFormat;
        out = "out" + excelFormat;

        // useR true selects ".xlsm" and false selects ".xlsx". For example, useR = false makes tmp
        // "tmp.xlsx" and out "out.xlsx". The two assignments just above are overwritten here, so
        // these later values are the ones kept.
        excelFormat = useR ? ".xlsm" : ".xlsx";
        tmp = "tmp" + excelFormat;
        out = "out" + excelFormat;


        mContext = context;
        mWorkingFolder = aWorkingFolder;
        // The norm and type names are turned into enum values once. The template, the
        // SoundTransLoss objects and the rating rules all depend on these two fields.
        mNorm = Project.Norm.GetNorm(sNorm);
        mType = Project.TaskType.GetType(sType);
    }

    //region Res reports names
    private static Project.ReportType GetTemplateType(Project.Norm mNorm, Project.TaskType mType, boolean useR) {

        // STIPA and Distortion tasks both use the stipa template, whatever the norm or useR. These
        // checks come before any use of mNorm, so for these two types the norm is never read.
        if (mType == Project.TaskType.STIPA)
            return Project.ReportType.stipa;

        if (mType == Project.TaskType.Distortion)
            return Project.ReportType.stipa;

        // For the 140 family, useR splits STL into Rw or DnTw and Imp into Ln or LnT. Fac and
        // ImpRub ignore useR, and ImpRub is mapped to the ISO16283_LiFmax report in this branch as
        // well.
        if (mNorm.Is140Family()) {

            if ((mType == Project.TaskType.STL) && useR)
                return Project.ReportType.ISO140_Rw;
            if ((mType == Project.TaskType.STL) && !useR)
                return Project.ReportType.ISO140_DnTw;

            if (mType == Project.TaskType.Fac)
                return Project.ReportType.ISO140_R45;

            if ((mType == Project.TaskType.Imp) && useR)
                return Project.ReportType.ISO140_Ln;
            if ((mType == Project.TaskType.Imp) && !useR)
                return Project.ReportType.ISO140_LnT;

            if (mType == Project.TaskType.ImpRub)
                return Project.ReportType.ISO16283_LiFmax;

        } else if (mNorm == Project.Norm.ISO16283) {

            // The ISO16283 branch mirrors the 140-family table, using the ISO16283 report types.
            // For example, STL with useR = false gives ISO16283_DnTw.
            if ((mType == Project.TaskType.STL) && useR)
                return Project.ReportType.ISO16283_Rw;
            if ((mType == Project.TaskType.STL) && !useR)
                return Project.ReportType.ISO16283_DnTw;

            if (mType == Project.TaskType.Fac)
                return Project.ReportType.ISO16283_R45;

            if ((mType == Project.TaskType.Imp) && useR)
                return Project.ReportType.ISO16283_Ln;
            if ((mType == Project.TaskType.Imp) && !useR)
                return Project.ReportType.ISO16283_LnT;

            if (mType == Project.TaskType.ImpRub)
                return Project.ReportType.ISO16283_LiFmax;
        }

        // Reached for a norm outside both branches, or a type none of the checks name. Its name
        // then becomes the template file name, for example "undefined.xlsx", and that resource
        // must exist or the extraction fails.
        return  Project.ReportType.undefined;
   }

    /**
     * Builds the template file name from the report type plus an explicit extension. The instance
     * methods pass excelFormat here, so their extension follows the constructor's useR.
     */
    private static String GetTemplateFile(Project.Norm mNorm, Project.TaskType mType, boolean useR, String excelFormat) {
        return GetTemplateType(mNorm, mType, useR).name() + excelFormat;
    }

    /**
     * Variant used by the static helpers: useExcel true gives ".xlsm" and false gives ".xlsx". For
     * example, ISO16283 with STL, useR = true and useExcel = false yields "ISO16283_Rw.xlsx".
     */
    private static String GetTemplateFile(Project.Norm mNorm, Project.TaskType mType, boolean useR, boolean useExcel) {
        String ext = (useExcel) ? ".xlsm" : ".xlsx";
        return GetTemplateType(mNorm, mType, useR).name() + ext;
    }

    /**
     * Plain string concatenation with no separator added. aWorkingFolder must already end with a
     * path separator, or the name is glued onto the last folder name.
     */
    public static String GetTemplatePath(String aWorkingFolder, String sNorm, String sType, boolean useR, boolean useExcel) {
        String name = GetTemplateFile(Project.Norm.GetNorm(sNorm), Project.TaskType.GetType(sType), useR, useExcel);
        return aWorkingFolder + name;
    }

    /**
     * Replaces the working-folder copy of a template with the packaged class-path resource of the
     * same name. CreateNewTmpFile only extracts a template when none exists, so this is how an
     * existing copy gets replaced.
     */
    public static void RestoreTemplate(Context context, String aWorkingFolder, String sNorm, String sType, boolean useR, boolean useExcel) {
        Project.Norm mNorm = Project.Norm.GetNorm(sNorm);
        Project.TaskType mType = Project.TaskType.GetType(sType);

        String path = aWorkingFolder + GetTemplateFile(mNorm, mType, useR, useExcel);


        FileOutputStream tmpOutFile = null;
        try {
            InputStream src = null;
            // A fixed 4096-byte buffer. The loop below writes exactly bytesRead bytes each time,
            // so a short final read is not padded.
            byte[] buf = new byte[4096];
            int bytesRead;

            File fNewFile = new File(path);
            // getResourceAsStream returns null for an absent resource. The template in the
            // working folder is then kept as it is.
            src = context.getClassLoader().getResourceAsStream(GetTemplateFile(mNorm, mType, useR, useExcel));
            if (src == null) {
                Log.e("GET Resource", "Missing resource " + GetTemplateFile(mNorm, mType, useR, useExcel));
                return;
            }

            // The old file is deleted before the copy. If the copy fails, the partial file is
            // removed, so the next report extracts the template again.
            if (fNewFile.exists())
                fNewFile.delete();

            // append = false, so a file of the same name that appears between the delete and this
            // open is truncated rather than extended.
            tmpOutFile = new FileOutputStream(fNewFile, false);
            while ((bytesRead = src.read(buf)) != -1) {
                tmpOutFile.write(buf, 0, bytesRead);
            }
            // The streams are closed on the normal path. The finally block closes tmpOutFile
            // again, and a second close of a FileOutputStream does nothing.
            src.close();
            tmpOutFile.flush();
            tmpOutFile.close();
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null". Android's Log
            // rejects a null message, so this keeps the logging call from throwing inside the
            // catch.
            Log.e("GET Resource", String.valueOf(ex.getMessage()));
            if (tmpOutFile != null)
                new File(path).delete();
        } finally {
            if (tmpOutFile != null) {
                try {
                    tmpOutFile.flush();
                    tmpOutFile.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    //endregion

    private String template(boolean useR) {
        // useR picks the report type (for example Rw or DnTw), while the extension comes from
        // excelFormat, which the constructor fixed. The two can therefore be chosen independently
        // of each other.
        return GetTemplateFile(mNorm, mType, useR,excelFormat);
    }

    /**
     * Prepares the tmp file that every fill method opens. When the working-folder template is
     * missing, it is first extracted from the class path. The template is then copied byte for
     * byte to tmp in the working folder. Any failure is logged and tmp is deleted, so a later open
     * of tmp throws FileNotFoundException instead of reading an earlier report's copy.
     */
    public void CreateNewTmpFile(boolean useR)
    {
        InputStream is = null;
        FileOutputStream tmpOutFile = null;
        try{
            byte[] buf = new byte[4096];
            int bytesRead;

            File fxls = new File(mWorkingFolder, template(useR));

            File fNewFile = new File(mWorkingFolder, tmp);

            // A template that already exists in the working folder is used as it is, so a copy
            // changed there survives until RestoreTemplate replaces it.
            if (!fxls.exists())
            {
                InputStream src = null;
                src = mContext.getClassLoader().getResourceAsStream(template(useR));
                if (src == null)
                    throw new FileNotFoundException(template(useR));
                tmpOutFile = new FileOutputStream(fxls, false);
                while ((bytesRead = src.read(buf)) != -1) {
                    tmpOutFile.write(buf, 0, bytesRead);
                }
                src.close();
                tmpOutFile.flush();
                tmpOutFile.close();
            }

            is = new FileInputStream(fxls);
            // append = false truncates any tmp left from an earlier report before the template
            // bytes are written.
            tmpOutFile = new FileOutputStream(fNewFile, false);
            byte[] b = new byte[maxSize];
            int numread;
            while ((numread = is.read(b)) != -1)
                tmpOutFile.write(b, 0, numread);
            is.close();
            tmpOutFile.flush();
            tmpOutFile.close();
        }
        catch (Exception ex)
        {
            Log.e("GET Resource", String.valueOf(ex.getMessage()));
            // Deleting tmp is the failure signal to the callers. FillFile and FillTable go on to
            // open tmp, and the resulting FileNotFoundException reaches their own catch, which
            // shows the message.
            new File(mWorkingFolder, tmp).delete();
        }
        finally {
            // Closes whichever streams are still open. On the normal path they are already closed,
            // and closing again has no effect.
            if (is != null)
            {
                try {
                    is.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if (tmpOutFile!=null)
            {
                try {
                    tmpOutFile.flush();
                    tmpOutFile.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the file with a viewer from a new background thread after a 300 ms pause, returning at
     * once to the caller. Exceptions inside the thread, including an interrupted sleep, are only
     * printed.
     */
    private void show(final File fileTmp)
    {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    sleep(300);
                    _show(fileTmp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Builds an ACTION_VIEW intent for the saved workbook and starts it. Any failure, such as no
     * app able to open the type, is printed and otherwise ignored.
     */
    private void _show(File fileTmp)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N (API 24), the file is passed through a FileProvider whose authority
            // is the package name plus ".provider". That authority must match a provider declared
            // for the app. Older versions use a plain file Uri.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider",fileTmp) :  Uri.fromFile(fileTmp);
            intent.setDataAndType(uri, "application/vnd.ms-excel");
            // FLAG_ACTIVITY_NEW_TASK is needed because the call comes from a worker thread through
            // a Context that need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the receiving app read access to the content Uri. Without it, the viewer
            // could not open a FileProvider Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Offers one file to any app that accepts ACTION_SEND through a chooser titled Labels.Send,
     * with the subject and body prefilled. Errors such as a file outside the provider's paths are
     * printed and nothing is sent.
     */
    public static void sendByNoMessage(Context context, File file, String subject, String body) {
       try {
           Intent email = new Intent(Intent.ACTION_SEND);
           email.putExtra(Intent.EXTRA_SUBJECT, subject);
           email.putExtra(Intent.EXTRA_TEXT, body);
           email.setType("application/xls");
           // Same Uri rule as _show: FileProvider from API 24, a file Uri before that.
           Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",file) :  Uri.fromFile(file);
           email.putExtra(Intent.EXTRA_STREAM, uri);
           context.startActivity(Intent.createChooser(email, Labels.Send));
       }
       catch (Exception ex)
       {
           ex.printStackTrace();
       }
    }

    /**
     * Shares several files at once with ACTION_SEND_MULTIPLE. Each File becomes a Uri in list
     * order. An empty list still opens the chooser, with an empty stream list. Unlike the
     * single-file version this method has no catch, so a failing getUriForFile or startActivity
     * throws to the caller.
     */
    public static void sendByNoMessage(Context context, ArrayList<File> files, String subject, String body) {

        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : files) {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",file) :  Uri.fromFile(file);
            uris.add(uri);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(emailIntent, Labels.Send));
    }

    /**
     * Computes one corrected receiving level per band for a position and writes it into result.
     * Per band: AS = airborne source − airborne receiving, IS = impact source − AS, and result =
     * receiving − IS. A band where any of the four averages equals -100.0 stops the loop and
     * returns false, and bands written before it stay written.
     */
    public boolean CalculateContributionDifference(Project project, int sourcePosition, SoundLevelResult result)
    {
        double AS, IS, RoomR;
        // All four inputs are averages for the given source position at index 0, so the method
        // assumes the project holds data of each kind at that position.
        SoundLevelResult AsSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornSource, sourcePosition, 0);
        SoundLevelResult ArSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornReceiving, sourcePosition, 0);
        SoundLevelResult IsSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionImpactSource, sourcePosition, 0);
        SoundLevelResult RoomRSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, sourcePosition, 0);

        for (int i = 0; i < 21; i++) {

            // Throughout this class, -100.0 is treated as a missing value: calculations return
            // false or null and cells get NaN in its place.
            if (AsSlResult.GetVal(i) == -100.0) return false;
            if (ArSlResult.GetVal(i) == -100.0) return false;
            if (IsSlResult.GetVal(i) == -100.0) return false;
            if (RoomRSlResult.GetVal(i) == -100.0) return false;

            // Example: airborne source 90 and airborne receiving 50 give AS = 40, impact source 70
            // gives IS = 30, and receiving 35 gives 35 − 30 = 5.
            AS = (AsSlResult.GetVal(i) - ArSlResult.GetVal(i));
            IS = IsSlResult.GetVal(i) - AS;
            RoomR = RoomRSlResult.GetVal(i) - IS;
            double vv = RoomR;
            result.SetVal(vv, i);
        }

        return true;
    }

    /**
     * Same per-band math as CalculateContributionDifference, but it stores IS itself, and only in
     * bands where receiving − IS is below 10. Bands that fail the test are left as they were in
     * contributionResult.
     */
    public boolean CalculateContributionResult(Project project, int sourcePosition, SoundLevelResult contributionResult)
    {
        double AS, IS;
        SoundLevelResult AsSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornSource, sourcePosition, 0);
        SoundLevelResult ArSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornReceiving, sourcePosition, 0);
        SoundLevelResult IsSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionImpactSource, sourcePosition, 0);
        SoundLevelResult RoomRSlResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, sourcePosition, 0);

        for (int i = 0; i < 21; i++) {

            if (AsSlResult.GetVal(i) == -100.0) return false;
            if (ArSlResult.GetVal(i) == -100.0) return false;
            if (IsSlResult.GetVal(i) == -100.0) return false;
            if (RoomRSlResult.GetVal(i) == -100.0) return false;

            AS = (AsSlResult.GetVal(i) - ArSlResult.GetVal(i));
            IS = IsSlResult.GetVal(i) - AS;
            // Example: IS = 30 with receiving 35 gives 5, below 10, so 30 is stored. Receiving 45
            // gives 15, so that band is not written.
            if (RoomRSlResult.GetVal(i) - IS < 10) {
                contributionResult.SetVal(IS, i);
            }
        }

        // Returns true once all 21 bands pass the missing-value check, even when no band met the
        // under-10 rule and nothing was stored.
        return true;
    }

    /**
     * Builds the ImpRub result table. For each of the first impRubSize bands, a SoundTransLoss is
     * loaded with room data, reverberation time, source, receiving, maximum receiving and
     * background levels, and its Lmax is returned. Entries 12 to 20 of the 21-slot result stay
     * 0.0. A missing Lmax (-100.0) or any exception yields null.
     */
    private double[] calculateLMaxTable(Project project)
    {
        try {
            double Volume = project.GetReceivingVolume();
            // With no partition, the area is taken as 0 rather than failing.
            double Area = project.GetPartition() != null ? project.GetPartition().GetArea() : 0;
            SoundTransLoss[] sl = new SoundTransLoss[21];
            // Task types are compared by full name, and compareTo == 0 means the strings are
            // equal. Only Fac gets a correction of -1.5; every other type gets 0.
            double Correction = project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0 ? -1.5 : 0;

            SoundLevelResult slResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            for (int f = 0; f < impRubSize; f++) {
                // Each band object is sized by the number of source positions, so the per-position
                // arrays filled below can be indexed by pos.
                sl[f] = new SoundTransLoss(project.GetSourcePositionNumber(), mType, mNorm);
                sl[f].Volume = Volume;
                sl[f].Area = Area;
                sl[f].Correction = Correction;
                double v = slResult.GetVal(f);
                sl[f].RT = v;
            }

            for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                for (int f = 0; f < impRubSize; f++) {
                    double v = result.GetVal(f);
                    sl[f].LSource[pos] = v;
                }
            }

            for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                for (int f = 0; f < impRubSize; f++) {
                    double v = result.GetVal(f);
                    sl[f].LReceiv[pos] = v;
                }
            }

            // The maximum receiving averages per position feed Lmax alongside the ordinary
            // receiving averages.
            for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                SoundLevelResult result = project.GetSoundLevelMaxAVG(SoundLevel.SoundLevelType.Receiving, pos);
                for (int f = 0; f < impRubSize; f++) {
                    double v = result.GetVal(f);
                    sl[f].LReceivMax[pos] = v;
                }
            }

            SoundLevelResult bResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
            for (int f = 0; f < impRubSize; f++) {
                double v = bResult.GetVal(f);
                sl[f].Background = v;
            }

            double[] lMaxTable = new double[21];
            for (int f = 0; f < impRubSize; f++) {
                lMaxTable[f] = sl[f].Lmax();
                // Stops at the first band with no Lmax, so a partial table is never returned.
                if (lMaxTable[f] == -100.0)
                    return null;
            }
            return lMaxTable;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return  null;
        }
    }

    /**
     * Returns the 21 per-band results from RCalculation, or the Lmax table for ImpRub tasks. It
     * returns null when any band is -100.0 or any step throws. The useR argument is not read on
     * either path.
     */
    public double[] CalculateRTable(Project project, boolean useR)
    {
        try {
            // ImpRub is dispatched by full task name, before any of the 21-band setup below.
            if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) {
                return calculateLMaxTable(project);
            }

            double Volume = project.GetReceivingVolume();
            double Area = project.GetPartition() != null ? project.GetPartition().GetArea() : 0;
            SoundTransLoss[] sl = new SoundTransLoss[21];
            double Correction = project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0 ? -1.5 : 0;

            SoundLevelResult slResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            for (int f = 0; f < 21; f++) {
                sl[f] = new SoundTransLoss(project.GetSourcePositionNumber(), mType, mNorm);
                sl[f].Volume = Volume;
                sl[f].Area = Area;
                sl[f].Correction = Correction;
                double v = slResult.GetVal(f);
                sl[f].RT = v;
            }

            // For norms other than ISO140 and GBT19889, each position gets its own source average.
            // For those two norms, one average over all positions is copied into every position's
            // slot. Example: with 3 positions, all three slots of a band hold the same value.
            if (!(project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0)) {
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            } else {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Source);
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            }

            // Same norm rule for receiving levels: per-position averages, or one all-position
            // average repeated for ISO140 and GBT19889.
            if (!(project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0)) {
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            } else {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Receiving);
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            }

            // Contributions must be stored before the background pass below, since ACalculation
            // runs in that pass.
            setContribution(project, sl);

            // Background must be set before ACalculation is called. The return value of
            // ACalculation is not used here; the call is made for its effect on the band object.
            SoundLevelResult bResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
            for (int f = 0; f < 21; f++) {
                double v = bResult.GetVal(f);
                sl[f].Background = v;
                sl[f].ACalculation();
            }

            double[] rTable = new double[21];
            for (int f = 0; f < 21; f++) {
                rTable[f] = sl[f].RCalculation();
                // One missing band makes the whole table null, so callers never see a partly valid
                // table.
                if (rTable[f]==-100.0)
                    return null;
            }
            return rTable;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return  null;
        }
    }

    /**
     * Copies each position's airborne contribution into every band object. A position for which
     * CalculateContributionResult returns false keeps whatever its Contribution slots already
     * held.
     */
    private void setContribution(Project project, SoundTransLoss[] sl) {
        for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
            SoundLevelResult result_cont = new SoundLevelResult();
            if (CalculateContributionResult(project, pos, result_cont)) {
                for (int f = 0; f < 21; f++) {
                    double v = result_cont.GetVal(f);
                    sl[f].Contribution[pos] = v;
                }
            }
        }
    }

    /**
     * Returns the single-number result as text. Impact tasks give the rating and ci, as in "58
     * (-1) dB". Other tasks give the rating, c3150 and ctr3150, as in "52 (-1; -5) dB". Missing
     * data gives "-- dB" or "-- (--; --)dB", and an exception gives "-- dB". The band setup
     * repeats CalculateRTable's steps, so the two stay consistent only while both are changed
     * together.
     */
    public String CalculateResult(Project project, boolean useR)
    {
        try{
            double Volume = project.GetReceivingVolume();
            double Area = project.GetPartition()!= null?  project.GetPartition().GetArea() : 0;
            SoundTransLoss[] sl = new SoundTransLoss[21];
            double Correction = project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName())==0? - 1.5 : 0;

            SoundLevelResult slResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            for (int f=0; f< 21; f++)
            {
                sl[f] = new SoundTransLoss(project.GetSourcePositionNumber(), mType, mNorm);
                sl[f].Volume = Volume;
                sl[f].Area = Area;
                sl[f].Correction  = Correction;
                double v = slResult.GetVal(f);
                sl[f].RT = v;
            }

            if (!(project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0))
            {
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            }
            else
            {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Source);
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            }

            if (!(project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0))
            {
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            }
            else
            {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Receiving);
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            }

            // As the table and the report: the measured airborne contribution of each position.
            setContribution(project, sl);

            SoundLevelResult bResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
            for (int f = 0; f < 21; f++) {
                double v = bResult.GetVal(f);
                sl[f].Background = v;
                sl[f].ACalculation();
            }

            // The reference curve is read from the first band object. Its entries are used by
            // index, and entry 7 is the value read out as the rating.
            double[] referenceValues = sl[0].referenceValues();

            double delta = calculationDelta(sl, useR);
            // calculationDelta reports a band without a result as -100.0; the placeholder text
            // then replaces every number.
            if (delta == -100.0)
                return  mType==Project.TaskType.Imp ? "-- dB" : "-- (--; --)dB";

            // The rating is the shifted reference at entry 7. Example: an entry-7 value of 52 with
            // delta −3 gives 49.
            delta += referenceValues[7];


            // Each correction term takes the finished rating as its delta. Only c3150 and ctr3150
            // appear in the non-impact text, and only ci in the impact text.
            double c3150 =  calculationC3150(sl, delta, useR);
            double ctr3150 = calculationCtr3150(sl, delta, useR);
            double ci = calculationCi(sl, delta, useR);
            calculationCi2(sl, delta, useR);


            // %.0f rounds to whole decibels using the default locale's digits, so 48.5 prints as
            // 49.
            if (mType == Project.TaskType.Imp) {
                return String.format("%.0f", delta) + " (" + String.format("%.0f", ci) + ") dB";
            }
            return String.format("%.0f", delta) + " (" + String.format("%.0f", c3150) + "; " + String.format("%.0f", ctr3150) + ") dB";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return  "-- dB";
        }
    }

    /**
     * Turns the -100.0 missing-value marker into NaN before it goes into a cell. Every other value
     * passes through unchanged, so a genuine level is never altered.
     */
    private double formatDouble(double val) {
        return val == -100.0 ? Double.NaN : val;
    }

    /**
     * Fills the distortion report on sheet index 1. It writes a header, then for each distortion
     * point a name row with band labels followed by one row per result used for calculations, then
     * the project average block. After recalculating formulas it saves under the task name and
     * either shares or opens the file. Any exception goes to FillFile's catch.
     */
    private void  fillFileDistortion(AssManager manager, Project project, boolean fShow) throws Exception {

        // This local mContext is a HomeActivity that hides the Context field. show, however, reads
        // the field through _show.
        HomeActivity mContext = manager.GetStartActivity();
        File tmpFile = new File(mWorkingFolder, tmp);

        FileInputStream fs = new FileInputStream(tmpFile);
        XSSFWorkbook wb = new XSSFWorkbook(fs);
        // The template must already contain every row and cell addressed here. XSSFSheet.getRow
        // and getCell return null for absent ones, and the NullPointerException that follows ends
        // the report.
        XSSFSheet sheet0 = wb.getSheetAt(1);

        // Row 0 holds the task name, object name and date in columns 0 to 2; row 1, column 1 holds
        // the description. GetObject must find the project's object, or the chain throws.
        XSSFRow row = sheet0.getRow(0);
        String date = project.GetDate();
        XSSFCell cell = row.getCell(0);
        cell.setCellValue(project.GetTaskName());
        cell = row.getCell(1);
        cell.setCellValue(manager.mBase().GetObject(project.GetGuid()).GetName());
        cell = row.getCell(2);
        cell.setCellValue(date);
        row = sheet0.getRow(1);
        cell = row.getCell(1);
        cell.setCellValue(project.ProjectDescriprtion());

        int rowNumber = 2;
        int cnt = project.GetDistortionPointsNumber();

        for (int i=0; i < cnt; i++)
        {
            // Each point starts with a row holding its name in column 0 and the seven band labels
            // in columns 2 to 8.
            row = sheet0.getRow(rowNumber);
            cell = row.getCell(0);
            cell.setCellValue(project.GetDistortionPointNameForUser(i));

            cell = row.getCell(2);
            cell.setCellValue("LZeq[125Hz]");
            cell = row.getCell(3);
            cell.setCellValue("LZeq[250Hz]");
            cell = row.getCell(4);
            cell.setCellValue("LZeq[500Hz]");
            cell = row.getCell(5);
            cell.setCellValue("LZeq[1kHz]");
            cell = row.getCell(6);
            cell.setCellValue("LZeq[2kHz]");
            cell = row.getCell(7);
            cell.setCellValue("LZeq[4kHz]");
            cell = row.getCell(8);
            cell.setCellValue("LZeq[8kHz]");

            rowNumber++;


            int sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.Distortion, i, 0);
            for (int iSource =0; iSource < sc; iSource++) {

                SoundLevelResult result = project.GetSoundLevel(iSource, i, 0, SoundLevel.SoundLevelType.Distortion);
                // Results not flagged for calculations are skipped without taking a row, so the
                // rows written stay contiguous.
                if (result.UseForCalculations) {
                    row = sheet0.getRow(rowNumber);
                    cell = row.getCell(2);
                    // Values 0 to 6 go to columns 2 to 8, in the same order as the band labels
                    // above.
                    cell.setCellValue(formatDouble(result.GetVal(0)));
                    cell = row.getCell(3);
                    cell.setCellValue(formatDouble(result.GetVal(1)));
                    cell = row.getCell(4);
                    cell.setCellValue(formatDouble(result.GetVal(2)));
                    cell = row.getCell(5);
                    cell.setCellValue(formatDouble(result.GetVal(3)));
                    cell = row.getCell(6);
                    cell.setCellValue(formatDouble(result.GetVal(4)));
                    cell = row.getCell(7);
                    cell.setCellValue(formatDouble(result.GetVal(5)));
                    cell = row.getCell(8);
                    cell.setCellValue(formatDouble(result.GetVal(6)));
                    rowNumber++;
                }
            }
        }

        // One blank row separates the point blocks from the area label.
        rowNumber++;
        row = sheet0.getRow(rowNumber);
        cell = row.getCell(0);
        cell.setCellValue(Labels.StipaArea);
        rowNumber++;

        // The seven project averages fill columns 2 to 8 of the row after the label row. A null
        // entry in the Double array would fail when unboxed for formatDouble.
        Double[] vals =project.GetStiProjAVG();
        row = sheet0.getRow(rowNumber);
        cell = row.getCell(2);
        cell.setCellValue("LZeq[125Hz]");
        cell = row.getCell(3);
        cell.setCellValue("LZeq[250Hz]");
        cell = row.getCell(4);
        cell.setCellValue("LZeq[500Hz]");
        cell = row.getCell(5);
        cell.setCellValue("LZeq[1kHz]");
        cell = row.getCell(6);
        cell.setCellValue("LZeq[2kHz]");
        cell = row.getCell(7);
        cell.setCellValue("LZeq[4kHz]");
        cell = row.getCell(8);
        cell.setCellValue("LZeq[8kHz]");

        rowNumber++;
        row = sheet0.getRow(rowNumber);
        cell = row.getCell(2);
        cell.setCellValue(formatDouble(vals[0]));
        cell = row.getCell(3);
        cell.setCellValue(formatDouble(vals[1]));
        cell = row.getCell(4);
        cell.setCellValue(formatDouble(vals[2]));
        cell = row.getCell(5);
        cell.setCellValue(formatDouble(vals[3]));
        cell = row.getCell(6);
        cell.setCellValue(formatDouble(vals[4]));
        cell = row.getCell(7);
        cell.setCellValue(formatDouble(vals[5]));
        cell = row.getCell(8);
        cell.setCellValue(formatDouble(vals[6]));

        // Recalculates every formula so that the cached results saved in the file reflect the
        // cells just written.
        XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);

        // The file name comes from the cleaned task name and excelFormat, so a later report with
        // the same task name replaces this one.
        out = checkFileName(project.GetTaskName());
        out += excelFormat;
        File outFile = new File(mWorkingFolder, out);
        writeWorkbook(wb, outFile);
        // fShow true shares the file through the chooser; false opens it in a viewer.
        if (fShow)
            sendByNoMessage(mContext, outFile, project.GetTaskName(), project.ProjectDescriprtion());
        else
            show(outFile);

    }

    /**
     * Fills the STIPA report on sheet index 1. For each source, it writes the enabled points: each
     * point gets a name row, a calibration row, an optional ambient noise block, a column header
     * row and one row per used result. A ten-row summary follows for that source. The rows run on
     * from one counter, so adding a row anywhere shifts everything below it.
     */
    private void  fillFileStipa(AssManager manager, Project project, boolean fShow) throws Exception {

        HomeActivity mContext = manager.GetStartActivity();

        File tmpFile = new File(mWorkingFolder, tmp);
        FileInputStream fs = new FileInputStream(tmpFile);
        XSSFWorkbook wb = new XSSFWorkbook(fs);
        XSSFSheet sheet0 = wb.getSheetAt(1);

        XSSFRow row = sheet0.getRow(0);
        String date = project.GetDate();
        XSSFCell cell = row.getCell(0);
        cell.setCellValue(project.GetTaskName());
        cell = row.getCell(1);
        cell.setCellValue(manager.mBase().GetObject(project.GetGuid()).GetName());
        cell = row.getCell(2);
        cell.setCellValue(date);
        row = sheet0.getRow(1);
        cell = row.getCell(1);
        cell.setCellValue(project.ProjectDescriprtion());

        // Rows 0 and 1 hold the header. Each source first advances the counter, so the first
        // source name lands on row 4.
        int rowNumber = 3;

        int CntSource= project.GetStipaSourcePositionNumber();
        for (int iSource=0; iSource < CntSource; iSource++)
        {
            rowNumber++;
            row = sheet0.getRow(rowNumber);
            cell = row.getCell(0);
            cell.setCellValue(project.GetStipaSourceNameForUser(iSource));
            // Two increments leave one blank row between the source name and its first point.
            rowNumber ++;rowNumber ++;

            int pCnt = project.GetStipaPointsNumber(iSource);
            for (int i=0; i<pCnt; i++)
            {
                // A disabled point is skipped entirely and takes no rows.
                if (project.pStCombo().pStipa.get(iSource).pointsList.get(i).isEnable) {
                    row = sheet0.getRow(rowNumber);
                    cell = row.getCell(0);
                    cell.setCellValue(project.GetStipaPointNameForUser(i, iSource));
                    rowNumber++;

                    AmbientNoiseResult amres = project.pStCombo().pStipa.get(iSource).pointsList.get(i).ambientNoise;

                    // The calibration row has its label in column 2 and its value in column 4. The
                    // += 2 after it leaves a blank row.
                    double sourceCalibrationParam = project.pStCombo ().pStipa.get (iSource).pointsList.get (i).sourceCalibrationParam;
                    row = sheet0.getRow (rowNumber);
                    cell = row.getCell (2);
                    cell.setCellValue (Labels.SourceCalibrationParameter);
                    cell = row.getCell (4);
                     cell.setCellValue (formatDouble(sourceCalibrationParam));
                    rowNumber += 2;

                    // The ambient noise block takes two rows, labels and values, and appears only
                    // when the result exists and is enabled.
                    if (amres!=null && amres.enabled) {
                        row = sheet0.getRow(rowNumber);
                        cell = row.getCell(2);
                        cell.setCellValue(Labels.Distortion);

                        cell = row.getCell(5);
                        cell.setCellValue("LZeq[125Hz]");
                        cell = row.getCell(6);
                        cell.setCellValue("LZeq[250Hz]");
                        cell = row.getCell(7);
                        cell.setCellValue("LZeq[500Hz]");
                        cell = row.getCell(8);
                        cell.setCellValue("LZeq[1kHz]");
                        cell = row.getCell(9);
                        cell.setCellValue("LZeq[2kHz]");
                        cell = row.getCell(10);
                        cell.setCellValue("LZeq[4kHz]");
                        cell = row.getCell(11);
                        cell.setCellValue("LZeq[8kHz]");

                        rowNumber++;

                        row = sheet0.getRow(rowNumber);
                        cell = row.getCell(5);
                        cell.setCellValue(formatDouble(amres.Values[0]));
                        cell = row.getCell(6);
                        cell.setCellValue(formatDouble(amres.Values[1]));
                        cell = row.getCell(7);
                        cell.setCellValue(formatDouble(amres.Values[2]));
                        cell = row.getCell(8);
                        cell.setCellValue(formatDouble(amres.Values[3]));
                        cell = row.getCell(9);
                        cell.setCellValue(formatDouble(amres.Values[4]));
                        cell = row.getCell(10);
                        cell.setCellValue(formatDouble(amres.Values[5]));
                        cell = row.getCell(11);
                        cell.setCellValue(formatDouble(amres.Values[6]));

                        rowNumber++;
                    }


                    // Header row: STI, Cat., LAeq and LCeq in columns 1 to 4, bands in 5 to 11,
                    // m(f1) in 13 to 19 and m(f2) in 21 to 27. Columns 12 and 20 stay empty as
                    // separators.
                    row = sheet0.getRow(rowNumber);
                    cell = row.getCell(1);
                    cell.setCellValue("STI");
                    cell = row.getCell(2);
                    cell.setCellValue("Cat.");
                    cell = row.getCell(3);
                    cell.setCellValue("LAeq");
                    cell = row.getCell(4);
                    cell.setCellValue("LCeq");
                    cell = row.getCell(5);
                    cell.setCellValue("LZeq[125Hz]");
                    cell = row.getCell(6);
                    cell.setCellValue("LZeq[250Hz]");
                    cell = row.getCell(7);
                    cell.setCellValue("LZeq[500Hz]");
                    cell = row.getCell(8);
                    cell.setCellValue("LZeq[1kHz]");
                    cell = row.getCell(9);
                    cell.setCellValue("LZeq[2kHz]");
                    cell = row.getCell(10);
                    cell.setCellValue("LZeq[4kHz]");
                    cell = row.getCell(11);
                    cell.setCellValue("LZeq[8kHz]");

                    cell = row.getCell(13);
                    cell.setCellValue("m(f1)[125Hz]");
                    cell = row.getCell(14);
                    cell.setCellValue("m(f1)[250Hz]");
                    cell = row.getCell(15);
                    cell.setCellValue("m(f1)[500Hz]");
                    cell = row.getCell(16);
                    cell.setCellValue("m(f1)[1kHz]");
                    cell = row.getCell(17);
                    cell.setCellValue("m(f1)[2kHz]");
                    cell = row.getCell(18);
                    cell.setCellValue("m(f1)[4kHz]");
                    cell = row.getCell(19);
                    cell.setCellValue("m(f1)[8kHz]");

                    cell = row.getCell(21);
                    cell.setCellValue("m(f2)[125Hz]");
                    cell = row.getCell(22);
                    cell.setCellValue("m(f2)[250Hz]");
                    cell = row.getCell(23);
                    cell.setCellValue("m(f2)[500Hz]");
                    cell = row.getCell(24);
                    cell.setCellValue("m(f2)[1kHz]");
                    cell = row.getCell(25);
                    cell.setCellValue("m(f2)[2kHz]");
                    cell = row.getCell(26);
                    cell.setCellValue("m(f2)[4kHz]");
                    cell = row.getCell(27);
                    cell.setCellValue("m(f2)[8kHz]");


                    rowNumber++;

                    int size = project.GetSoundLevelSize(SoundLevel.SoundLevelType.Stipa, i, iSource);

                    for (int iR = 0; iR < size; iR++) {

                        SoundLevelResult result = project.GetSoundLevel(iR, i, iSource, SoundLevel.SoundLevelType.Stipa);
                        // Results not used for calculations take no row, just as on the distortion
                        // sheet.
                        if (!result.UseForCalculations) continue;

                        row = sheet0.getRow(rowNumber);
                        cell = row.getCell(1);

                        // STIPA results must be StiResult instances; any other SoundLevelResult
                        // here throws ClassCastException and ends the report.
                        StiResult r = (StiResult) result;
                        cell.setCellValue(formatDouble(r.STI));

                        cell = row.getCell(2);
                        cell.setCellValue(r.CategorySti());

                        cell = row.getCell(3);
                        cell.setCellValue(formatDouble(r.LAeq));

                        cell = row.getCell(4);
                        cell.setCellValue(formatDouble(r.LCeq));

                        cell = row.getCell(5);
                        cell.setCellValue(formatDouble(r.tLZeq[0]));
                        cell = row.getCell(6);
                        cell.setCellValue(formatDouble(r.tLZeq[1]));
                        cell = row.getCell(7);
                        cell.setCellValue(formatDouble(r.tLZeq[2]));

                        cell = row.getCell(8);
                        cell.setCellValue(formatDouble(r.tLZeq[3]));

                        cell = row.getCell(9);
                        cell.setCellValue(formatDouble(r.tLZeq[4]));

                        cell = row.getCell(10);
                        cell.setCellValue(formatDouble(r.tLZeq[5]));

                        cell = row.getCell(11);
                        cell.setCellValue(formatDouble(r.tLZeq[6]));


                        cell = row.getCell(13);
                        cell.setCellValue(formatDouble(r.tMf1[0]));
                        cell = row.getCell(14);
                        cell.setCellValue(formatDouble(r.tMf1[1]));
                        cell = row.getCell(15);
                        cell.setCellValue(formatDouble(r.tMf1[2]));
                        cell = row.getCell(16);
                        cell.setCellValue(formatDouble(r.tMf1[3]));
                        cell = row.getCell(17);
                        cell.setCellValue(formatDouble(r.tMf1[4]));
                        cell = row.getCell(18);
                        cell.setCellValue(formatDouble(r.tMf1[5]));
                        cell = row.getCell(19);
                        cell.setCellValue(formatDouble(r.tMf1[6]));


                        cell = row.getCell(21);
                        cell.setCellValue(formatDouble(r.tMf2[0]));
                        cell = row.getCell(22);
                        cell.setCellValue(formatDouble(r.tMf2[1]));
                        cell = row.getCell(23);
                        cell.setCellValue(formatDouble(r.tMf2[2]));
                        cell = row.getCell(24);
                        cell.setCellValue(formatDouble(r.tMf2[3]));
                        cell = row.getCell(25);
                        cell.setCellValue(formatDouble(r.tMf2[4]));
                        cell = row.getCell(26);
                        cell.setCellValue(formatDouble(r.tMf2[5]));
                        cell = row.getCell(27);
                        cell.setCellValue(formatDouble(r.tMf2[6]));
                        rowNumber++;
                    }
                }
            }
            // A blank row, then an area label with the 1-based source number, for example "[1]"
            // for the first source.
            rowNumber++;
            row = sheet0.getRow(rowNumber);
            cell = row.getCell(0);
            cell.setCellValue(Labels.StipaArea +"["+ (iSource+1)+"]");
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SSTI);
            // The STI text follows the device's decimal-separator setting from
            // pointIsDecimalSeparator, so it may contain a comma.
            String sti = project.GetSTIResult(Labels.SSTI,  false, iSource, mContext.pointIsDecimalSeparator());
            cell = row.getCell(2);
            cell.setCellValue(sti);
            cell = row.getCell(3);
            // The comma is swapped for a dot before parsing, so "0,62" reads as 0.62. Text that is
            // not a number makes Double.valueOf throw, and the report stops in FillFile's catch.
            cell.setCellValue(StiResult.Category(Double.valueOf(sti.replace(",", "."))));
            rowNumber++;

            // Each following row pairs a label in column 1 with the matching text result for this
            // source in column 2, one row per statistic.
            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SCIS);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SCIS,  false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SDeviation);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SDeviation, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SSTI + "-" + Labels.SDeviation);
            cell = row.getCell(2);
            // The label is built from two labels joined by "-", while the value is fetched with
            // the combined key SSTI_Deviation.
            cell.setCellValue(project.GetSTIResult(Labels.SSTI_Deviation, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SSTImin);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SSTImin,  false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.DEL);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.DEL, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SLAeq);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SLAeq, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SLCeq);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SLCeq, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SPoints);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SPoints, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;

            row = sheet0.getRow(rowNumber);
            cell = row.getCell(1);
            cell.setCellValue(Labels.SToleranceLimits);
            cell = row.getCell(2);
            cell.setCellValue(project.GetSTIResult(Labels.SToleranceLimits, false, iSource, mContext.pointIsDecimalSeparator()));
            rowNumber++;
        }

        XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);

        out = checkFileName(project.GetTaskName());
        out += excelFormat;
        File outFile = new File(mWorkingFolder, out);
        writeWorkbook(wb, outFile);
        if (fShow)
            sendByNoMessage(mContext, outFile, project.GetTaskName(), project.ProjectDescriprtion());
        else
            show(outFile);

    }

    /**
     * Fills the ImpRub sheet, using only the first impRubSize bands. The input rows are written
     * from row 26 on. The Lmax result row is written last from the band objects, and then the
     * header. Input cells are written only when checkAllData is on, but the band objects are
     * loaded either way.
     */
    private void  fillFileImptRub(AssManager manager, Project project, boolean fShow) throws Exception {

        HomeActivity mContext = manager.GetStartActivity();

        File tmpFile = new File(mWorkingFolder, tmp);
        FileInputStream fs = new FileInputStream(tmpFile);
        XSSFWorkbook wb  = new XSSFWorkbook(fs);

        // useR comes from the activity's parameters here, not from the value the constructor
        // received.
        boolean useR = mContext.myParameters.useR;

        fillLabels(project, useR, wb);


        XSSFSheet sh = wb.getSheetAt(1);
        XSSFRow row;
        XSSFCell cell;

        double Volume = project.GetReceivingVolume();
        double Area = project.GetPartition() != null ? project.GetPartition().GetArea() : 0;
        SoundTransLoss[] sl = new SoundTransLoss[21];

        SoundLevelResult slResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
        // Row 10 holds the average reverberation time, starting at column 3 for band 0.
        row = sh.getRow(10);
        for (int f=0; f< impRubSize; f++)
        {
            sl[f] = new SoundTransLoss(project.GetSourcePositionNumber(), mType, mNorm);
            sl[f].Volume = Volume;
            sl[f].Area = Area;
            // The correction is fixed at 0 on this path.
            sl[f].Correction  = 0;
            double v = slResult.GetVal(f);
            sl[f].RT = v;
            if (mContext.myParameters.checkAllData) {
                cell = row.getCell(3 + f);
                cell.setCellValue(formatDouble(v));
            }
        }


        int rowNumber = 26;

        for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {

            // Each receiving result gets a row labelled with 1-based numbers, for example
            // "L2_p1_ID2" for the second result at the first position.
            int sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.Receiving, pos, 0);

            for (int iSource =0; iSource < sc; iSource++) {

                SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.Receiving);
                row = sh.getRow(rowNumber);
                rowNumber ++;
                cell = row.getCell(0);
                cell.setCellValue("L2_p" + (pos+1) + "_ID" + (iSource + 1));

                for (int f=0; f< impRubSize; f++) {

                    double v = result.GetVal(f);
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                    }
                }
             }

            // The average row and the LReceiv values exist only for positions that have results. A
            // position with none leaves its LReceiv slots at their defaults.
            if (sc > 0) {


                SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);

                row = sh.getRow(rowNumber);
                rowNumber ++;

                cell = row.getCell(0);
                cell.setCellValue("L2_p" + (pos+1) + "_AVG");

                for (int f=0; f< impRubSize; f++) {
                    double v = result.GetVal(f);
                    sl[f].LReceiv[pos] = v;
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                    }
                }
            }

            // The average of the maxima fills LReceivMax, which Lmax reads along with LReceiv.
            if (sc > 0) {


                SoundLevelResult result = project.GetSoundLevelMaxAVG(SoundLevel.SoundLevelType.Receiving, pos);

                row = sh.getRow(rowNumber);
                rowNumber ++;

                cell = row.getCell(0);
                cell.setCellValue("L2_p" + (pos+1) + "_Max_AVG");

                for (int f=0; f< impRubSize; f++) {
                    double v = result.GetVal(f);
                    sl[f].LReceivMax[pos] = v;
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                    }
                }
            }
        }

        // Contribution rows are written only for positions whose CalculateContributionResult
        // succeeds. A position with a missing band writes none of its IS, AS or AR rows.
        for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {

            SoundLevelResult result_cont = new SoundLevelResult();
            if (CalculateContributionResult(project, pos, result_cont)) {

                for (int f = 0; f < impRubSize; f++) {
                    double v = result_cont.GetVal(f);
                    sl[f].Contribution[pos] = v;
                }

                int sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionImpactSource, pos, 0);
                for (int iSource =0; iSource < sc; iSource++) {
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("IS_p" + (pos+1) + "_ID" + (iSource + 1));
                    SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionImpactSource);
                    for (int f=0; f< impRubSize; f++) {
                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                if (sc > 0) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionImpactSource, pos, 0);
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("IS_p" + (pos+1) + "_AVG");
                    for (int f=0; f< impRubSize; f++) {
                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionAirbornSource, pos, 0);
                for (int iSource = 0; iSource < sc; iSource++) {
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("AS_p" + (pos + 1) + "_ID" + (iSource + 1));

                    SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionAirbornSource);
                    for (int f = 0; f < impRubSize; f++) {
                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                if (sc > 0) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornSource, pos, 0);
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("AS_p" + (pos + 1) + "_AVG");
                    for (int f = 0; f < impRubSize; f++) {
                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionAirbornReceiving, pos, 0);
                for (int iSource =0; iSource < sc; iSource++) {
                    row = sh.getRow(rowNumber);
                    rowNumber ++;

                    cell = row.getCell(0);
                    cell.setCellValue("AR_p" + (pos + 1) + "_ID" + (iSource + 1));

                    SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionAirbornReceiving);

                for (int f=0; f< impRubSize; f++) {
                        double v  = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                if (sc > 0) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornReceiving, pos, 0);
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("AR_p" + (pos + 1) + "_AVG");
                    for (int f = 0; f < impRubSize; f++) {
                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
            }
        }

        // Reverberation rows are written for each stored result, followed by an average row even
        // when there are none.
        int sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
        for (int iSource =0; iSource < sc; iSource++) {

            SoundLevelResult result = project.GetSoundLevel(iSource, 0, 0, SoundLevel.SoundLevelType.ReverberationTime);
            row = sh.getRow(rowNumber);
            rowNumber ++;
            cell = row.getCell(0);
            cell.setCellValue("RT_ID" + (iSource + 1));

            for (int f=0; f< impRubSize; f++) {
                double v  = result.GetVal(f);
                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }
         }

        SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
        row = sh.getRow(rowNumber);
        rowNumber ++;

        cell = row.getCell(0);
        cell.setCellValue("RT_AVG");

        for (int f=0; f< impRubSize; f++) {
            double v = result.GetVal(f);
            if (mContext.myParameters.checkAllData) {
                cell = row.getCell(3 + f);
                cell.setCellValue(formatDouble(v));
            }
        }

        sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.Background, 0, 0);
        for (int iSource =0; iSource < sc; iSource++) {

            result = project.GetSoundLevel(iSource, 0, 0, SoundLevel.SoundLevelType.Background);
            row = sh.getRow(rowNumber);
            rowNumber ++;
            cell = row.getCell(0);
            cell.setCellValue("BG_ID" + (iSource + 1));

            for (int f=0; f< impRubSize; f++) {
                double v = result.GetVal(f);
                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }
        }

        // This average is the background that Lmax uses, so it must be set before the loop below.
        result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
        row = sh.getRow(rowNumber);
        rowNumber ++;

        cell = row.getCell(0);
        cell.setCellValue("BG_AVG");

        for (int f=0; f< impRubSize; f++) {
            double v  = result.GetVal(f);
            sl[f].Background = v;

            if (mContext.myParameters.checkAllData) {
                cell = row.getCell(3 + f);
                cell.setCellValue(formatDouble(v));
            }
        }

        // Lmax is written even when checkAllData is off.
        row = sh.getRow(14);
        // Lmax is read from the band objects after every input has been assigned.
        for (int f= 0; f < impRubSize; f++)
        {

            double v = sl[f].Lmax();

            cell = row.getCell(3 + f);
            cell.setCellValue(formatDouble(v));
        }


        // The partition is dereferenced without a null check here. A project without one throws at
        // this point, after the data rows are already filled.
        row = sh.getRow(0);
        cell = row.getCell(2);
        cell.setCellValue(formatDouble(project.GetPartition().GetArea()));
        row = sh.getRow(1);
        cell = row.getCell(2);
        cell.setCellValue(formatDouble(project.GetPartition().GetReceiving().GetVolume()));


        // Row 0, column 11 holds the task name and column 13 the object name. Row 1 holds the
        // receiving room name, and row 3 the partition description.
        row = sh.getRow(0);
        cell = row.getCell(11);
        cell.setCellValue(project.GetTaskName());
        cell = row.getCell(13);
        cell.setCellValue(manager.mBase().GetObject(project.GetGuid()).GetName());
        row = sh.getRow(1);
        cell = row.getCell(11);
        cell.setCellValue(project.GetPartition().GetReceiving().GetName());

        row = sh.getRow(3);
        cell = row.getCell(11);
        cell.setCellValue(project.GetPartition().GetDescription());
        row = sh.getRow(5);//DateExecution
        cell = row.getCell(2);

        String date = project.GetDate();
        cell.setCellValue(date);
        row = sh.getRow(6);
        cell = row.getCell(2);
        cell.setCellValue(project.ProjectDescriprtion());


        // Formulas are recalculated before saving so that the cached values match the written
        // cells.
        XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
        out = checkFileName(project.GetTaskName());
        out += excelFormat;
        File outFile = new File(mWorkingFolder, out);
        writeWorkbook(wb, outFile);


        if (fShow)
            sendByNoMessage(mContext, outFile, project.GetTaskName(), project.ProjectDescriprtion());
        else
            show(outFile);

    }

    /** Writes the workbook to outFile; the stream is closed also when the write fails. */
    private static void writeWorkbook(XSSFWorkbook wb, File outFile) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(outFile);
        try {
            wb.write(fileOut);
        } finally {
            // Closing happens whether or not write succeeded. An IOException from write still
            // reaches the caller, while a failing close is only printed.
            try {
                fileOut.flush();
                fileOut.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes translated label texts into sheet index 2. Column 0 gets the template lines and the
     * task, object, name and note captions, and column 2 gets the plot captions. The first branch
     * matching type, useR and norm writes and returns. With no match nothing changes, and
     * exceptions are printed so the report still goes on.
     */
    private void fillLabels(Project project, boolean useR, XSSFWorkbook wb) {
        try {

            XSSFSheet sheet = wb.getSheetAt(2);

            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0)) {

                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_Rw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_Rw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO16283_Rw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_ISO16283_Rw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO16283_Rw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }


            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_DnTw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_DnTw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO16283_DnTw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_ISO16283_DnTw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO16283_DnTw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            // The norm test is bracketed, so both ISO140 and ISO140UK match only together with STL
            // and !useR.
            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName())==0 || project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO140_DnTw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO140_DnTw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO140_DnTw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_ISO140_DnTw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO140_DnTw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_GBT19889_DnTw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_GBT19889_DnTw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_GBT19889_DnTw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_GBT19889_DnTw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_GBT19889_DnTw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName())==0 || project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO140_Rw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO140_Rw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO140_Rw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_ISO140_Rw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO140_Rw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.STL.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_GBT19889_Rw);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_GBT19889_Rw);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_GBT19889_Rw);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate11_GBT19889_Rw);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(16).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(17).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(18).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(20).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_GBT19889_Rw);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }


            // Impact branches leave out Tmplate6, so Tmplate7 moves up to row 6 and the captions
            // use rows 16 to 19.
            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName())==0 || project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO140_Ln);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO140_Ln);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);

                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO140_Ln);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);


                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO140_Ln);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_GBT19889_Ln);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_GBT19889_Ln);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_GBT19889_Ln);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_GBT19889_Ln);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName())==0 || project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO140_LnT);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO140_LnT);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO140_LnT);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);


                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO140_LnT);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_GBT19889_LnT);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_GBT19889_LnT);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_GBT19889_LnT);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_GBT19889_LnT);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(!useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_LnT);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_LnT);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO16283_LnT);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO16283_LnT);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }


            if ((project.GetTypeFullName().compareTo(Project.TaskType.Imp.GetFullName()) == 0) &&(useR) && (project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0)) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_Ln);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_Ln);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO16283_Ln);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO16283_Ln);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);
                return;
            }

            // Fac branches leave out Tmplate8 instead and ignore useR. Their captions also sit in
            // rows 16 to 19.
            if ((project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) &&(project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0) ) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_R45);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_R45);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO16283_R45);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO16283_R45);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO16283_R45);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) &&(project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName())==0 || project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName())==0) ) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO140_R45);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO140_R45);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_ISO140_R45);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);

                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_ISO140_R45);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_ISO140_R45);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            if ((project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName()) == 0) &&(project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName())==0) ) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_GBT19889_R45);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_GBT19889_R45);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate6_GBT19889_R45);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate11_GBT19889_R45);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(15).getCell(0).setCellValue(Labels.Tmplate16);

                sheet.getRow(16).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(17).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(19).getCell(0).setCellValue(Labels.Note);

                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);
                sheet.getRow(2).getCell(2).setCellValue(Labels.Plot2);
                sheet.getRow(3).getCell(2).setCellValue(Labels.Plot3_GBT19889_R45);
                sheet.getRow(4).getCell(2).setCellValue(Labels.Plot4);

                return;
            }

            // ImpRub is labelled only for the ISO16283 norm. Under other norms no branch matches
            // and the sheet keeps the template's own labels.
            if ((project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0) &&(project.GetNormFullName().compareTo(Project.Norm.ISO16283.GetFullName())==0) ) {
                sheet.getRow(1).getCell(0).setCellValue(Labels.Tmplate1_ISO16283_LiFmax);
                sheet.getRow(2).getCell(0).setCellValue(Labels.Tmplate2_ISO16283_LiFmax);
                sheet.getRow(3).getCell(0).setCellValue(Labels.Tmplate3);
                sheet.getRow(4).getCell(0).setCellValue(Labels.Tmplate4);
                sheet.getRow(5).getCell(0).setCellValue(Labels.Tmplate5);
                sheet.getRow(6).getCell(0).setCellValue(Labels.Tmplate7);
                sheet.getRow(7).getCell(0).setCellValue(Labels.Tmplate8);
                sheet.getRow(8).getCell(0).setCellValue(Labels.Tmplate9);
                sheet.getRow(9).getCell(0).setCellValue(Labels.Tmplate10);
                sheet.getRow(10).getCell(0).setCellValue(Labels.Tmplate12);
                sheet.getRow(11).getCell(0).setCellValue(Labels.Tmplate13);
                sheet.getRow(12).getCell(0).setCellValue(Labels.Tmplate14);
                sheet.getRow(13).getCell(0).setCellValue(Labels.Tmplate15);
                sheet.getRow(14).getCell(0).setCellValue(Labels.Tmplate16);

                // ImpRub drops both Tmplate6 and Tmplate11, so the captions move up to rows 15 to
                // 18.
                sheet.getRow(15).getCell(0).setCellValue(Labels.Task + ":");

                sheet.getRow(16).getCell(0).setCellValue(Labels.Object);
                sheet.getRow(17).getCell(0).setCellValue(Labels.Name);
                sheet.getRow(18).getCell(0).setCellValue(Labels.Note);

                // Only the first plot caption is set for ImpRub.
                sheet.getRow(1).getCell(2).setCellValue(Labels.Plot1);

                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a flat list of strings into sheet index 1, one row at a time with columnsCount cells
     * each, then saves and opens the file. Setting mType to STIPA before CreateNewTmpFile makes
     * the stipa template the source, and mType stays STIPA for later calls on this instance.
     */
    public void FillTable(AssManager manager, Project project, ArrayList<String> lines, int columnsCount)
    {
        try {

            HomeActivity mContext = manager.GetStartActivity();
            mType = Project.TaskType.STIPA;

            // The tmp copy must exist before it is opened below.
            CreateNewTmpFile(mContext.myParameters.useR);
            // These are process-wide system properties, set before the workbook is parsed. They
            // stay in effect for every later workbook in the process.
            System.setProperty("javax.xml.namespace", "org.apache.poi.javax.xml.namespace");
            System.setProperty("javax.xml.stream", "org.apache.poi.javax.xml.stream");
            System.setProperty("javax.xml.XMLConstants", "org.apache.poi.javax.xml.XMLConstants");
            System.setProperty("java.awt.Color", "org.apache.poi.java.awt.Color");

            File tmpFile = new File(mWorkingFolder, tmp);
            FileInputStream fs = new FileInputStream(tmpFile);
            XSSFWorkbook wb = new XSSFWorkbook(fs);
            XSSFSheet sh = wb.getSheetAt(1);

            try {
                int pos = 0, ii = 0;
                // Strings are consumed columnsCount at a time. Example: columnsCount 3 and 6
                // strings fill rows 0 and 1. With 7 strings, row 2 reads past the end of the list.
                // The resulting exception lands in the inner catch, a message is shown, and the
                // rows already filled are still saved.
                while (pos < lines.size()) {
                    XSSFRow xrow = sh.getRow(ii++);

                    for (int i = 0; i < columnsCount; i++) {
                        String sval = lines.get(pos++);
                        // An empty string leaves the template's cell as it was.
                        if (sval.length() > 0){
                            XSSFCell xcell = xrow.getCell(i);
                            xcell.setCellValue(sval);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                manager.ShowMessage(ex.getMessage());
            }

            XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);

            out = checkFileName(project.GetTaskName());
            out += excelFormat;
            File outFile = new File(mWorkingFolder, out);
            writeWorkbook(wb, outFile);
            // This path always opens the file and never shares it.
            show(outFile);

        }
        catch (Exception ex)
        {
            manager.ShowMessage(ex.getMessage());
        }
    }

    /**
     * Main report entry point. It prepares tmp and sets the XML system properties, stores the
     * report type on the project and saves it, then dispatches by project kind. The airborne and
     * impact sheet is filled inline below. Any exception shows its message through the manager,
     * and no file is written or shown.
     */
    public void FillFile(AssManager manager, Project project, boolean fShow)
    {
        FileOutputStream fileOut = null;
        try {

            HomeActivity mContext = manager.GetStartActivity();
            CreateNewTmpFile(mContext.myParameters.useR);
            System.setProperty("javax.xml.namespace", "org.apache.poi.javax.xml.namespace");
            System.setProperty("javax.xml.stream", "org.apache.poi.javax.xml.stream");
            System.setProperty("javax.xml.XMLConstants", "org.apache.poi.javax.xml.XMLConstants");
            System.setProperty("java.awt.Color", "org.apache.poi.java.awt.Color");


            // These name the Aalto StAX factory classes for the factory keys under the
            // org.apache.poi.javax.xml.stream prefix, and, like the others, they hold for the
            // whole process.
            System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
            System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
            System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");



            // The report type is saved with the project before any sheet work, so it is stored
            // even if filling fails later.
            project.pReportType = GetTemplateType(mNorm, mType, mContext.myParameters.useR);
            manager.mBase().SaveProjectData(project);

            // ImpRub is checked first, then IsStipaProj(false), then IsStipaProj(true). A project
            // meeting more than one test goes to the first match.
            if (project.GetTypeFullName().compareTo(Project.TaskType.ImpRub.GetFullName()) == 0){
                fillFileImptRub(manager, project, fShow);
                return;
            }

            if ( project.IsStipaProj(false)) {
                fillFileStipa(manager, project, fShow);
                return;
            }

            if ( project.IsStipaProj(true)){
                fillFileDistortion(manager, project, fShow);
                return;
            }


            File tmpFile = new File(mWorkingFolder, tmp);

            FileInputStream fs = new FileInputStream(tmpFile);
            XSSFWorkbook wb = new XSSFWorkbook(fs);
            XSSFSheet sh = wb.getSheetAt(1);

            // Labels go to sheet index 2 before the data sheet is filled. Label failures are
            // swallowed inside fillLabels.
            fillLabels(project, mContext.myParameters.useR, wb);

            double Volume = project.GetReceivingVolume();
            double Area = project.GetPartition()!= null?  project.GetPartition().GetArea() : 0;
            SoundTransLoss[] sl = new SoundTransLoss[21];
            // As in the calculation methods, Fac gets -1.5 and other types 0, so the sheet and
            // CalculateResult use the same setup.
            double Correction = project.GetTypeFullName().compareTo(Project.TaskType.Fac.GetFullName())==0? - 1.5 : 0;

            SoundLevelResult slResult = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            // Row 10 holds the average reverberation time per band, starting at column 3.
            XSSFRow row = sh.getRow(10);
            for (int f=0; f< 21; f++)
            {
                sl[f] = new SoundTransLoss(project.GetSourcePositionNumber(), mType, mNorm);
                sl[f].Volume = Volume;
                sl[f].Area = Area;
                sl[f].Correction  = Correction;
                double v = slResult.GetVal(f);
                sl[f].RT = v;
                if (mContext.myParameters.checkAllData) {
                    XSSFCell cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            // Data rows start at row 26 and use one running counter. The summary rows after them
            // depend on where this counter ends.
            int rowNumber = 26;
            XSSFCell cell;

            // One blue-font style is created for the workbook and shared by every flagged cell, so
            // the file gains a single extra style however many cells are marked.
            XSSFCellStyle editableCellStyle = wb.createCellStyle();
            Font fontKi = wb.createFont();
            short cFont = IndexedColors.BLUE.getIndex();
            fontKi.setColor(cFont);
            editableCellStyle.setFont(fontKi);


            // Impact projects have no airborne source rows, so this block and its LSource values
            // are skipped for them.
            if (!project.IsImpact())
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {

                    int sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.Source, pos, 0);
                    for (int iSource =0; iSource < sc; iSource++) {
                        SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.Source);
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("L1_p" + (pos+1) + "_ID" + (iSource + 1));
                        for (int f=0; f< 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                                // Any band whose status is not Normal is shown in the blue style.
                                if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                                    cell.setCellStyle(editableCellStyle);
                            }

                        }

                        // Column 24 gets the result's file name and column 25 its formatted unit
                        // number.
                        cell = row.getCell(24);
                        cell.setCellValue(result.GetFileName());
                        cell = row.getCell(25);
                        cell.setCellValue(result.GetUnitNumberFormated());


                    }

                    // The per-position average row is written only when the position has results.
                    // A position with none leaves LSource untouched here.
                    if (sc > 0) {
                        SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("L1_p" + (pos+1) + "_AVG");
                        for (int f=0; f< 21; f++) {
                            double v = result.GetVal(f);
                            sl[f].LSource[pos] = v;
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                            }
                        }
                    }
                }





            for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {

                int sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.Receiving, pos, 0);
                for (int iSource =0; iSource < sc; iSource++) {
                    SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.Receiving);

                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("L2_p" + (pos+1) + "_ID" + (iSource + 1));
                    for (int f=0; f< 21; f++) {

                        double v = result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                            if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                                cell.setCellStyle(editableCellStyle);
                        }
                    }

                    cell = row.getCell(24);
                    cell.setCellValue(result.GetFileName());
                    cell = row.getCell(25);
                    cell.setCellValue(result.GetUnitNumberFormated());
                }

                if (sc > 0) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("L2_p" + (pos+1) + "_AVG");
                    for (int f=0; f< 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }

                // D_p is the level difference for one position, source average minus receiving
                // average per band. Example: 85 − 45 = 40.
                if (!project.IsImpact()) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                    SoundLevelResult sourceRes = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                    row = sh.getRow(rowNumber);
                    rowNumber ++;
                    cell = row.getCell(0);
                    cell.setCellValue("D_p" + (pos+1));
                    for (int f=0; f< 21; f++) {
                        double v = sourceRes.GetVal(f) - result.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }

            }

            // Contribution rows and values appear only for positions whose
            // CalculateContributionResult succeeds, mirroring setContribution.
            for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {

                SoundLevelResult result_cont = new SoundLevelResult();
                if (CalculateContributionResult(project, pos, result_cont)) {

                    for (int f = 0; f < 21; f++) {
                        double v = result_cont.GetVal(f);
                        sl[f].Contribution[pos] = v;
                    }

                    int sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionImpactSource, pos, 0);
                    for (int iSource =0; iSource < sc; iSource++) {
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("IS_p" + (pos+1) + "_ID" + (iSource + 1));
                        SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionImpactSource);
                        for (int f=0; f< 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                                if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                                    cell.setCellStyle(editableCellStyle);
                            }
                        }
                        cell = row.getCell(24);
                        cell.setCellValue(result.GetFileName());
                        cell = row.getCell(25);
                        cell.setCellValue(result.GetUnitNumberFormated());
                    }
                    if (sc > 0) {
                        SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionImpactSource, pos, 0);
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("IS_p" + (pos+1) + "_AVG");
                        for (int f=0; f< 21; f++) {
                            double v = result.GetVal(f);
                            // The impact-source average is stored into LSource here. The
                            // norm-dependent block after this loop assigns LSource again for every
                            // position.
                            sl[f].LSource[pos] = v;
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                            }
                        }
                    }
                    sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionAirbornSource, pos, 0);
                    for (int iSource = 0; iSource < sc; iSource++) {
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("AS_p" + (pos + 1) + "_ID" + (iSource + 1));
                        SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionAirbornSource);
                        for (int f = 0; f < 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                                if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                                    cell.setCellStyle(editableCellStyle);
                            }
                        }
                        cell = row.getCell(24);
                        cell.setCellValue(result.GetFileName());
                        cell = row.getCell(25);
                        cell.setCellValue(result.GetUnitNumberFormated());
                    }
                    if (sc > 0) {

                        SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornSource, pos, 0);
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("AS_p" + (pos + 1) + "_AVG");
                        for (int f = 0; f < 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                            }
                        }
                    }
                    sc = project.GetSoundLevelSize(SoundLevel.SoundLevelType.ContributionAirbornReceiving, pos, 0);
                    for (int iSource =0; iSource < sc; iSource++) {

                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("AR_p" + (pos + 1) + "_ID" + (iSource + 1));
                        SoundLevelResult result = project.GetSoundLevel(iSource, pos, 0, SoundLevel.SoundLevelType.ContributionAirbornReceiving);
                        for (int f = 0; f < 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                                if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                                    cell.setCellStyle(editableCellStyle);
                            }
                        }
                        cell = row.getCell(24);
                        cell.setCellValue(result.GetFileName());
                        cell = row.getCell(25);
                        cell.setCellValue(result.GetUnitNumberFormated());
                    }
                    if (sc > 0) {

                        SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ContributionAirbornReceiving, pos, 0);
                        row = sh.getRow(rowNumber);
                        rowNumber ++;
                        cell = row.getCell(0);
                        cell.setCellValue("AR_p" + (pos + 1) + "_AVG");
                        for (int f = 0; f < 21; f++) {
                            double v = result.GetVal(f);
                            if (mContext.myParameters.checkAllData) {
                                cell = row.getCell(3 + f);
                                cell.setCellValue(formatDouble(v));
                            }
                        }
                    }
                }
            }

            // This is the final assignment of LSource, using the same norm rule as
            // CalculateRTable: one all-position average for ISO140 and GBT19889, per-position
            // averages otherwise.
            if (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0) {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Source);
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            } else {
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LSource[pos] = v;
                    }
                }
            }

            // LReceiv is assigned again in the same way, so the R, D and A values below use these
            // levels.
            if (project.GetNormFullName().compareTo(Project.Norm.ISO140.GetFullName()) == 0 || project.GetNormFullName().compareTo(Project.Norm.GBT19889.GetFullName()) == 0) {
                SoundLevelResult result = project.GetSoundLevelAVGAllPosition(SoundLevel.SoundLevelType.Receiving);
                for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            } else {
                for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                    SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                    for (int f = 0; f < 21; f++) {
                        double v = result.GetVal(f);
                        sl[f].LReceiv[pos] = v;
                    }
                }
            }

            // The reverberation rows use the blue style for any status other than Normal or RT30.
            // RT30 counts as unflagged.
            int sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            for (int iSource =0; iSource < sc; iSource++) {

                SoundLevelResult result = project.GetSoundLevel(iSource, 0, 0, SoundLevel.SoundLevelType.ReverberationTime);
                row = sh.getRow(rowNumber);
                rowNumber ++;
                cell = row.getCell(0);
                cell.setCellValue("RT_ID" + (iSource + 1));
                for (int f=0; f< 21; f++) {
                    double v = result.GetVal(f);
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                        SoundLevel.ResultStatus resultStatus = result.GetStatus(f);
                        if (resultStatus != SoundLevel.ResultStatus.RT30) {
                            if (resultStatus != SoundLevel.ResultStatus.Normal)
                                cell.setCellStyle(editableCellStyle);
                        }
                    }
                }
                cell = row.getCell(24);
                cell.setCellValue(result.GetFileName());
                cell = row.getCell(25);
                cell.setCellValue(result.GetUnitNumberFormated());
             }

            // This average is the same data that set each band's RT at the start, written here as
            // its own row.
            SoundLevelResult result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.ReverberationTime, 0, 0);
            row = sh.getRow(rowNumber);
            rowNumber ++;

            cell = row.getCell(0);
            cell.setCellValue("RT_AVG");

            for (int f=0; f< 21; f++) {
                double v = result.GetVal(f);
                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            sc =   project.GetSoundLevelSize(SoundLevel.SoundLevelType.Background, 0, 0);
            for (int iSource =0; iSource < sc; iSource++) {

                result = project.GetSoundLevel(iSource, 0, 0, SoundLevel.SoundLevelType.Background);
                row = sh.getRow(rowNumber);
                rowNumber ++;
                cell = row.getCell(0);
                cell.setCellValue("BG_ID" + (iSource + 1));
                for (int f=0; f< 21; f++) {

                    double v = result.GetVal(f);
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                        if (result.GetStatus(f) != SoundLevel.ResultStatus.Normal)
                            cell.setCellStyle(editableCellStyle);
                    }
                }
                cell = row.getCell(24);
                cell.setCellValue(result.GetFileName());
                cell = row.getCell(25);
                cell.setCellValue(result.GetUnitNumberFormated());


            }

            result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
            row = sh.getRow(rowNumber);
            rowNumber ++;

            cell = row.getCell(0);
            cell.setCellValue("BG_AVG");

            for (int f=0; f< 21; f++) {
                double v  = result.GetVal(f);

                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            // Row 11 receives the A values. ACalculation runs right after the band's background is
            // set, since it depends on that value.
            result = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Background, 0, 0);
            row = sh.getRow(11);
            for (int f= 0; f < 21; f++)
            {
                sl[f].Background = result.GetVal(f);
                double v = sl[f].ACalculation();

                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            // Row 16 repeats the background average per band.
            row = sh.getRow(16);
            for (int f= 0; f < 21; f++)
            {
                double v = result.GetVal(f);

                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            // A "*" goes under each band where receiving minus background is below 6 dB. Example:
            // 40 and 35 give 5, which is marked. 41 and 35 give 6, which is cleared. Every
            // position writes the same row 17: the first clears or marks, the others only mark.
            row = sh.getRow(17);
            for (int pos= 0; pos < project.GetSourcePositionNumber(); pos++)
            {
                for (int f= 0; f < 21; f++)
                {
                    if (sl[f].LReceiv[pos] - sl[f].Background < 6)
                        row.getCell(3 + f).setCellValue("*");
                    else if (pos == 0)
                        row.getCell(3 + f).setCellValue("");
                }
            }


            // Row 14 holds the main result: R when useR is on, D otherwise.
            if (mContext.myParameters.useR)
            {
                row = sh.getRow(14);
                for (int f= 0; f < 21; f++)
                {
                    double v = sl[f].RCalculation();
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }
            else
            {
                row = sh.getRow(14);
                for (int f= 0; f < 21; f++)
                {
                    double v = sl[f].DCalculation();
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            // CurrentRow starts at the first free row after BG_AVG and is advanced before each
            // write, so one blank row separates the summary block.
            int CurrentRow = rowNumber + 0;
            // These overloads without a position argument give overall averages, used for L1_AVG,
            // L2_AVG and the non-UK D row.
            SoundLevelResult resultReceivingAVG = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving);
            SoundLevelResult resultSourceAVG = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source);

            if (!project.IsImpact()) {
                CurrentRow = CurrentRow + 1;
                row = sh.getRow(CurrentRow);
                cell = row.getCell(0);
                cell.setCellValue("L1_AVG");
                for (int f = 0; f < 21; f++) {
                    double v = resultSourceAVG.GetVal(f);
                    if (mContext.myParameters.checkAllData) {
                        cell = row.getCell(3 + f);
                        cell.setCellValue(formatDouble(v));
                    }
                }
            }

            CurrentRow = CurrentRow + 1;
            row = sh.getRow(CurrentRow);
            cell = row.getCell(0);
            cell.setCellValue("L2_AVG");
            for (int f= 0; f < 21; f++)
            {
                double v = resultReceivingAVG.GetVal(f);
                if (mContext.myParameters.checkAllData) {
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }
            }

            if (!project.IsImpact()) {

                CurrentRow = CurrentRow + 1;
                row = sh.getRow(CurrentRow);
                cell = row.getCell(0);
                cell.setCellValue("D");

                // For ISO140UK, D is the mean of the per-position differences. Example: positions
                // giving 40 and 44 produce 42.
                if (project.GetNormFullName().compareTo(Project.Norm.ISO140UK.GetFullName()) == 0) {

                    double sm[] = new double[21];
                    for (int pos =0; pos < project.GetSourcePositionNumber(); pos++) {
                        SoundLevelResult resultSource = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Source, pos, 0);
                        SoundLevelResult resultRec = project.GetSoundLevelAVG(SoundLevel.SoundLevelType.Receiving, pos, 0);
                        for (int f = 0; f < 21; f++) {
                            sm[f] += resultSource.GetVal(f) - resultRec.GetVal(f);
                        }
                    }
                    for (int f = 0; f < 21; f++) {
                        double v = sm[f] / project.GetSourcePositionNumber();
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
                else
                {
                    // Otherwise D is overall source average minus overall receiving average.
                    for (int f = 0; f < 21; f++) {
                        double v = resultSourceAVG.GetVal(f) - resultReceivingAVG.GetVal(f);
                        if (mContext.myParameters.checkAllData) {
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
            }

            // The R' and DnT rows are written regardless of checkAllData. For the 140 family, one
            // row per position follows each of them, using the position overloads.
            if (!project.IsImpact()) {
                CurrentRow = CurrentRow + 1;
                row = sh.getRow(CurrentRow);
                cell = row.getCell(0);
                cell.setCellValue("R'");
                for (int f = 0; f < 21; f++) {
                    double v = sl[f].RCalculation();
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }


                if (project.NormIs140Family()) {
                    for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                        CurrentRow++;
                        row = sh.getRow(CurrentRow);
                        cell = row.getCell(0);
                        cell.setCellValue("R'_p" + (pos + 1));
                        for (int f = 0; f < 21; f++) {
                            double v = sl[f].RCalculation(pos);
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }


                CurrentRow++;
                row = sh.getRow(CurrentRow);
                cell = row.getCell(0);
                cell.setCellValue("DnT");
                for (int f = 0; f < 21; f++) {
                    double v = sl[f].DCalculation();
                    cell = row.getCell(3 + f);
                    cell.setCellValue(formatDouble(v));
                }

                if (project.NormIs140Family()) {
                    for (int pos = 0; pos < project.GetSourcePositionNumber(); pos++) {
                        CurrentRow++;
                        row = sh.getRow(CurrentRow);
                        cell = row.getCell(0);
                        cell.setCellValue("DnT_p" + (pos + 1));
                        for (int f = 0; f < 21; f++) {
                            double v = sl[f].DCalculation(pos);
                            cell = row.getCell(3 + f);
                            cell.setCellValue(formatDouble(v));
                        }
                    }
                }
            }

            // Row 15 holds the unshifted reference values, starting at column 6.
            double[] referenceValues = sl[0].referenceValues();
            row = sh.getRow(15);
            for (int f= 0; f < referenceValues.length; f++)
            {
                double v = referenceValues[f];
                cell = row.getCell(6 + f);
                cell.setCellValue(formatDouble(v));
            }

            double delta = calculationDelta(sl, mContext.myParameters.useR);

            // Row 19 holds the reference shifted by delta. Its entry 7, kept in cntrl, is the
            // rating passed to every correction term below.
            row = sh.getRow(19);
            double cntrl=0;
            for (int f= 0; f < referenceValues.length; f++)
            {
                double v = referenceValues[f] + delta;
                if (f==7)
                    cntrl = v;
                cell = row.getCell(6 + f);
                cell.setCellValue(formatDouble(v));
            }

            double c3150 =  calculationC3150(sl, cntrl, mContext.myParameters.useR);
            double ctr3150 = calculationCtr3150(sl, cntrl, mContext.myParameters.useR);
            double c50_3150 =  calculationC50_3150(sl, cntrl, mContext.myParameters.useR);
            double ctr50_3150 = calculationCtr50_3150(sl, cntrl, mContext.myParameters.useR);
            double c5000 =  calculationC5000(sl, cntrl, mContext.myParameters.useR);
            double ctr5000 = calculationCtr5000(sl, cntrl, mContext.myParameters.useR);
            double c5000Full =  calculationC5000Full(sl, cntrl, mContext.myParameters.useR);
            double ctr5000Full = calculationCtr5000Full(sl, cntrl, mContext.myParameters.useR);
            double ci = calculationCi(sl, cntrl, mContext.myParameters.useR);
            double ci2 = calculationCi2(sl, cntrl, mContext.myParameters.useR);

            // Row 2, column 2 gets ctr3150 and row 3, column 2 gets c3150. For impact tasks, row
            // 2, column 2 is then replaced by ci.
            sh.getRow(2).getCell(2).setCellValue(ctr3150);
            sh.getRow(3).getCell(2).setCellValue(c3150);

            // Impact tasks put ci2 in row 0, column 6 and row 2, column 9. Other tasks fill the
            // five-thousand and fifty-to-3150 terms in columns 6 and 9 instead.
            if (mType==Project.TaskType.Imp) {
                sh.getRow(0).getCell(6).setCellValue(ci2);

                sh.getRow(2).getCell(2).setCellValue(ci);
                sh.getRow(2).getCell(9).setCellValue(ci2);
            }


            else {
                sh.getRow(0).getCell(6).setCellValue(c5000);

                sh.getRow(1).getCell(6).setCellValue(ctr5000);

                sh.getRow(2).getCell(6).setCellValue(c5000Full);
                sh.getRow(2).getCell(9).setCellValue(c50_3150);

                sh.getRow(3).getCell(6).setCellValue(ctr5000Full);
                sh.getRow(3).getCell(9).setCellValue(ctr50_3150);

            }

            // The partition and both of its rooms are dereferenced directly. Without them the
            // report stops in the catch below after the data rows are built.
            row = sh.getRow(0);
            cell = row.getCell(2);
            cell.setCellValue(formatDouble(project.GetPartition().GetArea()));
            row = sh.getRow(1);
            cell = row.getCell(2);
            cell.setCellValue(formatDouble(project.GetPartition().GetReceiving().GetVolume()));
            cell = row.getCell(3);
            cell.setCellValue(formatDouble(project.GetPartition().GetSource().GetVolume()));


            row = sh.getRow(0);
            cell = row.getCell(11);
            cell.setCellValue(project.GetTaskName());
            cell = row.getCell(13);
            cell.setCellValue(manager.mBase().GetObject(project.GetGuid()).GetName());

            row = sh.getRow(1);
            cell = row.getCell(11);
            cell.setCellValue(project.GetPartition().GetReceiving().GetName());

            row = sh.getRow(2);
            cell = row.getCell(11);
            cell.setCellValue(project.GetPartition().GetSource().GetName());

            row = sh.getRow(3);
            cell = row.getCell(11);
            cell.setCellValue(project.GetPartition().GetDescription());

            row = sh.getRow(5);//DateExecution
            cell = row.getCell(2);

            String date = project.GetDate();
            cell.setCellValue(date);

            row = sh.getRow(6);
            cell = row.getCell(2);
            cell.setCellValue(project.ProjectDescriprtion());

            XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);

            out = checkFileName(project.GetTaskName());
            out += excelFormat;
            File outFile = new File(mWorkingFolder, out);
            // fileOut is set to null once closed, so the finally block does not flush and close it
            // a second time.
            fileOut = new FileOutputStream(outFile);
            wb.write(fileOut);
            try {
                fileOut.flush();
                fileOut.close();
                fileOut = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (fShow)
                sendByNoMessage(mContext, outFile, project.GetTaskName(), project.ProjectDescriprtion());
            else
                show(outFile);

        }
        catch (Exception ex)
        {
            manager.ShowMessage(ex.getMessage());
        }
        finally {
            // Runs only when an exception left the stream open, so the output file handle is not
            // leaked.
            if (fileOut!=null)
                try {
                    fileOut.flush();
                    fileOut.close();
                    fileOut=null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Makes the task name usable as a file name by turning "/", ".", double quotes and single
     * quotes into "_". Example: "A/B.1" becomes "A_B_1", and the caller then appends the
     * extension.
     */
    private String checkFileName(String pathOut) {
        String returnString;
        returnString = pathOut.replace("/", "_");
        returnString = returnString.replace(".", "_");
        returnString = returnString.replace("\"", "_");
        returnString = returnString.replace("'", "_");
        return  returnString;
    }

    // Shifts the reference curve in 1 dB steps until the sum of unfavourable deviations exceeds 32 dB
    private  double calculationDelta(SoundTransLoss[] sl, boolean useR)
    {
        // Impact tasks start at +70 and move the reference down; other tasks start at −70 and move
        // it up. Impact counts deviations where the reference lies below the measured curve, the
        // others where it lies above.
        double delta = mType.compareTo(Project.TaskType.Imp) == 0 ? 70 : -70;

        double[] referenceValues = sl[0].referenceValues();

        while (true)
        {
            double kff_sum = 0;
            for (int f= 0; f < referenceValues.length; f++)
            {
                // A missing R in any compared band ends the search with -100.0. This check uses
                // RCalculation even when useR is off and D values are being compared.
                if (sl[f+3].RCalculation() == -100.0) return -100.0;

                // Reference entry f is compared with band f + 3, so the reference must have no
                // more than 18 entries for the 21 bands.
                double kff = useR?  referenceValues[f] + delta - sl[f+3].RCalculation() : referenceValues[f] + delta - sl[f+3].DCalculation();
                if (mType.compareTo(Project.TaskType.Imp) == 0) {
                    if (kff < 0)
                        kff_sum += -kff;
                }else {
                    if (kff > 0)
                        kff_sum += kff;

                }
            }

            // The sum is checked before each step. When it first exceeds 32, delta steps back one,
            // so the last shift whose sum stayed at or under 32 is returned. Example: a sum of 30
            // at −20 and 34 at −19 returns −20.
            if (kff_sum > 32)
            {
                delta = mType.compareTo(Project.TaskType.Imp) == 0 ? delta + 1 : delta - 1;
                break;
            }
            delta = mType.compareTo(Project.TaskType.Imp) == 0 ? delta -1 : delta + 1;

            // If the shift passes 100 in either direction without the sum exceeding 32, the method
            // gives 0.
            if (delta > 100) return  0;
            if (delta < - 100) return  0;
        }

        return delta;
    }

    /**
     * Energy-sums ten to the power of (reference minus result)/10 over 16 bands starting at band
     * 3. The result is −10·log10 of that sum minus delta, rounded. Example: a sum of 0.001 gives
     * 30, and with delta 32 the term is −2.
     */
    private  double calculationC3150(SoundTransLoss[] sl, double delta, boolean useR)
    {
        // 16 entries compared with bands 3 to 18.
        double[] referenceValues = { -29, -26, -23, -21, -19, -17, -15, -13, -12, -11, -10, -9, -9, -9, -9, -9 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f+3].RCalculation() : referenceValues[f] - sl[f+3].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        // Math.round returns a long, which widens back to double with a whole-number value.
        return Math.round(cValueCalc);
    }

    /**
     * Same method as calculationC3150 with its own 16-value table, over bands 3 to 18.
     */
    private double calculationCtr3150(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -20, -20, -18, -16, -15, -14, -13, -12, -11, -9, -8, -9, -10, -11, -13, -15 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f+3].RCalculation() : referenceValues[f] - sl[f+3].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * 19 entries over bands 0 to 18, so this sum starts at the first band rather than band 3.
     */
    private  double calculationC50_3150(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -40, -36, -33, -29, -26, -23, -21, -19, -17, -15, -13, -12, -11, -10, -9, -9, -9, -9, -9 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f].RCalculation() : referenceValues[f] - sl[f].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * Same as calculationC50_3150 with its own 19-value table, over bands 0 to 18.
     */
    private double calculationCtr50_3150(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -25, -23, -21, -20, -20, -18, -16, -15, -14, -13, -12, -11, -9, -8, -9, -10, -11, -13, -15 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f].RCalculation() : referenceValues[f] - sl[f].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * 18 entries over bands 3 to 20, reaching the last band.
     */
    private  double calculationC5000(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -30, -27, -24, -22, -20, -18, -16, -14, -13, -12, -11, -10, -10, -10, -10, -10, -10, -10 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f+3].RCalculation() : referenceValues[f] - sl[f+3].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * Same as calculationC5000 with its own 18-value table, over bands 3 to 20.
     */
    private double calculationCtr5000(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -20, -20, -18, -16, -15, -14, -13, -12, -11, -9, -8, -9, -10, -11, -13, -15, -16, -18 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f+3].RCalculation() : referenceValues[f] - sl[f+3].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * 21 entries, one per band from 0 to 20.
     */
    private  double calculationC5000Full(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -41, -37, -34, -30, -27, -24, -22, -20, -18, -16, -14, -13, -12, -11, -10, -10, -10, -10, -10, -10, -10 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f].RCalculation() : referenceValues[f] - sl[f].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * Same as calculationC5000Full with its own 21-value table, over bands 0 to 20.
     */
    private double calculationCtr5000Full(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double[] referenceValues = { -25, -23, -21, -20, -20, -18, -16, -15, -14, -13, -12, -11, -9, -8, -9, -10, -11, -13, -15, -16, -18 };

        double kff_sum = 0;
        for (int f= 0; f < referenceValues.length; f++)
        {
            double v = useR?  referenceValues[f] - sl[f].RCalculation() : referenceValues[f] - sl[f].DCalculation();
            kff_sum += Math.pow(10, v / 10);
        }

        double cValueCalc =  -10 * Math.log10(kff_sum) - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * Energy-sums bands 3 to 17 (15 bands), then takes 10·log10 of the sum, subtracts 15 and
     * subtracts delta, and rounds. Example: 15 bands of 50 give 61.76, minus 15 gives 46.76, and
     * delta 45 gives 1.76, rounded to 2.
     */
    private  double calculationCi(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double kff_sum = 0,v;

        for (int f= 3; f < 18 ;f++)
        {
            v = useR?  sl[f].RCalculation() : sl[f].DCalculation();
            double m = Math.pow(10, v / 10);
            kff_sum += m;
        }

        double cValueCalc =  10 * Math.log10(kff_sum) - 15 - delta ;

        return Math.round(cValueCalc);
    }

    /**
     * Same formula as calculationCi but over bands 0 to 17, so three more bands enter the sum.
     */
    private double calculationCi2(SoundTransLoss[] sl, double delta, boolean useR)
    {
        double kff_sum = 0,v;

        for (int f= 0; f < 18 ;f++)
        {
            v = useR?  sl[f].RCalculation() : sl[f].DCalculation();
            double m = Math.pow(10, v / 10);
            kff_sum += m;
        }

        double cValueCalc =  10 * Math.log10(kff_sum) - 15 - delta ;

        return Math.round(cValueCalc);
    }
}
