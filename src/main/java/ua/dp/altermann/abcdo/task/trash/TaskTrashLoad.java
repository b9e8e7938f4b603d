/*
 * Runs the trash load off the main thread. It first deletes trashed tasks whose last update is
 * older than the configured number of trash days, then queries the remaining trashed tasks,
 * highest id first. Before the work it hides the list and shows the loader layout; afterwards it
 * swaps them back and installs a new TaskTrashRecyclerView bound to the result and to the shared
 * selection list.
 */
package ua.dp.altermann.abcdo.task.trash;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.List;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskTrashLoad is AsyncTask that purges old trashed tasks and loads the rest
 */

public class TaskTrashLoad extends AsyncTask<Void, Void, List<Task>> {

    protected Context cntx;
    protected RecyclerView recyclerView;
    protected LinearLayout llLoader;
    protected List<Task> selected;

    public TaskTrashLoad(Context cntx, RecyclerView recyclerView, LinearLayout llLoader, List<Task> selected) {
        this.cntx = cntx;
        this.recyclerView = recyclerView;
        this.llLoader = llLoader;
        this.selected = selected;
    }

    @Override
    protected void onPreExecute() {
        AltLog.d("App", "TaskTrashLoad.onPreExecute(" + this.hashCode() + ")");
        super.onPreExecute();
        recyclerView.setVisibility(View.GONE);
        llLoader.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<Task> doInBackground(Void... empty) {
        AltLog.d("App", "TaskTrashLoad.doInBackground(" + this.hashCode() + ")");
        // Cutoff in seconds: the current time in seconds minus 86400 per trash day. With 30 days
        // and a current time of 2,000,000,000 the cutoff is 2,000,000,000 - 2,592,000 =
        // 1,997,408,000, and date_update is compared against it.
        long timeOld = Calendar.getInstance().getTimeInMillis() / 1000 - (86400 * Config.getInstance(cntx).getTrashDay());

        // delete old
        String whereOld = "deleted=? AND date_update < ?";
        // Only rows that are flagged deleted and were last updated before the cutoff are purged.
        String[] whereArgOld = {String.valueOf(Task.DELETED), String.valueOf(timeOld)};
        Cursor crsTaskOld = cntx.getContentResolver().query(
                (new Task(cntx).getUri()),
                null, whereOld, whereArgOld, null);
        for (Task task : Task.findAll(cntx, crsTaskOld)) {
            task.delete();
        }

        String where = "deleted=?";
        String[] whereArg = {String.valueOf(Task.DELETED)};
        // This second query runs after the purge, so the list shows only the tasks that survived
        // it.
        Cursor crsTask = cntx.getContentResolver().query(
                (new Task(cntx).getUri()),
                null, where, whereArg, "_id DESC");
        return Task.findAll(cntx, crsTask);
    }

    @Override
    protected void onPostExecute(List<Task> tasks) {
        AltLog.d("App", "TaskTrashLoad.onPostExecute(" + this.hashCode() + ")");
        super.onPostExecute(tasks);
        // Runs on the main thread, so the views can be changed here.
        llLoader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        TaskTrashRecyclerView adapter = new TaskTrashRecyclerView(tasks, selected);
        recyclerView.setAdapter(adapter);
    }
}
