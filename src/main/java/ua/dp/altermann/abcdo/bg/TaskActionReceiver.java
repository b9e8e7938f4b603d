/*
 * Handles the broadcasts that drive task actions and their notifications. After boot it re-runs
 * every action of tasks not marked deleted. For a fired action it either runs the next action in
 * the chain or, at the chain's end, posts a notification, then deletes the fired action. The
 * Delete and Done buttons on that notification come back here to mark the task and cancel the
 * notification by task id. onReceive must store the context in cntx before sendNotify uses it.
 */
package ua.dp.altermann.abcdo.bg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

import java.util.GregorianCalendar;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.Task;
import ua.dp.altermann.abcdo.provider.MainUriEnum;

public class TaskActionReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = "TaskActionReceiver";
	protected Context cntx;

	@Override
	public void onReceive(Context context, Intent intent) {
		AltLog.d(LOG_TAG, "TaskActionReceiver.onReceive("+intent+")  "+new GregorianCalendar().getTime());
		cntx = context;

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			AltLog.d(LOG_TAG, "  BOOT DEVICE");

			String where = "t.deleted=?";
			String[] whereArg = {String.valueOf(Task.NOT_DELETED)};
			// Only actions joined to tasks with deleted equal to Task.NOT_DELETED are restored, so
			// deleted tasks are not rescheduled.
			Cursor crs = context.getContentResolver().query(MainUriEnum.ACTION_WITH_TASK.uri, null, where, whereArg, null);

			for (Action act : Action.findAll(context, crs)) {
				act.run();
			}
		}
		else if (intent.getAction().equals(App.ACTION_TASK_ACTION)) {
			// Missing extras default to 0, and the lookups below then presumably find no row, so
			// nothing happens.
			int taskId = intent.getIntExtra("task_id", 0);
			int actId = intent.getIntExtra("action_id", 0);
			AltLog.d(LOG_TAG, "  task_id = " + taskId + ", act_id = " + actId + ", action = " + intent.getAction());

			Task task = Task.find(context, taskId);
			if (task != null && !task.isDeleted()) {
				Action action = Action.find(context, actId);
				if (action != null) {
					Action nextAct = action.getNextAction();
					if (nextAct == null) {
						Intent notifyIntent = new Intent(context, MainActivity.class);
						notifyIntent.setAction(App.ACTION_VIEW_TASK);
						notifyIntent.putExtra("task_id", task.getId());
						notifyIntent.putExtra("cat_id", task.getCatId());
						// SINGLE_TOP lets an already visible MainActivity receive the task instead
						// of stacking a new copy.
						notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Using the task id as request code keeps each task's open intent
						// separate; CANCEL_CURRENT replaces one left from an earlier notification.
						PendingIntent pIntent = PendingIntent.getActivity(context, task.getId(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						sendNotify(task, pIntent);
					}
					else {
						nextAct.run();
					}
					// The fired action is removed after its successor has been started, so the
					// chain advances one step per broadcast.
					action.deleteWithoutChild();
				}
			}
		}
		else if (intent.getAction().equals(App.ACTION_TASK_DELETE)) {
			int taskId = intent.getIntExtra("task_id", 0);
			Task task = Task.find(context, taskId);
			if (task != null) {
				task.setDelete(true);
				AltLog.d(LOG_TAG, "  Task #" + taskId + " delete");
			}
			NotificationManager nm = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications are posted under the task id, so cancelling by taskId clears that
			// task's notification even if the task was not found.
			nm.cancel(taskId);
		}
		else if (intent.getAction().equals(App.ACTION_TASK_DONE)) {
			int taskId = intent.getIntExtra("task_id", 0);
			Task task = Task.find(context, taskId);
			if (task != null) {
				task.setFinish(true);
				AltLog.d(LOG_TAG, "  Task #" + taskId + " done");
			}

			NotificationManager nm = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(taskId);
		}
	}

	protected void sendNotify(Task task, PendingIntent pIntent) {

		NotificationManager nm = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(cntx);
		nb.setContentTitle(task.getTitle());
		nb.setContentText(task.getBody());
		nb.setContentIntent(pIntent);
		nb.setSmallIcon(R.mipmap.ic_launcher);

		String deleteTitle = cntx.getResources().getString(R.string.delete);
		Intent deleteIntent = new Intent(cntx, TaskActionReceiver.class);
		deleteIntent.setAction(App.ACTION_TASK_DELETE);
		// Both buttons use request code 0. The per-task data URI makes each PendingIntent
		// distinct, so tasks do not overwrite each other's buttons.
		deleteIntent.setData(Uri.parse(App.ACTION_TASK_DELETE + ":" + task.getId()));
		deleteIntent.putExtra("task_id", task.getId());
		PendingIntent pDeleteIntent = PendingIntent.getBroadcast(cntx, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		nb.addAction(android.R.drawable.ic_menu_delete, deleteTitle, pDeleteIntent);

		String checkTitle = cntx.getResources().getString(R.string.done);
		Intent checkIntent = new Intent(cntx, TaskActionReceiver.class);
		checkIntent.setAction(App.ACTION_TASK_DONE);
		checkIntent.setData(Uri.parse(App.ACTION_TASK_DONE + ":" + task.getId()));
		checkIntent.putExtra("task_id", task.getId());
		PendingIntent pCheckIntent = PendingIntent.getBroadcast(cntx, 0, checkIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		nb.addAction(android.R.drawable.checkbox_on_background, checkTitle, pCheckIntent);

		Notification notify = nb.build();
		// AUTO_CANCEL dismisses the notification when its body is tapped; the buttons rely on the
		// explicit cancel in onReceive.
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		Config cnf = Config.getInstance(cntx);
		if (cnf.isNotifyEnabled()) {
			String ringtone = cnf.getNotifyRingtone();
			// An empty ringtone setting falls back to the system default sound. When notifications
			// are disabled in Config, the notification is still posted, only silently and without
			// vibration or light.
			if (ringtone.length() > 0) {
				notify.sound = Uri.parse(ringtone);
			} else {
				notify.defaults |= Notification.DEFAULT_SOUND;
			}

			if (cnf.isNotifyEnabledVibro()) {
				notify.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (cnf.isNotifyEnabledLight()) {
				notify.flags |= Notification.FLAG_SHOW_LIGHTS;
				notify.defaults |= Notification.DEFAULT_LIGHTS;
			}

		}

		// Reusing the task id replaces any earlier notification for the same task.
		nm.notify(task.getId(), notify);

	}
}
