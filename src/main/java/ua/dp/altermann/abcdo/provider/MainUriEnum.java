/*
 * Defines each URI the provider accepts, with its match code, backing table, path pattern, full
 * content URI and MIME type, the last two built in the constructor. A null table marks a URI that
 * the provider answers with raw SQL. Codes must be unique, because MainUriMatcher keys its lookup
 * by code.
 */
package ua.dp.altermann.abcdo.provider;

import android.content.ContentResolver;
import android.net.Uri;

public enum  MainUriEnum {

    // Categories
    CATEGORIES(
            100,
            "categories",
            "categories",
            false),

    CATEGORY(
            101,
            "categories",
            "categories/#",
            true),

    // Tasks
    TASKS(
            200,
            "tasks",
            "tasks",
            false),

    TASK(
            201,
            "tasks",
            "tasks/#",
            true),

    /**
     * No table: update or delete through this URI would pass a null table name on to SQLite.
     */
    TASK_STAT_BY_CATEGORY(
            203,
            null,
            "task_stat_by_category",
            false),

    // Actions
    ACTIONS(
            300,
            "actions",
            "actions",
            false),

    ACTION(
            301,
            "actions",
            "actions/#",
            true),

    ACTION_WITH_TASK(
            302,
            null,
            "action_with_task",
            false),

    ;

    public int code;
    public String table;
    public String path;
    public Uri uri;
    public String type;

    MainUriEnum(int code, String table, String path, boolean isItem) {
        this.code = code;
        this.table = table;
        this.path = path;
        uri = Uri.parse("content://" + MainProvider.AUTHORITY + "/" + path);
        type = isItem
                ? ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + MainProvider.AUTHORITY + "." + path.replace("/#", "")
                : ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + MainProvider.AUTHORITY + "." + path;
    }
}
