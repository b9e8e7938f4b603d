/*
 * Builds timed actions either through the form, with the add button, the time or move menu item
 * and pickTime, or directly with timer(). The scheduled alarms are then read from the shadow alarm
 * manager and delivered with fire. Notifications are found by task id, and their action intents
 * are sent, or their content intent is started, to check what each one does. AppTest's executor
 * override runs background work inline, so idle after a broadcast is enough.
 */
package ua.dp.altermann.abcdo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import ua.dp.altermann.abcdo.model.ActionMove;
import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;
import ua.dp.altermann.abcdo.provider.MainUriEnum;
import ua.dp.altermann.abcdo.task.TaskFormFragment;
import ua.dp.altermann.abcdo.task.TaskViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timed actions: the reminder and the move picked in the form, their alarms, the reminder's
 * notification and its buttons, and a reboot.
 */
public class TimedActionTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Sets the open date/time dialog to that day ahead at hour:minute and presses Set. */
    private static long pickTime(int daysAhead, int hour, int minute) {
        // The date-and-time dialog must already be the latest alert dialog when this is called.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over the month and the year, so two days ahead of the 30th of a
        // 31-day month gives the 1st of the next month.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DAY_OF_MONTH);
        ((DatePicker) dlg.findViewById(R.id.pDate)).updateDate(y, m, d);
        TimePicker time = (TimePicker) dlg.findViewById(R.id.pTime);
        time.setHour(hour);
        time.setMinute(minute);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected trigger uses the default time zone and the same year, month, day, hour and
        // minute at second 0. For example, pickTime(2, 9, 30) returns the milliseconds of 09:30:00
        // two days from today.
        return new GregorianCalendar(y, m, d, hour, minute, 0).getTimeInMillis();
    }

    private void save(MainActivity activity, String title) {
        ((EditText) activity.findViewById(R.id.etTaskTitle)).setText(title);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();
    }

    private Task taskTitled(String title) {
        // Exact title match through the tasks provider; get(0) throws when no task has that title.
        return Task.findAll(app, app.getContentResolver().query(
                MainUriEnum.TASKS.uri, null, "title=?", new String[]{title}, null)).get(0);
    }

    /** Delivers the alarm's broadcast as the alarm manager would at its time. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the intent it was made with. Broadcasting that intent
        // reaches the same receiver without waiting for the trigger time.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
    }

    /** A saved timer action as the form builds it, at whole seconds ahead of now. */
    private ActionTimer timer(Task task, long secondsAhead, ActionMove next) {
        // The data is Unix seconds as text. For example, now 1,000,000,000 plus 60 gives
        // "1000000060", while alarm trigger times are these seconds × 1000.
        long when = System.currentTimeMillis() / 1000 + secondsAhead;
        ActionTimer timer = new ActionTimer(app, task.getId(), String.valueOf(when), next);
        timer.save();
        return timer;
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorting makes the comparison independent of the order in which the alarms were
        // scheduled.
        Collections.sort(times);
        return times;
    }

    @Test
    public void reminderSetInFormNotifiesAndOpensTheTask() {
        MainActivity activity = start();
        activity.getFab().performClick();
        idle();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_TIME);
        long when = pickTime(2, 9, 30);

        TaskFormFragment form = screen(activity, TaskFormFragment.TAG);
        LinearLayout rows = (LinearLayout) form.getView().findViewById(R.id.llAction);
        assertEquals(1, rows.getChildCount());
        // Before saving, the form already lists the picked reminder as one action row showing
        // 09:30.
        assertTrue(((TextView) rows.findViewById(R.id.tvAct)).getText().toString().contains("09:30"));
        save(activity, "Call the plumber");
        int id = taskTitled("Call the plumber").getId();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Saving the task schedules its alarm at exactly the picked minute.
        assertEquals(when, alarm.triggerAtTime);
        fire(alarm);

        // The notification's id is the task id. Its first action is Delete and its second is Done.
        Notification n = notifications().getNotification(id);
        assertEquals("Call the plumber", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.delete), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.done), n.actions[1].title.toString());

        // The content intent opens MainActivity on the task view, with the task id in the
        // fragment's task_id argument.
        MainActivity opened = start(shadowOf(n.contentIntent).getSavedIntent());
        TaskViewFragment view = screen(opened, TaskViewFragment.TAG);
        assertEquals(id, view.getArguments().getInt("task_id"));
        assertEquals("Call the plumber",
                ((TextView) view.getView().findViewById(R.id.tvTaskTitle)).getText().toString());
    }

    @Test
    public void timedMoveFromFormMovesTheTaskWhenItsAlarmFires() {
        MainActivity activity = start();
        activity.getFab().performClick();
        idle();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MOVE);
        // Item 2 is the third category, C. Choosing it opens the time dialog, which pickTime fills
        // in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // C
        idle();
        long when = pickTime(1, 18, 0);
        // a second move to D whose time is cancelled leaves the move to C
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_MOVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        // Choosing D opens the time dialog again. Cancelling it with the negative button drops
        // that move, so only the move to C remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        save(activity, "Renew passport");
        Task task = taskTitled("Renew passport");
        // Saving does not move the task; it stays in category 1 until its alarm fires.
        assertEquals(1, task.getCatId());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        fire(alarm);

        // When the alarm fires the task moves to C (id 3), its timed actions are used up, and a
        // move posts no notification.
        assertEquals(3, Task.find(app, task.getId()).getCatId());
        assertTrue(task.loadActions().isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void notificationButtonsFinishOrTrashTheTaskAndCloseIt() throws Exception {
        Task done = addTask("Buy milk", 1);
        Task trash = addTask("Spam call", 2);
        // run() on a saved timer schedules its alarm. Both alarms are then delivered by looping
        // over all scheduled alarms.
        timer(done, 60, null).run();
        timer(trash, 60, null).run();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            fire(alarm);
        }
        assertEquals(2, notifications().size());

        // Done is action 1 and Delete is action 0, matching the order checked in the reminder
        // test.
        notifications().getNotification(done.getId()).actions[1].actionIntent.send(); // Done
        notifications().getNotification(trash.getId()).actions[0].actionIntent.send(); // Delete
        idle();

        assertTrue(Task.find(app, done.getId()).isFinished());
        assertFalse(Task.find(app, done.getId()).isDeleted());
        assertTrue(Task.find(app, trash.getId()).isDeleted());
        assertFalse(Task.find(app, trash.getId()).isFinished());
        // Each button changes only its own flag and closes its own notification, so none is left.
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootSchedulesAgainThePendingTimersOfTasksNotDeleted() {
        Task kept = addTask("Water plants", 1);
        Task trashed = addTask("Old errand", 2);
        ActionTimer reminder = timer(kept, 3600, null);
        // The move to category "4" is chained as the next action of a timer two hours ahead.
        ActionTimer move = timer(kept, 7200, new ActionMove(app, kept.getId(), "4", null));
        timer(trashed, 5400, null);
        // The task is trashed after its timer is saved, so its action row still exists when the
        // boot broadcast arrives.
        trashed.setDelete(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Only the kept task's two timers are scheduled, at their seconds × 1000 in ascending
        // order. The trashed task's timer at +5400 s gets no alarm.
        assertEquals(Arrays.asList(Long.parseLong(reminder.getData()) * 1000,
                Long.parseLong(move.getData()) * 1000), alarmTimes());
        // the move waits for its alarm
        assertEquals(1, Task.find(app, kept.getId()).getCatId());
    }

    @Test
    public void timerOfATrashedTaskDoesNothingWhenItFires() {
        Task task = addTask("Cancelled trip", 1);
        timer(task, 60, null).run();
        // The alarm is scheduled while the task is live, then the task is trashed before the alarm
        // fires.
        task.setDelete(true);

        fire(alarms().getNextScheduledAlarm());

        // Firing for a trashed task posts no notification.
        assertEquals(0, notifications().size());
    }
}
