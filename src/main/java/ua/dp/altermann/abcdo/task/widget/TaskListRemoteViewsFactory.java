/*
 * Supplies the rows for a task-list widget's list view. The widget id and category come from the
 * intent that created the factory, and the category defaults to 1 when absent. onDataSetChanged
 * reloads that category's tasks that are not deleted, ordered unfinished first, then by ord, then
 * by descending id. getCount and getViewAt read the list it builds.
 */
package ua.dp.altermann.abcdo.task.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskListRemoteViewsFactory passes data to list view on widget
 */

public class TaskListRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {

    Context cntx;
    int wdg_id;
    int cat_id;
    List<Task> tasks;

    TaskListRemoteViewsFactory(Context cntx, Intent intent) {
        this.cntx = cntx;
        wdg_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        cat_id = intent.getIntExtra("cat_id", 1);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // The task id serves as the item id, so it stays with its task when rows shift.
        return tasks.get(position).getId();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null leaves the host to show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(cntx.getPackageName(), R.layout.wdg_task_list_item);
        Task task = tasks.get(position);
        rv.setTextViewText(R.id.tvTaskTitle, task.getTitle());
        // Finished tasks show a ticked checkbox image and the others an empty one.
        rv.setImageViewResource(R.id.ivFinished, (task.isFinished() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background));

        // This fill-in intent carries only an action and extras. They are merged into the pending
        // intent template that TaskListWidget sets on the list, so a tap opens MainActivity with
        // this task's id and category.
        Intent clickIntent = new Intent();
        clickIntent.setAction(App.ACTION_VIEW_TASK);
        clickIntent.putExtra("task_id", task.getId());
        clickIntent.putExtra("cat_id", task.getCatId());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        rv.setOnClickFillInIntent(R.id.llListItem, clickIntent);

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // True agrees with getItemId returning the task id, which stays tied to the task across
        // reloads.
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // The category comes from the construction intent, so a factory always lists the category
        // it was created for.
        String where = "deleted=? AND cat_id=?";
        String[] whereArg = {String.valueOf(Task.NOT_DELETED), String.valueOf(cat_id)};
        String sort = "finished ASC, ord ASC, _id DESC";
        Cursor cursor = cntx.getContentResolver().query((new Task(cntx).getUri()), null, where, whereArg, sort);
        tasks = Task.findAll(cntx, cursor);
    }

    @Override
    public void onDestroy() {
    }

}
