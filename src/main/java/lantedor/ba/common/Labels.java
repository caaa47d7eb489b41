/*
 * Holds the English user-interface and report wording as public static fields on one class, so any
 * code can read a label by name, such as Labels.Cancel, without creating an object. Almost all
 * fields are non-final, so they are read at run time and any caller can reassign them; only the
 * four CIS-related constants are final. The frec array supplies twenty-one frequency band
 * captions. Several strings are fragments that only make a sentence when joined with names,
 * numbers or those captions. Report-template fields use a naming scheme that pairs a template slot
 * number with a standard and a measured quantity.
 */
package lantedor.ba.common;

/**
 * Declares no constructor, so Java supplies a public no-argument one, but an instance carries no
 * state because every member is static. Because the fields are shared across the class, a
 * reassignment made by one caller is seen by every later reader in the same class loader.
 */
public class Labels {

	/**
	 * Twenty-one captions for the one-third-octave bands from 50 Hz at index 0 to 5 kHz at index
	 * 20, in ascending order: index 13 is "1.0kHz" and index 18 is "3.15kHz". The array is public,
	 * non-final and mutable, so both the reference and single elements can be replaced by any
	 * caller. Indexing outside 0 to 20 throws ArrayIndexOutOfBoundsException. The values mix "Hz"
	 * and "kHz" with varying decimals, so they are display text and Double.parseDouble cannot read
	 * them.
	 */
	public static String[] frec = new String[] { "50Hz", "63Hz", "80Hz", "100Hz", "125Hz", "160Hz", "200Hz", "250Hz", "315Hz", "400Hz", "500Hz", "630Hz", "800Hz", "1.0kHz", "1.25kHz", "1.6kHz", "2.0kHz", "2.5kHz", "3.15kHz","4.0kHz","5.0kHz"};
	public static String Switching = "Preparing to switch on";
	public static String TimeOut = "Time Out";
	/**
	 * Worded as a question, while Yes, No and Cancel below are separate fields, so changing a
	 * button caption leaves this question unchanged.
	 */
	public static String DoYouWantTurnBluetooth = "Bluetooth is off. Proceed to System Settings?";
	public static String Yes = "Yes";
	public static String No = "No";
	public static String Cancel = "Cancel";
	public static String Delete = "Delete";
	public static String Next = "Next";
	public static String Back = "Back";
	public static String Previous = "Previous";

	/**
	 * Both connection messages begin with "Connection error:" and carry no placeholder, so any
	 * extra detail has to be appended by the caller.
	 */
	public static String ConnectionTimeOut = "Connection error:  please make sure your instrument is NOT connected to USB.";
	public static String ConnectionError = "Connection error: please try to pair this instrument manually.";

	public static String Up = "Up";
	public static String Ok = "OK";
	public static String Exit = "Exit";
	public static String Wait = "Wait";

	/**
	 * Ends with a colon and a space so a name can be appended directly: appending "Meter A" gives
	 * "Instrument with this name could not be found: Meter A".
	 */
	public static String NameWasNotFound = "Instrument with this name could not be found: ";
	public static String Disconnected = "Disconnected";
	public static String Connected = "Connected";
	public static String Connecting = "Connecting";
	public static String ThisDeviceDoesNotRecognizeTheCommand = "This instrument does not recognize the command";


	public static String FileHasBeenTransfered = "File has been transfered";
	/**
	 * Ends with ": " like NameWasNotFound, so appending an error text such as "timeout" yields
	 * "Error during transfer: timeout".
	 */
	public static String ErrorDuringTransfer = "Error during transfer: ";

	public static String SettingsIsNotLoaded = "Settings not loaded";
	public static String SettingsIsLoaded = "Settings has been loaded";
	public static String SettingsIsImported = "Settings has been imported";


	public static String StartingTransfer = "Starting transfer...";
	public static String AreYouSureYouWantToCloseTheApplication = "Are you sure you want to close the application?";

	public static String AreYouSureYouWantImportSettings = "Are you sure you want to replace default settings by importing from instrument?";

	public static String Cursor = "Cursor";
	/**
	 * Stop holds the lowercase word "stop" and Record holds "start". What is shown comes from the
	 * value, so renaming either field does not change the caption.
	 */
	public static String Stop = "stop";
	public static String Record = "start";
	/**
	 * Both deletion prompts end with a colon and no trailing space, so a name appended as is
	 * follows without a gap: adding "Hall" gives "...task:Hall", while adding " Hall" gives
	 * "...task: Hall".
	 */
	public static String AreYouSureYouWantToDeleteProject = "Are you sure you want to delete task:";
	public static String AreYouSureYouWantToDeleteRecord = "Are you sure you want to delete record:";
	public static String Stoping = "Stopping";
	public static String Starting = "Starting";
	public static String ImportExistingMeasurements = "Import existing measurements";
	public static String SendingMeterSettings = "Sending meter settings";
	public static String InitiatingConnection = "Initiating connection";
	/**
	 * Facade and Partition are stored in upper case, while FacadeL and TT_Fac further down hold
	 * "Facade". These are independent fields, so editing one leaves the others unchanged.
	 */
	public static String Facade = "FACADE";
	public static String Partition = "PARTITION";
	public static String ImportSucceeded = "Import succeeded";
	public static String TryAgain = "try again";
	/**
	 * The two room prefixes are abbreviated upper-case labels ending in ": ", ready for a room
	 * name to be appended. Outside already carries its value after the colon, so it is complete on
	 * its own.
	 */
	public static String SourceRoom = "SRC. ROOM: ";
	public static String ReceivingRoom = "REC. ROOM: ";
	public static String Outside = "SRC.: Outside";
	public static String Receiving = "Receiving";
	/**
	 * Units sit inside the label in square brackets, as in "[s]" and "[LAeq dB]". Area, Volume,
	 * Time and LZeq below follow the same convention.
	 */
	public static String ReverberationTime = "Reverberation time [s]";
	public static String Background = "Background [LAeq dB]";

