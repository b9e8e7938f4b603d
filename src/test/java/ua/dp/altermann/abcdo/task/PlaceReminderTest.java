/*
 * Drives the place reminder on the task form in MainActivity. The fab opens the form, and the map
 * menu item either asks for location permission or opens the map. A tap on MapCanvasView picks a
 * place, and going back shows a dialog about adding a time. The negative button saves a plain
 * ActionGeo, which starts GeoService as soon as the task is saved. The positive button saves an
 * ActionTimer chained to the ActionGeo, and the service starts only when the timer's alarm fires.
 */
package ua.dp.altermann.abcdo.task;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapCanvasView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.AppTest;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.bg.GeoService;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.ActionGeo;
import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place reminder in the form: the map menu item, picking a place and saving it. */
public class PlaceReminderTest extends AppTest {
    /**
     * Fine and coarse location in this order; one test compares the requested array against it
     * exactly.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The fab opens a new task form, and idle commits the fragment before it is looked up.
     */
    private TaskFormFragment openForm(MainActivity activity) {
        activity.getFab().performClick();
        idle();
        return screen(activity, TaskFormFragment.TAG);
    }

    /**
     * The map canvas is the first child of the gmap container.
     */
    private static MapCanvasView mapView(MainActivity activity) {
        return (MapCanvasView) ((ViewGroup) activity.findViewById(R.id.gmap)).getChildAt(0);
    }

    /** Opens the map from the form's menu and taps a point on it. */
    private static MapCanvasView pickPlace(MainActivity activity) {
        // Permission must already be granted, or the map is not shown and there is nothing to tap.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MAP);
        idle();
        MapCanvasView view = mapView(activity);
        // Any point inside the view works, since the test reads the picked position back from the
        // marker.
        tap(view, 40, 60);
        return view;
    }

    /**
     * DOWN and UP at the same point 50 ms apart count as a tap, not a drag.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapAsksForLocationFirstAndOpensOnceGranted() {
        MainActivity activity = start();
        openForm(activity);

        // Without permission the map screen does not open; the activity requests both permissions
        // with RCA_MAP_LOCATION.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MAP);
        idle();

        assertNull(screen(activity, "map"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(App.RCA_MAP_LOCATION, request.requestCode);
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));

        // Permissions are granted before the result is delivered, so the activity's handler finds
        // them granted and opens the map.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        assertNotNull(screen(activity, "map"));
    }

    @Test
    public void mapExplainsBeforeAskingAgainAfterARefusal() {
        // The rationale flag stands for an earlier refusal: an explanation dialog comes first and
        // no request is made until it is accepted.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = start();
        openForm(activity);

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MAP);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(App.RCA_MAP_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(screen(activity, "map"));
    }

    @Test
    public void pickedPlaceIsSavedAsPlaceReminderAndStartsGeoService() {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = start();
        TaskFormFragment form = openForm(activity);
        form.etTaskTitle.setText("Buy bread");

        GoogleMap map = pickPlace(activity).getMap();
        // The pick adds one marker and a circle of radius 50 around it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, map.getCircles().size());
        assertEquals(50, map.getCircles().get(0).getOptions().getRadius(), 0);
        LatLng picked = map.getMarkers().get(0).getPosition();

        // Leaving the map asks about a time; the negative button keeps the place without one.
        activity.onBackPressed();
        idle();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(time.isShowing());
        time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // The form lists one action, and its text must end with the stored "lat,lng" data.
        assertEquals(1, form.llAction.getChildCount());
        String shown = ((TextView) form.llAction.getChildAt(0).findViewById(R.id.tvAct)).getText().toString();

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();

        List<Action> actions = Task.find(app, form.task.getId()).getActions();
        assertEquals(1, actions.size());
        assertTrue(actions.get(0) instanceof ActionGeo);
        String data = actions.get(0).getData();
        // The shown text is also passed as the failure message.
        assertTrue(shown, shown.endsWith(data));
        String[] latLng = data.split(",");
        assertEquals(picked.latitude, Double.parseDouble(latLng[0]), 1e-6);
        assertEquals(picked.longitude, Double.parseDouble(latLng[1]), 1e-6);

        // A place without a time starts GeoService at once, with the place data in the "data"
        // extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoService.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getStringExtra("data"));
    }

    @Test
    public void timedPlaceReminderStartsWatchingAtItsTime() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = start();
        TaskFormFragment form = openForm(activity);
        form.etTaskTitle.setText("Post a letter");
        pickPlace(activity);
        activity.onBackPressed();
        idle();
        // The positive button adds a time, so the saved head is an ActionTimer whose next action
        // is the ActionGeo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();

        List<Action> actions = Task.find(app, form.task.getId()).getActions();
        assertEquals(1, actions.size());
        assertTrue(actions.get(0) instanceof ActionTimer);
        Action geo = actions.get(0).getNextAction();
        assertTrue(geo instanceof ActionGeo);
        // Nothing watches the place until the timer fires.
        assertNull(shadowOf(app).getNextStartedService());

        // Sending the scheduled alarm's intent runs the timer, which then starts GeoService with
        // the ActionGeo's data.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation.send();
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoService.class.getName(), started.getComponent().getClassName());
        assertEquals(geo.getData(), started.getStringExtra("data"));
    }

    /** Rule: a second tap on the picked marker takes the pick back, so the form gets no place. */
    @Test
    public void secondTapOnPickedMarkerClearsThePlace() {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = start();
        TaskFormFragment form = openForm(activity);

        MapCanvasView view = pickPlace(activity);
        LatLng picked = view.getMap().getMarkers().get(0).getPosition();
        android.graphics.PointF at = view.toScreenPoint(picked);
        // Tapping the marker's own screen point takes the pick back.
        tap(view, at.x, at.y);

        assertTrue(view.getMap().getMarkers().isEmpty());
        assertTrue(view.getMap().getCircles().isEmpty());

        // With no place picked, going back shows no time dialog and the form gets no action.
        activity.onBackPressed();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, form.llAction.getChildCount());
    }

    /** Rule: a place beside the prime meridian is passed on in plain decimals and read back there. */
    @Test
    public void placeBesidePrimeMeridianIsDrawnWhereItWasPicked() {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = start();
        openForm(activity).etTaskTitle.setText("Visit the observatory");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MAP);
        idle();
        // The camera moves just west of the prime meridian, and the click picks the centre, so the
        // stored longitude is a small negative value that must keep its sign.
        mapView(activity).getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(51.478, -0.0005)));
        mapView(activity).performClick(); // taps the centre
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();

        // The map screen draws markers from the saved reminders, so this reads the value back from
        // storage.
        activity.viewFragment(App.FRAG_MAP);
        idle();
        LatLng drawn = mapView(activity).getMap().getMarkers().get(0).getPosition();
        assertEquals(51.478, drawn.latitude, 1e-6);
        assertEquals(-0.0005, drawn.longitude, 1e-6);
    }
}
