/*
 * Covers one task from the form to its end. The form needs a title before it saves and can be
 * reopened filled in for editing. The view screen can finish the task, delete a timed action and
 * move the task to another category. Delete puts the task in the trash with an undo snackbar, or
 * removes it outright when the trash day setting is 0. Screens are opened with viewFragment or the
 * add button and are found by fragment tag.
 */
package ua.dp.altermann.abcdo;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TaskTest extends AppTest {

    @Test
    public void addNeedsTitleSavesToListAndEditOpensFilledForm() {
        MainActivity activity = start();
        activity.getFab().performClick();
        idle();
        EditText title = (EditText) activity.findViewById(R.id.etTaskTitle);

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();
        assertEquals(app.getString(R.string.err_task_title_empty), ShadowToast.getTextOfLatestToast());
        // Saving with an empty title keeps the form open, shows a toast and switches the title
        // field to the edittext_error background.
        assertEquals(R.drawable.edittext_error, shadowOf(title.getBackground()).getCreatedFromResId());
        assertNotNull(screen(activity, "task_form"));

        title.setText("Call mom");
        ((EditText) activity.findViewById(R.id.etTaskBody)).setText("on Sunday");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();
        // A successful save closes the form, and the new task heads the list.
        assertNull(screen(activity, "task_form"));
        assertEquals("Call mom", listTitles(activity).get(0));

        Task task = (Task) ((android.widget.ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(0);
        activity.viewFragment(App.FRAG_TASK_VIEW, task.getId());
        idle();
        // On the view screen the add button opens the form filled with the shown task's title and
        // body.
        activity.getFab().performClick();
        idle();
        assertEquals("Call mom", ((EditText) activity.findViewById(R.id.etTaskTitle)).getText().toString());
        assertEquals("on Sunday", ((EditText) activity.findViewById(R.id.etTaskBody)).getText().toString());
    }

    @Test
    public void viewShowsTaskFinishesDeletesActionsAndMoves() {
        Task task = addTask("Pay rent", 1).setBody("by card");
        // setBody after addTask changes only the object, so a second save is needed to store the
        // body.
        task.save();
        ActionTimer timer = new ActionTimer(app, task.getId(), "2000000000", null);
        timer.save();
        MainActivity activity = start();
        activity.viewFragment(App.FRAG_TASK_VIEW, task.getId());
        idle();

        assertEquals("Pay rent", ((TextView) activity.findViewById(R.id.tvTaskTitle)).getText().toString());
        assertEquals("by card", ((TextView) activity.findViewById(R.id.tvTaskBody)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.cbTaskFinished)).performClick();
        // The checkbox writes the finished state at once; no looper idle is needed before the
        // database is read.
        assertTrue(Task.find(app, task.getId()).isFinished());

        LinearLayout actions = (LinearLayout) activity.findViewById(R.id.llAction);
        // The single timed action is shown as one row whose text is the timer's readable form. Its
        // delete icon removes it from the database.
        assertEquals(1, actions.getChildCount());
        assertEquals(timer.getReadable(), ((TextView) actions.findViewById(R.id.tvAct)).getText().toString());
        actions.findViewById(R.id.ivActDelete).performClick();
        assertTrue(Task.find(app, task.getId()).getActions().isEmpty());

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MOVE);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Dialog items start from 0, so item 3 is the fourth category and the task's category
        // becomes 4.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(4, Task.find(app, task.getId()).getCatId());

        // a task deleted for good: the view says so and offers no move or delete
        assertNotNull(menu(activity).findItem(MainActivity.MENU_TASK_DELETE));
        // delete here removes the row itself. Reopening the view then shows err_task_not_found as
        // the title and drops Move and Delete from the toolbar.
        Task.find(app, task.getId()).delete();
        activity.viewFragment(App.FRAG_TASK_VIEW, task.getId());
        idle();
        assertEquals(app.getString(R.string.err_task_not_found),
                ((TextView) activity.findViewById(R.id.tvTaskTitle)).getText().toString());
        assertNull(menu(activity).findItem(MainActivity.MENU_TASK_MOVE));
        assertNull(menu(activity).findItem(MainActivity.MENU_TASK_DELETE));
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void deleteTrashesWithUndoAndZeroTrashDaysDeletesOutright() {
        Task kept = addTask("Kept", 1);
        Task gone = addTask("Gone", 1);
        MainActivity activity = start();

        delete(activity, kept);
        // Deleting closes the view screen, marks the task deleted and shows the move_to_trash
        // snackbar.
        assertNull(screen(activity, "task_view"));
        assertTrue(Task.find(app, kept.getId()).isDeleted());
        assertEquals(app.getString(R.string.move_to_trash),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        // Pressing Undo clears the deleted flag. Running the looper six seconds further shows that
        // nothing later undoes that, and the task is back in the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(Task.find(app, kept.getId()).isDeleted());
        assertTrue(listTitles(activity).contains("Kept"));

        // With trash_day 0, the task is still there right after Delete and is gone only after six
        // more seconds of the looper. The removal for good waits out the snackbar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("trash_day", "0").commit();
        delete(activity, gone);
        assertNotNull(Task.find(app, gone.getId()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(Task.find(app, gone.getId()));
    }

    private static void delete(MainActivity activity, Task task) {
        activity.viewFragment(App.FRAG_TASK_VIEW, task.getId());
        idle();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_DELETE);
        idle();
    }
}
