/*
 * Shows the non-deleted tasks of the current category as a list, with a panel of category buttons
 * above it and horizontal swipes that step between categories. Each category change, sort change
 * or search builds a query Bundle and hands it, with the shared adapter and progress bar, to a new
 * TaskListLoad, which fills the adapter off the UI thread. The current category id lives in
 * Config, so clicks, swipes and reloads all read the same value. btnMap must hold a button for
 * every id that those handlers highlight. Tapping a row, or starting the activity with a task id,
 * opens the task view.
 */
package ua.dp.altermann.abcdo.task;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltAdMob;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.alt.AltRes;
import ua.dp.altermann.abcdo.model.Category;
import ua.dp.altermann.abcdo.model.Task;

/**
 * Task List class
 * 
 */
public class TaskListFragment
    extends ListFragment
        implements View.OnTouchListener {
    /**
     * Tag under which this fragment is found in the fragment manager; TaskViewFragment looks it up
     * to reload this list after a cancelled delete.
     */
    public static final String TAG = "task_list";

    /**
     * Sort ids passed as "sort_id" to TaskListLoad, which turns 0, 1 and 2 into the default order,
     * title ascending and title descending; any other value falls back to the default.
     */
    public static final int SORT_DEFAULT = 0;
    public static final int SORT_AZ = 1;
    public static final int SORT_ZA = 2;

    /**
     * Category buttons keyed by category id, filled in onCreateView; the click and swipe handlers
     * look buttons up here to move the selected background.
     */
    protected Map<Integer, Button> btnMap = new HashMap<Integer, Button>();
    protected TaskListAdapter adapter;
    protected ProgressBar pbLoader;
    protected MainActivity actMain;
    protected Config cnf;
    protected AltAdMob altAdMob;

    /**
     * Current sort id, 0 to 2, kept across category switches unless Config asks for a reset in
     * loadCategory.
     */
    protected int sortId = 0;
    /**
     * Touch-down coordinates saved by onTouch and compared with the up or cancel position to
     * detect a swipe.
     */
    protected float start_x;
    protected float start_y;

    // ************************
    // * Override methods
    // ************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AltLog.d("App", "TaskListFragment.onCreate(" + hashCode() + ")");
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the search and sort items do not
        // appear.
        setHasOptionsMenu(true);

        actMain = (MainActivity) getActivity();
        cnf = Config.getInstance(actMain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AltLog.d("App", "TaskListFragment.onCreateView(" + hashCode() + ")");

        // action button view
		actMain.setFabMode(MainActivity.FAB_MODE_TASK_ADD);

        // open a Task View if the activity was started with a task id
        if (savedInstanceState == null) {
            // if activity was started by Intent
            int taskId = getActivity().getIntent().getIntExtra("task_id", 0);
            AltLog.d("App", "Intent taskId: " + taskId);

            if (taskId > 0) {
                // set empty intent for prevent recreate new Task View
                getActivity().getIntent().putExtra("task_id", 0);

                // view task view
                Task task = Task.find(getActivity(), taskId);
                // The id may point to a task that no longer exists; in that case the list stays
                // shown and no task view opens.
                if (task != null) {
                    actMain.viewFragment(App.FRAG_TASK_VIEW, taskId);
                }
            }
        }

        View v = inflater.inflate(R.layout.frg_task_list, container, false);

        // set title and click listener task caregories and set btnMap
        final int curCatId = cnf.getCatIdCurrent();
        SparseArray<Category> cats = Category.findAll(getActivity());

        // For each category the layout must contain a button whose id name is "btnTaskList" plus
        // the category id, found through AltRes. A missing id throws, and the error is rethrown
        // unchecked, which stops view creation.
        for (int i=0; i < cats.size(); i++) {
            try {
                final Category cat = cats.valueAt(i);

                Button btnTaskList = (Button) v.findViewById(AltRes.getIdId("btnTaskList"+cat.getId()));
                btnTaskList.setText( cat.getLetter() );
                btnTaskList.setTag( cat.getId() );

                btnTaskList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AltLog.d("App", "Select category: " + cat.getName() + ", id=" + v.getTag());

                        // set default scroll position
                        setSelection(0);

                        // set TaskListFragment data
                        loadCategory(cat.getId());

                        // set current button backgroung
                        final int currCatId = cnf.getCatIdCurrent();
                        // The stored id is read before it is overwritten, so the old button loses
                        // its highlight before the new one gets it. The new id is then saved so
                        // later swipes and reloads start from it.
                        btnMap.get(currCatId).setBackgroundResource(R.drawable.cat_panel_btn);
                        btnMap.get(cat.getId()).setBackgroundResource(R.drawable.cat_panel_btn_selected);

                        cnf.setCatIdCurrent(cat.getId());
                    }
                });

                // Only the current category's button starts highlighted.
                btnTaskList.setBackgroundResource(
                        curCatId == cat.getId() ? R.drawable.cat_panel_btn_selected : R.drawable.cat_panel_btn_normal
                );
                btnMap.put(cat.getId(), btnTaskList);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // pbLoader is passed to each TaskListLoad, which shows it while a query runs.
        pbLoader = (ProgressBar) v.findViewById(R.id.pbLoader);

        // The ad helper wraps the activity's ad view and FAB; it is created here so onResume,
        // onPause and onDestroy can forward lifecycle calls to it.
        altAdMob = new AltAdMob(actMain.adView);
        altAdMob.setFab(actMain.getFab());
        altAdMob.create();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AltLog.d("App", "TaskListFragment.onActivityCreated(" + hashCode() + ")");
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before load, because each loader keeps the reference and fills it
        // in onPostExecute. Attaching it after starting the async load works, since data only
        // arrives later on the UI thread.
        adapter = new TaskListAdapter(getActivity());
        load(cnf.getCatIdCurrent(), sortId);

        setListAdapter(adapter);
        // set default scroll position
        setSelection(0);

        // for catch swype motions
        getListView().setOnTouchListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        altAdMob.resume();
    }

    @Override
    public void onPause() {
        altAdMob.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Null-checked because onDestroy can run without onCreateView having created the helper.
        if (altAdMob != null) altAdMob.destroy();

        super.onDestroy();
    }

    /**
     * onListItemClick
     *
     * @param l ListView
     * @param v View
     * @param position int
     * @param id long
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AltLog.d("App", "TaskListFragment.onListItemClick(pos=" + position + ", id=" + id + ", tag=" + v.getTag() + ")");

        // highlight the clicked card
        CardView cvItem = (CardView) v.findViewById(R.id.cvItem);
        // Colors the tapped card so the tap shows before the task view replaces the list.
        if (cvItem != null) cvItem.setCardBackgroundColor(getResources().getColor(R.color.buttonBorder));

        // The row's tag is cast to Task to get the id, so the adapter must tag each row view with
        // its Task.
        super.onListItemClick(l, v, position, id);

        // open task view
        actMain.viewFragment(App.FRAG_TASK_VIEW, ((Task) v.getTag()).getId());
    }

    /**
     * onTouch for swyping motion
     * @param v
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start_x = x;
                start_y = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float diff_x = start_x - x;
                float diff_y = Math.abs(start_y - y);

                // A leftward swipe of more than 100 px that is mostly horizontal goes to the next
                // category. For example, going from x=400 to x=250 gives diff_x=150, so vertical
                // drift must stay under 75. The mirrored rightward case goes to the previous
                // category.
                if (diff_x > 100 && diff_y < diff_x / 2) {
                    AltLog.d("App", "Next Cat (" + start_x + "->" + x + ")");
                    nextCategory();
                } else if (diff_x < -100 && diff_y < Math.abs(diff_x) / 2) {
                    AltLog.d("App", "Prev Cat(" + start_x + "->" + x + ")");
                    prevCategory();
                }
            } break;
        }

        // Returning false leaves the event to the ListView, so scrolling and item clicks keep
        // working alongside swipe detection.
        return false;
    }

    /**
     * Load Task List data async
     *
     * @param catId int
     * @param sortId int
     */
    public void load(int catId, int sortId) {
        // Selects non-deleted tasks of one category; values are bound arguments, in the same order
        // as the placeholders.
        Bundle config = new Bundle();
        config.putString("where", "deleted=? AND cat_id=?");
        config.putStringArray("whereArg", new String[]{String.valueOf(Task.NOT_DELETED), String.valueOf(catId)});
        config.putInt("sort_id", sortId);

        TaskListLoad loader = new TaskListLoad(getActivity(), adapter, pbLoader, config);
        loader.execute();
    }

    /**
     * Load the Task List of a category switched to, in the default order when cnf.isResetSort()
     * is set
     *
     * @param catId int
     */
    protected void loadCategory(int catId) {
        // reset list order
        if (cnf.isResetSort()) {
            // With reset enabled, switching category drops any A-Z or Z-A order back to the
            // default, so the next sort press starts again at A-Z.
            sortId = SORT_DEFAULT;
        }

        load(catId, sortId);
    }

    /**
     * Open dialog and search Tasks
     */
    public void openSearchTaskDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dlg_search_task, null, false);
        final EditText etText = (EditText) view.findViewById(R.id.etText);
        final CheckBox cbSearchWithTime = (CheckBox) view.findViewById(R.id.cbSearchWithTime);
        final CheckBox cbSearchWithLocation = (CheckBox) view.findViewById(R.id.cbSearchWithLocation);

        DialogInterface.OnClickListener cbAlertDialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE: {
                        String phrase = etText.getText().toString();

                        Bundle config = new Bundle();
                        // The search spans every category: only the deleted flag is filtered, plus
                        // title or body containing the phrase when one is typed. A "%" or "_" in
                        // the phrase acts as a LIKE wildcard. No sort_id is set, so the loader
                        // uses the default order. An empty phrase lists all non-deleted tasks,
                        // narrowed only by the checkboxes.
                        StringBuilder sb = new StringBuilder("deleted=?");
                        String[] whereArg = new String[]{String.valueOf(Task.NOT_DELETED)};
                        if (!TextUtils.isEmpty(phrase)) {
                            // phrase is passed as a bound argument
                            sb.append(" AND (title LIKE ? OR body LIKE ?)");
                            whereArg = new String[]{String.valueOf(Task.NOT_DELETED), "%"+phrase+"%", "%"+phrase+"%"};
                        }
                        config.putString("where", sb.toString());
                        config.putStringArray("whereArg", whereArg);
                        config.putBoolean("search_time_task", cbSearchWithTime.isChecked());
                        config.putBoolean("search_location_task", cbSearchWithLocation.isChecked());

                        TaskListLoad loader = new TaskListLoad(getActivity(), adapter, pbLoader, config);
                        loader.execute();
                        } break;
                }

                // Runs for both buttons, so Cancel just closes the dialog.
                dialog.dismiss();
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setPositiveButton(R.string.search, cbAlertDialog);
        adb.setNegativeButton(android.R.string.cancel, cbAlertDialog);
        adb.show();
    }

    /**
     * Switch Next Category
     */
    protected void nextCategory() {
        final int currCatId = cnf.getCatIdCurrent();
        // Category ids run from 1 to 4, so only ids up to 3 have a next one; at 4 the swipe does
        // nothing.
        if (currCatId <= 3) {
            final int nextCatId = currCatId+1;

            btnMap.get(currCatId).setBackgroundResource(R.drawable.cat_panel_btn);
            btnMap.get(nextCatId).setBackgroundResource(R.drawable.cat_panel_btn_selected);

            cnf.setCatIdCurrent(nextCatId);

            loadCategory(nextCatId);
        }
    }

    /**
     * Switch Prev Category
     */
    protected void prevCategory() {
        final int currCatId = cnf.getCatIdCurrent();
        // Mirror of nextCategory: id 1 has no previous category, so the swipe is ignored there.
        if (currCatId >= 2) {
            final int prevCatId = currCatId-1;

            btnMap.get(currCatId).setBackgroundResource(R.drawable.cat_panel_btn);
            btnMap.get(prevCatId).setBackgroundResource(R.drawable.cat_panel_btn_selected);

            cnf.setCatIdCurrent(prevCatId);

            loadCategory(prevCatId);
        }
    }

    /**
     * onCreateOptionMenu create menu for Activity
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item ids must match the cases in onOptionsItemSelected.
        MenuItem miSearch = menu.add(Menu.FIRST, MainActivity.MENU_TASK_SEARCH, 2, R.string.search);
        miSearch.setIcon(android.R.drawable.ic_menu_search);
        miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miSort = menu.add(Menu.FIRST, MainActivity.MENU_TASK_SORT_ABC, 3, R.string.sort_abc);
        miSort.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        miSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * onOptionsItemSelected
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // search task in current list
            case MainActivity.MENU_TASK_SEARCH:
                openSearchTaskDialog();
                break;

            // sort task in current list
            case MainActivity.MENU_TASK_SORT_ABC:
                // Cycles the order 0, 1, 2, 0: from 2, ++ gives 3, and 3 % 3 is 0. The new order
                // applies to the current category and is not saved in Config.
                sortId = ++sortId % 3;
                load(cnf.getCatIdCurrent(), sortId);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
