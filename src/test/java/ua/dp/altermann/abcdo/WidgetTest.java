/*
 * Exercises the app's two home-screen widgets under Robolectric's shadow AppWidgetManager. Tasks
 * are seeded with addTask, a widget instance is created from its provider class and layout, and
 * its RemoteViews are read back as ordinary views. The counter test checks the per-category
 * numbers and the launch click. The list test first runs the configuration activity for the new
 * widget id. It then feeds the RemoteViewsFactory's rows into the widget's ListView by hand,
 * clicks a row, and presses the refresh button. The widget view is fetched again after each step
 * that changes it.
 */
package ua.dp.altermann.abcdo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.dp.altermann.abcdo.model.Task;
import ua.dp.altermann.abcdo.task.TaskViewFragment;
import ua.dp.altermann.abcdo.task.widget.TaskCounterWidget;
import ua.dp.altermann.abcdo.task.widget.TaskListRemoteViewsService;
import ua.dp.altermann.abcdo.task.widget.TaskListWdgPrefActivity;
import ua.dp.altermann.abcdo.task.widget.TaskListWidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two home-screen widgets: open tasks per category, and one category's task list. */
public class WidgetTest extends AppTest {

    /**
     * Both createWidget and getViewFor go through this shadow of
     * AppWidgetManager.getInstance(app), so a widget id made by one call is resolved by the other.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * The cast assumes the id names a TextView inside root; any other view type fails with
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void counterWidgetShowsOpenTasksPerCategoryAndOpensTheApp() {
        // Finished and deleted tasks are flagged after being added but before the widget is
        // created, so the counts see them. Category 2 keeps 1 of its 2 tasks, category 3 falls to
        // 0 and category 4 has 2.
        addTask("Book tickets", 2);
        addTask("Pay rent", 2).setFinish(true);
        addTask("Old coupon", 3).setDelete(true);
        addTask("Sort photos", 4);
        addTask("Learn chess", 4);

        // createWidget runs the provider's update for a new id using this layout, and getViewFor
        // applies the resulting RemoteViews into a view tree.
        int id = widgets().createWidget(TaskCounterWidget.class, R.layout.wdg_task_counter);
        View widget = widgets().getViewFor(id);

        // The four stat fields are read in order tvCatStat1 to tvCatStat4, so the list lines up
        // with categories 1 to 4.
        assertEquals(Arrays.asList("1", "1", "0", "2"), Arrays.asList(text(widget, R.id.tvCatStat1),
                text(widget, R.id.tvCatStat2), text(widget, R.id.tvCatStat3), text(widget, R.id.tvCatStat4)));
        // A click on the root container fires its pending intent, and the next started activity
        // must be MainActivity.
        widget.findViewById(R.id.llWdgTaskStat).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listWidgetShowsTheChosenCategoryAndOpensItsTasks() {
        // In category 2 the finished "Read book" must still be listed, the deleted "Old coupon"
        // must not be, and "Fix bike" in category 3 must stay out.
        Task holiday = addTask("Plan holiday", 2);
        addTask("Read book", 2).setFinish(true);
        addTask("Old coupon", 2).setDelete(true);
        addTask("Fix bike", 3);
        // The widget has no category yet; it gets one only through the configuration activity
        // below.
        int id = widgets().createWidget(TaskListWidget.class, R.layout.wdg_task_list);

        // The configure intent carries the widget id the way a launcher sends it, and setup()
        // takes the activity through create, start and resume.
        TaskListWdgPrefActivity pref = Robolectric.buildActivity(TaskListWdgPrefActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Clicking position 1 chooses the second listed category, whose letter "B" then heads the
        // widget. The activity must return RESULT_OK and finish, or the host would drop the
        // widget.
        shadowOf((ListView) pref.findViewById(R.id.lvCats)).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(pref).getResultCode());
        assertTrue(pref.isFinishing());
        // The view is fetched again because the configuration step pushed new RemoteViews for this
        // id.
        View widget = widgets().getViewFor(id);
        assertEquals("B", text(widget, R.id.tvCatLetter));

        // The factory as the widget binds it; its rows go into the widget's list as a host puts them.
        final RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(TaskListRemoteViewsService.class).onGetViewFactory(
                        new Intent(app, TaskListRemoteViewsService.class)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("cat_id", 2));
        // onCreate followed by onDataSetChanged matches the order a host uses, so getCount is read
        // only after the rows are loaded.
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = (ListView) widget.findViewById(R.id.lvWdgList);
        // The adapter plays the host's role: it asks the factory for each row and inflates it into
        // the list. getItem is never used, so it returns null.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // The flag makes the row apply as a collection item, so its fill-in click intent
                // merges with the list's template when the row is clicked.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        // populateItems creates the list's child views without a real layout pass, so getChildAt
        // can reach each row.
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.tvTaskTitle));
        }
        // Only the two category-2 tasks that are not deleted appear, in this order.
        assertEquals(Arrays.asList("Plan holiday", "Read book"), titles);

        // Clicking row 0 fires the list's template intent filled in from the "Plan holiday" row.
        shadowOf(list).performItemClick(0);
        Intent row = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), row.getComponent().getClassName());
        // The test starts MainActivity with that intent and checks that it lands on the task view
        // with the holiday task's id as the "task_id" argument.
        MainActivity opened = start(row);
        TaskViewFragment view = screen(opened, TaskViewFragment.TAG);
        assertEquals(holiday.getId(), view.getArguments().getInt("task_id"));

        // The refresh button must broadcast ACTION_APPWIDGET_UPDATE to TaskListWidget for this one
        // id. The last broadcast is read because earlier ones may still be recorded.
        widget.findViewById(R.id.ivWdgListUpdate).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(TaskListWidget.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }
}