	public static String SourcePosition = "Source position";
	public static String AddSourcePosition = "Add Source position";
	/**
	 * Words the rule that at least one source position must exist. The class only stores the
	 * sentence and performs no count check, so editing the wording does not change the rule.
	 */
	public static String SourceMustBeGraderThen0 = "The number of source positions must be greater than zero";

	/**
	 * Ends with a colon and no space, so a number appended as is follows directly: with 2 appended
	 * the text reads "...source position number:2".
	 */
	public static String AreYouSureYouWantToCloseSourcePosition = "Are you sure you want to delete source position number:";

	public static String AreYouSureYouWantToAddSourcePosition = "Are you sure you want to add new source position";

	/**
	 * A sample project description that begins with "EXAMPLE: ". It contains no line breaks, so
	 * any wrapping is left to whatever displays it.
	 */
	public static String ProjectDescriptionExample = "EXAMPLE: Measurement of Sound Transmission Loss between wall dividing hall and conference room in Holiday Inn hotel. The equipment consists of SVAN 977 sound level meter and omni and multidirectional speakers.";

	public static String Project = "Project:";
	public static String PathDoesNotExist = "path does not exist";
	public static String NewFile = "New file";
	public static String ChooseYourFile = "Choose your file";

	/**
	 * Ends with a space, so a path or a reason can be appended directly after "card".
	 */
	public static String UnableToWriteOnTheSDCard = "unable to write on SD card ";
	public static String FileName = "File name:";
	public static String ModyfiReportTemplate = "You want to modify the template file for the report";
	/**
	 * CustomiseReportTemplatre holds "Load your own" and RestoreToDefault holds "Restore default".
	 * Their result messages are TemplateHasBeenReplaced and TemplateHasBeenRestored, and each is a
	 * separate field that must be edited on its own.
	 */
	public static String CustomiseReportTemplatre = "Load your own";
	public static String RestoreToDefault = "Restore default";
	public static String TemplateHasBeenReplaced = "The report template has been replaced";
	public static String TemplateHasBeenRestored = "The report template has been restored";
	public static String Send = "send";
	public static String Change = "change";
	public static String DataBaseWasImported = "The database was imported";
	public static String CopyWasCreated = "A copy was created";
	/**
	 * The stop and start confirmations differ only in the verb, so an edit to one wording normally
	 * needs the same edit in the other to keep them parallel.
	 */
	public static String AreYouSureYouWantToStopMeasurement = "Are you sure you want to stop measuremet?";
	public static String AreYouSureYouWantToStartMeasurement = "Are you sure you want to start measuremet?";
	public static String FileHasBeenUploaded = "File has been uploaded";
	public static String UploadingFileFailed = "Uploading a file failed";
	public static String MeasurementCompleted = "Measurement has been completed";
	/**
	 * Names the four rated quantities together with their symbols R', DnT, L'nT and L'n. The
	 * report-template suffixes Rw, DnTw, LnT and Ln further down cover the same quantities, and
	 * ApparentSoundReductionForFacade adds the R'45 form.
	 */
	public static String ApparentSoundReduction = "apparent sound reduction index R'";
	public static String StandardizedLevelDifference = "standardized level difference DnT";
	public static String StandardizedImpactLevel = "standardized impact sound pressure level L'nT";
	public static String NormalizedImpactLevel = "normalized impact sound pressure level L'n";

	public static String Apply = "Apply";

	public static String SetAsDefault = "Set as default";


	/**
	 * Separate disconnect questions exist for the instrument and the drone. DronIsNotConnected is
	 * a plain statement, not a question.
	 */
	public static String DoYouWantDisconnectInstrument = "Are you sure you want to disconnect the instrument?";
	public static String DoYouWantDisconnectDrone = "Are you sure you want to disconnect the drone?";
	public static String DoYouWantReplaceDataBase = "Are you sure you want to restore selected backup? Your current database will be overwritten.";
	public static String DronIsNotConnected = "Dron is not connected.";

	public static String FindProject = "Find task";
	public static String TaskSetup = "Task setup";
	/**
	 * The prefixes L1 and L2 mark the source and receiving levels. The shorter SourceLabel and
	 * ReceivingLabel near the end use the same prefixes without the words "Sound Level".
	 */
	public static String SourceSoundLevel = "L1 - Source Sound Level";
	public static String ReceivingSoundLevel = "L2 - Receiving Sound Level";
	public static String Report = "Report";
	public static String Home = "Home";
	/**
	 * Both failure messages end with "try again." as a full sentence, while TryAgain above holds
	 * only the lowercase fragment "try again". These two therefore need nothing appended.
	 */
	public static String NoResults = "No results. Measurement failed, try again.";
	public static String TimeOutTryAgain = "Time out. Measurement failed, try again.";

	public static String WaitingForTrigger = "Waiting for trigger";
	public static String MeasurementInProgress = "Measurement in progress";
	public static String Calculations = "Calculations";
	public static String CanNotEditSettings = "Can not edit settings because there is already a measurement made";
	/**
	 * Unlock, Done and Settings are lowercase single words. Done holds "complete", not "done", and
	 * StatusDone further down holds "Done", so the two are not interchangeable.
	 */
	public static String Unlock = "unlock";
	public static String Done = "complete";
	public static String Settings = "settings";
	public static String Decay = "Decay";
	public static String Impulse = "Impulse";
	public static String  Auto = "Auto";
	/**
	 * All four warning fragments begin with " - ", so joining several with line breaks gives a
	 * list of dash-led lines. RT60HasNotBeenDone near the end uses the same prefix. The background
	 * and frequency-response fragments end with "at " so a band caption fits after them: appending
	 * frec[4] gives " - Background level is too high at 125Hz".
	 */
	public static String WarringDifferenceTooHigh = " - Difference between following measurements is too high (>10dB).";
	public static String WarringBackgroundTooHigh = " - Background level is too high at ";
	public static String WarringDifferenceBetweenSourceAndReceiving = " -  Sound level in Receiving higher then in Source.";
	public static String WarringUnevenFrequencyResponse = " - Uneven frequency response of the sound source at ";
	public static String Task ="Task";
	public static String Room = "Room";


