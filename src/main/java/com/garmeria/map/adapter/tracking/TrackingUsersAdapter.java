/*
 * Lists users by full name, each with a check box, keeping the chosen ones in the inherited
 * itemsSelected list. Each tick or untick updates that list, adding a user at most once, and then
 * passes the full user list and the selection to the listener if one is set.
 */
package com.garmeria.map.adapter.tracking;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.R;

public class TrackingUsersAdapter extends TrackingBaseAdapter<User, TrackingUsersAdapter.UserViewHolder> {

    @Override
    @NonNull
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_map_tracking_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        final User item = items.get(position);
        holder.name.setText(item.getFullName2());
        // Cleared before setChecked so that restoring a recycled row's box does not run the
        // previous user's callback and alter the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(itemsSelected.contains(item));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!itemsSelected.contains(item))
                    itemsSelected.add(item);
            } else {
                // Removes the first entry equal to this user; nothing happens if the user was not
                // selected.
                itemsSelected.remove(item);
            }
            if (listener != null)
                listener.onSelectionChanged(items, itemsSelected);

        });
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        CheckBox checkBox;

        UserViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

}
