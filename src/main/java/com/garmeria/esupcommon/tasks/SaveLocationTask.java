/*
 * Posts one tracking point. doInBackground serializes the location with the shared Gson setup,
 * nests it under "location" and posts it with the cookie to setting.root.tracking +
 * "SaveLocation". Nothing is returned to the caller. The reply text and any exception only go to
 * the log.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Uploads one tracking point to the tracking service. The reply is only logged.
 */
public class SaveLocationTask extends AsyncTask<Void, Void, Void> {

    private Cookie cookie;
    private TrackingLocation location;

    public SaveLocationTask(Cookie cookie, TrackingLocation location) {
        this.cookie = cookie;
        this.location = location;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            // The Gson output is parsed back into a JSONObject, so the location nests as an object
            // rather than as a quoted string.
            json.put("location", new JSONObject(GsonUtil.createGson().toJson(location)));
            String url = EsupFactory.getConfigString("setting.root.tracking") + "SaveLocation";
            Logger.log(url);
            Logger.log(HttpUtil.post(url, json.toString(), cookie));
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