	/**
	 * One of two messages for Bluetooth being off. This one asks the user to switch it on, while
	 * DoYouWantTurnBluetooth at the top offers to open system settings.
	 */
	public static String BluetoothIsOff = "Bluetooth is off. Please turn on.";
	public static String Scanning = "scanning";
	public static String CompletingExcelReport = "Completing the excel report...";
	public static String Battery = "Battery";
	public static String Charging = "charging";
	public static String Tasks = "Tasks";
	public static String System = "System";
	public static String AppTitle = "Building Acoustics Assistant";
	public static String SourceTest = "source test";
	public static String Rotation = "rotation";
	public static String Parameters = "Parameters";


	public static String ApplicationParameters = "Application parameters";
	public static String DataBase = "Data Base";
	/**
	 * SendDB holds the capitalised "Send", while the earlier Send field holds lowercase "send".
	 * They are different fields, and choosing the wrong one changes the case shown.
	 */
	public static String SendDB = "Send";
	public static String BackupDB = "Backup";
	public static String Measurements = "Measurements";
	public static String ConfirmOnStop = "Confirmation on stop";
	public static String ConfirmOnStart = "Confirmation on start";
	public static String ExportAllData = "Export all data to the report file";
	public static String Search = "search";
	public static String AddTask = "Add task";
	public static String StatusInProgress = "In progress";
	public static String StatusDone = "Done";
	public static String StatusNew = "New";
	/**
	 * The T-prefixed fields hold lowercase one- or two-word captions. TDataBase, TReload, TFilter
	 * and TAddTask later in the class follow the same convention.
	 */
	public static String TCustomise = "customise";
	public static String TAddPosition = "add position";
	public static String TImport = "import";
	public static String TReport = "report";
	public static String TParameters = "parameters";
	public static String Results = "Results";



	public static String NoWarnings = "No warnings.";

	public static String ConnectionFail = "Connection fail";
	public static String ConnectedTo = "Connected to";
	/**
	 * The form labels end with a colon and no trailing space. Area and Volume put their units,
	 * "[m2]" and "[m3]", before the colon.
	 */
	public static String Object = "Object:";
	public static String TaskName = "Task name:";
	public static String Type = "Type:";
	public static String Standard = "Standard:";
	public static String Area = "Area [m2]:";


	public static String Description = "Description:";
	public static String Name = "Name:";
	public static String Volume = "Volume [m3]:";
	public static String FilterTasks = "Filter tasks";
	public static String Date = "Date:";
	public static String Import = "Import";
	/**
	 * Workflow holds "Schedule", the same text as the Schedule field further down. Both are
	 * separate mutable fields, so changing one leaves the other as it is.
	 */
	public static String Workflow = "Schedule";
	/**
	 * AVG and DEL are upper-case abbreviations. DELCis further down is a separate final constant
	 * holding "DELCis"; it is not built from DEL.
	 */
	public static String AVG = "AVG";
	public static String DEL = "DEL";
	public static String Note = "Note:";
	public static String IndicateInstrument = "Indicate the meter with which you want to work";

	public static String WaitingForStabilization = "Waiting for stabilization";
	public static String StableSignal = "Stable signal - ready to be switched off";

	public static String SettingsError = "Error while configuring the meter. Check the settings manually.";
	public static String SetValue = "Set value";
	public static String MeasurementIsMarkedAsCompleted = "Measurement is marked as completed";
	/**
	 * The field named Continue holds the longer caption "Continue anyway".
	 */
	public static String Continue = "Continue anyway";

	/**
	 * Overload includes a hint to check the range, while sOverload further down holds only
	 * "OVERLOAD". Range is the form label "Range:" for the setting itself.
	 */
	public static String Overload = "OVERLOAD - check Range";
	public static String Range = "Range:";
	public static String IntPeriod = "Meas. duration:";
	public static String Detector = "Detector:";
	public static String CompensationFilterError = "The compensation filter has not been turned off correctly";

	public static String DiffuseFilter = "Diffuse filter";

	public static String Photo = "Photo";
	public static String Gallery = "Gallary";
	public static String AddPhoto = "take photo";
	public static String Edit = "edit";
	public static String AreYouSureYouWantToDeletePhoto = "Are you sure you want to delete photo";
	/**
	 * PhotoLabel holds the lowercase label text "name", not the name of any photo.
	 */
	public static String PhotoLabel = "name";
	public static String Display = "display";

	/**
	 * The s-prefixed fields hold short upper-case method codes: EDT, RT30 and RT20, plus
	 * "MANUALLY". MeasuringMethod supplies the "Method:" label that can precede such a code.
	 */
	public static String sEDT = "EDT";
	public static String sOverload = "OVERLOAD";
	public static String sRT30 = "RT30";
	public static String sRT20 = "RT20";
	public static String sManually = "MANUALLY";
	public static String MeasuringMethod = "Method:";
	public static String TDataBase = "data base";
	public static String ApplicationDataBase = "Application Data Base";

