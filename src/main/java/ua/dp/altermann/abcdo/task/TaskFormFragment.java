/*
 * A form for creating or editing one task. It loads the task for the id in its arguments, or uses
 * a new Task when none is found, and fills the title and body fields from it. Through options-menu
 * dialogs the user can pick three kinds of pending action: a timed notification, a timed move to
 * another category, and a geo action with an optional time. These picks live only in the selected*
 * fields. showActions redraws a preview row for each one from those fields, and saveTask turns
 * them into Action objects only after the task itself has been saved.
 */
package ua.dp.altermann.abcdo.task;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltAdMob;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.Action;
import ua.dp.altermann.abcdo.model.ActionGeo;
import ua.dp.altermann.abcdo.model.ActionMove;
import ua.dp.altermann.abcdo.model.ActionTimer;
import ua.dp.altermann.abcdo.model.Category;
import ua.dp.altermann.abcdo.model.Task;

public class TaskFormFragment extends Fragment {
    public static final String TAG = "task_form";
    public static final int REQUEST_CODE_MAP = 100;
    /**
     * These DATETIME_TARGET values tell openPickDateTimeDialog which selection field to fill when
     * the user confirms the dialog.
     */
    public static final int DATETIME_TARGET_NOTIFY = 1;
    public static final int DATETIME_TARGET_MOVETO = 2;
    public static final int DATETIME_TARGET_GEO = 3;

    protected MainActivity actMain;
    protected Config cnf;
    protected EditText etTaskTitle, etTaskBody;
    protected Task task;
    protected int taskId;
    protected LinearLayout llAction;

    /**
     * All times are Unix seconds, and zero means "not chosen". selectedMoveToCat is a 1-based
     * category id, with zero meaning no move.
     */
    private long selectedTime = 0, selectedMoveToCat = 0, selectedMoveTime = 0, selectedGeoTime = 0;
    /**
     * Category picked in the move dialog. It becomes selectedMoveToCat once its time is set.
     */
    private long pickedMoveToCat = 0;
    /**
     * Geo string taken from the map result. A null or empty value means there is no geo action.
     */
    private String selectedLocation;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AltLog.d("App", "TaskFormFragment.onCreate(" + this.hashCode() + ")");
        AltLog.d("App", "  arguments: " + this.getArguments());

        setHasOptionsMenu(true);
        actMain = (MainActivity) getActivity();
        cnf = Config.getInstance(actMain);
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle.
        taskId = this.getArguments().getInt("task_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AltLog.d("App", "TaskFormFragment.onCreateView(" + this.hashCode() + ")");
        actMain.setFabMode(MainActivity.FAB_MODE_NONE);

        View v = inflater.inflate(R.layout.frg_task_form, container, false);

        // When no stored task matches taskId, a fresh Task is used, so the same form serves both
        // editing and creating.
        task = Task.find(getActivity(), taskId);
        if (task == null) {
            task = new Task(getActivity());
        }

        etTaskTitle = (EditText) v.findViewById(R.id.etTaskTitle);
        etTaskTitle.setOnFocusChangeListener(callbackEditText);
        etTaskTitle.setText(task.getTitle());

        etTaskBody = (EditText) v.findViewById(R.id.etTaskBody);
        etTaskBody.setOnFocusChangeListener(callbackEditText);
        etTaskBody.setText(task.getBody());

        llAction = (LinearLayout) v.findViewById(R.id.llAction);
        showActions();

        // selectedLocation is a field and outlives the view, so this runs on every view creation
        // while a location is set, not only the first one after the map.
        if (!TextUtils.isEmpty(selectedLocation)) { // When returns from map
            openPickDateTimeDialog(DATETIME_TARGET_GEO);
        }

        return v;
    }

