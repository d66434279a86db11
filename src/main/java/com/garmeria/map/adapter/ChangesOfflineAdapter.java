/*
 * Lists offline submissions that are stored as JSON strings, and lets the user resend or delete
 * each one. Each bind parses the string with Gson into a map. It then reads the nested object
 * under PROP_OFFLINE_DATA for a description, a success flag and a UTC timestamp, and shows the
 * time through Utils.getPersianDateTime. Delete goes to the base listener; send reaches only a
 * listener that also implements ChangesOfflineListener.
 */
package com.garmeria.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.map.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ChangesOfflineAdapter extends BaseRecyclerAdapter<String, ChangesOfflineAdapter.ChangeOfflineViewHolder> {
    /**
     * Key of the nested object, inside each stored JSON string, that holds the reply fields read
     * during binding.
     */
    public static final String PROP_OFFLINE_DATA = "offline_data";

    @Override
    public ChangeOfflineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChangeOfflineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_change_offline, parent, false));
    }

    @Override
    public void onBindViewHolder(ChangeOfflineViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        String item = items.get(position);
        // The JSON is parsed again on every bind; Gson returns nested objects as maps, which the
        // cast below relies on.
        Map<String, Object> data = new Gson().fromJson(item, new TypeToken<Map<String, Object>>() {}.getType());
        holder.index.setText(String.valueOf(position + 1));
        Map<String, Object> serverMessage = (Map<String, Object>) data.get(PROP_OFFLINE_DATA);
        // String.valueOf turns a missing description into the text "null"; only a missing reply
        // object gives an empty name.
        String name = serverMessage != null ? String.valueOf(serverMessage.get("description")) : "";
        // Gson reads a JSON true as a Boolean whose text parses back to true; a missing flag
        // becomes "null" and so false.
        boolean success = serverMessage != null && Boolean.parseBoolean(String.valueOf(serverMessage.get("success")));
        String status = "ارسال " + (success ? "موفق" : "ناموفق");
        holder.name.setText(name);
        holder.status.setText(status);
        // Without a reply, an empty string is parsed. That throws, so it is logged here and the
        // time view is cleared.
        try {
            // The pattern needs milliseconds and a literal Z. The zone is set to UTC because the Z
            // is matched as text, not read as an offset.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            holder.time.setText(Utils.getPersianDateTime(simpleDateFormat.parse(serverMessage != null ? String.valueOf(serverMessage.get("timestamp")) : "")));
        } catch (Exception e) {
            Logger.log(e);
            holder.time.setText("");
        }

        holder.delete.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemDelete(items.get(position));
            }
        });
        holder.send.setOnClickListener(view -> {
            // A listener that implements only the base Listener gets nothing when send is tapped.
            if (listener instanceof ChangesOfflineListener) {
                ((ChangesOfflineListener) listener).onItemSend(items.get(position));
            }
        });
    }

    /**
     * Adds a send callback on top of the base listener, for the send icon on each row.
     */
    public interface ChangesOfflineListener extends BaseRecyclerAdapter.Listener<String> {
        void onItemSend(String item);
    }

    public class ChangeOfflineViewHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {
        TextView index;
        TextView name;
        TextView status;
        TextView time;
        ImageView send;
        ImageView delete;

        ChangeOfflineViewHolder(View view) {
            super(view);
            index = view.findViewById(R.id.index);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
            time = view.findViewById(R.id.time);
            send = view.findViewById(R.id.send);
            delete = view.findViewById(R.id.delete);
        }
    }
}