	public static String DoYouWantReplaceBackupFile = "Are you sure you want to overwrite selected backup file?";
	public static String RestoreDB = "Restore";
	/**
	 * Ends with a colon and no space, so a row identifier appended as is follows the colon
	 * directly.
	 */
	public static String ForRow = "for row:";
	public static String AirborneContribution = "Airborne sound contribution (optional)";
	/**
	 * The impact and contribution labels carry their symbols before the dash, such as "LS,tm" and
	 * "LR,spk". The commas are part of the symbols, so splitting these strings on commas would cut
	 * a symbol in two.
	 */
	public static String SourceImpactSoundLevel = "LS,tm - Source Impact Sound Level";
	public static String ReceivingImpactSoundLevel = "LR,tm - Receiving Impact Sound Level";
	public static String ImpactNoise = "Impact Noise";
	public static String Airborne = "Airborne";
	public static String ContributionSourceSoundLevel = "LS,spk - Source Sound Level";
	public static String ContributionReceivingSoundLevel = "LR,spk - Receiving Sound Level";
	/**
	 * Wrapped in parentheses so it can be appended after a title as a qualifier.
	 */
	public static String ContributionTitle = "(sound contribution)";
	public static String Schedule = "Schedule";
	/**
	 * MinimumLimitValues holds only "limit"; the longer field name does not change the text shown.
	 */
	public static String MinimumLimitValues = "limit";
	public static String Templates = "Templates";
	public static String TemplatesButton = "Send Excel templates";
	public static String YouWantToDisplayOrSend = "You want to display or send?";
	public static String MaxImpactLevel = "Li,Fmax - Maximum Impact Sound Pressure";

	/**
	 * Ends with a colon and no space, and HasMeasurementsTaken below starts without a leading
	 * space, so anything that joins them has to supply the spaces itself.
	 */
	public static String ThisRoomAleradeInBase = "according to the base has:";
	public static String HasMeasurementsTaken = "has measurements taken - press Import to use previous results";
	public static String RT60Error = "Function RT60 has not been activated, check your instrument!";


	public static String StoreDataInInstrument = "Store project in the instrument";

	public static String Accept = "Accept";
	public static String Repeat = "Repeat";
	public static String Row = "Row";
	/**
	 * These three lowercase fragments have no leading space and no final full stop. For example,
	 * Row + " 3 " + HasBeenRestored gives "Row 3 has been restored to calculations".
	 */
	public static String HasBeenRestored = "has been restored to calculations";
	public static String WillNotParticipate = "will not participate in the calculations";
	public static String IsIncorrect = "is incorrect";
	public static String TemplatesButtonImport = "Import Excel templates";

	/**
	 * Stipa, StipaL and TT_STIPA all hold "STIPA" as three separate fields, so changing one does
	 * not change the others.
	 */
	public static String Stipa = "STIPA";
	public static String Point = "Point";
	public static String StipaTitle = "Meas. point";
	/**
	 * StipaTitle and DistortionTitle share the text "Meas. point". Distortion holds "Background",
	 * as does TT_Distortion further down.
	 */
	public static String DistortionTitle = "Meas. point";
	public static String Distortion = "Background";
	public static String AddPoint = "add point";
	/**
	 * The L-suffixed fields are short type captions, and the TT_ fields further down are their
	 * longer forms. For example, STL is "Airborne" against TT_STL "Airborne insulation", and
	 * ImpactL is "Tapping mach." against TT_Imp "Impact-tapping mach.".
	 */
	public static String STL = "Airborne";
	public static String FacadeL = "Facade";
	public static String ImpactL = "Tapping mach.";
	public static String ImpRubL = "Rubber ball";
	public static String StipaL = "STIPA";
	public static String DistortionL = "Ambient noise";
	/**
	 * States the same greater-than-zero rule as SourceMustBeGraderThen0, worded for measurement
	 * points. StiSourceBeGraderThen0 further down repeats it for source positions.
	 */
	public static String MeasurementPointBeGraderThen0 = "The number of measurement points must be greater than zero";
	public static String AreYouSureYouWantToCloseMeasurementPoint = "Are you sure you want to delete measurement point";
	public static String MeasurementPoints = "Measurement points";
	/**
	 * Captions for the STI and CIS results. The S prefix belongs only to the field name and does
	 * not appear in the text.
	 */
	public static String SSTI = "STI";
	public static String SCIS = "CIS";
	public static String SDeviation = "Deviation";

	/**
	 * Unlike the rest of the class, these four are static final fields set from literals, which
	 * makes them constant variables in Java. They cannot be reassigned and can serve as switch
	 * case labels. Classes that reference them take the value when they are compiled, so changing
	 * a value requires recompiling those classes.
	 */
	public static final String SCIS_Deviation = "CIS-Deviation";
	public static final String SCISmin = "CIS min";
	public static final String SDeviationCis = "DeviationCis";
	public static final String DELCis = "DELCis";

	/**
	 * The STI counterparts of the final CIS constants above, but declared non-final. Unlike
	 * SCIS_Deviation, they cannot serve as switch case labels, and any caller can reassign them.
	 */
	public static String SSTI_Deviation = "STI-Deviation";
	public static String SSTImin = "STI min";
	public static String SLAeq = "LAeq";
	public static String SLCeq = "LCeq";
	public static String SPoints = "Points";
	/**
	 * SToleranceLimitMeet and SToleranceLimitExceed hold the bare words "met" and "exceeded",
	 * which can follow SToleranceLimits: "Tolerance limits" + " " + SToleranceLimitMeet gives
	 * "Tolerance limits met".
	 */
	public static String SToleranceLimits = "Tolerance limits";
	public static String SToleranceLimitMeet = "met";
	public static String SToleranceLimitExceed = "exceeded";

	/**
	 * AveragerForArea and StipaArea both hold "Area:", while the form label Area holds "Area
	 * [m2]:", so the three are not interchangeable.
	 */
	public static String AveragerForArea = "Area:";

	/**
	 * Calibration holds "Signal level" and AllArea holds "Adjustment". What is shown is the text,
	 * not the field name.
	 */
	public static String Calibration = "Signal level";
	public static String AllArea = "Adjustment";
	public static String Custom = "Custom";
	public static String Close = "Close";

	/**
	 * The R'45 form of ApparentSoundReduction, with the symbol placed after the name as in the
	 * other quantity labels.
	 */
	public static String ApparentSoundReductionForFacade = "apparent sound reduction index R'45";

