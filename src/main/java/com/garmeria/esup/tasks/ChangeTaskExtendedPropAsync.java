package com.garmeria.esup.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;

import org.apache.http.cookie.Cookie;

/**
 * Marks the cartable entry made by SendKartabl (its SendKartabl_Value) on the sealing service.
 * Nobody waits for the answer; it is only logged.
 */
public class ChangeTaskExtendedPropAsync extends AsyncTask<Void, Void, Void> {
    private String nid;
    private Cookie cookie;

    public ChangeTaskExtendedPropAsync(String nid, Cookie cookie) {
        this.nid = nid;
        this.cookie = cookie;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String serviceAddr = EsupFactory.getConfigString("setting.root.sh") + "ChangeTaskExtendedProp";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pNid", nid);

        Logger.log(HttpUtil.post(serviceAddr, jsonObject.toString(), cookie));
        return null;
    }
}
