package com.garmeria.esupcommon.tasks;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one usage event with its data to the config server's log. Fire and forget: the reply is
 * ignored and nothing is shown.
 */
public class EsupLogTask extends ConfigBaseAsyncTask {

    private String eventName;
    private Map<String, String> data;

    public EsupLogTask(String eventName, Map<String, String> data) {
        super(null, true);
        this.eventName = eventName;
        this.data = data;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("eventName", eventName);
            json.put("data", new JSONObject(data));
            String url = rootConfig + "Log";
            Logger.log(url);
            HttpUtil.post(url, json.toString());
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