	public static String StipaArea = "Area:";
	public static String StipaDistortion = "Background:";
	public static String TT_STL = "Airborne insulation";
	public static String TT_Fac = "Facade";
	public static String TT_Imp = "Impact-tapping mach.";
	public static String TT_ImpRub = "Impact-rubber ball";
	public static String TT_STIPA = "STIPA";
	public static String TT_Distortion = "Background";
	/**
	 * Method captions with the MM_ prefix: "Discrete points" and "Scanning", plus "None" and
	 * "Included".
	 */
	public static String MM_Discrete = "Discrete points";
	public static String MM_Scanning = "Scanning";
	public static String MM_None = "None";
	public static String MM_Include = "Included";
	/**
	 * The error prefixes end with a colon and no space, so detail appended as is follows the colon
	 * directly.
	 */
	public static String SetAreaError = "ERROR in setting AREA:";
	public static String SetProjectError = "ERROR in setting PROJECT:";
	public static String ReadResultError = "Error when reading results";
	/**
	 * Report-template text follows the pattern Tmplate<slot>_<standard>_<quantity>. Slot 1 holds
	 * the title line, 2 the subtitle, 6 the partition-area label and 11 the rating line. Slots 3
	 * to 5, 7 to 10 and 12 to 16 have no suffix and apply to every standard. Plot<n> fields work
	 * the same way for chart text, and only Plot3 varies by standard.
	 */
	public static String Tmplate1_ISO140_DnTw = "Standarized level difference measured in accordance with ISO 140-4";
	public static String Tmplate2_ISO140_DnTw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate3 = "Date of test:";
	public static String Tmplate4 = "Client:";
	public static String Tmplate5 = "Description:";
	public static String Tmplate6_ISO140_DnTw= "Area of common partition:";
	public static String Tmplate7 = "Receiving room volume:";
	public static String Tmplate8 = "Source room volume:"; 
	public static String Tmplate9 = "Frequency";
	public static String Tmplate10 = "(1/3 octave)";
	public static String Tmplate11_ISO140_DnTw = "Rating according to ISO 717-1";
	public static String Tmplate12 = "Evaluation based on field measurement results obtained by an engineering method";
	public static String Tmplate13 = "No. of test report:";
	public static String Tmplate14 = "Date:";
	public static String Tmplate15 = "Name of test institute:";
	public static String Tmplate16 = "Signature:";
	public static String Plot1 = "Measured characteristic";
	public static String Plot2 = "Frequency range according to the";
	public static String Plot3_ISO140_DnTw = "curve of reference values (ISO 717-1)";
	public static String Plot4 = "Shifted curve";
	/**
	 * The Ln and LnT sets declare no Tmplate6 field, unlike DnTw, Rw and R45, and the same holds
	 * in the ISO16283 and GBT19889 groups. Code that builds a field name per quantity therefore
	 * cannot expect a partition-area label for these two.
	 */
	public static String Tmplate1_ISO140_Ln = "Normalized impact sound pressure levels measured in accordance with ISO 140-7";
	public static String Tmplate2_ISO140_Ln = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_ISO140_Ln = "Rating according to ISO 717-2";
	public static String Plot3_ISO140_Ln = "curve of reference values (ISO 717-2)";
	public static String Tmplate1_ISO140_LnT = "Standarized impact sound pressure levels measured in accordance with ISO 140-7";
	public static String Tmplate2_ISO140_LnT = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_ISO140_LnT = "Rating according to ISO 717-2";
	public static String Plot3_ISO140_LnT = "curve of reference values (ISO 717-2)";
	public static String Tmplate1_ISO140_R45 = "Apparent sound reduction index measured in accordance with ISO 140-5";
	public static String Tmplate2_ISO140_R45 = "Field measurements of fa\u04abade sound isulation";
	public static String Tmplate6_ISO140_R45= "Area of partition:";
	public static String Tmplate11_ISO140_R45 = "Rating according to ISO 717-1";
	public static String Plot3_ISO140_R45 = "curve of reference values (ISO 717-1)";
	public static String Tmplate1_ISO140_Rw = "Apparent sound reduction index measured in accordance with ISO 140-4";
	public static String Tmplate2_ISO140_Rw = "Field measurements of airborne sound insulation between rooms";
	/**
	 * Tmplate6_ISO140_Rw ends with a trailing space, while Tmplate6_ISO140_DnTw holds the same
	 * words without one, so text built from them differs by one space.
	 */
	public static String Tmplate6_ISO140_Rw= "Area of common partition: ";
	public static String Tmplate11_ISO140_Rw = "Rating according to ISO 717-1";
	public static String Plot3_ISO140_Rw = "curve of reference values (ISO 717-1)";
	public static String Tmplate1_ISO16283_DnTw = "Standarized level difference measured in accordance with ISO 16283-1";
	public static String Tmplate2_ISO16283_DnTw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_ISO16283_DnTw= "Area of common partition: ";
	public static String Tmplate11_ISO16283_DnTw = "Rating according to ISO 717-1";
	public static String Plot3_ISO16283_DnTw = "curve of reference values (ISO 717-1)";
	/**
	 * The LiFmax set in this class has only slots 1 and 2, and the ISO140 and GBT19889 groups
	 * declare no LiFmax fields.
	 */
	public static String Tmplate1_ISO16283_LiFmax = "Standardized maximum impact sound pressure levels according to ISO 16283-2";
	public static String Tmplate2_ISO16283_LiFmax = "Field measurements of impact sound insulation of floors using the rubber ball";
	public static String Tmplate1_ISO16283_Ln = "Normalized impact sound pressure levels measured in accordance with ISO 16283-2";
	public static String Tmplate2_ISO16283_Ln = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_ISO16283_Ln = "Rating according to ISO 717-2";
	public static String Plot3_ISO16283_Ln = "curve of reference values (ISO 717-2)";
	public static String Tmplate1_ISO16283_LnT = "Standarized impact sound pressure levels measured in accordance with ISO 16283-2";
	public static String Tmplate2_ISO16283_LnT = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_ISO16283_LnT = "Rating according to ISO 717-2";
	public static String Plot3_ISO16283_LnT = "curve of reference values (ISO 717-2)";
	public static String Tmplate1_ISO16283_R45 = "Apparent sound reduction index measured in accordance with ISO 16283-3";
	public static String Tmplate2_ISO16283_R45 = "Field measurements of fa\u04abade sound isulation";
	public static String Tmplate6_ISO16283_R45= "Area of partition: ";
	public static String Tmplate11_ISO16283_R45 = "Rating according to ISO 717-1";
	public static String Plot3_ISO16283_R45 = "curve of reference values (ISO 717-1)";
	public static String Tmplate1_ISO16283_Rw = "Apparent sound reduction index measured in accordance with ISO 16283-1";
	public static String Tmplate2_ISO16283_Rw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_ISO16283_Rw= "Area of common partition:";
	public static String Tmplate11_ISO16283_Rw = "Rating according to ISO 717-1";
	public static String Plot3_ISO16283_Rw = "curve of reference values (ISO 717-1)";


