/*
 * Posts the GUID of the task's user as PNidUser to GetMapProfile under the map service root, using
 * the session cookie, and turns the GetMapProfileResult object of the reply into a MapUserProfile
 * with the app's Gson settings. An empty reply, an absent or null result and any logged exception
 * all end in null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.contract.MapUserProfile;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Loads the user's saved map view from GetMapProfile. The result is null when the user has no
 * profile or the call fails.
 */
public class GetMapProfileTask extends BaseAsyncTask<Void, Void, MapUserProfile> {

    public GetMapProfileTask(Cookie cookie, User user, List<Permission> permissions, Callbacks<MapUserProfile> callbacks) {
        super(cookie, user, permissions, callbacks);
    }

    @Override
    protected MapUserProfile doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("PNidUser", user.getGUID().toString());

            // The method name is appended straight to the configured root, so the root has to end
            // where a method name can follow.
            String uri = EsupFactory.getConfigString("setting.root.map") + "GetMapProfile";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"GetMapProfileResult":{...}}, or null there when there is no
                // profile.
                JSONObject jsonObject = new JSONObject(responseText);
                // isNull is true both for a missing key and for a JSON null, so either case falls
                // through to the null return.
                if (!jsonObject.isNull("GetMapProfileResult")) {
                    return GsonUtil.createGson().fromJson(jsonObject.getJSONObject("GetMapProfileResult").toString(), MapUserProfile.class);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
