package ua.dp.altermann.abcdo.alt;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AltUtil {

    /**
     * Formats Unix seconds as local date and time in the SimpleDateFormat pattern.
     */
    public static String unixTime2String(long unixSeconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(unixSeconds * 1000));
    }

    /**
     * Joins the values with the separator, e.g. {1, 2, 3} and ", " give "1, 2, 3".
     */
    public static String join(int[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
