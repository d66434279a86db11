/*
 * Loads one page of notifications for the user. The base class holds the cookie, user, permissions
 * and callbacks. doInBackground posts the user's GUID with the page index and page size to the
 * setting.root.notifications root plus "GetNotifications". It then maps the GetNotificationsResult
 * array to Notification objects. Any exception is logged and gives null.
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
 * Loads one page (0-based) of the messages sent to the user or to everyone, newest first.
 */
public class GetNotificationsTask extends BaseAsyncTask<Void, Void, Notification[]> {

    private int page;
    private int pageSize;

    public GetNotificationsTask(Cookie cookie, User user, List<Permission> permissions, int page, int pageSize, Callbacks<Notification[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    protected Notification[] doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            // The GUID is sent in its string form.
            json.put("userGUID", user.getGUID().toString());
            json.put("pageIndex", page);
            json.put("pageSize", pageSize);
            String url = EsupFactory.getConfigString("setting.root.notifications") + "GetNotifications";
            Logger.log(url);
            String response = HttpUtil.post(url, json.toString(), cookie);
            // A reply without the GetNotificationsResult array throws here, and the task returns
            // null.
            return GsonUtil.createGson().fromJson(new JSONObject(response).getJSONArray("GetNotificationsResult").toString(), Notification[].class);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }
}
