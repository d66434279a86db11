/*
 * Posts a user GUID to the security service's GetUser endpoint in the background and passes the
 * parsed User to a Callback on the main thread. A non-cancelable progress dialog, built from the
 * weakly held context, covers the screen from onPreExecute until onPostExecute dismisses it just
 * before the callback.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;

import org.apache.http.cookie.Cookie;

import java.lang.ref.WeakReference;

/**
 * Loads one user, with picture, by GUID from the security service. The callback gets null on
 * failure.
 */
public class GetUserTask extends AsyncTask<Void, Void, User> {
    private Cookie cookie;
    private WeakReference<Context> context;
    private String userId;
    private Callback callback;
    private ProgressDialog progressDialog;

    /**
     * The callback is called without a null check in onPostExecute, so it must be supplied.
     */
    public GetUserTask(Cookie cookie, Context context, String userId, Callback callback) {
        this.cookie = cookie;
        this.context = new WeakReference<>(context);
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context.get());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("دریافت اطلاعات کاربر");
        progressDialog.show();
    }

    @Override
    protected User doInBackground(Void... voids) {
        try {
            JsonObject jsonParam = new JsonObject();
            // The body is a single key, e.g. {"pUserGuid":"<guid text>"}; the id is sent as given,
            // with no check of its format.
            jsonParam.addProperty("pUserGuid", userId);

            String url = EsupFactory.getConfigString(Constants.SETTING_ROOT_SECURITY) + "GetUser";
            Logger.log(url);
            String response = HttpUtil.post(url, jsonParam.toString(), cookie);
            return GsonUtil.createGson().fromJson(response, User.class);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(User user) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        callback.onResult(user);
    }

    public interface Callback {
        void onResult(User user);
    }
}
