/*
 * Lists domain names, each with a check box, over the inherited items and itemsSelected lists.
 * Ticking a box adds its name to itemsSelected once and unticking removes it, after which the
 * listener, if set, gets the full item list and the current selection.
 */
package com.garmeria.map.adapter.tracking;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmeria.map.R;

public class TrackingDomainsAdapter extends TrackingBaseAdapter<String, TrackingDomainsAdapter.DomainViewHolder> {

    @Override
    @NonNull
    public DomainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_map_tracking_domain, parent, false);
        return new DomainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DomainViewHolder holder, int position) {
        final String domain = items.get(position);
        holder.name.setText(domain);
        // Detaching the old listener first keeps setChecked on a recycled row from firing the
        // previous row's callback and changing the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(itemsSelected.contains(domain));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Guards against listing the same name twice, which would otherwise need two
                // removals to clear.
                if (!itemsSelected.contains(domain))
                    itemsSelected.add(domain);
            } else {
                itemsSelected.remove(domain);
            }
            if (listener != null)
                listener.onSelectionChanged(items, itemsSelected);
        });
    }

    public class DomainViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        CheckBox checkBox;

        DomainViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

}
