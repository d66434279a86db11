/*
 * Shows each string item as the label of a folder row. A tap on the row container passes that same
 * string to the base Listener's onItemClick.
 */
package com.garmeria.esupcommon.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.esupcommon.R;

public class ArchiveGroupAdapter extends BaseRecyclerAdapter<String, ArchiveGroupAdapter.ArchiveGroupViewHolder> {
    
    @Override
    public ArchiveGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folders_item, parent, false);
        return new ArchiveGroupViewHolder(v);
    }

    /**
     * Replaces the base bind without calling it, so rows get no selection highlight. A listener
     * must be set before a row is tapped.
     */
    @Override
    public void onBindViewHolder(ArchiveGroupViewHolder holder, int position) {

        // The string is captured at bind time, so a tap reports the label the row showed.
        final String item = items.get(position);

        holder.title.setText(item);

        holder.linFolderContainer.setOnClickListener(v -> listener.onItemClick(item));
    }

    public class ArchiveGroupViewHolder extends BaseRecyclerViewHolder {
        public ImageView icon;
        public TextView title;
        public LinearLayout linFolderContainer;

        public ArchiveGroupViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.label);
            linFolderContainer = view.findViewById(R.id.lin_folder_container);
        }
    }
}
