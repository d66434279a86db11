/*
 * Fetches the extra field headers of one layer in the background. The id of the node's layer is
 * posted as PLayerId with the session cookie, and the array under GetLayerExtendFieldHeaderResult
 * is read into LayerExtendFieldHeader objects with the shared Gson setup. Any exception, such as
 * one from a node without a layer or from a reply without that array, is logged and gives null.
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
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Loads the attribute field headers of the node's layer from GetLayerExtendFieldHeader. The result
 * is null on failure.
 */
public class GetLayerExtendFieldHeaderTask extends BaseAsyncTask<Void, Void, LayerExtendFieldHeader[]> {

    private MapLayerNode node;

    public GetLayerExtendFieldHeaderTask(Cookie cookie, User user, List<Permission> permissions, MapLayerNode node, Callbacks<LayerExtendFieldHeader[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.node = node;
    }

    @Override
    protected LayerExtendFieldHeader[] doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("PLayerId", node.getLayer().getID());

            String uri = EsupFactory.getConfigString("setting.root.map") + "GetLayerExtendFieldHeader";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            // An empty or null reply gives null without being parsed.
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"GetLayerExtendFieldHeaderResult":[...]}
                JSONObject jsonObject = new JSONObject(responseText);
                // The array is turned back into text so that Gson can map it onto the header type.
                return GsonUtil.createGson().fromJson(jsonObject.getJSONArray("GetLayerExtendFieldHeaderResult").toString(), LayerExtendFieldHeader[].class);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
