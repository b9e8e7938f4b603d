/*
 * Shows one task: its title, body, finished checkbox, and a row for each attached action that can
 * be deleted on its own. The task id comes from the fragment arguments, and the task is loaded in
 * onCreateView. The menu then offers move and delete, both working on that loaded task. Deleting
 * marks the task deleted at once, returns to the previous screen, and schedules the final clean-up
 * five seconds later, which a Snackbar can cancel. Moving sets the new category through a
 * single-choice dialog and saves the task.
 */
package ua.dp.altermann.abcdo.task;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.Category;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskViewFragment
 * 
 *
 */
public class TaskViewFragment
    extends Fragment {
    public static final String TAG = "task_view";

    protected MainActivity actMain;
    protected int taskId;
    protected Task task;
    protected Config cnf;
    protected View v;

    // ************************
    // * Override methods
    // ************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AltLog.d("App", "TaskViewFragment.onCreate(" + hashCode() + ")");
        AltLog.d("App", "  arguments: " + this.getArguments());

        setHasOptionsMenu(true);

        actMain = (MainActivity) getActivity();
        
        // The creator must set the arguments; a missing "task_id" falls back to 0.
        taskId = getArguments().getInt("task_id", 0);
        cnf = Config.getInstance(actMain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AltLog.d("App", "TaskViewFragment.onCreateView(" + hashCode() + ")");

        // action button view
		actMain.setFabMode(MainActivity.FAB_MODE_TASK_EDIT, taskId);

		v = inflater.inflate(R.layout.frg_task_view, container, false);

        TextView tvTaskTitle = (TextView) v.findViewById(R.id.tvTaskTitle);
        // The loaded task is kept in a field so the menu, delete and move code all work on the
        // same object. When it is null, only an error title is shown and onCreateOptionsMenu adds
        // no items.
        task = Task.find(getActivity().getApplicationContext(), taskId);
        if (task != null) {
            CheckBox cbTaskFinished = (CheckBox) v.findViewById(R.id.cbTaskFinished);
            cbTaskFinished.setChecked(task.isFinished());
            cbTaskFinished.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   // Each toggle is passed to setFinish as it happens, with no confirm step.
                   task.setFinish(isChecked);
                }
            });

            TextView tvTaskBody = (TextView) v.findViewById(R.id.tvTaskBody);

            tvTaskTitle.setText(task.getTitle());
            tvTaskBody.setText(task.getBody());

            // print actions
            LinearLayout llAction = (LinearLayout) v.findViewById(R.id.llAction);
            List<Action> acts = task.getActions();
            for (final Action act : acts) {
                final View vAct = inflater.inflate(R.layout.list_action_item, llAction, false);
                TextView tvAct = (TextView) vAct.findViewById(R.id.tvAct);
                ImageView ivActDelete = (ImageView) vAct.findViewById(R.id.ivActDelete);
                // Each delete icon is tagged with its action id. A click deletes that action and
                // hides its row instead of rebuilding the whole list.
                ivActDelete.setTag(act.getId());
                ivActDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        act.delete(true);
                        vAct.setVisibility(View.GONE);
                    }
                });
                tvAct.setText(act.getReadable());
                llAction.addView(vAct);
            }
        } else {
            tvTaskTitle.setText(R.string.err_task_not_found);
        }

        return v;
    }

    /**
     * Delete Task
     */
    public void deleteTask() {
        // delete task and run action in delay task on 5 seconds
        int delete = task.setDelete(true);
        // setDelete returns a count; only a positive count leaves the screen and schedules
        // clean-up, so a failed mark changes nothing else.
        if (delete > 0) {
            actMain.viewFragment(App.FRAG_BACK);

            final Handler hd = new Handler();
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    // When trash days are set, the task stays in the trash and only its actions
                    // are removed; with 0, the task itself is deleted.
                    if (cnf.getTrashDay() > 0) {
                        task.removeActions();
                    } else {
                        task.delete();
                    }
                }
            };

            // Clean-up waits 5000 ms, so the Snackbar's cancel has time to remove the pending
            // callback first.
            hd.postDelayed(run, 5000);

            // The Snackbar is anchored to this fragment's view, kept in v by onCreateView. Cancel
            // removes the pending runnable and clears the delete flag. It then reloads the list if
            // it is attached, so the task reappears in the current category with the list's sort
            // order.
            Snackbar snack = Snackbar.make(v, R.string.move_to_trash, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // remove delayed action
                            hd.removeCallbacks(run);
                            // cancel task deleting
                            task.setDelete(false);
                            // show the restored task in the list
                            TaskListFragment list = (TaskListFragment) actMain.getFragmentManager().findFragmentByTag(TaskListFragment.TAG);
                            if (list != null && list.isAdded()) list.load(cnf.getCatIdCurrent(), list.sortId);
                        }
                    });
            // snackbar_text is the text view inside the Snackbar; only its color is changed here.
            TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(getResources().getColor(R.color.snackTextColor));
            snack.show();
        }
    }

    /**
     * Open dialog for moving Task
     */
    public void openTaskMoveDialog() {
        DialogInterface.OnClickListener cbAlertDialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();

                AltLog.d("App", "Move " + task.getId() + " to " + lv.getCheckedItemPosition() + " which="+which);

                // Dialog positions 0 to 3 map to category ids 1 to 4; the order is reset to 0
                // before the save.
                task.setCatId(which + 1);
                task.setOrder(0);
                task.save();

                dialog.dismiss();
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.form_moveto);

        // fill category by letters
        String data[] = new String[4];
        SparseArray<Category> cats = Category.findAll(getActivity());
        for (int i=0; i < cats.size(); i++) {
            Category cat = cats.valueAt(i);
            data[cat.getId()-1] = cat.getLetter() + ") " + cat.getName();
        }

        adb.setSingleChoiceItems(data, task.getCatId()-1, cbAlertDialog);
        adb.show();
    }

    /**
     * onCreateOptionMenu create menu for Activity
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A task that is not found can be neither moved nor deleted.
        if (task == null) return;
        // The item ids must match the cases in onOptionsItemSelected.
        MenuItem miMove = menu.add(Menu.FIRST, MainActivity.MENU_TASK_MOVE, 2, R.string.move);
        miMove.setIcon(R.drawable.ic_menu_goto);
        miMove.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miDelete = menu.add(Menu.FIRST, MainActivity.MENU_TASK_DELETE, 3, R.string.delete);
        miDelete.setIcon(android.R.drawable.ic_menu_delete);
        miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * onOptionsItemSelected
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // move
            case MainActivity.MENU_TASK_MOVE:
                openTaskMoveDialog();
                break;
            // delete
            case MainActivity.MENU_TASK_DELETE:
                deleteTask();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
