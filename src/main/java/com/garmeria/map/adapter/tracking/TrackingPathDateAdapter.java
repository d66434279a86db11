/*
 * Lists path dates as plain strings in the same row layout as the history list, and reports a
 * tapped date to the listener set by setListener.
 */
package com.garmeria.map.adapter.tracking;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.map.R;

public class TrackingPathDateAdapter extends TrackingBaseAdapter<String, TrackingPathDateAdapter.TrackingPathViewHolder> {

    /**
     * Hides the inherited listener; only setListener below fills it, and the tap callback reads
     * only this field.
     */
    protected TrackingPathDateAdapter.Listener listener;

    public interface Listener extends TrackingBaseAdapter.Listener<TrackingPath> {
        void onItemClick(String path);
    }

    @Override
    @NonNull
    public TrackingPathViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_map_tracking_history, parent, false);
        return new TrackingPathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackingPathViewHolder holder, int position) {
        final String item = items.get(position);
        holder.itemView.setOnClickListener(v -> {
            // The tap reports the string captured at bind time, not one looked up by position, so
            // it names what the row showed when it was bound.
            if (listener != null)
                listener.onItemClick(item);
        });
        // The date string is shown as is, with no formatting.
        holder.time.setText(item);
    }

    public void setListener(TrackingPathDateAdapter.Listener listener) {
        this.listener = listener;
    }

    class TrackingPathViewHolder extends RecyclerView.ViewHolder {
        TextView time;

        TrackingPathViewHolder(View itemView) {
            super(itemView);
            this.time = itemView.findViewById(R.id.time);
        }
    }

}
