/*
 * Serves categories, tasks and actions from one SQLite database as a content provider. Each
 * request URI goes through MainUriMatcher to a MainUriEnum value, which gives the table, base URI
 * and MIME type. Item URIs replace the caller's selection with the id from the last path segment.
 * The helper opens the database lazily on each call and stores it in the shared db field. Two URIs
 * with no table run raw SQL instead. Writes notify the content resolver, so cursors registered in
 * query reload.
 */
package ua.dp.altermann.abcdo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;

import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLog;

/**
 * ContentProvider по работе с задачами
 */
public class MainProvider extends ContentProvider {
    public static final String LOG_TAG = "CP";

    public static final String AUTHORITY = "ua.dp.altermann.abcdo.main";

    private final static String DB_NAME = "abcdo";
    private final static int DB_VERSION_1 = 1;
    private final static int DB_VERSION_2 = 2;

    /**
     * Хранилка URI
     */
    private MainUriMatcher uriMatcher;

    /**
     * Помощник для открытия БД
     */
    private Dbase dbase;

    /**
     * Подключение к БД
     */
    private SQLiteDatabase db;

    /**
     * Создание БД
     */
    private class Dbase extends SQLiteOpenHelper {
        /**
         * Always asks for DB_VERSION_1, so onUpgrade runs only when the file on disk has an older
         * version. The class is inner, not static, so onCreate can call the provider's getContext.
         */
        public Dbase(Context context) {
            super(context, DB_NAME, null, DB_VERSION_1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. It creates the schema and seeds
            // the rows.
            AltLog.d(LOG_TAG, "DBase.onCreate(" + hashCode() + ")");
            // Tables, indexes and seed rows commit together. On SQLException, endTransaction runs
            // without setTransactionSuccessful, so everything here is rolled back and the error is
            // only logged.
            db.beginTransaction();
            try {

                db.execSQL("CREATE TABLE categories"
                        + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "name TEXT NOT NULL,"
                        + "letter TEXT NOT NULL"
                        + ");");

                // Parallel arrays: index i becomes category i+1. For example, i=0 gives _id 1,
                // "urgent_and_important", "A".
                String[] cat_name = {"urgent_and_important",
                        "important_and_not_urgent",
                        "urgent_and_not_important",
                        "not_urgent_and_not_important"};
                String[] cat_letter = {"A", "B", "C", "D"};

                ContentValues cv = new ContentValues();
                for (int i = 0; i < cat_name.length; i++) {
                    // The same ContentValues is reused, so it is cleared to keep one row's values
                    // out of the next.
                    cv.clear();
                    // Ids are set explicitly so the seed task's cat_id 1 is sure to point to
                    // category A.
                    cv.put("_id", i + 1);
                    cv.put("name", cat_name[i]);
                    cv.put("letter", cat_letter[i]);
                    db.insert("categories", null, cv);
                }

                // Every column after cat_id defaults to 0. The flags finished and deleted mark a
                // task without removing its row.
                db.execSQL("CREATE TABLE tasks"
                        + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "title TEXT NOT NULL,"
                        + "body TEXT NOT NULL,"
                        + "cat_id INTEGER NOT NULL REFERENCES categories (_id),"
                        + "parent_id INTEGER NOT NULL DEFAULT \"0\","
                        + "ord INTEGER NOT NULL DEFAULT \"0\","
                        + "date_create INTEGER NOT NULL DEFAULT \"0\","
                        + "date_update INTEGER NOT NULL DEFAULT \"0\","
                        + "finished INTEGER NOT NULL DEFAULT \"0\","
                        + "deleted INTEGER NOT NULL DEFAULT \"0\""
                        + ");"
                );
                db.execSQL("CREATE INDEX idx_cat_id ON tasks (cat_id);");
                db.execSQL("CREATE INDEX idx_date_create ON tasks (date_create);");

                // первая задача-пример
                cv.clear();
                String title;
                try {
                    // Any failure in the resource lookup, including a null context, falls back to
                    // the literal title below.
                    title = getContext().getResources().getString(R.string.task_db_fish);
                } catch (Exception e) {
                    title = "Hi!";
                    AltLog.d(LOG_TAG, "Exception" + e.getMessage());
                }
                cv.put("title", title);
                cv.put("body", "");
                cv.put("finished", 0);
                cv.put("cat_id", 1);
                // Dates are stored in whole seconds. For example, 12345678 ms becomes 12345.
                cv.put("date_create", Calendar.getInstance().getTimeInMillis() / 1000);
                cv.put("date_update", Calendar.getInstance().getTimeInMillis() / 1000);
                db.insert("tasks", null, cv);

                // next_action_id is NOT NULL with no default, so every insert into actions must
                // supply it.
                db.execSQL("CREATE TABLE actions"
                        + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "task_id INTEGER NOT NULL REFERENCES tasks (_id),"
                        + "type INTEGER NOT NULL,"
                        + "data TEXT NOT NULL,"
                        + "next_action_id INTEGER NOT NULL"
                        + ");");
                db.execSQL("CREATE INDEX idx_task_id ON actions (task_id);");
                db.execSQL("CREATE INDEX idx_type ON actions (type);");

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                AltLog.d(LOG_TAG, "Exception: " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Only logs; no schema change is made here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AltLog.d(LOG_TAG, "DBase.onUpgrade(" + hashCode() + ")");
        }
    }

    /*
    Инициализация провайдера
     */
    @Override
    public boolean onCreate() {
        AltLog.d(LOG_TAG, "CP.onCreate()");
        // Nothing is opened yet; the helper creates or opens the database on the first query or
        // write.
        uriMatcher = new MainUriMatcher();
        dbase = new Dbase(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        AltLog.d(LOG_TAG, "CP.getType(" + uri.toString() + ")");
        // An unknown URI throws UnsupportedOperationException from match, so no null type is
        // returned.
        return uriMatcher.match(uri).type;
    }

    protected void notifyChange(Uri resultUri) {
        Context cntx = getContext();
        // Without a context there is no resolver to notify, so the call does nothing.
        if (cntx != null) {
            cntx.getContentResolver().notifyChange(resultUri, null);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MainUriEnum uriEnum = uriMatcher.match(uri);
        // Reassigns the shared field on each call; the helper returns its cached connection once
        // one is open.
        db = dbase.getReadableDatabase();
        switch (uriEnum) {
            // Collection URIs, including TASKS, which has no case of its own, keep the caller's
            // selection and reach the generic query below.
            case CATEGORIES:
                break;
            case CATEGORY:
                // Any caller selection is discarded. For example, categories/3 becomes "_id=?"
                // with {"3"}.
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case TASK:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case ACTIONS:
                // сортировка ACTIONS
                if (!TextUtils.isEmpty(sortOrder)) {
                    // our own sorting goes first
                    sortOrder = "next_action_id DESC, " + sortOrder;
                } else {
                    // Provider ordering always comes first. For example, "ord ASC" becomes
                    // "next_action_id DESC, ord ASC".
                    sortOrder = "next_action_id DESC";
                }
                break;
            case ACTION:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;

            /*
            Дополнительные запросы
             */
            case TASK_STAT_BY_CATEGORY:
                // Counts tasks that are neither deleted nor finished, per category. A category
                // with no such task gives no row. Projection, selection and sort order are
                // ignored, and the cursor gets no notification URI.
                String sqlTS = "SELECT cat_id, "
                        + "COUNT(*) AS cnt FROM "
                        + "tasks"
                        + " AS a "
                        + "WHERE "
                        + "deleted=0 AND "
                        + "finished=0 "
                        + "GROUP BY "
                        + "cat_id";
                return db.rawQuery(sqlTS, null);
            case ACTION_WITH_TASK:
                // Adds each action's task title through an inner join, so actions whose task row
                // is missing are left out.
                String sqlAT = "SELECT "
                        + "a.*, t.title"
                        + " FROM actions AS a "
                        + "INNER JOIN "
                        + "tasks AS t "
                        + "ON t._id=a.task_id";
                StringBuilder sbAT = new StringBuilder(sqlAT);
                // The caller's selection becomes the WHERE clause, with selectionArgs bound to its
                // placeholders. The caller's sortOrder is ignored.
                if (!TextUtils.isEmpty(selection)) {
                    sbAT.append(" WHERE ").append(selection);
                }
                sbAT.append(" ORDER BY ").append("next_action_id").append(" DESC");
                return db.rawQuery(sbAT.toString(), selectionArgs);

        }

        // Only URIs with a table reach this line, because the two raw-SQL cases return above.
        Cursor cursor = db.query(uriEnum.table, projection, selection, selectionArgs, null, null, sortOrder);
        AltLog.d(LOG_TAG, "CP.query(" + uri.toString() + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");

        Context cntx = getContext();
        if (cntx != null) {
            // The cursor watches the request URI and its descendants, so a change notified on
            // tasks/7 also reloads a cursor opened on tasks.
            cursor.setNotificationUri(cntx.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        MainUriEnum uriEnum = uriMatcher.match(uri);
        db = dbase.getWritableDatabase();
        // db.insert returns -1 on failure, and that value is appended to the result URI unchanged.
        long rowID = db.insert(uriEnum.table, null, values);
        Uri resultUri = ContentUris.withAppendedId(uriEnum.uri, rowID);
        AltLog.d(LOG_TAG, "CP.insert(" + resultUri + ")");
        notifyChange(resultUri);
        return resultUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int cnt = 0;
        MainUriEnum uriEnum = uriMatcher.match(uri);
        switch (uriEnum) {
            // Categories are read-only here: update returns 0 without opening the database.
            case CATEGORIES:
            case CATEGORY:
                // Нельзя менять Категории
                return cnt;
            case TASK:
                // The id from the URI replaces the caller's selection, so an item URI changes at
                // most one row.
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case ACTION:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
        }
        db = dbase.getWritableDatabase();
        // Collection URIs use the caller's selection as given; a null selection updates every row
        // of the table.
        cnt = db.update(uriEnum.table, values, selection, selectionArgs);
        AltLog.d(LOG_TAG, "CP.update(" + uri.toString() + ", " + selection + ", " + Arrays.toString(selectionArgs) + ") = " + cnt);
        // Notifies even when no row changed.
        notifyChange(uri);
        return cnt;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        MainUriEnum uriEnum = uriMatcher.match(uri);
        switch (uriEnum) {
            // Categories cannot be deleted; the call returns 0 before touching the database.
            case CATEGORIES:
            case CATEGORY:
                // Нельзя удалять Категории
                return cnt;
            case TASK:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case ACTION:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
        }
        db = dbase.getWritableDatabase();
        // Rows are removed physically here, unlike the deleted flag column, which only marks a
        // task.
        cnt = db.delete(uriEnum.table, selection, selectionArgs);
        AltLog.d(LOG_TAG, "CP.delete(" + uri.toString() + ", " + selection + ", " + Arrays.toString(selectionArgs) + ") = " + cnt);
        notifyChange(uri);
        return cnt;
    }
}
