/*
 * Hosts every screen as a fragment in the flMain container and switches screens from the
 * navigation drawer, the floating button and incoming intents. viewFragment maps App.FRAG_ codes
 * to fragment transactions. The task list is added once as the base, and the other screens replace
 * it and go onto the back stack, so Back or FRAG_BACK returns to the previous screen. Fragments
 * call setFabMode to hide the button or switch it between adding and editing. The map opens only
 * when a location permission is held; otherwise the permission is requested and
 * onRequestPermissionsResult retries it.
 */
package ua.dp.altermann.abcdo;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import ua.dp.altermann.abcdo.about.AboutFragment;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.map.MapGeoFragment;
import ua.dp.altermann.abcdo.pref.PrefFragment;
import ua.dp.altermann.abcdo.task.TaskFormFragment;
import ua.dp.altermann.abcdo.task.TaskListFragment;
import ua.dp.altermann.abcdo.task.TaskViewFragment;
import ua.dp.altermann.abcdo.task.trash.TaskTrashFragment;

public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Ids for menu items built in code, grouped by hundreds: task items from 100 and map items
     * from 200.
     */
    public final static int MENU_TASK_ADD = 100;
    public final static int MENU_TASK_EDIT = 101;
    public final static int MENU_TASK_SAVE = 102;
    public final static int MENU_TASK_MOVE = 103;
    public final static int MENU_TASK_DELETE = 104;
    public final static int MENU_TASK_RESTORE = 105;
    public final static int MENU_TASK_SEARCH = 106;
    public final static int MENU_TASK_SORT_ABC = 107;
    public final static int MENU_TASK_TIME = 150;
    public final static int MENU_TASK_MAP = 151;
    public final static int MENU_MAP_TYPE = 200;
    public final static int MENU_MAP_SEARCH_ADDRESS = 201;

    /**
     * Modes accepted by setFabMode. Any other value leaves the button as it was, because the
     * switch has no default.
     */
    public final static int FAB_MODE_NONE = 0;
    public final static int FAB_MODE_TASK_ADD = 1;
    public final static int FAB_MODE_TASK_EDIT = 2;

    public final static int LOADER_ACTION_ON_MAP = 10;

    protected FloatingActionButton fab;
    public AdView adView;

    /**
     * One shared listener reused each time the button enters add mode. It opens the task form with
     * id 0.
     */
    protected View.OnClickListener fabAddTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            viewFragment(App.FRAG_TASK_FORM);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AltLog.d(App.LOG_TAG, "MainActivity.onCreate(" + hashCode() + ")");
        AltLog.d(App.LOG_TAG, "getIntent: " + getIntent());

        setContentView(R.layout.act_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        adView = (AdView) findViewById(R.id.adView);

        // Runs only on a fresh start. After recreation the fragment manager restores the fragments
        // itself, and adding the list again would stack a second copy.
        if (savedInstanceState == null) {
            // A launching intent may carry cat_id to preselect a category. A value of 0 or a
            // missing extra keeps the current one.
            int catId = getIntent().getIntExtra("cat_id", 0);

            AltLog.d(App.LOG_TAG, "Intent catId: " + catId);

            if (catId > 0) {
                Config.getInstance(this).setCatIdCurrent(catId);
                // Resets the extra so later reads of this same intent see 0 and skip it.
                getIntent().putExtra("cat_id", 0);
            }

            viewFragment(App.FRAG_TASK_LIST);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AltLog.d(App.LOG_TAG, "MainActivity.onNewIntent(" + intent + ")");

        super.onNewIntent(intent);

        int taskId = intent.getIntExtra("task_id", 0);

        AltLog.d(App.LOG_TAG, "  taskId: " + taskId);

        if (taskId > 0) {
            viewFragment(App.FRAG_TASK_VIEW, taskId);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then pops one fragment. It leaves the activity only
        // when the back stack is empty.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fm = getFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void viewFragment(int fragId) {
        // For screens that need no id. It passes 0 as the id.
        viewFragment(fragId, 0);
    }

    public void viewFragment(int fragId, int id) {
        FragmentManager fm = getFragmentManager();

        // A code not listed below does nothing.
        switch (fragId) {
            case App.FRAG_BACK:
                // Does nothing when the stack is empty, unlike onBackPressed, which then leaves
                // the activity.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                break;
            case App.FRAG_TASK_LIST:
                FragmentTransaction ft = fm.beginTransaction();
                // Added rather than replaced and kept off the back stack, so popping every later
                // entry brings this list back.
                ft.add(R.id.flMain, new TaskListFragment(), "task_list");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                break;
            case App.FRAG_TASK_VIEW:
                ft = fm.beginTransaction();

                // The task id goes into the fragment arguments under task_id, and fragment
                // arguments are kept when the fragment is recreated.
                Fragment taskView = new TaskViewFragment();
                Bundle bndView = new Bundle();
                bndView.putInt("task_id", id);
                taskView.setArguments(bndView);

                // replace removes the fragment now in flMain. The back stack entry lets a pop
                // restore it.
                ft.replace(R.id.flMain, taskView, "task_view");
                ft.addToBackStack("task_view");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                break;
            case App.FRAG_TASK_FORM:
                ft = fm.beginTransaction();

                Fragment taskForm = new TaskFormFragment();
                Bundle bndForm = new Bundle();
                bndForm.putInt("task_id", id);
                taskForm.setArguments(bndForm);

                // The form gets id 0 when it is opened from the add button, and the task's id when
                // it is opened from edit mode.
                ft.replace(R.id.flMain, taskForm, "task_form");
                ft.addToBackStack("task_form");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                break;
            case App.FRAG_SETUP:
                ft = fm.beginTransaction();
                ft.replace(R.id.flMain, new PrefFragment(), "setup");
                ft.addToBackStack("setup");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                break;
            case App.FRAG_MAP:
                // May not open the map at once. Without a location permission it only starts a
                // permission request.
                showMapFragment();
                break;
            case App.FRAG_ABOUT:
                ft = fm.beginTransaction();
                ft.replace(R.id.flMain, new AboutFragment(), "about");
                ft.addToBackStack("about");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                break;

            case App.FRAG_TASK_TRASH:
                ft = fm.beginTransaction();
                ft.replace(R.id.flMain, new TaskTrashFragment(), "task_trash");
                ft.addToBackStack("task_trash");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                break;
        }
    }

    public void showMapFragment() {
        AltLog.d(App.LOG_TAG, "MainActivity.showMapFragment()");

        // Either fine or coarse location access is enough to open the map.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            FragmentManager fm = getFragmentManager();

            Fragment map = new MapGeoFragment();
            // If a task form is in the manager, it becomes the map's target fragment with request
            // code -1, so the map can reach it through getTargetFragment. Without a form,
            // findFragmentByTag returns null and the map has no target.
            map.setTargetFragment(fm.findFragmentByTag("task_form"), -1);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.flMain, map, "map");
            ft.addToBackStack("map");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else {
            // True after the user has refused once without choosing not to be asked again. A
            // dialog then explains the request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AltLog.d(App.LOG_TAG, "Show permission rationale");

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.rationale_gps_access_title);
                adb.setMessage(R.string.rationale_gps_access_message);

                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AltLog.d(App.LOG_TAG, "requestPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)");

                        // Asks for both permissions with the map request code, so the answer comes
                        // back to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                App.RCA_MAP_LOCATION);

                        dialog.dismiss();
                    }
                });

                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel makes no request. It only shows the location error.
                        Toast.makeText(MainActivity.this, R.string.err_permission_location, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

                adb.show();
            } else {
                AltLog.d(App.LOG_TAG, "requestPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)");

                // Used on the first request, and also after the user chose not to be asked again.
                // In that second case the system can refuse at once, and
                // onRequestPermissionsResult shows the error toast.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        App.RCA_MAP_LOCATION);
            }
        }
    }

    public void setFabMode(int mode) {
        // For modes that need no task; only edit mode uses the id.
        setFabMode(mode, 0);
    }

    /**
     * taskId is final because the edit listener captures it. Each call in edit mode builds a new
     * listener bound to the given id.
     */
    public void setFabMode(int mode, final int taskId) {
        switch (mode) {
            case FAB_MODE_NONE:
                AltLog.d(App.LOG_TAG, "setFabMode: NONE");

                // Disabled as well as hidden, so it cannot fire while gone.
                fab.setEnabled(false);
                fab.setVisibility(View.GONE);

                break;
            case FAB_MODE_TASK_ADD:
                AltLog.d(App.LOG_TAG, "setFabMode: ADD");

                fab.setImageResource(android.R.drawable.ic_input_add);
                fab.setOnClickListener(fabAddTaskListener);
                fab.setEnabled(true);
                fab.setVisibility(View.VISIBLE);

                break;
            case FAB_MODE_TASK_EDIT:
                AltLog.d(App.LOG_TAG, "setFabMode: EDIT");

                fab.setImageResource(android.R.drawable.ic_menu_edit);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewFragment(App.FRAG_TASK_FORM, taskId);
                    }
                });
                fab.setEnabled(true);
                fab.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus. The resulting
            // NullPointerException is caught and logged, so this can be called with nothing
            // focused.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
            AltLog.d(App.LOG_TAG, "Exception: " + e.getMessage());
        }
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result before the default handling.
        AltLog.d(App.LOG_TAG, "MainActivity.onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        AltLog.d(App.LOG_TAG, "MainActivity.onRequestPermissionsResult(" + requestCode + ", [" + Arrays.toString(permissions) + "], [" + Arrays.toString(grantResults) + "])");

        // Stops at the first entry for the map request code. If that entry is granted the map
        // opens; otherwise a toast shows. With fine and coarse both requested, only the first
        // result decides: grants [DENIED, GRANTED] show the toast and leave the map closed. For
        // other request codes each entry is only logged, and an empty array does nothing.
        for (int i = 0, len = permissions.length; i < len; i++) {
            AltLog.d(App.LOG_TAG, "Check " + permissions[i] + " with code " + grantResults[i]);

            switch (requestCode) {
                case App.RCA_MAP_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        showMapFragment();
                    } else {
                        Toast.makeText(this, R.string.err_permission_location, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    // continue skips the break below and moves on to the next entry.
                    continue;
            }

            break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item){
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            // Items not listed here only close the drawer. Returning true marks the tapped item as
            // selected.
            case R.id.nav_trash:
                viewFragment(App.FRAG_TASK_TRASH);
                break;
            case R.id.nav_setting:
                viewFragment(App.FRAG_SETUP);
                break;
            case R.id.nav_about:
                viewFragment(App.FRAG_ABOUT);
                break;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
}
