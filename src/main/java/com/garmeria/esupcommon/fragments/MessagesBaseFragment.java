/*
 * Pages the user's messages through GetNotificationsTask. The refresh button, the first view
 * creation and any matching push broadcast all call load, which starts again from page 0. The push
 * receiver is registered in onResume only when a user is set and is removed in onPause, so pushes
 * reload the list only while the screen is resumed. Static helpers build the topic names from the
 * configured root, subscribe PushService to them, and post system notifications on one channel.
 */
package com.garmeria.esupcommon.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.adapters.MessagesAdapter;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.services.PushService;
import com.garmeria.esupcommon.tasks.GetNotificationsTask;

import org.apache.http.cookie.Cookie;

/**
 * The user's messages, paged, reloaded by the refresh button and whenever a message arrives on
 * the messaging topics. Also the messaging topics and notifications used by the main screen:
 * public messages are pushed on getTopicMessagesGlobal(), a user's own messages below
 * getTopicMessagesPrivate(user) (as "<private topic>/<message GUID>", payload = Notification JSON).
 */
public class MessagesBaseFragment extends BaseRecyclerFragment<Notification, MessagesAdapter.MessageViewHolder> {

    private static final String CHANNEL_ID = "messages";
    private static final int NOTIFICATION_ID_NEW_MESSAGE = 1;

    /**
     * Reloads on a message_arrived event whose topic is the global topic or starts with this
     * user's private topic, such as the private topic followed by a message GUID. Other events,
     * such as connection, are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String topic = intent.getStringExtra("topic");
            if ("message_arrived".equals(intent.getStringExtra("event")) && topic != null
                    && (topic.equals(getTopicMessagesGlobal()) || topic.startsWith(getTopicMessagesPrivate(user))))
                load();
        }
    };

    public static String getTopicMessagesGlobal() {
        return EsupFactory.getConfigString("setting.push.topic.root", "") + "messages/global";
    }

    public static String getTopicMessagesPrivate(User user) {
        return EsupFactory.getConfigString("setting.push.topic.root", "") + "messages/" + user.getGUID();
    }

    public static void subscribeMessagingTopics(Context context, Cookie cookie, User user) {
        // The trailing /# filter takes the private topic itself and every message topic beneath
        // it.
        PushService.subscribe(context, getTopicMessagesGlobal(), getTopicMessagesPrivate(user) + "/#");
    }

    /**
     * A notification that a new message has arrived; a later one replaces it.
     */
    public static void createNotification(Context context, PendingIntent pendingIntent) {
        notify(context, NOTIFICATION_ID_NEW_MESSAGE, "پیام جدید", "پیام جدیدی دریافت شد", pendingIntent);
    }

    /**
     * A notification showing the message itself.
     */
    public static void createNotification(Context context, Notification notification, PendingIntent pendingIntent) {
        // The title falls back to the sender name when it is empty. The id is the GUID's hash, so
        // each message gets its own notification. Without a GUID the id is one above the generic
        // new-message id, so it does not replace that one.
        if (notification == null) return;
        String title = !TextUtils.isEmpty(notification.getTitle()) ? notification.getTitle() : notification.getSenderName();
        int id = notification.getGUID() != null ? notification.getGUID().hashCode() : NOTIFICATION_ID_NEW_MESSAGE + 1;
        notify(context, id, title, notification.getText(), pendingIntent);
    }

    private static void notify(Context context, int id, String title, String text, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Notification channels exist only from API 26; on those versions the channel is created
        // here before each post.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "پیام ها", NotificationManager.IMPORTANCE_DEFAULT));

        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView has already inflated root and attached the adapter, so the refresh
        // button can be wired here.
        root.findViewById(R.id.refresh).setOnClickListener(v -> load());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs only once the view exists, because loadNextPage shows the progress
        // view found in root.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // No receiver is registered without a user, because both the broadcast action and the
        // private topic need the user's GUID.
        if (user != null)
            getContext().registerReceiver(pushReceiver, new IntentFilter(PushService.getBroadcastAction(getContext(), user)));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered, as when user is null, throws;
            // the exception is only logged.
            getContext().unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected BaseRecyclerAdapter<Notification, MessagesAdapter.MessageViewHolder> getAdapter() {
        return new MessagesAdapter();
    }

    @Override
    protected void loadNextPage() {
        super.loadNextPage();
        final int pageSize = BaseRecyclerAdapter.pageSize;
        // Take a page size of 20. If page 0 returns 20 rows, total is 21, so scrolling to the end
        // loads page 1. If page 2 returns 7 rows, total is 47, equal to the rows shown, so no more
        // pages are requested. page still holds the requested page inside this callback, because
        // onPageLoaded increments it only after this sum.
        new GetNotificationsTask(cookie, user, permissions, page, pageSize, (result, error) -> {
            // A fragment detached before the task finished has no context, and its views are then
            // left untouched.
            if (getContext() == null) return;
            // A full page means there may be more, so the total is set one beyond what is shown.
            onPageLoaded(result, result == null ? -1 : page * pageSize + result.length + (result.length == pageSize ? 1 : 0));
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
