/*
 * Resolves the archive code for a business code. onPreExecute shows an indeterminate,
 * non-cancelable progress dialog whose title is the domain and business code. doInBackground posts
 * the codes and profile id with the session cookie to serviceUrl + "GetArchiveBizCode" and reads
 * ArchiveBizCode from the JSON reply. onPostExecute closes the dialog and hands the code to the
 * callback. The dialog field is set in onPreExecute and read in onPostExecute, so the task must be
 * started through execute for both steps to run.
 */
package com.garmeria.esupcommon.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Resolves the archive code of a business code behind a progress dialog. The callback gets the
 * code, or null when it is missing or the call failed.
 */
public class GetArchiveBizCodeTask extends AsyncTask<Void, Void, String> {

    private String domain;
    private String bizCode;
    private String serviceUrl;
    private String profileId;
    private Cookie cookie;
    private Context context;
    private Callback callback;
    private ProgressDialog progressDialog;

    public GetArchiveBizCodeTask(String domain, String bizCode, String serviceUrl, String profileId, Cookie cookie, Context context, Callback callback) {
        this.domain = domain;
        this.bizCode = bizCode;
        this.serviceUrl = serviceUrl;
        this.profileId = profileId;
        this.cookie = cookie;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, domain + " " + bizCode, "دریافت کد آرشیو", true, false);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            // The business code is sent under the key pNosaziCode.
            json.put("pNosaziCode", bizCode);
            json.put("pDomain", domain);
            json.put("pProfileId", profileId);
            String url = serviceUrl + "GetArchiveBizCode";
            Logger.log(url);
            // getString throws when the reply has no ArchiveBizCode, so such a reply lands in the
            // catch below and yields null.
            return new JSONObject(HttpUtil.post(url, json.toString(), cookie)).getString("ArchiveBizCode");
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String archiveBizCode) {
        progressDialog.dismiss();
        // Both an empty string and null reach the callback as null, so callers need to test only
        // for null.
        callback.result(TextUtils.isEmpty(archiveBizCode) ? null : archiveBizCode);
    }

    public interface Callback {
        void result(String archiveBizCode);
    }
}
