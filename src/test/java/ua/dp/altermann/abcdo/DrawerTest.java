/*
 * Drives the drawer's trash, settings and about screens through open, which fires a navigation
 * menu item and runs the main looper. The trash test puts three tasks in the trash, ages one of
 * them, and checks the purge on opening, the restore and the delete for good. The settings test
 * checks the summaries and that changed values reach Config. The about test checks that a readable
 * text is shown.
 */
package ua.dp.altermann.abcdo;

import android.content.ContentValues;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.dp.altermann.abcdo.model.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    private static void open(MainActivity activity, int item) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void trashPurgesOldListsRestoresAndDeletesChecked() {
        Task restored = addTask("Restored", 1);
        Task deleted = addTask("Deleted", 2);
        Task old = addTask("Old", 3);
        for (Task task : new Task[]{restored, deleted, old}) task.setDelete(true);
        ContentValues cv = new ContentValues();
        // date_update holds Unix seconds. Now minus 31 × 86400 puts this task 2,678,400 seconds,
        // one day past the default 30 trash days, so opening the trash purges it while the other
        // two stay.
        cv.put("date_update", System.currentTimeMillis() / 1000 - 31 * 86400);
        // The update goes through the content resolver on the task's own item URI and sets only
        // date_update.
        app.getContentResolver().update(old.getUriItem(), cv, null, null);
        // The activity starts only after the data is in place, so the first loads already see
        // three trashed tasks and one old one.
        MainActivity activity = start();

        open(activity, R.id.nav_trash);
        // The old task is gone from the database as soon as the trash opens, and only the two
        // recent ones remain in the list.
        assertNull(Task.find(app, old.getId()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvTaskList);
        assertEquals(2, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_RESTORE);
        // With nothing checked, Restore only shows the empty-selection toast and changes no task.
        assertEquals(app.getString(R.string.err_empty_selected_list), ShadowToast.getTextOfLatestToast());

        check(list, "Restored");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_RESTORE);
        idle();
        // Restoring clears the deleted flag in the database and takes the row out of the trash
        // list at once.
        assertFalse(Task.find(app, restored.getId()).isDeleted());
        assertEquals(1, list.getAdapter().getItemCount());

        check(list, "Deleted");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_DELETE);
        idle();
        // Delete in the trash removes the row for good, so find returns null and the list is left
        // empty.
        assertNull(Task.find(app, deleted.getId()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static void check(RecyclerView list, String title) {
        // A RecyclerView has no child rows until it is measured and laid out, so the list gets a
        // 1000×1000 layout before its rows are searched. Every row whose title matches has its
        // select box clicked, not only the first.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvTaskTitle);
            if (tv.getText().toString().equals(title)) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.cbSelect)).performClick();
            }
        }
    }

    @Test
    public void settingsShowValuesAndChangesReachTheApp() {
        MainActivity activity = start();
        open(activity, R.id.nav_setting);
        PreferenceFragment pref = screen(activity, "setup");

        EditTextPreference trashDay = (EditTextPreference) pref.findPreference("trash_day");
        // Summaries show the stored defaults as soon as the screen opens: 30 trash days, a radius
        // of 50 and the date format dd.MM.yyyy.
        assertEquals("30", trashDay.getSummary());
        assertEquals("50", pref.findPreference("geo_target_radius").getSummary());
        ListPreference dateFormat = (ListPreference) pref.findPreference("date_format");
        assertEquals("dd.MM.yyyy", dateFormat.getSummary());
        // an empty ringtone means the default sound, so there is no "Silent" to pick
        assertFalse(((RingtonePreference) pref.findPreference("notification_ringtone")).getShowSilent());

        // as the preferences' own dialogs store a choice
        if (trashDay.getOnPreferenceChangeListener().onPreferenceChange(trashDay, "7")) trashDay.setText("7");
        // The listener is called first and the value is stored only when it returns true, in the
        // same order the dialogs use.
        if (dateFormat.getOnPreferenceChangeListener().onPreferenceChange(dateFormat, "yyyy-MM-dd")) {
            dateFormat.setValue("yyyy-MM-dd");
        }
        assertEquals("7", trashDay.getSummary());
        // The new trash day reaches Config at once. The chosen date format gains the time part, so
        // yyyy-MM-dd reads back as yyyy-MM-dd HH:mm.
        assertEquals(7, Config.getInstance(app).getTrashDay());
        assertEquals("yyyy-MM-dd HH:mm", Config.getInstance(app).getDateTimeFormat());
    }

    @Test
    public void aboutShowsTheInformationText() {
        MainActivity activity = start();
        open(activity, R.id.nav_about);

        String about = ((TextView) activity.findViewById(R.id.tvAbout)).getText().toString();
        assertTrue(about.length() > 20);
        // More than 20 characters and no '<' means real text is shown, with no tag left as raw
        // characters.
        assertFalse(about.contains("<"));
    }
}
