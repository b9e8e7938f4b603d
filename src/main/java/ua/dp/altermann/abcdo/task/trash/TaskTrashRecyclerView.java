/*
 * Adapter that shows each trashed task as a title with a checkbox, and strikes the title through
 * when the task is finished. Ticking or unticking a row adds that task to, or removes it from, the
 * selection list passed in. That is the same list the fragment reads for its menu actions. Each
 * bind rebuilds the checkbox state from that list.
 */
package ua.dp.altermann.abcdo.task.trash;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.model.Task;

/**
 * TaskTrashRecyclerView binds trashed tasks to the recycler view and tracks the selection
 */

public class TaskTrashRecyclerView extends RecyclerView.Adapter<TaskTrashRecyclerView.ViewHolder> {

    private List<Task> tasks;
    private List<Task> selected;

    public TaskTrashRecyclerView(List<Task> tasks, List<Task> selected) {
        this.tasks = tasks;
        this.selected = selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_task_trash_item, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Task task = tasks.get(position);
        // The row view is tagged with the task id.
        viewHolder.view.setTag(task.getId());
        viewHolder.tvTaskTitle.setText(task.getTitle());
        stroke(viewHolder.tvTaskTitle, task.isFinished());
        // The previous listener is detached before setChecked. Otherwise restoring a recycled
        // row's state would fire the old row's listener and add or remove the wrong task.
        viewHolder.cbSelect.setOnCheckedChangeListener(null);
        // Membership is tested with List.contains, which compares tasks with Task.equals.
        viewHolder.cbSelect.setChecked(selected.contains(task));
        viewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selected.add(task);
                } else {
                    selected.remove(task);
                }
            }
        });
    }

    /**
     * Sets or clears only the strike-through bit and keeps the other paint flags. Clearing matters
     * because a recycled view still has the previous row's flags.
     */
    protected void stroke(TextView v, boolean stroke) {
        if (stroke) {
            v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            v.setPaintFlags(v.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Caches the row's views so that binding does not look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvTaskTitle;
        CheckBox cbSelect;

        public ViewHolder(View v) {
            super(v);
            view = v;
            tvTaskTitle = (TextView) v.findViewById(R.id.tvTaskTitle);
            cbSelect = (CheckBox) v.findViewById(R.id.cbSelect);
        }
    }
}
