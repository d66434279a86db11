/*
 * Base for the recycler adapters. It holds the item list, an optional Listener and one selected
 * index. The default bind gives each row a click handler that marks it selected, rebinds every row
 * and passes its item to the listener. It also paints the selected row's content layout indigo and
 * every other row transparent. Replacing or clearing the items drops the selection.
 */
package com.garmeria.esupcommon.adapters;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeria.esupcommon.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, H extends BaseRecyclerAdapter.BaseRecyclerViewHolder> extends RecyclerView.Adapter<H> {

    public static final int pageSize = 20;

    public interface Listener<T> {
        void onItemClick(T item);
        void onItemDelete(T item);
    }

    protected List<T> items = new ArrayList<>();
    protected Listener<T> listener;
    /**
     * -1 matches no position, so no row is highlighted.
     */
    protected int selectedIndex = -1;

    public BaseRecyclerAdapter() {
    }

    @Override
    public void onBindViewHolder(H holder, final int position) {
        // Position is captured at bind time. A full rebind moves the highlight from the old row
        // to the tapped one.
        holder.itemView.setOnClickListener(v -> {
            selectedIndex = position;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(items.get(position));
            }
        });
        int backColor = Color.TRANSPARENT;
        if (selectedIndex == position) {
            backColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.md_indigo_200);
        }
        // Rows need a LinearLayout with id content, since the holder finds it there.
        holder.content.setBackgroundColor(backColor);


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * The selection is reset with the items so it cannot point at a row that no longer exists.
     */
    public void clearItems() {
        items.clear();
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public void addItems(List<T> newItems) {
        // Appends to the existing items rather than replacing them.
        items.addAll(newItems);
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout content;

        public BaseRecyclerViewHolder(View view) {
            super(view);
            content = view.findViewById(R.id.content);
        }
    }
}
