/*
 * Shows a list of session results, one row per item, from the items list kept by the base adapter.
 * Each row has a one-based index, the layer caption with its number in parentheses, a status
 * caption, and the action date and time.
 */
package com.garmeria.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.map.R;
import com.garmeria.map.contract.MapService_SrvGetSessionResult;

import java.util.Locale;

public class ChangesAdapter extends BaseRecyclerAdapter<MapService_SrvGetSessionResult, ChangesAdapter.ChangeViewHolder> {

    @Override
    public ChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChangeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_change, parent, false));
    }

    @Override
    public void onBindViewHolder(ChangeViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        MapService_SrvGetSessionResult item = items.get(position);

        holder.index.setText(String.valueOf(position + 1));
        // Locale.US keeps the %d digits Latin whatever the device locale is, so a caption of Roads
        // with number 12 shows as "Roads (12)".
        holder.name.setText(String.format(Locale.US, "%s (%d)", item.getLayerCaption(), item.getNidLayer()));
        holder.status.setText(String.format(Locale.US, "%s", item.getStatusCaption()));
        // Both parts are trimmed before joining, so spaces around either value do not show beside
        // the single separating space.
        holder.time.setText(String.format(Locale.US, "%s %s", item.getActionDate().trim(), item.getActionTime().trim()));
    }

    public class ChangeViewHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {
        TextView index;
        TextView name;
        TextView status;
        TextView time;

        ChangeViewHolder(View view) {
            super(view);
            index = view.findViewById(R.id.index);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
            time = view.findViewById(R.id.time);
        }
    }
}
