/*
 * Holds the state of one measuring unit reached over Bluetooth LE, keyed by its connection name:
 * identity (type, number, firmware, saved name and PIN), status (started, battery, storage,
 * switch, ident and busy flags) and per-profile results. The constructor sets placeholders and
 * loads the name and PIN from two private SharedPreferences files keyed by the connection name,
 * and the setters write them back. FillExtraResults decodes result packets read from the BLE
 * characteristics into the public fields. SetUnitTime starts a background thread that advances
 * unitTime once per second until it is replaced, ended or aManager reports closing.
 */
package lantedor.ba.common;

import android.content.SharedPreferences;
import android.util.Log;

import lantedor.ba.AssManager;
import lantedor.ba.HomeActivity;
import lantedor.ba.bluetoothLE.ChlBLEConnection;

public class UnitInfo {
    public int type;
    public int number;
    public String firmware;
    public int measureFunction;

    public int started() {
        return started;
    }

    public int battery;
    public int WaveRecTime;
    public long freeSpace;
    public long totalSpace;
    public boolean LoggerIsOn;
    public boolean LoggerStepIsEnough;
    public int referenceLevel;
    public String Result;
    public String F1;
    public String F2;
    public String F3;
    public String J1;
    public String J2;
    public String J3;
    public String D1;
    public String D2;
    public String D3;
    public String ProfileName1;
    public String ProfileName2;
    public String ProfileName3;

    public String UnitLabel = "";
    public boolean IsSwitchOn;
    public boolean IsSwitchingOn;
    public int ConnectionsRepetition;
    public boolean ConnectionProcess;
    public double Leq1;
    public double Peak1;
    public double LAV1;
    public double SPL1;
    public double DOSE1;
    public double TWA1;
    public double Leq2;
    public double Peak2;
    public double LAV2;
    public double SPL2;
    public double DOSE2;
    public double TWA2;
    public double Leq3;
    public double Peak3;
    public double LAV3;
    public double SPL3;
    public double TWA3;
    public double DOSE3;
    /**
     * Decimal text of the big-endian 32-bit counter in packet bytes 3 to 6, rewritten on each
     * decoded packet.
     */
    public String intTime = "0";

    private String ConnectionName;
    private String UnitName;
    private String ConnectionPin;
    /**
     * Smoothed signal strength; 0 means no sample since the last reset.
     */
    private int mRSSI = 0;
    /**
     * -1 until the first status arrives; SetStarted and FillExtraResults then store 0, 1 or 2.
     */
    private int started;
    /**
     * Epoch milliseconds parsed from the unit's clock text, then advanced by MyTimer.
     */
    private long unitTime = 0;
    private AssManager aManager;
    /**
     * Taken from packet byte 2; getSpace prefers it over freeSpace/totalSpace only when it is
     * positive.
     */
    private int spaceInPercent;
    private int oldStarted = 0;
    private MyTimer timer;
    public boolean IdentUnit;
    public boolean ConnectionBusy;

    public UnitInfo(AssManager assManager, String name) {
        aManager = assManager;
        type = 977;
        number = 0;
        firmware = "";
        started = -1;
        battery = -1;
        // Negative byte counts make getSpace return -1 until both are set.
        freeSpace = -1;
        totalSpace = -1;
        WaveRecTime = -1;
        LoggerIsOn = true;
        LoggerStepIsEnough = true;
        referenceLevel = 1;
        Result = "";
        F1 = "";
        F2 = "";
        F3 = "";
        J1 = "";
        J2 = "";
        J3 = "";
        D1 = "";
        D2 = "";
        D3 = "";
        ProfileName1 = "P1";
        ProfileName2 = "P2";
        ProfileName3 = "P3";
        UnitName = "";
        ConnectionName = name;
        IsSwitchOn = false;
        IsSwitchingOn = false;
        ConnectionsRepetition = 0;
        ConnectionProcess = false;
        spaceInPercent = -1;
        // Only the profile 1 readings get this starting value; the profile 2 and 3 fields start at
        // the Java default of 0.0.
        Leq1 = -122.88;
        Peak1 = -122.88;
        LAV1 = -122.88;
        SPL1 = -122.88;
        DOSE1 = -122.88;
        TWA1 = -122.88;
        ConnectionPin = "";
        ConnectionBusy = false;
        IdentUnit = false;
        hasExtraResult = false;
        // Runs last so ConnectionName is already set when it keys the preference lookups.
        init();
    }

