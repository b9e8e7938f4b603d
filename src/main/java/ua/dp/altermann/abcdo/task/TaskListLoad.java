/*
 * Runs a task query described by a Bundle on a background thread, then hands the result to a list
 * adapter. The caller's Bundle supplies "where", "whereArg", an optional "sort_id" and two
 * optional search flags. The progress bar is shown before the query and hidden once the adapter
 * gets the new list. In between, each task gets its actions from a second query, and the flags can
 * then keep only tasks with a timer or location action.
 */
package ua.dp.altermann.abcdo.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.alt.AltUtil;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskListLoad in background thread
 *
 *
 */
public class TaskListLoad extends AsyncTask<Void, Void, List<Task> > {
    private Bundle config;
    private TaskListAdapter adapter;
    private Context cntx;
    private ProgressBar pbLoader;

    public TaskListLoad(Context cntx, TaskListAdapter adapter, ProgressBar pbLoader, Bundle config) {
        this.cntx = cntx;
        this.adapter = adapter;
        this.pbLoader = pbLoader;
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        AltLog.d("App", "TaskListLoad.onPreExecute(" + hashCode() + ")");

        super.onPreExecute();
        pbLoader.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<Task> doInBackground(Void... empty) {
        AltLog.d("App", "TaskListLoad.doInBackground(" + hashCode() + ")");

        // set sort
        String sort;
        // Unknown sort ids fall to the default case: unfinished tasks first, then by ord, then
        // newest id first.
        switch (config.getInt("sort_id", TaskListFragment.SORT_DEFAULT)) {
            default:
            case TaskListFragment.SORT_DEFAULT: sort = "finished ASC, ord ASC, _id DESC"; break;
            case TaskListFragment.SORT_AZ: sort = "title ASC"; break;
            case TaskListFragment.SORT_ZA: sort = "title DESC"; break;
        }

        Cursor crsTask = cntx.getContentResolver().query(
                new Task(cntx).getUri(),
                null,
                config.getString("where", null),
                config.getStringArray("whereArg"),
                sort);

        List<Task> tasks = Task.findAll(cntx, crsTask);

        // The ids gathered here form the IN list of the action query. tasksMap lets each returned
        // action find its task by id without a search.
        int[] taskIds = new int[tasks.size()];
        int i = 0;

        // copy tasks in SparseArray for select actions related task
        SparseArray<Task> tasksMap = new SparseArray<Task>();
        for (Task task : tasks) {
            task.initActions();
            taskIds[i++] = task.getId();

            tasksMap.put(task.getId(), task);
        }

        // add actions on tasks
        String whereAct = "task_id IN (" + AltUtil.join(taskIds, ", ") + ")";
        Cursor crsAct = cntx.getContentResolver().query(
                new ActionTimer(cntx).getUri(),
                null,
                whereAct,
                null,
                null);
        List<Action> acts = Action.findAll(cntx, crsAct);
        // Each action belongs to one of the loaded tasks, since the query is limited to their ids.
        for (Action act : acts) tasksMap.get(act.getTaskId()).addAction(act);

        // keep only tasks with a time or location action
        if (config.getBoolean("search_time_task", false) || config.getBoolean("search_location_task", false)) {
            List<Task> tmpTasks = new ArrayList<Task>();
            for (Task task : tasks) {
                // A task is added once, at its first action that matches an enabled flag. With
                // both flags set, either a timer or a location action is enough.
                if (task.getActions().size() > 0) {
                    for (Action act : task.getActions()) {
                        if (config.getBoolean("search_time_task", false) && act.getType() == Action.TYPE_TIMER) {
                            tmpTasks.add(task);
                            break;
                        } else if (config.getBoolean("search_location_task", false) && act.getType() == Action.TYPE_GEO) {
                            tmpTasks.add(task);
                            break;
                        }
                    }
                }
            }
            tasks = tmpTasks;
        }

        return tasks;
    }

    @Override
    protected void onPostExecute(List<Task> tasks) {
        AltLog.d("App", "TaskListLoad.onPostExecute(" + hashCode() + ")");

        super.onPostExecute(tasks);
        pbLoader.setVisibility(View.INVISIBLE);

        // onPostExecute runs on the UI thread, so the adapter and progress bar can be updated
        // directly.
        adapter.setData(tasks);

    }
}
