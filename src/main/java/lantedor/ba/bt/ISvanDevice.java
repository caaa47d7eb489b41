/*
 * Declares what the program uses on a connected device: string commands or a file sent with a
 * result callback and an optional wait value, commands whose answer fills a DoubleArray,
 * disconnecting, a periodic battery check, and getting or setting per-connection state such as the
 * setup name, unit number and flags.
 */
package lantedor.ba.bt;

import java.io.File;

import lantedor.ba.commands.CommandsManager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;

public interface ISvanDevice {
   void WaitForReady();
    boolean IsLBLE();
    boolean batteryIndex();

    void Send(String msg, IStringResult listener);
    void Send(String msg, IStringResult listener, int wait);
    void Send(File f, IStringResult listener);
    void SendForSpectrum(String msg, DoubleArray data, IStringResult listener, int wait);
    void SendForSpectrum(String msg, DoubleArray data, IStringResult listener);
    void Disconnect();

    String lastSetupName();
    void lastSetupName(String curentSetupName);
    String GetCurentConnectionName();
    CommandsManager GetCommManager();
    String GetCurentUnitNumber();
    void SetCurentUnitNumber(String curentUnitNumber);
    boolean CanUseStipa();
    boolean UseSleepForUlouad();
    void SetUseSleepForUpload(boolean useSleepForUpload);

    void CanUseStipa(boolean canUseStipaO);

}