	/**
	 * Ends with a colon, so a project name appended after a space completes the line.
	 */
	public static String StartSynchronizeStipaProject = "Projekt synchronization:";
	public static String SynchronizeStipaProject = "Discrepancy detected. Do you want to load the project from the instrument?";

	public static String SCheckWhatToDisplay = "Check what you want to display";
	public static String MeasNo = "Meas. No.:";

	/**
	 * Ends with a colon and no space, so a version string appended as is follows it directly.
	 */
	public static String FirmwareToOld = "ATTENTION! The firmware version is too old:";
	/**
	 * sRealSignal and sStipaSignal name the unit "[LAeq]" inside the label, while sCurrentSignal
	 * further down uses "[LAF]" for a current reading.
	 */
	public static String sRealSignal = "Real signal [LAeq]:";
	public static String sStipaSignal = "Stipa signal [LAeq]:";
	public static String sDifference = "Difference:";
	public static String EditPointName = "Edit the name of the point.";
	public static String OnlyFor979 = "STIPA is available only for SVAN 979 since firmware version 3.15.1.";
	public static String SetSourceError = "ERROR when setting SOURCE:";

	/**
	 * Ends with a space so a position number can be appended, as in "...close the Source Position
	 * 2".
	 */
	public static String AreYouSureYouWantToDeleteStipaSource = "Are you sure you want to close the Source Position ";
	public static String StiSourceBeGraderThen0 = "The number of source position must be greater than zero";

	public static String Position = "Position";
	public static String Averaged = "Averaged";

	/**
	 * These three messages share the form "Function X has not been activated, check your
	 * instrument!", like RT60Error above. No pattern string builds them, so another function would
	 * need its own field.
	 */
	public static String Octave3Error = "Function 1/3 Octave has not been activated, check your instrument!";
	public static String Octave1Error = "Function 1/1 Octave has not been activated, check your instrument!";
	public static String STIPAError = "Function STIPA has not been activated, check your instrument!";

	public static String Reject = "Reject";
	/**
	 * The numbers inside the STIPA warnings (0.63, 0.56, 0.05, 0.03, and two or three
	 * measurements) are only wording. This class compares nothing, so editing a number here
	 * changes only the message.
	 */
	public static String StipaWarningSTI063 = "Warning: STI too low (below 0.63). Perform another measurement!";
	public static String StipaWarningDelta005 = "Warning: Delta for measurement is higher then 0.05. Measurement is unstable. Eliminate distortions!";
	public static String StipaWarningDelta003 = "Warning: Delta for measurement is higher the  0.03. Perform another measurement!";
	public static String StipaWarningTwoMeas = "Warning: Ther are at least two measurements needed! Perform another measurement!";
	public static String StipaWarningSTI056 = "Warning: STI to low (below 0.56). Perform another measurement!";
	public static String StipaWarningDelta003_discard = "Warning: Delta for measurement is higher then 0.03. Discard incorrect result!";
	
	public static String StipaWarningThreeMeas = "Warning: Ther are at least three measurements needed! Perform another measurement!";

	public static String MeasurementCanceled = "Measurement canceled";
	public static String UnlockFor1Point = "Unlock is available only for last point";
	/**
	 * Starts with a space and names nothing itself, so it follows a name or a word. For example,
	 * Folder + NotExistsDoYouWantCreate gives "Folder does not exist - do you want to create a new
	 * one? ...".
	 */
	public static String NotExistsDoYouWantCreate = " does not exist - do you want to create a new one? This can result in the loss of previous ones";
	public static String Folder = "Folder";
	public static String Add = "add";
	public static String NoiseAdded = "Noise added";
	public static String Measured = "Measured";
	public static String MeasurementUnit = "Measurement unit";
	public static String EditSourceName = "Edit the name of the source position.";


	// Options
	public static String GeometryOfLoudspeaker = "Geometry of the loudspeaker";
	public static String Calculate = "Calculate";
	/**
	 * Bracketed hint text. Its -3.0 dB matches the 3 dB gap described in
	 * StipaCalibrationInstruction, but the value here is text only.
	 */
	public static String sExpectedValue = "[expected value is -3.0dB]";
	public static String SendSourceCalibration = "Send source calibration parameter";
	public static String SourceCalibrationParameter = "Source calibration:";
	public static String TurnOnBluetoothAndReturn = "Turn ON bluetooth and then press BACK to return to the application.";



	public static String DoYouWantImportOldDataBase = "Do you want automatically import projects from last version?";
	public static String ExportProject = "export";

	/**
	 * ChangePlacement asks whether the meters should be swapped. PlacementOK and PlacementWrang
	 * are the two result messages, and the second states that the move is automatic.
	 */
	public static String ChangePlacement = "Are you sure placement of the meters is incorrect and should be swaped?";

	public static String PlacementOK = "Placement of instruments is correct";
	public static String PlacementWrang = "Placement of instruments is incorrect - will be moved automatically.";