    /**
     * A zero sample resets the average, and the first sample after a reset is taken as is (it is
     * then averaged with itself). Later samples weigh one quarter, with integer division
     * truncating toward zero: mRSSI -60 and value -80 give (-180 - 80) / 4 = -65.
     */
    public void RSSI(int value) {
        if (value == 0)
            mRSSI = 0;
        if (mRSSI == 0)
            mRSSI = value;
        mRSSI = (mRSSI * 3 + value) / 4;
    }

    public int RSSI() {
        return mRSSI;
    }

    /**
     * Returns the saved name or, if none, the type string. When ConnectionName splits on '#' into
     * exactly two parts and number is still 0, the second part minus any '*' is parsed into
     * number, so "abc#123*" sets number to 123. A parse failure is only logged and leaves number
     * unchanged.
     */
    public String MakeName() {
        String Result = UnitName;
        if (Result.length() == 0)
            Result = getTypeString();
        String[] s = ConnectionName.split("#");
        if (s.length == 2) {
            try {
                String v = s[1].replace("*", "");
                if (number == 0) {
                    number = Integer.valueOf(v);
                }
            } catch (Exception e) {
                Log.e("MakeName", String.valueOf(e.getMessage()));
            }
        }
        return Result;
    }

    /**
     * An empty PIN is first replaced by a default and persisted. Each of the four characters
     * becomes one byte holding its hex digit value, so "12aF" gives {1, 2, 10, 15}; a PIN of any
     * other length yields four zero bytes.
     */
    public byte[] GetPin() {
        if (PinIsEmpty()) {
            SetConnectionPin("1234");
        }
        byte[] Result = new byte[]{0,0,0,0};
        try {
            if (ConnectionPin.length() == 4) {
                Result[0] = hexStringToByteArray("0" + ConnectionPin.substring(0, 1))[0];
                Result[1] = hexStringToByteArray("0" + ConnectionPin.substring(1, 2))[0];
                Result[2] = hexStringToByteArray("0" + ConnectionPin.substring(2, 3))[0];
                Result[3] = hexStringToByteArray("0" + ConnectionPin.substring(3, 4))[0];
            }
        } catch (Exception e) {

        }
        return Result;
    }

// *************************************************************************************************

    private void init() {
        // An absent entry gives an empty string, which GetUnitName, MakeName and GetPin treat as
        // unset.
        String ConnectionName = this.ConnectionName;
        SharedPreferences CurrentSetting = aManager.GetStartActivity().
                getSharedPreferences("BA.UnitName", aManager.GetStartActivity().MODE_PRIVATE);
        UnitName = CurrentSetting.getString(ConnectionName, "");

        CurrentSetting = aManager.GetStartActivity().
                getSharedPreferences("BA.ConnectionPin", aManager.GetStartActivity().MODE_PRIVATE);
        ConnectionPin = CurrentSetting.getString(ConnectionName, "");
    }

    public String ConnectionName() {
        return ConnectionName;
    }

    /**
     * Falls back to the connection name, whereas MakeName falls back to the type string.
     */
    public String GetUnitName() {
        String Result = UnitName;
        if (Result.length() == 0)
            Result = ConnectionName();
        return Result;
    }

