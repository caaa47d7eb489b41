/*
 * Converts between the current clock time, formatted date strings and millisecond counts, using
 * SimpleDateFormat and Calendar in the default time zone. GetTime gives milliseconds since local
 * midnight, getDate formats an epoch millisecond value, and getMiliSecond parses text back to
 * epoch milliseconds, with dateTimeFormat as the shared pattern.
 */
package lantedor.ba.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Time {
    public static long GetTime() {
        long Result;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Calendar cal = Calendar.getInstance();
        String s = sdf.format(cal.getTime());
        int h = Integer.valueOf(s.substring(11, 13));
        int m = Integer.valueOf(s.substring(14, 16));
        int p = Integer.valueOf(s.substring(17, 19));
        int ms = Integer.valueOf(s.substring(20, 23));
        // Worked example: 13:05:07.250 gives (13*3600 + 5*60 + 7) * 1000 + 250 = 47107250.
        Result = (long)(h * 60 * 60 + m * 60 + p) * 1000 + ms;
        return Result;
    }

    public static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static String getDate(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        return formatter.format(milliSeconds);
    }
    public static long getMiliSecond(String s, String dateFormat) {
        // Text that does not match the pattern returns 0 after the stack trace is printed.
        long Result = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            Calendar cal = Calendar.getInstance();
            cal.setTime(formatter.parse(s));
            Result = cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Result;
    }
}
