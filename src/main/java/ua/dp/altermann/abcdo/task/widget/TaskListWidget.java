/*
 * Provider for widgets that show one category's letter and its task list. Each widget's category
 * is stored in the widget_pref preferences under the key prefix plus the widget id.
 * TaskListWdgPrefActivity writes that key, and onDeleted removes it. updateWidget draws a widget
 * only once a category is stored: it sets the letter and makes tapping it open MainActivity on
 * that category, adds a refresh button that broadcasts an update for this widget alone, and binds
 * the list to TaskListRemoteViewsService before asking the list to reload.
 */
package ua.dp.altermann.abcdo.task.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Arrays;

import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Category;

/**
 * TaskListWidget draws widget with category and task list
 */

public class TaskListWidget extends AppWidgetProvider {

    public static final String LOG_TAG = "WdgList";
    /**
     * Name of the preferences file that holds the category for each widget.
     */
    public static final String WIDGET_PREF = "widget_pref";
    /**
     * Key prefix; the full key appends the widget id.
     */
    public static final String WIDGET_CATEGORY_ID = "wdg_pref_cat_id_";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AltLog.d(LOG_TAG, "TaskListWidget.onEnabled()");
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AltLog.d(LOG_TAG, "TaskListWidget.onUpdate(" + Arrays.toString(appWidgetIds) + ")");
        SharedPreferences sp = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        for (int i : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, i);
        }
    }

    public static void updateWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            SharedPreferences sp,
            int appWidgetId) {

        AltLog.d(LOG_TAG, "TaskListWidget.updateWidget(" + appWidgetId + ")");
        RemoteViews rv = new RemoteViews(
                context.getPackageName(), R.layout.wdg_task_list);

        // 0 means no category is stored yet. Such a widget is left untouched, for example when an
        // update arrives before its configuration screen has finished.
        int cat_id = sp.getInt(WIDGET_CATEGORY_ID+appWidgetId, 0);
        if (cat_id > 0) {

            rv.setTextViewText(R.id.tvCatLetter, Category.find(context, cat_id).getLetter());

            Intent intentApp = new Intent(context, MainActivity.class);
            intentApp.putExtra("cat_id", cat_id);
            // The request code is the widget id, so each widget keeps its own PendingIntent rather
            // than sharing one.
            PendingIntent pIntentApp = PendingIntent.getActivity(context,
                    appWidgetId, intentApp, 0);
            rv.setOnClickPendingIntent(R.id.tvCatLetter, pIntentApp);

            // The refresh broadcast targets this provider with the standard update action, so
            // AppWidgetProvider.onReceive routes it to onUpdate for just this widget id.
            Intent updIntent = new Intent(context, TaskListWidget.class);
            updIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            PendingIntent updPIntent = PendingIntent.getBroadcast(context,
                    appWidgetId, updIntent, 0);
            rv.setOnClickPendingIntent(R.id.ivWdgListUpdate, updPIntent);

            Intent intentList = new Intent(context, TaskListRemoteViewsService.class);
            intentList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentList.putExtra("cat_id", cat_id);
            // Intent matching ignores extras. Writing the intent's own URI form into its data
            // makes intents for different widgets and categories distinct, so each widget gets its
            // own factory.
            Uri data = Uri.parse(intentList.toUri(Intent.URI_INTENT_SCHEME));
            intentList.setData(data);
            rv.setRemoteAdapter(R.id.lvWdgList, intentList);


            // Template for list taps: each row supplies a fill-in intent with the task id and
            // category, and that intent is merged into this one.
            Intent intentAppItem = new Intent(context, MainActivity.class);
            PendingIntent pIntentAppItem = PendingIntent.getActivity(context,
                    appWidgetId, intentAppItem, 0);
            rv.setPendingIntentTemplate(R.id.lvWdgList, pIntentAppItem);

            appWidgetManager.updateAppWidget(appWidgetId, rv);
            // update list
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvWdgList);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        AltLog.d(LOG_TAG, "TaskListWidget.onAppWidgetOptionsChanged(" + appWidgetId + ", " + newOptions + ")");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AltLog.d(LOG_TAG, "TaskListWidget.onReceive(" + intent + ")");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AltLog.d(LOG_TAG, "TaskListWidget.onDeleted(" + Arrays.toString(appWidgetIds) + ")");
        SharedPreferences sp = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Removes the stored category of each deleted widget.
        for (int i : appWidgetIds) {
            ed.remove(WIDGET_CATEGORY_ID+i);
        }
        ed.apply();
        
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AltLog.d(LOG_TAG, "TaskListWidget.onDisabled()");
    }

}
