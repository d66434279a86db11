package com.garmeria.map.adapter.tracking;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tracking lists: the shown items, the selected ones and a listener told of selection
 * changes.
 */
public abstract class TrackingBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> items = new ArrayList<>();
    protected List<T> itemsSelected = new ArrayList<>();
    protected Listener<T> listener;

    public interface Listener<T> {
        void onSelectionChanged(List<T> items, List<T> selected);
    }

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * A null list shows no rows.
     */
    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setItemsSelected(List<T> itemsSelected) {
        this.itemsSelected = itemsSelected != null ? new ArrayList<>(itemsSelected) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
