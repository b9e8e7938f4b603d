/*
 * A time-triggered action whose data holds a Unix time in seconds. run schedules a wake-up alarm
 * that broadcasts the filled intent to TaskActionReceiver at that time. getReadable formats the
 * time and names either the chained action or a plain notification.
 */
package ua.dp.altermann.abcdo.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltUtil;
import ua.dp.altermann.abcdo.bg.TaskActionReceiver;

public class ActionTimer extends Action {

    public ActionTimer(Context cntx) {
        super(cntx);
    }

    public ActionTimer(Context cntx, int task_id, String data, Action next_action) {
        super(cntx, task_id, data, next_action);
    }

    @Override
    public String getReadable() {
        // With a successor, the successor's own description is shown; otherwise the notification
        // description is shown. In both cases data is parsed as a long of seconds.
        return getNextAction() != null ?
                cntx.getResources().getString(
                        R.string.act_action_desc,
                        getNextAction().getReadable(),
                        AltUtil.unixTime2String(
                                Long.valueOf(getData()),
                                Config.getInstance(cntx).getDateTimeFormat()
                        )
                )
                :
                cntx.getResources().getString(
                        R.string.act_action_desc,
                        cntx.getResources().getString(R.string.act_notify_desc),
                        AltUtil.unixTime2String(
                                Long.valueOf(getData()), Config.getInstance(cntx).getDateTimeFormat())
                );
    }

    @Override
    public void run() {
        AlarmManager amT = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        Intent intentT = fillIntent(new Intent(cntx, TaskActionReceiver.class));
        // The action id is the request code, so each action gets its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces the earlier one, so running again reschedules instead of
        // adding a second alarm.
        PendingIntent pIntentT = PendingIntent.getBroadcast(
                cntx, getId(), intentT, PendingIntent.FLAG_CANCEL_CURRENT);
        // From API 19 AlarmManager.set may be inexact, so setExact keeps the firing time. Seconds
        // are turned into milliseconds, e.g. data "90" gives 90000.
        if (Build.VERSION.SDK_INT >= 19) {
            amT.setExact(AlarmManager.RTC_WAKEUP, Long.valueOf(getData()) * 1000, pIntentT);
        } else {
            amT.set(AlarmManager.RTC_WAKEUP, Long.valueOf(getData()) * 1000, pIntentT);
        }
    }

    @Override
    public int getType() {
        return TYPE_TIMER;
    }
}
