package ua.dp.altermann.abcdo;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class TaskListTest extends AppTest {

    @Test
    public void startShowsToolbarDrawerAddButtonAndSampleTask() {
        MainActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_trash));
        assertNotNull(nav.getMenu().findItem(R.id.nav_setting));
        assertNotNull(nav.getMenu().findItem(R.id.nav_about));
        assertEquals(View.VISIBLE, activity.getFab().getVisibility());
        assertEquals("A", ((Button) activity.findViewById(R.id.btnTaskList1)).getText());
        assertEquals("D", ((Button) activity.findViewById(R.id.btnTaskList4)).getText());
        assertEquals(Arrays.asList(app.getString(R.string.task_db_fish)), listTitles(activity));
    }
}
