/*
 * An action that moves its task into the category whose id is stored as data, then deletes itself
 * and its chain.
 */
package ua.dp.altermann.abcdo.model;

import android.content.Context;

import ua.dp.altermann.abcdo.R;

public class ActionMove extends Action {
    public ActionMove(Context cntx) {
        super(cntx);
    }

    public ActionMove(Context cntx, int task_id, String data, Action next_action) {
        super(cntx, task_id, data, next_action);
    }

    @Override
    public String getReadable() {

        // data is parsed as a category id and shown as that category's cached letter.
        return cntx.getResources().getString(
                R.string.act_move_desc,
                Category.find(cntx, Integer.valueOf(getData())).getLetter()
        );
    }

    @Override
    public int getType() {
        return TYPE_MOVE;
    }

    @Override
    public void run() {
        // A non-numeric data string makes Integer.valueOf throw NumberFormatException; an id of 0
        // or below skips the move.
        int catId = Integer.valueOf(getData());
        if(catId > 0) {
            Task task = Task.find(cntx, getTaskId());
            if(task != null) {
                task.setCatId(catId);
                task.save();
            }
        }
        // Runs even when no move happened, so the action is used only once.
        delete();
    }
}
