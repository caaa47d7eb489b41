/*
 * Serializable set of fourteen boolean options with their defaults. No serialVersionUID is
 * declared, so the JVM derives one from the class structure, and adding, removing or renaming a
 * field makes earlier serialized copies fail to deserialize.
 */
package lantedor.ba.common;

import java.io.Serializable;

public class Parameters implements Serializable {
	public boolean useR = true;
	public boolean checkAllData = false;
	public boolean checkConfirmOnStop = false;
	public boolean checkConfirmOnStart = false;
	public boolean checkRemindAboutImport = true;
	public boolean checkAutoConnect = true;
	public boolean notZipFile = false;
	public boolean addPhotoToExport = true;
	public boolean showMessageOnMeasurementCompleted = true;
	public boolean compressPhotos = true;
	public boolean useTwoInOneRoom = false;
	public boolean versionHistory = false;
	public boolean importOldDataBase = false;
	public boolean excelWithMacro = false;
}