    // When returns from map
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AltLog.d("App", "TaskFormFragment.onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE_MAP:
                // Each new map result resets the geo time, so a time chosen for an earlier
                // location does not carry over to this one.
                selectedLocation = data.getStringExtra("geo");
                selectedGeoTime = 0;
                AltLog.d("App", "selectedLocation(" + selectedLocation + ")");
                break;
        }
    }

    /**
     * Only the time picker is set to the current hour and minute here; the date picker keeps its
     * own default.
     */
    public void openPickDateTimeDialog(final int for_use) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_datetime, null, false);
        final DatePicker pDate = (DatePicker) view.findViewById(R.id.pDate);
        final TimePicker pTime = (TimePicker) view.findViewById(R.id.pTime);
        pTime.setIs24HourView(true);

        Calendar now = Calendar.getInstance();
        pTime.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        pTime.setCurrentMinute(now.get(Calendar.MINUTE));

        DialogInterface.OnClickListener cbAlertDialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Seconds are fixed at 0, and DatePicker months are 0-based like
                        // Calendar's. Dividing the millis by 1000 gives Unix seconds, e.g.
                        // 1700000000000 ms becomes 1700000000.
                        Calendar calendar = new GregorianCalendar(pDate.getYear(), pDate.getMonth(), pDate.getDayOfMonth(), pTime.getCurrentHour(), pTime.getCurrentMinute(), 0);
                        switch (for_use) {
                            case DATETIME_TARGET_NOTIFY:
                                selectedTime = calendar.getTimeInMillis() / 1000;
                                break;
                            case DATETIME_TARGET_MOVETO:
                                // The move category is copied only now, so cancelling leaves any
                                // earlier move pick in place.
                                selectedMoveToCat = pickedMoveToCat;
                                selectedMoveTime = calendar.getTimeInMillis() / 1000;
                                break;
                            case DATETIME_TARGET_GEO:
                                selectedGeoTime = calendar.getTimeInMillis() / 1000;
                                break;
                        }
                        // Redraw the previews with the new value. The negative button skips this
                        // block and only dismisses the dialog, leaving every field unchanged.
                        showActions();
                        AltLog.d("App", "Select time " + calendar.getTime() + " for use " + for_use);
                        break;
                }

                dialog.dismiss();
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setPositiveButton(R.string.set, cbAlertDialog);
        adb.setNegativeButton(android.R.string.cancel, cbAlertDialog);
        adb.show();
    }

    public void openTaskMoveDialog() {
        DialogInterface.OnClickListener cbAlertDialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();
                AltLog.d("App", "Move " + task.getId() + " to " + lv.getCheckedItemPosition() + " which=" + which);
                // which is the 0-based row position, and rows are filled at index id-1, so adding
                // 1 gives the category id; e.g. the third row (which=2) maps to category 3.
                pickedMoveToCat = which + 1;
                dialog.dismiss();
                // The picked category takes effect only once a time is set. Cancelling the time
                // dialog leaves the move as it was.
                openPickDateTimeDialog(DATETIME_TARGET_MOVETO);
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.form_moveto_by_time);

        // Prepare category list
        int cat_count = 4;
        // The array has one slot per category, and each entry is placed by its id rather than by
        // the order findAll returns.
        String[] data = new String[cat_count];
        int curCatId = cnf.getCatIdCurrent();

        SparseArray<Category> cats = Category.findAll(getActivity());
        for (int i = 0; i < cats.size(); i++) {
            Category cat = cats.valueAt(i);
            data[cat.getId() - 1] = cat.getLetter() + ") " + cat.getName();
        }

        // The row for the current category is preselected at index curCatId-1.
        adb.setSingleChoiceItems(data, curCatId - 1, cbAlertDialog);
        adb.show();
    }

    // Remember task
    protected void saveTask(Task task) {
        // Actions are built only after task.save() succeeds, so they take the task's id as it
        // stands after saving. If the save fails, nothing is created or run.
        if(task.save()) {
            if(selectedTime > 0) {
                Action act = createActTime();
                act.save();
                act.run();
            }

            // A move needs both a target category and a time. A category alone never becomes an
            // action.
            if(selectedMoveToCat > 0 && selectedMoveTime > 0) {
                Action act = createActMove();
                act.save();
                act.run();
            }

            // The geo action is saved even without a time; createActGeo wraps it in a timer only
            // when selectedGeoTime is positive.
            if(!TextUtils.isEmpty(selectedLocation)) {
                Action act = createActGeo();
                act.save();
                act.run();
            }
        }
    }

    // Show actions built from the current selection
    protected void showActions() {
        // The list is rebuilt from scratch, so every change to a selection must call showActions.
        // The delete listeners below only clear the matching fields and redraw; nothing is written
        // to storage.
        llAction.removeAllViews();

        if(selectedTime > 0) {
            showAction(createActTime(), new View.OnClickListener() {
                public void onClick(View v) {
                    selectedTime = 0;
                    showActions();
                }
            });
        }

        if(selectedMoveToCat > 0 && selectedMoveTime > 0) {
            showAction(createActMove(), new View.OnClickListener() {
                public void onClick(View v) {
                    selectedMoveToCat = 0;
                    selectedMoveTime = 0;
                    showActions();
                }
            });
        }

        if(!TextUtils.isEmpty(selectedLocation)) {
            showAction(createActGeo(), new View.OnClickListener() {
                public void onClick(View v) {
                    selectedLocation = null;
                    selectedGeoTime = 0;
                    showActions();
                }
            });
        }
    }

    protected void showAction(Action act, View.OnClickListener listener) {
        // Each row is inflated with llAction as the parent for layout params but not attached;
        // addView below attaches it.
        View vAct = actMain.getLayoutInflater().inflate(R.layout.list_action_item, llAction, false);
        TextView tvAct = (TextView) vAct.findViewById(R.id.tvAct);
        ImageView ivActDelete = (ImageView) vAct.findViewById(R.id.ivActDelete);
        ivActDelete.setTag(act.getId());
        ivActDelete.setOnClickListener(listener);
        tvAct.setText(act.getReadable());
        llAction.addView(vAct);
    }

    protected Action createActTime() {
        // The time is passed as a decimal string of seconds, and null means the timer wraps no
        // inner action.
        return new ActionTimer(getActivity(), task.getId(), selectedTime + "", null);
    }

    protected Action createActMove() {
        // A move is expressed as a timer that fires at selectedMoveTime and carries the ActionMove
        // to selectedMoveToCat as its inner action.
        Action move = new ActionMove(getActivity(), task.getId(), selectedMoveToCat + "", null);
        return new ActionTimer(getActivity(), task.getId(), selectedMoveTime + "", move);
    }

    protected Action createActGeo() {
        // Without a chosen time the bare ActionGeo is returned; with one it becomes the inner
        // action of a timer.
        Action geo = new ActionGeo(getActivity(), task.getId(), selectedLocation, null);
        if(selectedGeoTime > 0) {
            geo = new ActionTimer(getActivity(), task.getId(), selectedGeoTime + "", geo);
        }
        return geo;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Order values 1 to 3 put Time, Move and Map ahead of Save (10). Save is always shown as
        // an action button, and the others only when there is room.
        MenuItem miSave = menu.add(Menu.FIRST, MainActivity.MENU_TASK_SAVE, 10, R.string.save);
        miSave.setIcon(android.R.drawable.ic_menu_save);
        miSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem miDateTime = menu.add(Menu.FIRST, MainActivity.MENU_TASK_TIME, 1, R.string.time);
        miDateTime.setIcon(android.R.drawable.ic_menu_today);
        miDateTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miMove = menu.add(Menu.FIRST, MainActivity.MENU_TASK_MOVE, 2, R.string.move);
        miMove.setIcon(R.drawable.ic_menu_goto);
        miMove.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miMap = menu.add(Menu.FIRST, MainActivity.MENU_TASK_MAP, 3, R.string.map);
        miMap.setIcon(android.R.drawable.ic_menu_myplaces);
        miMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MainActivity.MENU_TASK_SAVE: // Save task item
                String title = etTaskTitle.getText().toString();
                if (!TextUtils.isEmpty(title)) {
                    actMain.hideKeyboard();

                    // Save task
                    int catIdCurrent = cnf.getCatIdCurrent();
                    task.setTitle(title);
                    task.setBody(etTaskBody.getText().toString());
                    // An edited task keeps its category. A new task, whose category id is not
                    // positive, goes into the current category.
                    task.setCatId(task.getCatId() > 0 ? task.getCatId() : catIdCurrent);
                    // The current time in Unix seconds, cast to int. The create date is set only
                    // once, while the update date changes on every save.
                    int unix_time = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                    if (task.getDateCreate() == 0) {
                        task.setDateCreate(unix_time);
                    }
                    task.setDateUpdate(unix_time);
                    saveTask(task);
                    // After saving, leave the form by going back.
                    actMain.viewFragment(App.FRAG_BACK);
                } else {
                    // With an empty title the form stays open, and the title field is marked with
                    // the error background.
                    etTaskTitle.setBackgroundResource(R.drawable.edittext_error);
                    Toast.makeText(getActivity(), R.string.err_task_title_empty, Toast.LENGTH_SHORT).show();

                    // Hidden switch for ads, typed into the body with an empty title
                    if(etTaskBody.getText().toString().equalsIgnoreCase("please disable ads")) {
                        new AltAdMob(actMain.adView).setEnable(false);
                        AltLog.d("Ads", "Disable");
                    }
                    if(etTaskBody.getText().toString().equalsIgnoreCase("please enable ads")) {
                        new AltAdMob(actMain.adView).setEnable(true);
                        AltLog.d("Ads", "Enable");
                    }
                }
                break;
            case MainActivity.MENU_TASK_MOVE: // Move task
                openTaskMoveDialog();
                break;
            case MainActivity.MENU_TASK_TIME: // Set time from date picker
                openPickDateTimeDialog(DATETIME_TARGET_NOTIFY);
                break;
            case MainActivity.MENU_TASK_MAP: // Map - Open map view to set geo location
                actMain.viewFragment(App.FRAG_MAP);
                break;
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by both text fields, this listener swaps the background to show which one has focus.
     */
    protected View.OnFocusChangeListener callbackEditText = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setBackgroundResource(hasFocus ? R.drawable.edittext_selected : R.drawable.edittext_normal);
        }
   };
}
