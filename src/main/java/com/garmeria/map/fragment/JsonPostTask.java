package com.garmeria.map.fragment;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;

import java.lang.reflect.Type;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts a JSON body with the session cookie and reads the reply into the given type. The reply may
 * be bare JSON or wrapped as {"<Method>Result": ...}. The result is null on any failure.
 */
public class JsonPostTask<T> extends BaseAsyncTask<Void, Void, T> {
    private final String url;
    private final String body;
    private final Type type;

    public JsonPostTask(Cookie cookie, String url, JsonElement body, Type type, Callbacks<T> callbacks) {
        super(cookie, null, null, callbacks);
        this.url = url;
        this.body = body.toString();
        this.type = type;
    }

    @Override
    protected T doInBackground(Void... voids) {
        try {
            Logger.log(url);
            String response = HttpUtil.post(url, body, cookie);
            if (!TextUtils.isEmpty(response)) {
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject && ((JSONObject) json).length() == 1) {
                    String key = ((JSONObject) json).keys().next();
                    if (key.endsWith("Result") && key.length() > "Result".length()) {
                        json = ((JSONObject) json).get(key);
                    }
                }
                return GsonUtil.createGson().fromJson(json.toString(), type);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
