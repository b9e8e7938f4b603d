/*
 * Reads user settings from the default SharedPreferences through one shared instance and turns
 * stored strings into numbers, with a fixed fallback when parsing fails. It also keeps the
 * selected category id, which is held in memory only. getInstance must run first, and it builds
 * the instance from the application context rather than the caller's context.
 */
package ua.dp.altermann.abcdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ua.dp.altermann.abcdo.alt.AltLog;

public class Config {
    protected static Config instance;

    protected SharedPreferences sp;
    protected int flags;
    protected Context cntx;

    /**
     * Starts at 1 and is never written to preferences, so a new process starts again at 1.
     */
    protected int catIdCurrent = 1;

    protected Config(Context context) {
        cntx = context;

        sp = PreferenceManager.getDefaultSharedPreferences(cntx);
    }

    public static Config getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context argument and return the instance built by the first
            // call.
            instance = new Config(context.getApplicationContext());
        }

        return instance;
    }

    public String getDateTimeFormat() {
        // Joins the date and time patterns with one space, so the defaults give "dd.MM.yyyy
        // HH:mm".
        return String.format(
                "%s %s",
                sp.getString("date_format", "dd.MM.yyyy"),
                sp.getString("time_format", "HH:mm"));
    }

    public int getTrashDay() {
        int dd;

        try {
            // The value is stored as text, so non-numeric input such as "abc" falls back to 30
            // days.
            dd = Integer.valueOf(sp.getString("trash_day", "30"));
        } catch (NumberFormatException e) {
            dd = 30;
        }

        return dd;
    }

    public boolean isShowOnlyTitle() {
        return sp.getBoolean("only_titles_in_list", false);
    }

    public boolean isResetSort() {
        return sp.getBoolean("reset_sort", true);
    }

    public boolean isNotifyEnabled() {
        return sp.getBoolean("notification", true);
    }

    public String getNotifyRingtone() {
        return sp.getString("notification_ringtone", "");
    }

    public boolean isNotifyEnabledVibro() {
        return sp.getBoolean("notification_vibrate", true);
    }

    public boolean isNotifyEnabledLight() {
        return sp.getBoolean("notification_light", true);
    }

    public int getTargetRadius() {
        int m;

        try {
            // Values below 5 are raised to 5, so "2" gives 5 and "120" gives 120. The floor
            // applies only after a successful parse, and unparsable text gives 50.
            m = Math.max(5, Integer.valueOf(sp.getString("geo_target_radius", "50")));
        } catch (NumberFormatException e) {
            m = 50;
        }

        return m;
    }

    public int getTargetRadiusGpsEnable() {
        int m;

        try {
            // This radius has no lower bound, so zero or negative values are returned as stored.
            m = Integer.valueOf(sp.getString("geo_target_radius_gps_enable", "1000"));
        } catch (NumberFormatException e) {
            m = 1000;
        }

        return m;
    }

    public int getIntervalCheckLoc() {
        int m;

        try {
            // Same floor of 5 as the radius. A stored "1" gives 5, and text that is not a number
            // gives 60.
            m = Math.max(5, Integer.valueOf(sp.getString("geo_interval_check_loc", "60")));
        } catch (NumberFormatException e) {
            m = 60;
        }

        return m;
    }

    public int getDistanceCheckLoc() {
        int m;

        try {
            m = Math.max(5, Integer.valueOf(sp.getString("geo_distance_check_loc", "50")));
        } catch (NumberFormatException e) {
            m = 50;
        }

        return m;
    }

    public float getDefaultMapZoom() {
        float z;

        try {
            // Parsed as a float, so "15.5" is kept as is, and a bad value gives 16.
            z = Float.valueOf(sp.getString("geo_default_map_zoom", "16.0"));
        } catch (NumberFormatException e) {
            z = 16f;
        }

        return z;
    }


    public int getCatIdCurrent() {
        AltLog.d(App.LOG_TAG, "catIdCurrent=" + catIdCurrent);

        return catIdCurrent;
    }

    /**
     * Returns this so calls can be chained after getInstance.
     */
    public Config setCatIdCurrent(int catId) {
        this.catIdCurrent = catId;

        return this;
    }

}
