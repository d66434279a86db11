/*
 * Lists tracking locations as a column of times and reports which one the user taps. The tapped
 * item is looked up by the holder's current position at the moment of the tap, and the report goes
 * to the listener stored in this class by setListener.
 */
package com.garmeria.map.adapter.tracking;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;

public class TrackingHistoryAdapter extends TrackingBaseAdapter<TrackingLocation, TrackingHistoryAdapter.TrackingHistoryViewHolder> {

    /**
     * This field hides the inherited listener, and setListener here fills only this one.
     */
    protected TrackingHistoryAdapter.Listener listener;

    public interface Listener extends TrackingBaseAdapter.Listener<TrackingLocation> {
        void onItemClick(TrackingLocation item);
    }

    @Override
    @NonNull
    public TrackingHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_map_tracking_history, parent, false);
        return new TrackingHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackingHistoryViewHolder holder, int position) {
        final TrackingLocation item = items.get(position);
        holder.itemView.setOnClickListener(v -> {
            // NO_POSITION means the row is no longer tied to an item, for example while it is
            // being removed, so the tap is dropped instead of indexing with -1.
            if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onItemClick(items.get(holder.getAdapterPosition()));
        });
        holder.time.setText(item.getPersianDateTime());
    }

    public void setListener(TrackingHistoryAdapter.Listener listener) {
        this.listener = listener;
    }

    class TrackingHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView time;

        TrackingHistoryViewHolder(View itemView) {
            super(itemView);
            this.time = itemView.findViewById(R.id.time);
        }
    }

}
