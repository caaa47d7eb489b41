/*
 * Formats bytes for display as hex, ASCII or unsigned decimal text. The array versions return ""
 * for null.
 */
package lantedor.ba.bluetoothLE.dataModel;

public class Converters {
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String getHexValue(byte[] value) {
        if (value == null) return "";

        // Each byte takes three characters, including a trailing space, so {0x0A, 0xFF} becomes
        // "0A FF ".
        char[] hexChars = new char[value.length * 3];

        for (int j = 0; j < value.length; j++) {
            // Masking makes the byte unsigned, so -1 becomes 255 and v >>> 4 is 15, a valid index.
            int v = value[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }

        return new String(hexChars);
    }

    public static String getHexValue(final byte value) {
        char[] hexChars = new char[2];

        int v = value & 0xFF;

        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String getAsciiValue(byte[] value) {
        if (value == null) return "";
        // Decodes the bytes with the platform default charset.
        return new String(value);
    }

    public static String getDecimalValue(byte[] value) {
        if (value == null) return "";

        String txt="";

        int len = value.length;

        // Each byte is written unsigned and followed by a space, so {-1, 7} becomes "255 7 ".
        for (int i = 0; i < len; i++) {
            String num = String.valueOf(value[i] & 0xFF);
            txt += num + " ";
        }
        return txt;
    }

    public static String getDecimalValue(byte value) {
        return String.valueOf(value & 0xFF);
    }


}
