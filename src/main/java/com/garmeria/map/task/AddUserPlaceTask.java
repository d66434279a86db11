/*
 * Runs one AddUserPlace call in the background. The place is turned into JSON with the shared Gson
 * setup, wrapped as PUserPlace and posted with the session cookie, and the array in the reply is
 * read back into UserPlace objects. Any failure on the way, from building the body to parsing the
 * reply, is logged and gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.contract.UserPlace;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Saves a user place through AddUserPlace and returns the places the service sent back (the saved
 * place first). The result is null on failure.
 */
public class AddUserPlaceTask extends BaseAsyncTask<Void, Void, UserPlace[]> {

    private UserPlace userPlace;

    public AddUserPlaceTask(Cookie cookie, User user, List<Permission> permissions, UserPlace userPlace, Callbacks<UserPlace[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.userPlace = userPlace;
    }

    @Override
    protected UserPlace[] doInBackground(Void... voids) {
        try {
            Gson gson = GsonUtil.createGson();
            JSONObject json = new JSONObject();
            // The Gson output is parsed into a JSONObject so that it nests as an object under
            // PUserPlace, not as a quoted string.
            json.put("PUserPlace", new JSONObject(gson.toJson(userPlace)));

            String uri = EsupFactory.getConfigString("setting.root.map") + "AddUserPlace";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            // An empty or null reply falls through to null without being parsed.
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"AddUserPlaceResult":[...]}
                JSONObject jsonObject = new JSONObject(responseText);
                // A reply without the AddUserPlaceResult array throws here and is caught below.
                return gson.fromJson(jsonObject.getJSONArray("AddUserPlaceResult").toString(), UserPlace[].class);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
