/*
 * Writes a raw string under a preference key and reads it back through Config. Text that is not a
 * number gives the default: 30 trash days, a radius of 50 or a zoom of 16. The location values 0
 * and -3 come back as 5, while 2 for the GPS radius and 12.5 for the zoom are kept.
 */
package ua.dp.altermann.abcdo;

import android.preference.PreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigTest extends AppTest {

    private Config with(String key, String value) {
        // commit returns after the value is written, so the Config getter that follows reads the
        // new string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
        return Config.getInstance(app);
    }

    @Test
    public void numbersFallBackOnTextAndLocationOnesKeepAFloor() {
        assertEquals(30, with("trash_day", "abc").getTrashDay());
        assertEquals(5, with("geo_target_radius", "0").getTargetRadius());
        assertEquals(50, with("geo_target_radius", "x").getTargetRadius());
        assertEquals(5, with("geo_interval_check_loc", "-3").getIntervalCheckLoc());
        assertEquals(2, with("geo_target_radius_gps_enable", "2").getTargetRadiusGpsEnable());
        assertEquals(16f, with("geo_default_map_zoom", "far").getDefaultMapZoom(), 0f);
        assertEquals(12.5f, with("geo_default_map_zoom", "12.5").getDefaultMapZoom(), 0f);
    }
}
