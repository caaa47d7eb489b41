/*
 * Declares a device connection: sending a file or a command with an IStringResult callback, a
 * spectrum request filling a DoubleArray, settings read and write by file name, closing,
 * disconnecting and status queries.
 */
package lantedor.ba.common;

import java.io.File;

public interface IConnection
{
    void Send(File file, IStringResult result);

    void Send(String command, IStringResult result, int readMode);

    void SendForSpectrum(String command, DoubleArray spectrum, IStringResult result);

    void Close();

    void GetSettings(String fileName) throws Exception;

    void SetSettings(String fileName, byte[] data) throws Exception;

    void SetSettingsByCommand(String file) throws Exception;

    void Disconnect();
    
    boolean IsLBLE();
    
    boolean IsConnected();

    String GetCurentConnectionName();
}
