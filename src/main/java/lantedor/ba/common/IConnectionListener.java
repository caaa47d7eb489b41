/*
 * Callbacks for an item found with its rssi, an item removed or listed, and the scanning state.
 */
package lantedor.ba.common;

public interface IConnectionListener
{
    void ItemFound(String name, int rssi);

    void ItemRemove(String name);

    void ItemList(String str);

    void SetScanningStatus(boolean isScanning);
}
