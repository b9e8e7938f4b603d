/*
 * Models a task row through the content provider, with a category, parent, order, second-based
 * timestamps and integer finished/deleted flags. setFinish and setDelete write only their flag and
 * date_update to the item URI instead of a full save. Actions are loaded on demand from the
 * actions table and kept in a list. delete first removes every action of the task, with service
 * cleanup, and then removes the task row.
 */
package ua.dp.altermann.abcdo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ua.dp.altermann.abcdo.provider.MainUriEnum;

public class Task extends BaseModel {
    /**
     * Column names shared by find, findAll and fillContentValues; KEY is the extra used for the
     * task id, e.g. by Action.fillIntent.
     */
    public static final String
        KEY = "task_id",
        DB_TABLE = "tasks",

        DB_COL_ID = "_id",
        DB_COL_TITLE = "title",
        DB_COL_BODY = "body",
        DB_COL_CAT_ID = "cat_id",
        DB_COL_PARENT_ID = "parent_id",
        DB_COL_ORDER = "ord",
        DB_COL_DATE_CREATE = "date_create",
        DB_COL_DATE_UPDATE = "date_update",
        DB_COL_FINISHED = "finished",
        DB_COL_DELETED = "deleted"

    ;
    /**
     * Stored values of the flag columns; isFinished and isDeleted test for a value above 0.
     */
    public static final int
            NOT_FINISHED = 0,
            FINISHED = 1,
            NOT_DELETED = 0,
            DELETED = 1;
    protected String title;
    protected String body;
    protected int catId;
    protected int parentId = 0;
    protected int order = 0;
    protected long dateCreate = 0;
    protected long dateUpdate = 0;
    protected int finished = 0;
    protected int deleted = 0;

    /**
     * Null until getActions loads it or initActions makes an empty list; addAction needs one of
     * these first, because it adds to this list directly.
     */
    protected List<Action> actions;

    public Task(Context cntx) {
        super(cntx);
    }
    /**
     * Writes the flag and the current time in seconds (milliseconds / 1000) to this task's item
     * URI. The in-memory flag changes only when a row was updated, while the in-memory dateUpdate
     * is left as it was.
     */
    public int setFinish(boolean finish) {
        ContentValues cv = new ContentValues();
        cv.put(DB_COL_FINISHED, finish ? FINISHED : NOT_FINISHED);
        cv.put(DB_COL_DATE_UPDATE, Calendar.getInstance().getTimeInMillis()/1000);
        int count = cr.update(getUriItem(this.id), cv, null, null);
        if(count > 0) {
            setFinished(finish ? FINISHED : NOT_FINISHED);
        }

        return count;
    }

    /**
     * Unlike setFinish, this leaves the in-memory deleted field unchanged and only returns the
     * count of updated rows.
     */
    public int setDelete(boolean delete) {
        ContentValues cv = new ContentValues();
        cv.put(DB_COL_DELETED, delete ? DELETED : NOT_DELETED);
        cv.put(DB_COL_DATE_UPDATE, Calendar.getInstance().getTimeInMillis()/1000);

        return cr.update(getUriItem(this.id), cv, null, null);
    }

    public Task initActions() {
        actions = new ArrayList<Action>();
        return this;
    }

    public boolean addAction(Action act) {
        return actions.add(act);
    }

    /**
     * Always queries fresh rows for this task id. A throwaway ActionTimer only supplies the
     * actions URI, and Action.findAll rebuilds the chains.
     */
    public List<Action> loadActions() {
        String where = Action.DB_COL_TASK_ID + "=?";
        String[] whereArg = new String[] { String.valueOf(this.id) };
        Cursor crs = cr.query((new ActionTimer(cntx).getUri()),
                null, where, whereArg, null);

        return Action.findAll(cntx, crs);
    }

    /**
     * Loads once and then returns the cached list, so later changes in the table are not
     * reflected.
     */
    public List<Action> getActions() {
        if(actions == null) {
            actions = loadActions();
        }
        return actions;
    }

    /**
     * Reads the actions from the table, not from the cached list. Each top-level action gets
     * delete(true), and its successors go through the plain chain delete.
     */
    public void removeActions(){
        for(Action action : loadActions()) {
            action.delete(true);
        }

    }
    @Override
    public int delete() {
        // Actions are removed before the task row.
        removeActions();
        return super.delete();
    }

