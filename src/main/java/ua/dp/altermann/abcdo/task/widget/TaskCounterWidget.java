/*
 * Home-screen widget provider that shows a task count per category and opens MainActivity when
 * tapped. For each widget id in an update it queries the per-category statistics URI. It starts
 * from zero counts for categories 1 to 4, overwrites them with the rows returned, and writes each
 * count into a text view found by name. The other callbacks call the superclass and log.
 */
package ua.dp.altermann.abcdo.task.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.alt.AltRes;
import ua.dp.altermann.abcdo.provider.MainUriEnum;

/**
 * TaskCounterWidget draws information widget with counters
 */

public class TaskCounterWidget extends AppWidgetProvider {

    public static final String LOG_TAG = "WdgCount";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onEnabled()");
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onUpdate(" + Arrays.toString(appWidgetIds) + ")");
        for (int i : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, i);
        }
    }

    public static void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId) {
        AltLog.d(LOG_TAG, "TaskCounterWidget.updateAppWidget(" + appWidgetId + ")");
        // counters for the four categories, zero unless the query reports them
        Map<Integer, Integer> template = new HashMap<>();
        // Categories absent from the query result keep 0. A cat_id outside 1 to 4 adds one more
        // entry, which goes through the same per-entry lookup below.
        template.put(1, 0);
        template.put(2, 0);
        template.put(3, 0);
        template.put(4, 0);
        RemoteViews widgetView = new RemoteViews(
                context.getPackageName(), R.layout.wdg_task_counter);
        Cursor crs = context.getContentResolver().query(
                MainUriEnum.TASK_STAT_BY_CATEGORY.uri, null, null, null, null);
        // Each row carries cat_id and cnt columns; a later row for the same category replaces an
        // earlier one.
        while (crs.moveToNext()) {
            int catId = crs.getInt(crs.getColumnIndex("cat_id"));
            int cnt = crs.getInt(crs.getColumnIndex("cnt"));
            template.put(catId, cnt);
        }
        crs.close();

        for (Map.Entry<Integer, Integer> entry : template.entrySet()) {
            try {
                // The view id is resolved by name, so key 3 looks up tvCatStat3. Any exception
                // from the lookup or the setter is logged, and that counter is skipped.
                widgetView.setTextViewText(AltRes.getIdId("tvCatStat" + entry.getKey()), String.valueOf(entry.getValue()));
            } catch (Exception ex) {
                AltLog.d("App", "AltRes exception: " + ex.getMessage());
            }
        }

        Intent intentApp = new Intent(context, MainActivity.class);
        // Using the widget id as the request code keeps a separate PendingIntent for each widget.
        PendingIntent pIntentApp = PendingIntent.getActivity(
                context,
                appWidgetId, intentApp, 0);

        widgetView.setOnClickPendingIntent(R.id.llWdgTaskStat, pIntentApp);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onAppWidgetOptionsChanged(" + appWidgetId + ", " + newOptions + ")");
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        super.onReceive(context, intent);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onReceive(" + intent + ")");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onDeleted(" + Arrays.toString(appWidgetIds) + ")");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AltLog.d(LOG_TAG, "TaskCounterWidget.onDisabled()");
    }

}
