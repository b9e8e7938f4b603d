/*
 * Gives the widget collection a TaskListRemoteViewsFactory built from the application context and
 * the widget's intent, which carries the widget id and category.
 */
package ua.dp.altermann.abcdo.task.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * TaskListRemoteViewsService returns view factory to widget
 */

public class TaskListRemoteViewsService extends RemoteViewsService{

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskListRemoteViewsFactory(this.getApplicationContext(), intent);
    }

}
