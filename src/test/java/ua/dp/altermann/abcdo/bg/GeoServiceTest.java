package ua.dp.altermann.abcdo.bg;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import ua.dp.altermann.abcdo.AppTest;
import ua.dp.altermann.abcdo.model.ActionGeo;
import ua.dp.altermann.abcdo.model.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GeoService watching a saved place reminder in the background, and its rules. */
public class GeoServiceTest extends AppTest {
    private static final double LAT = 48.4647, LNG = 35.0462;
    private ShadowLocationManager lm;
    private long time = 1_000_000L;

    @Before
    public void location() {
        lm = grantLocation();
    }

    /** Saves a place reminder as the form does and starts the service with the intent it sent. */
    private Task watch(String title) {
        Task task = addTask(title, 1);
        ActionGeo act = new ActionGeo(app, task.getId(), LAT + "," + LNG, null);
        act.save();
        act.run();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeoService.class, intent).create().startCommand(0, 1);
        return task;
    }

    /** A network fix that far north of the place. */
    private void fixAt(double metresNorth) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LAT + metresNorth / 111195);
        fix.setLongitude(LNG);
        // an hour after the last fix, well past the service's minimum interval
        fix.setTime(time += 3_600_000L);
        fix.setElapsedRealtimeNanos(time * 1_000_000L);
        lm.simulateLocation(fix);
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void notifiesOnlyInsideTargetRadius() {
        Task task = watch("Buy bread");

        fixAt(2000);
        assertTrue(notifications().isEmpty());

        fixAt(20);
        assertEquals(1, notifications().size());
        assertEquals("Buy bread",
                shadowOf(notifications().get(0)).getContentTitle().toString());
        assertTrue(Task.find(app, task.getId()).getActions().isEmpty());
    }

    /** Rule: within geo_target_radius_gps_enable the GPS joins in, and leaves again outside. */
    @Test
    public void gpsJoinsNearThePlaceAndLeavesFarFromIt() {
        watch("Buy bread");
        assertTrue(lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        fixAt(500);
        assertFalse(lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(notifications().isEmpty());

        fixAt(5000);
        assertTrue(lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(lm.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    /** Rule: the distance is the great-circle one, in metres. */
    @Test
    public void distanceIsGreatCircleInMetres() {
        GeoService service = new GeoService();
        // one degree of latitude on a 6371 km sphere
        assertEquals(111195, service.calculateTheDistance(48, 35, 49, 35), 1);
        // one degree of longitude at 60 degrees north: half that, as the meridians close in
        assertEquals(55597, service.calculateTheDistance(60, 30, 60, 31), 5);
        assertEquals(0, service.calculateTheDistance(LAT, LNG, LAT, LNG));
    }
}