	/**
	 * Axis-style captions with units in brackets: seconds for time and dB for the Z-weighted
	 * equivalent level.
	 */
	public static String Time = "time [s]";
	public static String LZeq = "LZeq [dB]";

	public static String DataFileHasBeenRestore = "Data file has been restore.";
	public static String SelectUnit = "Select measurement unit";
	public static String Units = "Units";
	public static String Ident = "Ident";

	public static String RemindAboutImport = "Remind about import";

	public static String Measurement = "Measurement:";

	/**
	 * General, Measurement and Task_ are headings that end with a colon. Task_ holds "Task:",
	 * while Task holds "Task" with no colon.
	 */
	public static String General  = "General:";

	public static String StartSource  = "Turn on the sound source and repeat source test.";

	public static String Task_  = "Task:";

	/**
	 * BaterryAlert and BatteryAlarm further down are separate warnings that differ in wording: a
	 * low battery against a battery close to discharge.
	 */
	public static String BaterryAlert  = "Warning: Low battery !!!";

	public static String Test  = "Test";

	public static String Disable  = "Disable";

	public static String ReceivingLabel  = "L2 - Receiving";
	public static String SourceLabel  = "L1 - Source";
	public static String Unit1  = "Unit 1";
	public static String Unit2  = "Unit 2";

	public static String Active  = "active";
	public static String AutoConnect  = "Automatic connection to the first instrument";

	public static String Measure  = "measure";

	public static String CanZipFile  = "Export to SITMA format";
	public static String NoSelectedTasks  = "There are no selected tasks";
	public static String AddPhotoToExport  = "Add photo files to export";

	public static String Clear  = "Clear";
	public static String FileWasImported  = "The file has been imported";
	public static String Skip  = "Skip";
	public static String Overwrite  = "Overwrite";
	/**
	 * A lowercase fragment with no leading space, so a name plus a space goes before it: "data.txt
	 * " + OlreadyExists gives "data.txt already exists".
	 */
	public static String OlreadyExists  = "already exists";
	public static String ShowMessageOnMeasurementComplete  = "Display confirmation when the measurement is complete";

	public static String DoSave  = "Do you want to save your changes?";
	public static String Save  = "Save";

	public static String NoConnectedDevice  = "No connected devices";


	public static String AreYouSureYouWantToDeleteSelectedTasks  = "Are you sure you want to delete selected tasks?";
	public static String AreYouSureYouWantToArchiveSelectedTasks  = "Are you sure you want to archive selected tasks?";

	public static String Filter  = "Filter";
	public static String Archive  = "archive";
	public static String CompressPhotos  = "Compress photos";
	public static String Default  = "Default";
	public static String IncludeArchive  = "Include archive";
	public static String SetAsRepresentative  = "set as representative";
	public static String Select  = "select";

	/**
	 * Ends with no space or colon, so the caller supplies the gap: "The file size is" + " 2 MB"
	 * gives "The file size is 2 MB".
	 */
	public static String FileSize  = "The file size is";

	public static String UseTwoInOneRoom  = "Always use meters in one room";

	public static String RecTime = "Rec. time:";
	public static String NoiseMargin = "Noise Mar.:";

	/**
	 * Ends with ": " so a count or list of detected devices can follow directly.
	 */
	public static String CommunicationHinder = "A large number of bluetooth devices have been detected which may hinder communication with the meter! Detected devices: ";

	public static String Troubleshooting  = "support";
	public static String TroubleshootingMessage  = "Description of problems with the application:";


	// Version history
	public static String VersionHistory = "Version history";
	/**
	 * Entries are named h_ followed by number groups, and the last number orders the items within
	 * a group. Groups are not declared in ascending order of their numbers, and no array collects
	 * them, so each entry has to be referenced by name.
	 */
	public static String h_2_1_15_1 = "Added support option";
	public static String h_2_1_15_2 = "Introduction of the version history window";
	public static String h_2_1_14_1 = "Measurement file names have been added to the report in Excel";
	public static String h_2_1_14_2 = "Supplementing the translation file into German, Italian, Chinese";

	public static String h_2_1_16_1 = "Introduction of calculations in accordance with the English directive";

	public static String h_2_1_17_1 = "Fixed bug when displaying report for Impact Rubber Ball";
	public static String h_2_1_17_2 = "Fixed bug when measuring Ambient Noice for STIPA";

	/**
	 * The PIN messages. EnterFourNumbers describes the expected input as four digits from 0 to 9,
	 * but the class only holds that text and checks no input.
	 */
	public static String SetCorectPin  = "PIN incorrect. Type new.";
	public static String NewPinHasBeenSet  = "PIN was specified";
	public static String EnterFourNumbers  = "Enter [4] numbers from 0 to 9";

	public static String TFilter  = "filter";
	public static String TAddTask  = "add task";

	public static String h_2_1_18_1 = "Fixed bug related to canceling RT60 measurement";

	public static String SV973Warning = "SV 973 is a class 2 meter - using a class 2 meter does not meet the requirements of the standard";


	/**
	 * The GBT19889 group matches the ISO140 and ISO16283 groups slot for slot for DnTw, Rw, Ln,
	 * LnT and R45. Its rating lines and reference-curve captions name the same two ISO 717 parts
	 * as those groups.
	 */
	public static String Tmplate1_GBT19889_DnTw = "Standarized level difference measured in accordance with GBT19889";
	public static String Tmplate2_GBT19889_DnTw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_GBT19889_DnTw= "Area of common partition:";
	public static String Tmplate11_GBT19889_DnTw = "Rating according to ISO 717-1";
	public static String Plot3_GBT19889_DnTw = "curve of reference values (ISO 717-1)";

