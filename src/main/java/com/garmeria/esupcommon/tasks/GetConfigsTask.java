/*
 * Fetches the list of configs for this app version. doInBackground posts the version to rootConfig
 * + "GetConfigs" and keeps the raw reply in response. onPostExecute runs the base class's post
 * step first, then passes that reply to onResult. onResult is empty here, so a subclass overrides
 * it to use the list.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;

import org.json.JSONObject;

/**
 * Fetches the list of configs offered for this app version. onResult gets the raw reply,
 * {"GetConfigsResult":"{\"label\":\"configId\",...}"}, or "" on failure.
 */
public class GetConfigsTask extends ConfigBaseAsyncTask {

    private String response;

    public GetConfigsTask(Context context, boolean checkOnly) {
        super(context, checkOnly);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress("دریافت لیست تنظیمات");
        try {
            JSONObject json = new JSONObject();
            json.put("appVersion", getAppVersion());
            String url = rootConfig + "GetConfigs";
            Logger.log(url);
            response = HttpUtil.post(url, json.toString());
        } catch (Exception e) {
            Logger.log(e);
            // A failure leaves "" rather than null, so onResult can tell a failure by an empty
            // string.
            response = "";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Called after super, so the base class finishes its own post step before the subclass
        // sees the reply.
        onResult(response);
    }

    protected void onResult(String response) {
    }
}
