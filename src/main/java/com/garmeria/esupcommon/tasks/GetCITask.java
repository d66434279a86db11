/*
 * Fetches the CI items for a service code. The context and cookie go to the base class.
 * doInBackground posts the service code to the domain's CI root plus "GetCI" and maps the
 * GetCIResult array to CI objects with the shared Gson setup. getMessage and getErrorMessage
 * supply the loading and error texts for the base class. OnResult is empty here, so a caller
 * overrides it to use the array.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.CI;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Fetches the items of one CI table (e.g. CI_City) from the CI service chosen for the domain
 * (setting.root.ci). OnResult gets null on failure.
 */
public class GetCITask extends EsupBaseAsyncTask<Void, Void, CI[]> {

    private String serviceCode;
    private String domain;

    public GetCITask(Context context, Cookie cookie, String serviceCode, String domain) {
        super(context, cookie);
        this.serviceCode = serviceCode;
        this.domain = domain;
    }

    @Override
    protected CI[] doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("serviceCode", serviceCode);
            // The root URL is the setting.root.ci value looked up together with the domain.
            String url = getSettingWithDomain("setting.root.ci", domain) + "GetCI";
            Logger.log(url);
            String response = HttpUtil.post(url, json.toString(), cookie);
            // The array is turned back into a string so Gson can parse it. A reply without
            // GetCIResult throws, and the task returns null.
            return GsonUtil.createGson().fromJson(new JSONObject(response).getJSONArray("GetCIResult").toString(), CI[].class);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    @Override
    protected String getMessage() {
        return "دریافت اطلاعات...";
    }

    @Override
    protected String getErrorMessage() {
        return "خطا در دریافت اطلاعات";
    }

    @Override
    protected void OnResult(CI[] ci) {
    }
}
