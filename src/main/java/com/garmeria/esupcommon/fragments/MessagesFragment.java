/*
 * Adds a send form above the inherited message list when the user has the messaging permission.
 * The receiver field searches users through UserSearchAdapter and stores the user picked from it.
 * The send button checks the text and the receiver, builds a Notification from the logged-in user,
 * and runs SendNotificationTask, reloading the list on success.
 */
package com.garmeria.esupcommon.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.adapters.UserSearchAdapter;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.tasks.SendNotificationTask;

/**
 * Messages screen: the message list and, with the messaging permission, a form to send a message
 * to a user found by name (or, with the public-send permission, to everyone).
 */
public class MessagesFragment extends MessagesBaseFragment {

    private User receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_MESSAGING)) {
            // Inflated with root only for its layout parameters, then inserted at index 0 so the
            // form sits above the list in the base layout's root, which is used here as a
            // LinearLayout.
            View form = inflater.inflate(R.layout.view_message_send, (ViewGroup) root, false);
            ((LinearLayout) root).addView(form, 0);

            AutoCompleteTextView receiverText = form.findViewById(R.id.receiver);
            CheckBox sendAll = form.findViewById(R.id.send_all);
            EditText title = form.findViewById(R.id.message_title);
            EditText text = form.findViewById(R.id.message_text);

            UserSearchAdapter adapter = new UserSearchAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, cookie);
            receiverText.setAdapter(adapter);
            // receiver changes only when a dropdown entry is picked; typing alone leaves the
            // earlier pick in place.
            receiverText.setOnItemClickListener((parent, view, position, id) -> receiver = adapter.getItem(position));

            // Without the public-send permission the checkbox is hidden and stays unchecked, so
            // every message needs a picked receiver. Checking the box disables the receiver field.
            sendAll.setVisibility(ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_MESSAGING_PUBLIC_SEND) ? View.VISIBLE : View.GONE);
            sendAll.setOnCheckedChangeListener((buttonView, isChecked) -> receiverText.setEnabled(!isChecked));

            form.findViewById(R.id.send).setOnClickListener(v -> {
                if (TextUtils.isEmpty(text.getText().toString().trim())) {
                    ToastEx.show(getContext(), "متن پیام را وارد نمایید");
                    return;
                }
                // The picked user counts only while the field still shows exactly that user's full
                // name, so editing the text after picking means picking again. Whitespace-only
                // message text has already been rejected above by the trim.
                if (!sendAll.isChecked() && (receiver == null || !receiver.getFullName().equals(receiverText.getText().toString()))) {
                    ToastEx.show(getContext(), "گیرنده را انتخاب نمایید");
                    return;
                }

                Notification notification = new Notification();
                notification.setSenderGUID(user.getGUID());
                notification.setSenderName(user.getFullName2());
                notification.setReceiverGUID(sendAll.isChecked() ? null : receiver.getGUID());
                notification.setTitle(title.getText().toString());
                notification.setText(text.getText().toString());

                // The button stays disabled while the task runs, so one tap sends one message. It
                // is re-enabled before the context check, even if the fragment has detached.
                v.setEnabled(false);
                new SendNotificationTask(cookie, user, permissions, notification, (result, error) -> {
                    v.setEnabled(true);
                    if (getContext() == null) return;
                    if (result != null) {
                        ToastEx.show(getContext(), "پیام ارسال شد");
                        // Title and text are cleared but the picked receiver is kept, so the next
                        // message goes to the same user.
                        title.setText("");
                        text.setText("");
                        load();
                    } else {
                        ToastEx.show(getContext(), "خطا در ارسال پیام");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }

        return root;
    }
}
