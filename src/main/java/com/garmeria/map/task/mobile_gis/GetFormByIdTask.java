/*
 * Fetches the form of one layer from the mobile GIS service root in the background. The layer id
 * goes out as a JSON number under layerId, and the form is read with a default Gson from the
 * Result object inside GetFormByIdResult. An empty reply and every exception, which is logged,
 * yield null.
 */
package com.garmeria.map.task.mobile_gis;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.contract.mobile_gis.Form;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Posts a layer id to GetFormById and returns the layer's form. It returns null on any failure.
 */
public class GetFormByIdTask extends BaseAsyncTask<Void, Void, Form> {

    private int layerId;

    public GetFormByIdTask(Cookie cookie, User user, List<Permission> permissions, int layerId, Callbacks<Form> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.layerId = layerId;
    }

    @Override
    protected Form doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("layerId", layerId);

            // The method name is appended to the root with no separator added.
            String uri = EsupFactory.getConfigString("setting.root.mobile_gis") + "GetFormById";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"GetFormByIdResult":{"Result":{...}}}
                JSONObject jsonObject = new JSONObject(responseText);
                // Each getJSONObject throws if its key is missing or null, so a reply without a
                // form reaches the catch and returns null.
                jsonObject = jsonObject.getJSONObject("GetFormByIdResult").getJSONObject("Result");
                return new Gson().fromJson(jsonObject.toString(), Form.class);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
