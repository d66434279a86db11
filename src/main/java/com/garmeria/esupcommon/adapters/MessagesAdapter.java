/*
 * Binds each Notification in the inherited items list to a message row, inflating one row layout
 * per holder and filling its four text views.
 */
package com.garmeria.esupcommon.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.notifications.Notification;

/**
 * Message rows: title, sender, Persian date and text.
 */
public class MessagesAdapter extends BaseRecyclerAdapter<Notification, MessagesAdapter.MessageViewHolder> {

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Notification item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.sender.setText(item.getSenderName());
        // A null creation date sets empty text, so a recycled row never keeps an earlier item's
        // date.
        holder.date.setText(item.getCreationDate() != null ? Utils.getPersianDateTime(item.getCreationDate()) : "");
        holder.text.setText(item.getText());
    }

    /**
     * Looks up the four text views once per row, so binding only sets text.
     */
    public class MessageViewHolder extends BaseRecyclerViewHolder {
        TextView title, sender, date, text;

        MessageViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            sender = view.findViewById(R.id.sender);
            date = view.findViewById(R.id.date);
            text = view.findViewById(R.id.text);
        }
    }
}
