/*
 * Covers the main list screen. At start it checks the toolbar, the drawer items, the add button
 * and the category buttons A to D. It also covers switching category by button and by horizontal
 * swipe, the sort cycle, search and the row checkbox. Tasks are added with addTask before start so
 * the first load shows them, and listTitles reads the titles in adapter order.
 */
package ua.dp.altermann.abcdo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        // A fresh database holds only the sample task whose title is the task_db_fish string.
        assertEquals(Arrays.asList(app.getString(R.string.task_db_fish)), listTitles(activity));
    }

    @Test
    public void buttonsAndSwipesSwitchCategoryWithUnfinishedFirst() {
        addTask("open", 2);
        // "done" is added after "open" but is marked finished, so in B it is listed second:
        // unfinished tasks come first.
        addTask("done", 2).setFinish(true);
        addTask("in C", 3);
        MainActivity activity = start();

        Button btnB = (Button) activity.findViewById(R.id.btnTaskList2);
        btnB.performClick();
        idle();
        assertEquals(Arrays.asList("open", "done"), listTitles(activity));
        // The pressed button gets the selected background and the others keep the plain one,
        // checked through the drawable resource each was created from.
        assertEquals(R.drawable.cat_panel_btn_selected, shadowOf(btnB.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.cat_panel_btn,
                shadowOf(activity.findViewById(R.id.btnTaskList1).getBackground()).getCreatedFromResId());

        // A leftward swipe from x 400 to 200 moves from B to C. The two rightward swipes that
        // follow go from C to B and then to A, leaving the current category at 1.
        swipe(activity, 400, 200);
        assertEquals(Arrays.asList("in C"), listTitles(activity));
        swipe(activity, 200, 400);
        swipe(activity, 200, 400);
        assertEquals(1, Config.getInstance(app).getCatIdCurrent());
    }

    private static void swipe(MainActivity activity, float fromX, float toX) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Only DOWN and UP are sent, 10 ms apart with no MOVE between them. That is a 200-pixel
        // horizontal change against a 10-pixel vertical drift.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 110, 0));
        idle();
    }

    @Test
    public void sortCyclesDefaultAzZaAndCategoryChangeResetsIt() {
        addTask("Bread", 1);
        addTask("Milk", 1);
        String fish = app.getString(R.string.task_db_fish);
        MainActivity activity = start();
        // The default order puts the tasks added last first: Milk, then Bread, then the sample
        // task.
        assertEquals(Arrays.asList("Milk", "Bread", fish), listTitles(activity));

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SORT_ABC);
        idle();
        // Each press of the sort item moves one step through default, A–Z, Z–A and back to
        // default, so after three presses the first order returns.
        assertEquals(Arrays.asList("Bread", "Milk", fish), listTitles(activity));
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SORT_ABC);
        idle();
        assertEquals(Arrays.asList(fish, "Milk", "Bread"), listTitles(activity));
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SORT_ABC);
        idle();
        assertEquals(Arrays.asList("Milk", "Bread", fish), listTitles(activity));

        // "Reset sort on category change" is on by default, for swipes as for the buttons
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SORT_ABC);
        // The sort is set to A–Z, then the list is swiped away and back. With the reset option on,
        // the default order returns.
        swipe(activity, 400, 200);
        swipe(activity, 200, 400);
        assertEquals(Arrays.asList("Milk", "Bread", fish), listTitles(activity));
    }

    @Test
    public void searchCoversAllCategoriesButNotTrashAndFiltersByTime() {
        addTask("Buy milk", 2);
        addTask("Milk shake", 3).setDelete(true);
        Task timed = addTask("Milk at noon", 4);
        // The timer's data is a time in Unix seconds given as text, and saving it gives this task
        // a timed action.
        new ActionTimer(app, timed.getId(), "2000000000", null).save();
        MainActivity activity = start();

        search(activity, "milk", false);
        // Matches come from B and D despite the different case of "milk". The trashed "Milk shake"
        // in C is never listed.
        assertEquals(Arrays.asList("Milk at noon", "Buy milk"), listTitles(activity));
        search(activity, "milk", true);
        // With the time box checked, only the task that has a timed action is kept.
        assertEquals(Arrays.asList("Milk at noon"), listTitles(activity));
    }

    private static void search(MainActivity activity, String phrase, boolean withTime) {
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SEARCH);
        idle();
        // The search dialog must be the latest alert dialog. The phrase and the time box are
        // filled in before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etText)).setText(phrase);
        ((CheckBox) dialog.findViewById(R.id.cbSearchWithTime)).setChecked(withTime);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rowCheckboxFinishesTaskAndStrikesTitle() {
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Only the sample task exists here, so the first laid-out row is that task.
        View row = list.getChildAt(0);

        ((CheckBox) row.findViewById(R.id.cbTaskFinished)).performClick();
        // After the click, the row is read again from the list because the list is rebuilt once
        // the change is saved.
        idle();

        Task task = (Task) list.getAdapter().getItem(0);
        assertTrue(Task.find(app, task.getId()).isFinished());
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.tvTaskTitle);
        // A finished task's title is drawn with the strike-through paint flag.
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }
}
