/*
 * Holds English label strings as public static, non-final fields, so any code may reassign them at
 * runtime. Fields are grouped by prefix: measurement modes, test types, plot legends and report
 * template lines per standard and rated quantity, then shared form captions, STIPA captions, error
 * prefixes and synchronization prompts.
 */
package lantedor.ba.common;

public class LabelsForExport {
	public static String MM_None = "None";
	public static String MM_Discrete = "Discrete points";
	public static String MM_Scanning = "Scanning";
	public static String MM_Include = "Include";

	public static String TT_STL = "Airborne insulation";
	public static String TT_Distortion = "Background";
	public static String TT_STIPA = "STIPA";
	public static String TT_ImpRub = "Impact-rubber ball";
	public static String TT_Imp = "Impact-tapping mach.";
	public static String TT_Fac = "Facade";

	/**
	 * Ends mid-phrase with "according to the", so it reads as complete only when text naming the
	 * standard follows it.
	 */
	public static String Plot2 = "Frequency range according to the";

	/**
	 * Plot1 and Plot4 do not depend on the standard; the reference-curve legend, Plot3, is
	 * repeated for each standard variant below.
	 */
	public static String Plot1 = "Measured characteristic";
	public static String Plot4 = "Shifted curve";

	/**
	 * Each group below shares one suffix naming the standard (ISO16283 or ISO140) and the rated
	 * quantity; within it Plot3 is the reference-curve legend, Tmplate11 the rating line, Tmplate1
	 * and Tmplate2 the measurement description lines, and Tmplate6, where present, the area
	 * caption.
	 */
	public static String Plot3_ISO16283_Rw = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO16283_Rw = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO16283_Rw = "Apparent sound reduction index measured in accordance with ISO 16283-1";
	public static String Tmplate2_ISO16283_Rw = "Field measurements of airborne sound insulation between rooms";
	/**
	 * Tmplate6 captions differ in whether a space follows the colon (this one has none, the DnTw
	 * one has one), so text appended directly to them is spaced differently.
	 */
	public static String Tmplate6_ISO16283_Rw = "Area of common partition:";

	public static String Plot3_ISO16283_DnTw = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO16283_DnTw = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO16283_DnTw = "Standarized level difference measured in accordance with ISO 16283-1";
	public static String Tmplate2_ISO16283_DnTw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_ISO16283_DnTw = "Area of common partition: ";

	public static String Plot3_ISO16283_R45 = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO16283_R45 = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO16283_R45 = "Apparent sound reduction index measured in accordance with ISO 16283-3";
	/**
	 * Tmplate12 sits among the ISO16283_R45 fields but has no suffix, so it is one shared string
	 * rather than a per-standard one.
	 */
	public static String Tmplate12 = "Evaluation based on field measurement results obtained by an engineering method";
	public static String Tmplate2_ISO16283_R45 = "Field measurements of fa\u04abade sound isulation";
	public static String Tmplate6_ISO16283_R45 = "Area of partition: ";

	/**
	 * The impact groups (Ln, LnT), here and for ISO140, refer to ISO 717-2 and have no Tmplate6
	 * area caption, unlike the airborne and facade groups.
	 */
	public static String Plot3_ISO16283_Ln = "curve of reference values (ISO 717-2)";
	public static String Tmplate11_ISO16283_Ln = "Rating according to ISO 717-2";
	public static String Tmplate1_ISO16283_Ln = "Normalized impact sound pressure levels measured in accordance with ISO 16283-2";
	public static String Tmplate2_ISO16283_Ln = "Field measurements of impact sound insulation of floors using tapping machine";

	public static String Plot3_ISO16283_LnT = "curve of reference values (ISO 717-2)";
	public static String Tmplate11_ISO16283_LnT = "Rating according to ISO 717-2";
	public static String Tmplate1_ISO16283_LnT = "Standarized impact sound pressure levels measured in accordance with ISO 16283-2";
	public static String Tmplate2_ISO16283_LnT = "Field measurements of impact sound insulation of floors using tapping machine";

