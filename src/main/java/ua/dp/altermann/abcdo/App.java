/*
 * Holds app-wide constants that the activity and fragments share: the screen codes
 * MainActivity.viewFragment switches on, a permission request code and intent action strings. The
 * Application subclass itself only logs its creation.
 */
package ua.dp.altermann.abcdo;

import android.app.Application;

import ua.dp.altermann.abcdo.alt.AltLog;

public class App extends Application {
    public static final String LOG_TAG = "App";

    /**
     * FRAG_BACK pops the back stack instead of opening a screen. Each other FRAG_ code selects one
     * fragment.
     */
    public static final int FRAG_BACK = 0;
    public static final int FRAG_TASK_LIST = 1;
    public static final int FRAG_TASK_VIEW = 2;
    public static final int FRAG_TASK_FORM = 3;
    public static final int FRAG_SETUP = 4;
    public static final int FRAG_MAP = 5;
    public static final int FRAG_ABOUT = 6;
    public static final int FRAG_TASK_TRASH = 7;

    public static final int RCA_MAP_LOCATION = 1000;

    public static final String ACTION_VIEW_TASK = "ua.dp.altermann.abcdo.view_task";
    public static final String ACTION_TASK_ACTION = "ua.dp.altermann.abcdo.task_action";
    public static final String ACTION_TASK_DONE = "ua.dp.altermann.abcdo.task_done";
    public static final String ACTION_TASK_DELETE = "ua.dp.altermann.abcdo.task_delete";

    @Override
    public void onCreate() {
        super.onCreate();

        AltLog.d(LOG_TAG, "App.onCreate()");
    }
}
