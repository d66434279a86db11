/*
 * Lists tracked users' latest locations, showing name, job location, time and a green or red
 * marker for live or not live. Each row has two icons that ask the listener to open that
 * location's history or its path. Tapping the row itself reports a one-item selection through
 * onSelectionChanged. The row whose topic id matches the first entry in itemsSelected is tinted,
 * and every other row gets its default background back, which matters because rows are recycled.
 */
package com.garmeria.map.adapter.tracking;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;

import java.util.Collections;

public class TrackingLocationsAdapter extends TrackingBaseAdapter<TrackingLocation, TrackingLocationsAdapter.TrackingLocationViewHolder> {

    /**
     * Holds the same object as the inherited listener once setListener runs, typed so the history
     * and path callbacks can be called.
     */
    TrackingLocationsAdapter.Listener listener;

    public interface Listener extends TrackingBaseAdapter.Listener<TrackingLocation> {
        void onHistoryClicked(TrackingLocation item);

        void onHistoryPathClicked(TrackingLocation item);
    }

    @Override
    @NonNull
    public TrackingLocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_map_tracking_location, parent, false);
        return new TrackingLocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackingLocationViewHolder holder, int position) {
        final TrackingLocation item = items.get(position);
        holder.user.setText(item.getUserFullName2());
        holder.job.setText(item.getJobLocationName());
        holder.time.setText(item.getPersianDateTime());
        // The marker image is tinted rather than swapped, so one drawable serves both states.
        holder.indicator.setColorFilter(item.getIsLive() ? Color.GREEN : Color.RED);

        holder.history.setOnClickListener(v -> {
            if (listener != null)
                listener.onHistoryClicked(items.get(holder.getAdapterPosition()));
        });

        holder.historyPath.setOnClickListener(v -> {
            if (listener != null)
                listener.onHistoryPathClicked(items.get(holder.getAdapterPosition()));

        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onSelectionChanged(items, Collections.singletonList(items.get(holder.getAdapterPosition())));
        });

        // Highlight the row of the selected topic, otherwise restore the default background
        if (itemsSelected.size() != 0 && itemsSelected.get(0).getTopicId().equals(item.getTopicId())) {
            // SRC_ATOP paints the color over the background's own pixels, so its shape is kept.
            holder.itemView.getBackground().setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.md_indigo_a100),
                    PorterDuff.Mode.SRC_ATOP);
        } else
            ViewCompat.setBackground(holder.itemView, ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_round));

    }

    public void setListener(TrackingLocationsAdapter.Listener listener) {
        // Stored in both places: the base class gets it as a plain listener, and the field here
        // keeps the wider type.
        super.setListener(listener);
        this.listener = listener;
    }

    public class TrackingLocationViewHolder extends RecyclerView.ViewHolder {
        TextView user;
        TextView job;
        TextView time;
        ImageView indicator;
        ImageView history;
        ImageView historyPath;

        TrackingLocationViewHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.user);
            job = itemView.findViewById(R.id.job);
            time = itemView.findViewById(R.id.time);
            indicator = itemView.findViewById(R.id.indicator);
            history = itemView.findViewById(R.id.history);
            historyPath = itemView.findViewById(R.id.history_path);
        }
    }

}
