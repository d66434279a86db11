/*
 * Fetches the values of an enum for a service code. The context and cookie go to the base class.
 * doInBackground posts the service code to the domain's CI root plus "GetEnum" and maps the
 * GetEnumResult array to Enum objects with the shared Gson setup. getMessage and getErrorMessage
 * supply the loading and error texts for the base class. OnResult is empty here, so a caller
 * overrides it to use the values.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Enum;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Fetches the values of one enum (e.g. EumTaskStatus) from the CI service chosen for the domain
 * (setting.root.ci). OnResult gets null on failure.
 */
public class GetEnumTask extends EsupBaseAsyncTask<Void, Void, Enum[]> {

    private String serviceCode;
    private String domain;

    public GetEnumTask(Context context, Cookie cookie, String serviceCode, String domain) {
        super(context, cookie);
        this.serviceCode = serviceCode;
        this.domain = domain;
    }

    @Override
    protected Enum[] doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("serviceCode", serviceCode);
            // The root URL is the setting.root.ci value looked up together with the domain.
            String url = getSettingWithDomain("setting.root.ci", domain) + "GetEnum";
            Logger.log(url);
            String response = HttpUtil.post(url, json.toString(), cookie);
            // The array is turned back into a string so Gson can parse it. A reply without
            // GetEnumResult throws, and the task returns null.
            return GsonUtil.createGson().fromJson(new JSONObject(response).getJSONArray("GetEnumResult").toString(), Enum[].class);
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
    protected void OnResult(Enum[] enums) {
    }
}
