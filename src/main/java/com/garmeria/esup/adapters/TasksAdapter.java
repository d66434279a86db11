/*
 * Binds task results to cards in a RecyclerView. Tapping one of several text fields toggles that
 * field's name in the shared filters list, and the callback gets the task and the field. Fields
 * named in filters are bound with HIGHLIGHT_COLOR. The task, map, pano and archive buttons report
 * the task with their view id, and archive also reports long presses. The task list stays null
 * until the first addTasks, which lets isInitialized tell "never loaded" from "loaded but empty".
 */
package com.garmeria.esup.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TasksAdapter extends RecyclerView.Adapter {

    /**
     * Null until addTasks first receives a non-null array.
     */
    private List<SrvGetNewTaskResult> tasks;
    private TaskCallbacks taskListener;
    /**
     * Names of the highlighted fields. setFilters swaps in the caller's list, and later taps add
     * and remove entries in that same list.
     */
    private List<String> filters = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Inflated against the parent without attaching it, so the parent's layout params apply
        // and RecyclerView adds the view itself.
        final View cartableItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new TaskViewHolder(cartableItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        // The cast holds because onCreateViewHolder only ever creates TaskViewHolder.
        final TaskViewHolder holder = (TaskViewHolder) holder0;

        final SrvGetNewTaskResult task = tasks.get(position);

        // A numeric field shown with String.valueOf; unlike the text fields it has no empty check.
        holder.NidWorkItem.setText(String.valueOf(task.getNidWorkItem()));
        // NO_HIGHLIGHT_COLOR (0) makes the background transparent, so a recycled row does not keep an old
        // highlight.
        holder.NidWorkItem.setBackgroundColor(filters.contains("NidWorkItem")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.NidWorkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "NidWorkItem");
            }
        });

        // Null or empty values show as an empty string. StartDate and Starttime get no highlight
        // and no click handler.
        holder.StartDate.setText(TextUtils.isEmpty(task.getStartDate())? "": task.getStartDate());

        holder.Starttime.setText(TextUtils.isEmpty(task.getStarttime())? "": task.getStarttime());

        holder.WorkflowTitel.setText(TextUtils.isEmpty(task.getWorkflowTitel())? "": task.getWorkflowTitel());
        holder.WorkflowTitel.setBackgroundColor(filters.contains("WorkflowTitel")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.WorkflowTitel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "WorkflowTitel");
            }
        });

        holder.TaskTitel.setText(TextUtils.isEmpty(task.getTaskTitel())? "": task.getTaskTitel());
        holder.TaskTitel.setBackgroundColor(filters.contains("TaskTitel")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.TaskTitel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "TaskTitel");
            }
        });

        holder.TaskStartDate.setText(TextUtils.isEmpty(task.getTaskStartDate())? "": task.getTaskStartDate());
        holder.TaskStartDate.setBackgroundColor(filters.contains("TaskStartDate")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.TaskStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "TaskStartDate");
            }
        });

        holder.ProcRequester.setText(TextUtils.isEmpty(task.getProcRequester())? "": task.getProcRequester());
        holder.ProcRequester.setBackgroundColor(filters.contains("ProcRequester")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.ProcRequester.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "ProcRequester");
            }
        });

        holder.ProcInitiatorName.setText(TextUtils.isEmpty(task.getProcInitiatorName())? "": task.getProcInitiatorName());
        holder.ProcInitiatorName.setBackgroundColor(filters.contains("ProcInitiatorName")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.ProcInitiatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "ProcInitiatorName");
            }
        });

        holder.CreatedByName.setText(TextUtils.isEmpty(task.getCreatedByName())? "": task.getCreatedByName());
        holder.CreatedByName.setBackgroundColor(filters.contains("CreatedByName")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.CreatedByName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "CreatedByName");
            }
        });

        holder.BizCode.setText(TextUtils.isEmpty(task.getBizCode())? "": task.getBizCode());
        holder.BizCode.setBackgroundColor(filters.contains("BizCode")? CartableFragment.HIGHLIGHT_COLOR: CartableFragment.NO_HIGHLIGHT_COLOR);
        holder.BizCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnItemClick(holder, "BizCode");
            }
        });

        holder.task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button passes its own view id, so one listener method can tell task, map,
                // pano and archive apart.
                raiseOnButtonClick(holder, R.id.task);
            }
        });

        holder.map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnButtonClick(holder, R.id.map);
            }
        });

        holder.pano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnButtonClick(holder, R.id.pano);
            }
        });

        holder.archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseOnButtonClick(holder, R.id.archive);
            }
        });
        // Returning true consumes the long press, so the archive click handler does not also fire
        // for it.
        holder.archive.setOnLongClickListener(view -> {
            raiseOnLongButtonClick(holder, R.id.archive);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // Zero before the first load, so RecyclerView can ask for the count before any tasks
        // arrive.
        return tasks == null? 0: tasks.size();
    }

    public void addTasks(SrvGetNewTaskResult[] list) {

        // A null array is ignored; an empty array creates the list, if needed, and inserts
        // nothing.
        if (null != list) {

            if (null == tasks) {
                tasks = new ArrayList<>();
            }
            tasks.addAll(Arrays.asList(list));
            // Start index = new size minus added count. For example, 5 existing and 3 new give
            // size 8, so 3 items are inserted from position 5.
            notifyItemRangeInserted(tasks.size() - list.length, list.length);
        }
    }

    public void clearTasks() {

        // Clearing keeps the list non-null, so isInitialized stays true after a clear.
        if (tasks != null) tasks.clear();
        notifyDataSetChanged();
    }

    public boolean isInitialized() {
        return tasks != null;
    }

    public void setTaskListener(TaskCallbacks listener) {
        this.taskListener = listener;
    }

    /**
     * Rebinds every row, so highlights follow the new filter list.
     */
    public void setFilters(List<String> filters) {
        this.filters = filters;
        notifyDataSetChanged();
    }

    private void raiseOnItemClick(RecyclerView.ViewHolder holder, String fieldName) {
        // A row tapped after the list changed, before the next layout, has no position and
        // reports nothing.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        // A tap on a highlighted field removes it from filters, and a tap on any other field adds
        // it. This method does not rebind, so the row's color changes on its next bind.
        if (filters.contains(fieldName)) {
            filters.remove(fieldName);
        } else {
            filters.add(fieldName);
        }
        // The position is read at tap time rather than at bind time, so the reported task stays
        // right after items are inserted above it.
        if (taskListener != null) taskListener.OnItemClick(tasks.get(holder.getAdapterPosition()), fieldName);
    }

    private void raiseOnButtonClick(RecyclerView.ViewHolder holder, int btnId) {
        // The same no-position guard as for field taps, before reporting the button id.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        if (taskListener != null) taskListener.OnButtonClick(tasks.get(holder.getAdapterPosition()), btnId);
    }

    private void raiseOnLongButtonClick(RecyclerView.ViewHolder holder, int btnId) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        if (taskListener != null) taskListener.OnLongButtonClick(tasks.get(holder.getAdapterPosition()), btnId);
    }

    /**
     * Implemented by the screen that owns the list. Field taps report the field name, and button
     * taps and long presses report the button's view id.
     */
    public interface TaskCallbacks {
        void OnItemClick(SrvGetNewTaskResult task, String fieldName);
        void OnButtonClick(SrvGetNewTaskResult task, int btnId);
        void OnLongButtonClick(SrvGetNewTaskResult task, int btnId);
    }

    /**
     * Caches the card's views, looked up once when the card is inflated, for reuse on every bind.
     */
    protected static class TaskViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView task;
        ImageView map;
        ImageView pano;
        ImageView archive;

        TextView NidWorkItem;
        TextView TaskStartDate;
        TextView TaskTitel;
        TextView StartDate;
        TextView Starttime;
        TextView WorkflowTitel;
        TextView BizCode;
        TextView ProcRequester;
        TextView ProcInitiatorName;
        TextView CreatedByName;

        TaskViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.task_card);
            task = itemView.findViewById(R.id.task);
            map = itemView.findViewById(R.id.map);
            pano = itemView.findViewById(R.id.pano);
            archive = itemView.findViewById(R.id.archive);

            NidWorkItem = itemView.findViewById(R.id.NidWorkItem);
            TaskStartDate = itemView.findViewById(R.id.TaskStartDate);
            TaskTitel = itemView.findViewById(R.id.TaskTitel);
            StartDate = itemView.findViewById(R.id.StartDate);
            Starttime = itemView.findViewById(R.id.Starttime);
            WorkflowTitel = itemView.findViewById(R.id.WorkflowTitel);
            BizCode = itemView.findViewById(R.id.BizCode);
            ProcRequester = itemView.findViewById(R.id.ProcRequester);
            ProcInitiatorName = itemView.findViewById(R.id.ProcInitiatorName);
            CreatedByName = itemView.findViewById(R.id.CreatedByName);

        }
    }
}
