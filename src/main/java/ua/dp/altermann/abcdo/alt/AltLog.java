package ua.dp.altermann.abcdo.alt;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used for the app's debug and error messages.
 */
public class AltLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
