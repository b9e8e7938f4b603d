/*
 * Shows the trashed tasks in a list and lets the user restore or remove the ticked ones. On
 * creation it takes the hosting MainActivity and Config, builds the recycler view and a new
 * selection list, and once the activity exists it starts a TaskTrashLoad that fills the list in
 * the background. The selection list is passed by reference to the loader and then to its adapter,
 * so checkbox changes land directly in this fragment's list. Each menu action applies to every
 * selected task, clears the selection and reloads.
 */
package ua.dp.altermann.abcdo.task.trash;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskTrashFragment shows all trash list
 */

public class TaskTrashFragment extends Fragment {

    public static final String TAG = "task_trash";

    protected MainActivity actMain;
    protected Config cnf;
    protected RecyclerView recyclerView;
    protected LinearLayout llLoader;
    protected List<Task> selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AltLog.d("App", "TaskTrashFragment.onCreate(" + this.hashCode() + ")");
        super.onCreate(savedInstanceState);
        // Without this the restore and delete items added in onCreateOptionsMenu are not shown.
        this.setHasOptionsMenu(true);

        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        actMain = (MainActivity) getActivity();
        cnf = Config.getInstance(actMain);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        AltLog.d("App", "TaskTrashFragment.onCreateView(" + this.hashCode() + ")");
        actMain.setFabMode(MainActivity.FAB_MODE_NONE);
        View v = inflater.inflate(R.layout.frg_task_trash_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rvTaskList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        llLoader = (LinearLayout) v.findViewById(R.id.llLoader);
        // A fresh selection list is made each time the view is built, so ticks from an earlier
        // view are dropped.
        selected = new ArrayList<>();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AltLog.d("App", "TaskTrashFragment.onActivityCreated(" + this.hashCode() + ")");
        // Loading waits until the activity exists because the loader is built with getActivity()
        // as its context.
        load();
    }

    protected void load() {
        TaskTrashLoad loader = new TaskTrashLoad(getActivity(), recyclerView, llLoader, selected);
        loader.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The restore and delete ids are matched in onOptionsItemSelected and must stay in sync.
        MenuItem miRestore = menu.add(Menu.FIRST, MainActivity.MENU_TASK_RESTORE, 1, R.string.restore);
        miRestore.setIcon(android.R.drawable.ic_menu_revert);
        miRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem miDelete = menu.add(Menu.FIRST, MainActivity.MENU_TASK_DELETE, 2, R.string.delete);
        miDelete.setIcon(android.R.drawable.ic_menu_delete);
        miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With nothing ticked neither action runs, and a toast reports the empty selection
        // instead.
        if (selected.size() > 0) {
            switch (item.getItemId()) {
                case MainActivity.MENU_TASK_RESTORE:
                    for (Task task : selected) {
                        // Restoring only clears the deleted flag on each selected task.
                        task.setDelete(false);
                    }
                    break;
                case MainActivity.MENU_TASK_DELETE:
                    for (Task task : selected) {
                        task.delete();
                    }
                    break;
            }
            // The selection is cleared before reloading because the new adapter sets each checkbox
            // from this same list; without this, processed tasks would stay ticked.
            selected.clear();
            load();
        } else {
            Toast.makeText(getActivity(), R.string.err_empty_selected_list, Toast.LENGTH_SHORT).show();
        }
        // The superclass result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }
}
