/*
 * Sends one feature to the map service's SaveFeature in the background and parses the feature the
 * service sends back. The feature given to the constructor is kept until doInBackground serialises
 * it; an empty reply or any exception, which is logged, gives null.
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
import com.garmeria.map.contract.ClsFeature;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Saves a feature with its attribute values through SaveFeature and returns the saved feature,
 * which carries ErrorResult when the service refused it. The result is null on failure.
 */
public class SaveFeatureTask extends BaseAsyncTask<Void, Void, ClsFeature> {

    private ClsFeature feature;

    public SaveFeatureTask(Cookie cookie, User user, List<Permission> permissions, ClsFeature feature, Callbacks<ClsFeature> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.feature = feature;
    }

    @Override
    protected ClsFeature doInBackground(Void... voids) {
        try {
            // One Gson instance both writes the request and reads the reply, so the feature's
            // fields are named and formatted the same way in both directions.
            Gson gson = GsonUtil.createGson();
            JSONObject json = new JSONObject();
            // Wrapping the Gson text in a JSONObject nests the feature under PFeature as an object
            // rather than as a quoted string.
            json.put("PFeature", new JSONObject(gson.toJson(feature)));

            String uri = EsupFactory.getConfigString("setting.root.map") + "SaveFeature";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"SaveFeatureResult":{...}}
                JSONObject jsonObject = new JSONObject(responseText);
                // getJSONObject throws when SaveFeatureResult is missing or is not an object; the
                // catch below turns that into a null result.
                return gson.fromJson(jsonObject.getJSONObject("SaveFeatureResult").toString(), ClsFeature.class);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
