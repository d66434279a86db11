/*
 * Posts a send-back request for a process to the task service and passes the parsed reply to
 * OnResult, behind a progress dialog that cannot be cancelled. The ClsSendToBack1 input is
 * serialized with Gson, wrapped under PObj, and the reply is parsed back into the same type.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsSendToBack1;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Task for sending back a process
 */
public class SendBackTask extends AsyncTask<Void, Void, ClsSendToBack1> {
    private Cookie cookie;
    private Context context;
    private ClsSendToBack1 sendToBack;
    private ProgressDialog progressDialog;

    protected SendBackTask(Context context, Cookie cookie, ClsSendToBack1 sendToBack) {
        this.cookie = cookie;
        this.context = context;
        this.sendToBack = sendToBack;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("بازگشت به مرحله");
        progressDialog.show();
    }

    @Override
    protected ClsSendToBack1 doInBackground(Void... params) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("PObj", new JSONObject(GsonUtil.createGson().toJson(sendToBack)));

            String url = EsupFactory.getConfigString("setting.root.task") + "SendToBack";
            Logger.log(url);
            String res = HttpUtil.post(url, jsonRequest.toString(), cookie);
            // A null reply gives a null result, and a reply that cannot be parsed throws, is
            // logged and also ends in null.
            return GsonUtil.createGson().fromJson(res, ClsSendToBack1.class);
        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(ClsSendToBack1 result) {
        progressDialog.dismiss();
        OnResult(result);
    }

    /**
     * Override to handle the reply on the UI thread; the argument may be null.
     */
    protected void OnResult(ClsSendToBack1 sendToBackResult) {
    }
}