    public void SetUnitName(String value) {
        UnitName = value;
        String ConnectionName = this.ConnectionName;
        SharedPreferences CurrentSetting = aManager.GetStartActivity().
                getSharedPreferences("BA.UnitName", aManager.GetStartActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = CurrentSetting.edit();
        editor.putString(ConnectionName, UnitName);
        // commit() writes synchronously, so a later instance with the same connection name reads
        // the new value in init.
        editor.commit();
    }

    public String GetConnectionPin() {
        return ConnectionPin;
    }

    public void SetConnectionPin(String value) {
        ConnectionPin = value;
        String ConnectionName = this.ConnectionName;
        SharedPreferences CurrentSetting = aManager.GetStartActivity().
                getSharedPreferences("BA.ConnectionPin", aManager.GetStartActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = CurrentSetting.edit();
        editor.putString(ConnectionName, ConnectionPin);
        editor.commit();
    }

    public boolean PinIsEmpty() {
        return ConnectionPin.length() == 0;
    }

    /**
     * Worked example: with spaceInPercent 0 or -1, freeSpace 250 and totalSpace 1000 give
     * round(100 * 0.25) = 25.
     */
    public int getSpace() {
        if (spaceInPercent > 0)
            return spaceInPercent;
        if (freeSpace < 0)
            return -1;
        if (totalSpace < 0)
            return -1;
        return (int) Math.round(100.0 * ((double) freeSpace / totalSpace));
    }

// *************************************************************************************************

    public static String getTypeString(int value) {
        // Zero gives an empty string; a type from 100 to 299 (value / 100 is 1 or 2) gets the
        // first prefix plus an "A" suffix, and any other type gets the second prefix. For example,
        // 104 falls in the first group and 977 in the second.
        String Result = "";
        if (value == 0)
            return Result;
        switch (value / 100) {
            case 1:
            case 2:
                Result = "SV " + value + "A";
                break;
            default:
                Result = "SVAN " + value;
                break;
        }
        return Result;
    }

    public String getTypeString() {
        return getTypeString(type);
    }

    public String getString() {
        String Result = getTypeString();
        // number stays 0 until MakeName or other code fills it, giving a " #0" suffix.
        Result += " #";
        Result += number;
        return Result;
    }

// *************************************************************************************************

    private byte[] hexStringToByteArray(String s) {
        // Each pair of hex characters becomes one byte, high nibble first, so "1a2B" gives {0x1A,
        // 0x2B}. With an odd length, charAt(i+1) throws StringIndexOutOfBoundsException, which
        // callers catch.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns true only on a change into state 1: -1 to 1 and 2 to 1 give true, but 1 to 1 gives
     * false. The value is stored in every case.
     */
    public boolean SetStarted(int value) {
        boolean Result = false;
        if ((value != started) && (value == 1))
            Result = true;
        started = value;
        return Result;
    }

    public int GetStarted() {
        return started;
    }

    public void SetUnitTime(String value) {
        // The previous timer is told to stop before a new one counts from the parsed time; a parse
        // failure starts the count from 0.
        if (timer != null)
            timer.End();
        unitTime = Time.getMiliSecond(value, Time.dateTimeFormat);
        timer = new MyTimer();
        timer.start();
    }

    /**
     * A running timer keeps adding to the value, so it counts up again from zero.
     */
    public void ResetUnitTime() {
        unitTime = 0;
    }

    public long GetUnitTime() {
        return unitTime;
    }

    private class MyTimer extends Thread {
        private volatile boolean isRun;

        public MyTimer() {
            isRun = true;
        }

        public void End() {
            isRun = false;
        }

        /**
         * Each loop sleeps one second before adding 1000 and checks isRun only after the
         * increment, so End takes effect at the next tick. Errors such as an interrupt are passed
         * to aManager.Exception.
         */
        @Override
        public void run() {
            super.run();
            try {
                while (!aManager.IsClosing()) {
                    sleep(1000);
                    unitTime += 1000;
                    if (!isRun)
                        break;
                }
            } catch (Exception e) {
                aManager.Exception(this, e);
            }
        }

        @Override
        public String toString() {
            return "MyTimerThread";
        }
    }

    /**
     * Returns true only when firmware is strictly newer than value, comparing dot-separated parts
     * numerically from the left. "1.10.2" against "1.9.5" gives true because 10 > 9. Equal
     * versions give false, and so do part counts that differ ("1.2" against "1.2.0"). A
     * non-numeric part is reported through aManager and gives false.
     */
    public boolean CheckFirmware(String value) {
        boolean Result = false;
        try {
            String[] Vs = firmware.split("\\.");
            String[] Cs = value.split("\\.");
            if (Vs.length == Cs.length) {
                for (int i = 0; i < Vs.length; i++) {
                    if (Integer.valueOf(Vs[i]) > Integer.valueOf(Cs[i])) {
                        Result = true;
                        break;
                    }
                    if (Integer.valueOf(Vs[i]) < Integer.valueOf(Cs[i]))
                        break;
                }
            }
        } catch (Exception e) {
            aManager.Exception(this, e);
        }
        return Result;
    }

// *************************************************************************************************

    public void FillExtraResults(String result, ChlBLEConnection.characteristicIndex index){
        // Surrounding whitespace is trimmed before the hex decode. Any failure, such as odd-length
        // text or a packet too short for the byte overload, is shown through ShowMessage rather
        // than thrown.
        try {
            synchronized (intTime) {
                byte[] resultBytes = hexStringToByteArray(result.trim());
                FillExtraResults(resultBytes, index);
                double itt = 0;
                if (DOSE1 > 0)
                    itt = Double.valueOf(intTime);
            }
        }
        catch (Exception e) {
            aManager.ShowMessage("ERROR:" + e.getMessage());
        }
    }

    /**
     * Set once a non-empty packet has been fully decoded by the byte overload.
     */
    public boolean hasExtraResult;

    /**
     * Packet layout: byte 0 status, byte 1 battery, byte 2 space percent, and bytes 3 to 6 the
     * counter. Type 104 then adds five big-endian hundredths values at bytes 7 to 16, a signed TWA
     * at 17 to 18 and a weighting byte at 19. Status-only packets need at least 7 bytes, type 104
     * profile 2 and 3 packets 19, and profile 1 packets for types 100 and 104 need 20; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public void FillExtraResults(byte[] result, ChlBLEConnection.characteristicIndex index){
        // An all-zero packet means the unit is switched off
        boolean empty = true;
        for (byte b: result) {
            if (b != 0)
                empty = false;
        }
        if (empty) {
            IsSwitchOn = false;
            return;
        }

        if (index == ChlBLEConnection.characteristicIndex.forResultsP1) {
            // Later checks override earlier ones: 0x01 gives 1, 0x03 gives 2, 0x02 also gives 2,
            // and 0x00 gives 0.
            if ((result[0] & 0x1) == 0)
                started = 0;
            if ((result[0] & 0x2) == 0x2)
                started = 2;
            if (((result[0] & 0x2) == 0) && ((result[0] & 0x1) == 1))
                started = 1;

            boolean connected = (result[0] & 0x1) > 0;
            boolean running = (result[0] & 0x2) > 0;
            boolean recording = (result[0] & 0x4) > 0;
            boolean withErrors = (result[0] & 0x8) > 0;

            oldStarted = started;
        }
        // Status byte: 0x01 started, 0x02 paused, 0x40 unit in ident mode, 0x80 unit busy
        IdentUnit = (result[0] & 0x40) > 0;
        ConnectionBusy = (result[0] & 0x80) > 0;

        // Both are signed byte casts, so raw values above 127 become negative; getSpace then
        // ignores spaceInPercent.
        battery = (int)result[1];
        spaceInPercent = (int)result[2];

        // Long arithmetic keeps a high byte of 0x80 or more from overflowing int. For example,
        // bytes 00 01 02 03 give 65536 + 512 + 3 = 66051.
        intTime = "" + ((long)(result[3] & 0xFF) * 16777216 +
                        (long)(result[4] & 0xFF) * 65536 +
                        (long)(result[5] & 0xFF) * 256 +
                        (long)(result[6] & 0xFF));

        aManager.AddToLog("ExtraResult[:"+index.index() + "]" + intTime);

        // Type 104 decodes each profile's characteristic into its own field set, while type 100
        // reads only profile 1. Any other type updates just the status fields above.
        if (type == 104) {
            if (index == ChlBLEConnection.characteristicIndex.forResultsP1) {
                // Unsigned big-endian hundredths, range 0 to 655.35: bytes 0x22 0x10 give 8720,
                // which becomes 87.20.
                Leq1 = (result[8] & 0xFF) + (result[7] & 0xFF) * 256;
                Leq1 = Leq1 / 100;
                Peak1 = (result[10] & 0xFF) + (result[9] & 0xFF) * 256;
                Peak1 = Peak1 / 100;
                LAV1 = (result[12] & 0xFF) + (result[11] & 0xFF) * 256;
                LAV1 = LAV1 / 100;
                SPL1 = (result[14] & 0xFF) + (result[13] & 0xFF) * 256;
                SPL1 = SPL1 / 100;
                DOSE1 = (result[16] & 0xFF) + (result[15] & 0xFF) * 256;
                DOSE1 = DOSE1 / 100;
                // Uses the default locale, so the decimal separator may be a comma.
                Result = String.format("%.2f", DOSE1) + "%";
                // The high byte is not masked, so TWA is signed, from -327.68 to 327.67: bytes
                // 0xFF 0x38 give -256 + 56 = -200, which becomes -2.00.
                TWA1 = ((result[17] << 8) + (result[18] & 0xFF)) / 100.0;

                // A zero byte leaves F1, J1 and D1 unchanged. Otherwise bits 0 to 2 select F1,
                // bits 3 to 5 select J1 and bits 6 to 7 select D1, with the higher bit winning
                // when several are set. F1 and J1 keep their old value when none of their bits is
                // set, but D1 resets to "I" first.
                if ((result[19] & 0xFF) > 0) {
                    int t = result[19];
                    if ((t & 0x1) > 0)
                        F1 = "Z";
                    if ((t & 0x2) > 0)
                        F1 = "A";
                    if ((t & 0x4) > 0)
                        F1 = "C";

                    if ((t & 0x8) > 0)
                        J1 = "Z";
                    if ((t & 0x10) > 0)
                        J1 = "A";
                    if ((t & 0x20) > 0)
                        J1 = "C";

                    D1 = "I";
                    if ((t & 0x40) > 0)
                        D1 = "F";
                    if ((t & 0x80) > 0)
                        D1 = "S";

                }


            } else if (index == ChlBLEConnection.characteristicIndex.forResultsP2) {
                Leq2 = (result[8] & 0xFF) + (result[7] & 0xFF) * 256;
                Leq2 = Leq2 / 100;
                Peak2 = (result[10] & 0xFF) + (result[9] & 0xFF) * 256;
                Peak2 = Peak2 / 100;
                LAV2 = (result[12] & 0xFF) + (result[11] & 0xFF) * 256;
                LAV2 = LAV2 / 100;
                SPL2 = (result[14] & 0xFF) + (result[13] & 0xFF) * 256;
                SPL2 = SPL2 / 100;
                DOSE2 = (result[16] & 0xFF) + (result[15] & 0xFF) * 256;
                DOSE2 = DOSE2 / 100;
                TWA2 = ((result[17] << 8) + (result[18] & 0xFF)) / 100.0;
            }
            else if (index == ChlBLEConnection.characteristicIndex.forResultsP3) {
                Leq3 = (result[8] & 0xFF) + (result[7] & 0xFF) * 256;
                Leq3 = Leq3 / 100;
                Peak3 = (result[10] & 0xFF) + (result[9] & 0xFF) * 256;
                Peak3 = Peak3 / 100;
                LAV3 = (result[12] & 0xFF) + (result[11] & 0xFF) * 256;
                LAV3 = LAV3 / 100;
                SPL3 = (result[14] & 0xFF) + (result[13] & 0xFF) * 256;
                SPL3 = SPL3 / 100;
                DOSE3 = (result[16] & 0xFF) + (result[15] & 0xFF) * 256;
                DOSE3 = DOSE3 / 100;
                TWA3 = ((result[17] << 8) + (result[18] & 0xFF)) / 100.0;
            }

        } else  if (type == 100) {
            if (index == ChlBLEConnection.characteristicIndex.forResultsP1) {
                // LEQ
                int leq = (result[8] & 0xFF) + (result[7] & 0xFF) * 256;
                // Hundredths are turned into a ratio: raw 2000 gives 20.00, 20 / 20 = 1 and 10^1 =
                // 10, stored as the rounded int.
                double pc = ((double)(leq)/100)/20;
                pc = Math.pow(10, pc);
                pc = Math.round(pc);
                referenceLevel = (int)pc;
                int Dose = (result[16] & 0xFF) + (result[15] & 0xFF) * 256;
                // Only a raw dose word of 53248 changes Result; any other dose leaves Result as it
                // was.
                if ((double) Dose/100 == 532.48)
                    Result = "--";
                double twa = ((result[17] << 8) + (result[18] & 0xFF)) / 100.0;

                if ((result[19] & 0xFF) > 0) {
                    int t = result[19];
                    if ((t & 0x1) > 0)
                        F1 = "Z";
                    if ((t & 0x2) > 0)
                        F1 = "A";
                    if ((t & 0x4) > 0)
                        F1 = "C";

                    if ((t & 0x8) > 0)
                        J1 = "Z";
                    if ((t & 0x10) > 0)
                        J1 = "A";
                    if ((t & 0x20) > 0)
                        J1 = "C";

                    D1 = "I";
                    if ((t & 0x40) > 0)
                        D1 = "F";
                    if ((t & 0x80) > 0)
                        D1 = "S";

                }


            }

        }

        // Reached only when decoding threw nothing, so a failed packet leaves both flags
        // unchanged.
        hasExtraResult = true;
        IsSwitchOn = true;
    }

    /**
     * Maps 0, 1 and 2 to the same detector letters that FillExtraResults derives from bits 6 and
     * 7; any other index gives an empty string.
     */
    private String convertDetector(int index) {
        String Result = "";
        switch (index) {
            case 0 : Result = "I"; break;
            case 1 : Result = "F"; break;
            case 2 : Result = "S"; break;
        }
        return Result;
    }

    /**
     * Maps 1, 2 and 3 to the filter letters used for F1 and J1; any other index, including 0,
     * gives an empty string.
     */
    private String convertFilter(int index) {
        String Result = "";
        switch (index) {
            case 1 : Result = "Z"; break;
            case 2 : Result = "A"; break;
            case 3 : Result = "C"; break;
        }
        return Result;
    }

}