	/**
	 * The ISO140 groups repeat the ISO16283 suffixes with the same legend, rating and Tmplate2
	 * texts, differing in the standard part named in Tmplate1 (140-4, 140-5, 140-7).
	 */
	public static String Plot3_ISO140_Rw = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO140_Rw = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO140_Rw = "Apparent sound reduction index measured in accordance with ISO 140-4";
	public static String Tmplate2_ISO140_Rw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_ISO140_Rw = "Area of common partition: ";

	public static String Plot3_ISO140_DnTw = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO140_DnTw = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO140_DnTw = "Standarized level difference measured in accordance with ISO 140-4";
	public static String Tmplate2_ISO140_DnTw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_ISO140_DnTw = "Area of common partition:";

	public static String Plot3_ISO140_R45 = "curve of reference values (ISO 717-1)";
	public static String Tmplate11_ISO140_R45 = "Rating according to ISO 717-1";
	public static String Tmplate1_ISO140_R45 = "Apparent sound reduction index measured in accordance with ISO 140-5";
	public static String Tmplate2_ISO140_R45 = "Field measurements of fa\u04abade sound isulation";
	public static String Tmplate6_ISO140_R45 = "Area of partition:";

	public static String Plot3_ISO140_Ln = "curve of reference values (ISO 717-2)";
	public static String Tmplate11_ISO140_Ln = "Rating according to ISO 717-2";
	public static String Tmplate1_ISO140_Ln = "Normalized impact sound pressure levels measured in accordance with ISO 140-7";
	public static String Tmplate2_ISO140_Ln = "Field measurements of impact sound insulation of floors using tapping machine";

	public static String Plot3_ISO140_LnT = "curve of reference values (ISO 717-2)";
	public static String Tmplate11_ISO140_LnT = "Rating according to ISO 717-2";
	public static String Tmplate1_ISO140_LnT = "Standarized impact sound pressure levels measured in accordance with ISO 140-7";

	public static String Tmplate2_ISO140_LnT = "Field measurements of impact sound insulation of floors using tapping machine";

	/**
	 * LiFmax exists only for ISO16283 and has just the two description lines, with no plot legend
	 * or rating line.
	 */
	public static String Tmplate1_ISO16283_LiFmax = "Standardized maximum impact sound pressure levels according to ISO 16283-2";
	public static String Tmplate2_ISO16283_LiFmax = "Field measurements of impact sound insulation of floors using the rubber ball";
	/**
	 * Shared captions without a standard suffix; most end with a colon so a value can follow on
	 * the same line.
	 */
	public static String Tmplate9 = "Frequency";
	public static String Tmplate10 = "(1/3 octave)";
	public static String Tmplate13 = "No. of test report:";
	public static String Tmplate14 = "Date:";
	public static String Tmplate15 = "Name of test institute:";
	public static String Tmplate16 = "Signature:";
	public static String Tmplate3 = "Date of test:";
	public static String Tmplate4 = "Client:";
	public static String Tmplate5 = "Description:";
	public static String Tmplate7 = "Receiving room volume:";
	public static String Tmplate8 = "Source room volume:";
	public static String StipaDistortion = "Background:";
	public static String StipaArea = "Area:";
	/**
	 * The first three and StartSynchronizeStipaProject end in a colon, leaving room for a detail
	 * after them, while SynchronizeStipaProject is a complete yes/no question.
	 */
	public static String SetProjectError = "ERROR in setting PROJECT:";
	public static String SetAreaError = "ERROR in setting AREA:";
	public static String ReadResultError = "Error when reading results";
	public static String StartSynchronizeStipaProject = "Task_ synchronization:";
	public static String SynchronizeStipaProject = "Discrepancy detected. Do you want to load the project from the instrument?";
}
