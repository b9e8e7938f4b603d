/*
 * Models a persisted step of a task, stored in the actions table through the content provider,
 * with the concrete kind picked by its type code in getInstance. Actions form a singly linked
 * chain through nextAction, which is stored as the successor's row id in next_action_id. save and
 * delete walk the chain first, so a successor has a row id before its predecessor writes that id.
 * find rebuilds a chain by recursion, findAll rebuilds chains from one cursor, and fillIntent
 * packs an action's fields into an Intent for the service or receiver that runs it.
 */
package ua.dp.altermann.abcdo.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ua.dp.altermann.abcdo.App;
import ua.dp.altermann.abcdo.provider.MainUriEnum;

abstract public class Action extends BaseModel {
    /**
     * Column names used by fillContentValues, find and findAll; KEY is the intent extra that
     * carries the action id.
     */
    public static final String
        KEY = "action_id",
        DB_TABLE = "actions",
        DB_COL_ID = "_id",
        DB_COL_TASK_ID = "task_id",
        DB_COL_TYPE = "type",
        DB_COL_DATA = "data",
        DB_COL_NEXT_ACTION_ID = "next_action_id"
    ;
    /**
     * Type codes stored in the type column; getInstance maps each to its subclass.
     */
    public static final int TYPE_TIMER = 1;
    public static final int TYPE_GEO = 2;
    public static final int TYPE_MOVE = 3;

    protected int taskId;
    protected String data;
    /**
     * Successor in the chain, null at the end; stored as its id through getNextActionId.
     */
    protected Action nextAction;

    public Action(Context cntx){
        super(cntx);
    }
    public Action(Context cntx, int task_id, String data, Action next_action) {
        super(cntx);
        this.taskId = task_id;
        this.data = data;
        this.nextAction = next_action;
    }
    abstract public int getType();
    abstract public void run();

    /**
     * Returns a bare instance that holds only the context, e.g. type 2 gives an ActionGeo, while
     * type 4 throws IllegalArgumentException.
     */
    public static Action getInstance(Context cntx, int type_id) {
        Action act;
        switch (type_id) {
            case TYPE_TIMER:
                act = new ActionTimer(cntx);
                break;
            case TYPE_GEO:
                act = new ActionGeo(cntx);
                break;
            case TYPE_MOVE:
                act = new ActionMove(cntx);
                break;
            default:
                throw new IllegalArgumentException("Unknown action type: "+type_id);
        }

        return act;
    }

    /**
     * The id stays 0, so a later save inserts a new row.
     */
    public static Action getInstance(Context cntx, int type_id, int task_id, String data, Action next_action) {
        Action act = getInstance(cntx, type_id);
        act.setTaskId(task_id);
        act.setData(data);
        act.setNextAction(next_action);

        return act;
    }

    /**
     * add extras to intent (action id, task id, type, data)
     * @param intent fill this intent
     * @return action intent with extras
     */
    public Intent fillIntent(Intent intent) {
        // Replaces any action already set on the intent, so receivers can match on
        // App.ACTION_TASK_ACTION alone.
        intent.setAction(App.ACTION_TASK_ACTION);
        intent.putExtra(KEY, getId());
        intent.putExtra(Task.KEY, getTaskId());
        intent.putExtra(DB_COL_TYPE, getType());
        intent.putExtra(DB_COL_DATA, getData());

        return intent;
    }
    public String getReadable() {
        return getData();
    }

    /**
     * The flag is ignored here and the whole chain is deleted; ActionGeo overrides this to also
     * clear its service registration.
     */
    public int delete(boolean from_service) {
        return delete();
    }