    /**
     * Returns null when no row has this id.
     */
    public static Task find(Context cntx, int id) {
        Task task = null;
        Cursor crs = cntx.getContentResolver().query(new Task(cntx).getUriItem(id), null, null, null, null);
        if(crs != null && crs.moveToFirst()) {
            task = new Task(cntx);
            task.setId(crs.getInt(crs.getColumnIndex(DB_COL_ID)));
            task.setTitle(crs.getString(crs.getColumnIndex(DB_COL_TITLE)));
            task.setBody(crs.getString(crs.getColumnIndex(DB_COL_BODY)));
            task.setCatId(crs.getInt(crs.getColumnIndex(DB_COL_CAT_ID)));
            task.setParentId(crs.getInt(crs.getColumnIndex(DB_COL_PARENT_ID)));
            task.setOrder(crs.getInt(crs.getColumnIndex(DB_COL_ORDER)));
            task.setDateCreate(crs.getLong(crs.getColumnIndex(DB_COL_DATE_CREATE)));
            task.setDateUpdate(crs.getLong(crs.getColumnIndex(DB_COL_DATE_UPDATE)));
            task.setFinished(crs.getInt(crs.getColumnIndex(DB_COL_FINISHED)));
            task.setDeleted(crs.getInt(crs.getColumnIndex(DB_COL_DELETED)));
        }
        if (crs != null) crs.close();

        return task;
    }

    public static List<Task> findAll(Context cntx, Cursor cursor) {
        List<Task> tasks = new ArrayList<Task>();
        // Column indexes are looked up once before the loop; the cursor is read from its current
        // position and closed at the end.
        int ciId = cursor.getColumnIndex(DB_COL_ID);
        int ciTitle = cursor.getColumnIndex(DB_COL_TITLE);
        int ciBody = cursor.getColumnIndex(DB_COL_BODY);
        int ciCatId = cursor.getColumnIndex(DB_COL_CAT_ID);
        int ciParentId = cursor.getColumnIndex(DB_COL_PARENT_ID);
        int ciOrder = cursor.getColumnIndex(DB_COL_ORDER);
        int ciDateCreate = cursor.getColumnIndex(DB_COL_DATE_CREATE);
        int ciDateUpdate = cursor.getColumnIndex(DB_COL_DATE_UPDATE);
        int ciFinished = cursor.getColumnIndex(DB_COL_FINISHED);
        int ciDeleted = cursor.getColumnIndex(DB_COL_DELETED);
        while(cursor.moveToNext()){
            Task task = new Task(cntx);
            task.setId(cursor.getInt(ciId));
            task.setTitle(cursor.getString(ciTitle));
            task.setBody(cursor.getString(ciBody));
            task.setCatId(cursor.getInt(ciCatId));
            task.setParentId(cursor.getInt(ciParentId));
            task.setOrder(cursor.getInt(ciOrder));
            task.setDateCreate(cursor.getLong(ciDateCreate));
            task.setDateUpdate(cursor.getLong(ciDateUpdate));
            task.setFinished(cursor.getInt(ciFinished));
            task.setDeleted(cursor.getInt(ciDeleted));
            tasks.add(task);
        }
        cursor.close();

        return tasks;
    }
    @Override
    public String getPrimaryKey() {
        return DB_COL_ID;
    }

    @Override
    public Uri getUri() {
        return MainUriEnum.TASKS.uri;
    }

    @Override
    public ContentValues fillContentValues() {
        // The id is left out because the provider assigns it on insert.
        ContentValues cv = new ContentValues();
        cv.put(DB_COL_TITLE, getTitle());
        cv.put(DB_COL_BODY, getBody());
        cv.put(DB_COL_CAT_ID, getCatId());
        cv.put(DB_COL_PARENT_ID, getParentId());
        cv.put(DB_COL_ORDER, getOrder());
        cv.put(DB_COL_DATE_CREATE, getDateCreate());
        cv.put(DB_COL_DATE_UPDATE, getDateUpdate());
        cv.put(DB_COL_FINISHED, getFinished());
        cv.put(DB_COL_DELETED, getDeleted());

        return cv;
    }

    public String getTitle() {
        return title;
    }

    public Task setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Task setBody(String body) {
        this.body = body;
        return this;
    }

    public int getCatId() {
        return catId;
    }

    public Task setCatId(int catId) {
        this.catId = catId;
        return this;
    }

    public int getParentId() {
        return parentId;
    }

    public Task setParentId(int parentId) {
        this.parentId = parentId;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public Task setOrder(int order) {
        this.order = order;
        return this;
    }

    public long getDateCreate() {
        return dateCreate;
    }

    public Task setDateCreate(long dateCreate) {
        this.dateCreate = dateCreate;
        return this;
    }

    public long getDateUpdate() {
        return dateUpdate;
    }

    public Task setDateUpdate(long dateUpdate) {
        this.dateUpdate = dateUpdate;
        return this;
    }

    public boolean isFinished() {
        return finished > 0;
    }

    public int getFinished() {
        return finished;
    }

    public Task setFinished(int finished) {
        this.finished = finished;
        return this;
    }

    public boolean isDeleted() {
        return deleted > 0;
    }

    public int getDeleted() {
        return deleted;
    }

    public Task setDeleted(int deleted) {
        this.deleted = deleted;
        return this;
    }
}