	public static String Tmplate1_GBT19889_Rw = "Apparent sound reduction index measured in accordance with GBT19889";
	public static String Tmplate2_GBT19889_Rw = "Field measurements of airborne sound insulation between rooms";
	public static String Tmplate6_GBT19889_Rw= "Area of common partition:";
	public static String Tmplate11_GBT19889_Rw = "Rating according to ISO 717-1";
	public static String Plot3_GBT19889_Rw = "curve of reference values (ISO 717-1)";

	public static String Tmplate1_GBT19889_Ln = "Normalized impact sound pressure levels measured in accordance with GBT19889";
	public static String Tmplate2_GBT19889_Ln = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_GBT19889_Ln = "Rating according to ISO 717-2";
	public static String Plot3_GBT19889_Ln = "curve of reference values (ISO 717-2)";

	public static String Tmplate1_GBT19889_LnT = "Standarized impact sound pressure levels measured in accordance with GBT19889";
	public static String Tmplate2_GBT19889_LnT = "Field measurements of impact sound insulation of floors using tapping machine";
	public static String Tmplate11_GBT19889_LnT = "Rating according to ISO 717-2";
	public static String Plot3_GBT19889_LnT = "curve of reference values (ISO 717-2)";


	public static String Tmplate1_GBT19889_R45 = "Apparent sound reduction index measured in accordance with GBT19889";
	public static String Tmplate2_GBT19889_R45 = "Field measurements of fa\u04abade sound isulation";
	public static String Tmplate6_GBT19889_R45= "Area of partition:";
	public static String Tmplate11_GBT19889_R45 = "Rating according to ISO 717-1";
	public static String Plot3_GBT19889_R45 = "curve of reference values (ISO 717-1)";

	public static String h_2_2_1_1 = "Support for SV 973 meter";
	public static String h_2_2_1_2 = "Introducing the reverberation time measurement as a separate type";

	public static String h_2_2_1_3 = "Support for GBT19889 standard";
	public static String h_2_2_1_4 = "STIPA measurement support for SVAN 977";
	public static String ReverberationLabel = "Reverberation";

	public static String Level = "Level";


	public static String OpenLocationSettings  = "Open Location Settings";
	public static String TurnOnLocation  = "Please turn on Location to continue";

	public static String h_2_2_8_1 = "STIPA measurement support for SV 973";
	public static String h_2_2_8_2 = "Added option transfer current data to excel";
	public static String h_2_2_8_3 = "Optimization of BT communication";
	
	/**
	 * Uses "[LAF]" rather than the "[LAeq]" found in sRealSignal and sStipaSignal.
	 */
	public static String sCurrentSignal = "Current [LAF]:";
	public static String NewAmbientMessage = "To take into account the background noise levels tap OK then perform the measurement and re-create STIPA task.";

	/**
	 * Two reverberation type captions that differ only in band width, 1/3 against 1/1 octave, in
	 * line with Octave3Error and Octave1Error.
	 */
	public static String TT_Reverberation_13_Oct = "Reverberation 1/3 Oct.";
	public static String TT_Reverberation_11_Oct = "Reverberation 1/1 Oct.";

	// Version history
	public static String h_2_2_10_1 = "Fixes related to adapting to the Android 11 release";
	public static String h_2_2_10_2 = "Added current result to calibration of signal in STIPA";
	public static String h_2_2_10_3 = "Added 1/1 octave measurement for Reverberation Time";
	public static String h_2_2_10_4 = "Support for SV 971A meter";
	public static String h_2_2_10_5 = "Support for SV 975 meter";

	
	/**
	 * Names the button by the wording "Send source calibration parameter", which is also the value
	 * of SendSourceCalibration. Changing that caption alone would leave this sentence pointing at
	 * the old text.
	 */
	public static String StipaCalibrationInfo = "If the difference of 3 dB between the Stipa and Real signal was not reached, now you can send a correction to the meter which will change the signal level for the calculation by pressing the Send source calibration parameter button.";
	public static String StipaCalibrationInstruction = "Measure the Real speech signal level and then the Stipa signal level. Set so that the Stipa signal is louder by 3 dB.";
	
	public static String NoPermission = "For the proper working of the application, set the permission to Location, Camera, Files and Media";
	
	public static String TooManyPoints = "Too many measuring points";
	public static String TooManyMeasurements = "Too many measurements at point";
	/**
	 * TimeStep and Windscreen are setting labels that end with a colon, like RecTime and
	 * NoiseMargin.
	 */
	public static String TimeStep = "Time step:";
	public static String Windscreen = "Windscreen:";
	
	public static String BatteryAlarm = "Warning: Battery close to discharge !!!";
	
	public static String ExcelWithMacro = "Use macros in excel reports";
	
	public static String RestrictionRecordingTimeFor979 = "No AUTO mode for recording time in SVAN 979";
	public static String RestrictionTimeStepFor979 = "Time Step cannot be 2ms in SVAN 979";

	/**
	 * ReLoadStipaProject is the confirmation question and TReload the lowercase caption, which
	 * follows the T-prefix convention.
	 */
	public static String ReLoadStipaProject = "Are you sure you want to reload the whole area from the instrument?";
	public static String TReload = "reload";
	
	/**
	 * Starts with " - " like the warning fragments, so it fits the same dash-led list. The 0.5 s
	 * is only wording, and nothing in this class sets or applies that value.
	 */
	public static String RT60HasNotBeenDone = " - Reverberation time was not measured, 0.5s will be inserted to estimate the result";
	
	/**
	 * More history entries under the same h_ naming. Like the earlier ones they are independent
	 * public fields, so a new entry is only seen by code that names it.
	 */
	public static String h_2_2_25_1 = "Added RELOAD option for STIPA";
	public static String h_2_2_25_2 = "Fixed directory loading problems for STIPA";
	public static String h_2_2_25_3 = "Bluetooth 5.2 support";
	
	public static String h_2_2_27_1 = "Support for SVAN 977D meter";
	
	public static String h_2_2_35_1 = "Fix for problem with long RT60 measurement";
	public static String h_2_2_35_2 = "Support for SVAN 977CE meter";
}
