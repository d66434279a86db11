/*
 * Sends a notification through the notifications service. doInBackground serializes the
 * notification with Gson and nests it under "notification". It posts that with the cookie to
 * setting.root.notifications + "SendNotification" and maps the SendNotificationResult object back
 * to a Notification. The cookie, user, permissions and callbacks are held by the base class.
 */
package com.garmeria.esupcommon.tasks;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Sends a message through the notifications service, which stores it and pushes it to the
 * receiver. The result is the stored message, or null on failure.
 */
public class SendNotificationTask extends BaseAsyncTask<Void, Void, Notification> {

    private Notification notification;

    public SendNotificationTask(Cookie cookie, User user, List<Permission> permissions, Notification notification, Callbacks<Notification> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.notification = notification;
    }

    @Override
    protected Notification doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            // Parsing the Gson output back into a JSONObject makes the notification nest as an
            // object instead of as a quoted string.
            json.put("notification", new JSONObject(GsonUtil.createGson().toJson(notification)));
            String url = EsupFactory.getConfigString("setting.root.notifications") + "SendNotification";
            Logger.log(url);
            String response = HttpUtil.post(url, json.toString(), cookie);
            // getJSONObject requires an object under SendNotificationResult. A missing or
            // non-object value throws, so the task returns null.
            return GsonUtil.createGson().fromJson(new JSONObject(response).getJSONObject("SendNotificationResult").toString(), Notification.class);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }
}
