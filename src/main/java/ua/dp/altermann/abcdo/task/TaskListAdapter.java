/*
 * Feeds a list view with tasks, one row per task, built from a list that setData replaces as a
 * whole. Each row shows a finished checkbox, the title, the body unless the config shows titles
 * only, and an attachment icon when the task has actions. Ticking the box changes the task's
 * finished flag and redraws the list, so the strike-through follows. Task ids serve as stable item
 * ids.
 */
package ua.dp.altermann.abcdo.task;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.model.Task;

public class TaskListAdapter extends BaseAdapter {
    protected Context cntx;
    protected List<Task> tasks = new ArrayList<Task>();
    protected LayoutInflater lInflater;
    protected Config cnf;

    public TaskListAdapter(Context cntx) {
        this.cntx = cntx;
        this.lInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cnf = Config.getInstance(cntx);
    }

    public void setData(List<Task> tasks) {
        // The given list is kept by reference, and getList returns that same list.
        this.tasks = tasks;

        notifyDataSetChanged();
    }

    public List<Task> getList() {
        return tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions return -1.
        return (position >= 0 && position < getCount()) ? ((Task) getItem(position)).getId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are valid because getItemId returns each task's own id.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused and only inflated when none is offered.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.list_task_item, parent, false);
        }

        CheckBox cbTaskFinished = (CheckBox) view.findViewById(R.id.cbTaskFinished);
        ImageView ivAttach = (ImageView) view.findViewById(R.id.ivAttach);
        TextView tvTaskTitle = (TextView) view.findViewById(R.id.tvTaskTitle);
        TextView tvTaskBody = (TextView) view.findViewById(R.id.tvTaskBody);

        final Task task = (Task) getItem(position);
        view.setTag(task);
        // The old listener is removed before setChecked, so a recycled row's listener does not
        // fire for the previous task.
        cbTaskFinished.setOnCheckedChangeListener(null);
        cbTaskFinished.setChecked(task.isFinished());
        cbTaskFinished.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the in-memory task is changed here; the redraw makes the strike-through
                // match the new state.
                task.setFinish(isChecked);
                TaskListAdapter.this.notifyDataSetChanged();
            }
        });

        tvTaskTitle.setText(task.getTitle());
        // The body text is filled only when the setting allows more than the title.
        if (!cnf.isShowOnlyTitle()) {
            tvTaskBody.setText(task.getBody());
        }

        // The strike flag is set or cleared on both paths because recycled views may carry the
        // flag from another task.
        if (task.isFinished()) {
            tvTaskTitle.setPaintFlags(tvTaskTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvTaskBody.setPaintFlags(tvTaskBody.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            tvTaskTitle.setPaintFlags(tvTaskTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            tvTaskBody.setPaintFlags(tvTaskBody.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // The icon shows when the task has at least one action and is removed from layout
        // otherwise.
        ivAttach.setVisibility(task.getActions().size() > 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
