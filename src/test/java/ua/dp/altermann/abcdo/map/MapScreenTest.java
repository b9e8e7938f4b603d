/*
 * Checks the map screen of MainActivity: yellow markers for saved place reminders, blue markers
 * for address search results, the map type toggle, and the dialog shown when location is off.
 * Address search talks to a GeocodeServer started per test. The HTTPS proxy system properties
 * route the app's requests to it, and the @After hook stops it and clears those properties.
 * Markers are told apart by hue through withHue, and every map read comes after openMap has let
 * the fragment settle.
 */
package ua.dp.altermann.abcdo.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.AppTest;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.model.ActionGeo;
import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;
import ua.dp.altermann.abcdo.stub.GeocodeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen, its place reminder markers, map type and address search. */
public class MapScreenTest extends AppTest {
    /**
     * Set before each test by grantLocation, and used only by the location-off test to switch
     * providers off.
     */
    private ShadowLocationManager lm;
    /**
     * Stays null unless search ran, and stopServer uses that to skip teardown.
     */
    private GeocodeServer server;
    /**
     * Set by openMap, so menu clicks and dialog checks must follow it.
     */
    private MainActivity activity;

    @Before
    public void location() {
        lm = grantLocation();
    }

    @After
    public void stopServer() throws Exception {
        // Tests that never searched have no server and no proxy properties to undo.
        if (server != null) {
            server.stop();
            // These properties apply to the whole JVM, so leaving them set would send later tests'
            // HTTPS traffic to a stopped server.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * idle lets the fragment transaction run and the map load before the fragment's map field is
     * read.
     */
    private GoogleMap openMap() {
        activity = start();
        activity.viewFragment(App.FRAG_MAP);
        idle();
        return ((MapGeoFragment) screen(activity, MapGeoFragment.TAG)).map;
    }

    /**
     * The hue is compared with ==, so a marker matches only when its hue equals the given constant
     * exactly.
     */
    private static List<Marker> withHue(GoogleMap map, float hue) {
        List<Marker> found = new java.util.ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getHue() == hue) found.add(m);
        }
        return found;
    }

    /** Types the address in the search dialog (menu 201) and searches the stand-in server. */
    private GoogleMap search(String address) throws Exception {
        // The server and proxy properties are in place before the map opens, so every request the
        // screen makes goes to the server.
        server = GeocodeServer.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        GoogleMap map = openMap();
        // The search menu item opens a dialog with an address field; the latest dialog is that
        // one.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_MAP_SEARCH_ADDRESS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAddress)).setText(address);
        // The positive button starts the lookup, and idle lets its response be handled before the
        // caller checks markers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return map;
    }

    @Test
    public void yellowMarkerForEachPlaceReminderOfTasksNotDeleted() {
        Task shop = addTask("Buy bread", 1);
        // Only the place reminder becomes a marker; the timer on the same task adds none.
        new ActionGeo(app, shop.getId(), "48.4647,35.0462", null).save();
        new ActionTimer(app, shop.getId(), "1700000000", null).save();
        Task gone = addTask("Old errand", 2);
        new ActionGeo(app, gone.getId(), "50.4501,30.5234", null).save();
        // The task is marked deleted after its reminder is saved, so the reminder exists but its
        // task must keep it off the map.
        gone.setDelete(true);
        // whole numbers are no place, and are skipped
        new ActionGeo(app, addTask("Whole", 3).getId(), "50,30,40,20", null).save();

        GoogleMap map = openMap();
        // The second idle runs work queued while the first was handled.
        idle();

        List<Marker> yellow = withHue(map, BitmapDescriptorFactory.HUE_YELLOW);
        // One marker in total shows that the timer, the deleted task's reminder and the
        // whole-number data all added nothing.
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, yellow.size());
        assertEquals("Buy bread", yellow.get(0).getTitle());
        assertEquals(new LatLng(48.4647, 35.0462), yellow.get(0).getPosition());
    }

    @Test
    public void mapTypeMenuTogglesSatelliteAndNormal() {
        GoogleMap map = openMap();

        // The map starts in normal mode, the first click switches to satellite, and the second
        // switches back.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_MAP_TYPE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(activity).clickMenuItem(MainActivity.MENU_MAP_TYPE);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void searchWithOneResultAddsBlueMarkerAndMovesThere() throws Exception {
        // A single result gets a marker titled with its address, and the camera moves to it.
        GoogleMap map = search("Kyiv");

        List<Marker> blue = withHue(map, BitmapDescriptorFactory.HUE_BLUE);
        assertEquals(1, blue.size());
        assertEquals(new LatLng(50.4501, 30.5234), blue.get(0).getPosition());
        assertEquals("Kyiv, Ukraine", blue.get(0).getTitle());
        assertEquals(new LatLng(50.4501, 30.5234), map.getCameraPosition().target);
    }

    @Test
    public void searchWithSeveralResultsOffersChoice() throws Exception {
        // Several results open a choice dialog listing their addresses, and no blue marker is
        // added until one is chosen.
        GoogleMap map = search("Springfield");

        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Springfield, IL, USA", "Springfield, MA, USA"),
                Arrays.asList(choice.getItems()).stream().map(Object::toString)
                        .collect(java.util.stream.Collectors.toList()));
        assertTrue(withHue(map, BitmapDescriptorFactory.HUE_BLUE).isEmpty());

        // Choosing item 1 places the marker at the second result, 42.1015, -72.5898.
        choice.clickOnItem(1);
        idle();
        assertEquals(new LatLng(42.1015, -72.5898),
                withHue(map, BitmapDescriptorFactory.HUE_BLUE).get(0).getPosition());
    }

    @Test
    public void searchWithNoResultSaysAddressUnknown() throws Exception {
        // No result shows the err_unknown_address toast and adds no marker.
        GoogleMap map = search("Nowhere");

        assertEquals(app.getString(R.string.err_unknown_address), ShadowToast.getTextOfLatestToast());
        assertTrue(withHue(map, BitmapDescriptorFactory.HUE_BLUE).isEmpty());
    }

    @Test
    public void locationOffOffersLocationSettings() {
        // With both providers off, opening the map shows the enable-location dialog.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openMap();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.enable_gps_title), shadowOf(dialog).getTitle().toString());
        // Its positive button opens the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
