/*
 * Lists saved user places by name, with a delete icon on each row that passes the place to the
 * base adapter's listener.
 */
package com.garmeria.map.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;

public class UserPlacesAdapter extends BaseRecyclerAdapter<UserPlace, UserPlacesAdapter.UserPlaceViewHolder> {

    @Override
    public UserPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserPlaceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_user_place, parent, false));
    }

    @Override
    public void onBindViewHolder(UserPlaceViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        UserPlace item = items.get(position);
        // TextUtils.isEmpty covers both null and empty, so either case shows a fixed placeholder
        // label instead of a blank name.
        holder.placeName.setText(TextUtils.isEmpty(item.getPlaceName()) ? "بی نام" : item.getPlaceName());

        // The listener is read at click time, so one set after binding still receives the delete;
        // with none set, the tap does nothing.
        holder.delete.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemDelete(items.get(position));
            }
        });
    }

    public class UserPlaceViewHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {
        TextView placeName;
        ImageView delete;

        UserPlaceViewHolder(View view) {
            super(view);
            placeName = view.findViewById(R.id.name);
            delete = view.findViewById(R.id.delete);
        }
    }
}
