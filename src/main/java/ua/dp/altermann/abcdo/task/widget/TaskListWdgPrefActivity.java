/*
 * Configuration screen shown when a task-list widget is placed. It lists the categories, and on a
 * tap it stores the chosen category for that widget id, draws the widget and returns OK. The
 * result starts as RESULT_CANCELED, so leaving without a choice cancels the placement. An intent
 * without a widget id closes the screen at once.
 */
package ua.dp.altermann.abcdo.task.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Category;

/**
 * TaskListWdgPrefActivity is activity for widget preferences
 */

public class TaskListWdgPrefActivity extends AppCompatActivity {

    protected int wdg_id = 0;
    protected Intent resultValue;
    protected SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get ID or close
        wdg_id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (wdg_id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.act_task_list_wdg_pref);

        ListView lvCats = (ListView) findViewById(R.id.lvCats);


        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wdg_id);

        // The cancelled result is set before any choice, so pressing back reports cancellation
        // together with the widget id.
        setResult(RESULT_CANCELED, resultValue);
        sp = getSharedPreferences(TaskListWidget.WIDGET_PREF, Context.MODE_PRIVATE);

        // The list has four fixed slots, and each category goes to slot id - 1, so ids must be 1
        // to 4. For example, category 3 lands at index 2. A slot with no category stays null.
        String[] data = new String[4];
        SparseArray<Category> cats = Category.findAll(this);
        for (int i = 0; i < cats.size(); i++) {
            Category cat = cats.valueAt(i);
            data[cat.getId()-1] = cat.getName();
        }

        ArrayAdapter<String> adpList = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, data);

        lvCats.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvCats.setAdapter(adpList);

        lvCats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AltLog.d("App", "onItemClick: position=" + position + ", id=" + id);
                // ArrayAdapter reports each row's position as its id, so adding 1 turns it back
                // into the category id; tapping index 2 stores 3.
                int cat_id = (int) (1 + id);
                // The key is the prefix followed by the widget id; widget 17 gives
                // wdg_pref_cat_id_17.
                sp.edit().putInt(TaskListWidget.WIDGET_CATEGORY_ID+wdg_id, cat_id).apply();

                // perform activity! First update widget, second send intent result and then close activity
                TaskListWidget.updateWidget(TaskListWdgPrefActivity.this, AppWidgetManager.getInstance(TaskListWdgPrefActivity.this), sp, wdg_id);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }
}
