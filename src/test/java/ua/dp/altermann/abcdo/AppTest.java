package ua.dp.altermann.abcdo;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ua.dp.altermann.abcdo.model.Category;
import ua.dp.altermann.abcdo.model.Task;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh app per test, background loads run at once, and helpers to
 * start the app as the launcher does and read its list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The process-wide caches would otherwise keep the previous test's app and database.
        Config.instance = null;
        Field list = Category.class.getDeclaredField("list");
        list.setAccessible(true);
        ((SparseArray<?>) list.get(null)).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Location granted and the network provider on, as the map and the place service need. */
    protected ShadowLocationManager grantLocation() {
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    protected MainActivity start() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected Task addTask(String title, int catId) {
        Task task = new Task(app).setTitle(title).setBody("").setCatId(catId);
        task.save();
        return task;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T screen(MainActivity activity, String tag) {
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Titles in the task list as the adapter shows them. */
    protected static List<String> listTitles(MainActivity activity) {
        ListView lv = (ListView) activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            titles.add(((Task) lv.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
