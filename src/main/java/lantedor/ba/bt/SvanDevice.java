/*
 * Holds per-connection state for concrete device classes: the connection name, last setup name,
 * unit number, two boolean flags and a lazily started CommandsManager. Most members are plain
 * getters and setters; GetCommManager and batteryIndex carry logic.
 */
package lantedor.ba.bt;

import lantedor.ba.AssManager;
import lantedor.ba.commands.CommandsManager;

public abstract class SvanDevice {

    protected CommandsManager cManager = null;
    protected AssManager aManager = null;
    public String curentConnectionName = "";
    private String lastSetupName = "";
    private String curentUnitNumber = "";
    private boolean canUseStipa = false;
    /**
     * Defaults to true, so useSleepForUlouad stays on until SetUseSleepForUpload(false) is called.
     */
    private boolean useSleepForUlouad = true;


    protected SvanDevice(AssManager aManager)
    {
        this.aManager = aManager;
    }
    /**
     * @return the curentConnectionName
     */
    public String GetCurentConnectionName() {
        return curentConnectionName;
    }

    /**
     * The CommandsManager is created and started on the first call, and the same instance is
     * returned after that.
     */
    public CommandsManager GetCommManager() {
        if (cManager == null) {
                cManager = new CommandsManager(aManager);
                cManager.start();
        }
        return cManager;
    }

    /**
     * @return the lastSetupName
     */
    public String lastSetupName() {
        return lastSetupName;
    }

    /**
     * @param lastSetupName the lastSetupName to set
     */
    public void lastSetupName(String lastSetupName) {
        this.lastSetupName = lastSetupName;
    }

    /**
     * @return the curentUnitNumber
     */
    public String GetCurentUnitNumber() {
        return curentUnitNumber;
    }

    /**
     * @param curentUnitNumber the curentUnitNumber to set
     */
    public void SetCurentUnitNumber(String curentUnitNumber) {
        this.curentUnitNumber = curentUnitNumber;
    }

    /**
     * @return the canUseStipa
     */
    public boolean CanUseStipa() {
        return canUseStipa;
    }

    /**
     * @return the useSleepForUlouad
     */
    public boolean UseSleepForUlouad() {
        return useSleepForUlouad;
    }

    /**
     * @param useSleepForUlouad the useSleepForUlouad to set
     */
    public void SetUseSleepForUpload(boolean useSleepForUlouad) {
        this.useSleepForUlouad = useSleepForUlouad;
    }

    /**
     * @param canUseStipaO the canUseStipa to set
     */
    public void CanUseStipa(boolean canUseStipaO) {
        this.canUseStipa = canUseStipaO;
    }

    /**
     * Call counter used only by batteryIndex().
     */
    private int batteryIndex=0;

    /**
     * Returns true once every 121 calls. Because the counter is pre-incremented, calls 1 to 120
     * return false, and the 121st call sees 121 > 120, resets the counter to 0 and returns true.
     */
    public boolean batteryIndex()
    {
        if(++batteryIndex>120) {
            batteryIndex=0;
            return true;
        }
        return false;
    }
}