    // removes only this action, the chained next actions are kept
    public int deleteWithoutChild() {
        // Calls BaseModel.delete directly, skipping the successor recursion in delete().
        return super.delete();
    }
    public static Action find(Context cntx, int id) {
        Action act = null;
        // A throwaway ActionTimer only supplies the shared actions URI, since Action itself is
        // abstract.
        Cursor crs = cntx.getContentResolver().query(new ActionTimer(cntx).getUriItem(id)
                , null, null, null, null);
        if (crs != null && crs.moveToFirst()) {
            act = Action.getInstance(cntx, crs.getInt(crs.getColumnIndex(DB_COL_TYPE)));
            act.setId(crs.getInt(crs.getColumnIndex(DB_COL_ID)));
            act.setTaskId(crs.getInt(crs.getColumnIndex(DB_COL_TASK_ID)));
            act.setData(crs.getString(crs.getColumnIndex(DB_COL_DATA)));
            int nextActionId = crs.getInt(crs.getColumnIndex(DB_COL_NEXT_ACTION_ID));
            // The cursor is closed before recursing into the successor, so only one cursor is open
            // at a time.
            crs.close();

            if (nextActionId > 0) {
                Action nextAction = Action.find(cntx, nextActionId);
                act.setNextAction(nextAction);
            }
        } else if (crs != null) {
            crs.close();
        }

        return act;
    }

    /**
     * Rebuilds chains in one pass, which relies on a predecessor row coming before its successor.
     * childParent maps a successor id to its predecessor. Example: rows A(id 1, next 2) then B(id
     * 2, next 0) store childParent[2]=A, add A to the list, then attach B as A's successor. If B
     * came first, it would be listed on its own and A's nextAction would stay null. The cursor is
     * read from its current position and closed.
     */
    public static List<Action> findAll(Context cntx, Cursor crs) {
        List<Action> actions = new ArrayList<Action>();
        SparseArray<Action> childParent = new SparseArray<Action>();
        while(crs.moveToNext()) {
            Action action = getInstance(cntx, crs.getInt(crs.getColumnIndex(DB_COL_TYPE)));
            action.setId(crs.getInt(crs.getColumnIndex(DB_COL_ID)));
            action.setTaskId(crs.getInt(crs.getColumnIndex(DB_COL_TASK_ID)));
            action.setData(crs.getString(crs.getColumnIndex(DB_COL_DATA)));

            int nextActionId = crs.getInt(crs.getColumnIndex(DB_COL_NEXT_ACTION_ID));
            if (nextActionId > 0) {
                childParent.put(nextActionId, action);
            }

            Action actionParent = childParent.get(action.getId());
            if (actionParent != null) {
                actionParent.setNextAction(action);
            } else {
                actions.add(action);
            }
        }
        crs.close();

        return actions;
    }

    public String getPrimaryKey() {
        return DB_COL_ID;
    }

    public Uri getUri() {
        // Every action kind shares this one table URI.
        return MainUriEnum.ACTIONS.uri;}

    /**
     * The id is left out because the provider assigns it on insert.
     */
    public ContentValues fillContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DB_COL_TASK_ID, getTaskId());
        cv.put(DB_COL_TYPE, getType());
        cv.put(DB_COL_DATA, getData());
        cv.put(DB_COL_NEXT_ACTION_ID, getNextActionId());

        return  cv;
    }

    /**
     * The successor is saved first, so an inserted successor already has an id when
     * fillContentValues reads getNextActionId during super.save.
     */
    public boolean save() {
        if (getNextAction() != null) {
            getNextAction().save();
        }

        return super.save();
    }

    /**
     * Successors are removed through this no-argument delete, so a subclass's delete(boolean)
     * cleanup does not run for them.
     */
    public int delete() {
        if (getNextAction() != null) {
            getNextAction().delete();
        }

        return super.delete();
    }
    public int getTaskId() {
        return taskId;
    }

    public Action setTaskId(int task_id) {
        this.taskId = task_id;
        return this;
    }

    public String getData() {
        return data;
    }

    public Action setData(String data) {
        this.data = data;
        return this;
    }

    public Action getNextAction() {
        return nextAction;
    }

    public Action setNextAction(Action nextAction) {
        this.nextAction = nextAction;
        return this;
    }
    /**
     * Returns 0 when there is no successor, which matches the greater-than-zero checks in find and
     * findAll.
     */
    public int getNextActionId () {
        int nextActionId = 0;
        if (getNextAction() != null) {
            nextActionId = getNextAction().getId();
        }
        return nextActionId;
    }
}
