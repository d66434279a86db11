/*
 * Resolves the archive business code for a given code and domain while a progress dialog is shown,
 * and reports it through Callback. For the "BuildingPolice" domain the input code is returned
 * as-is. Otherwise it is posted with the archive group to the GetArchiveBizCode endpoint and read
 * from the reply. onPostExecute dismisses the dialog and always calls the callback once.
 */
package com.garmeria.archive.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.HttpUtil;

import java.lang.ref.WeakReference;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetArchiveBizCodeTask extends AsyncTask<Void, Void, String> {

    private String bizCode;
    private String domain;
    private String getArchiveBizcode;
    private String CI_ArchiveGroup;
    private String profileId;
    /**
     * A weak reference, so the task does not keep the caller's context alive.
     */
    private WeakReference<Context> contextWeak;
    private Cookie cookie;
    private ProgressDialog progressDialog;
    private Callback callback;

    public GetArchiveBizCodeTask(String bizCode, String domain, String getArchiveBizcode, String CI_ArchiveGroup,
                                 String profileId, Context context, Cookie cookie, Callback callback) {
        this.bizCode = bizCode;
        this.domain = domain;
        this.getArchiveBizcode = getArchiveBizcode;
        this.CI_ArchiveGroup = CI_ArchiveGroup;
        this.profileId = profileId;
        contextWeak = new WeakReference<>(context);
        this.cookie=cookie;
        this.callback=callback;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown as indeterminate and cancelable, but the next line overrides that,
        // so it stays until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(contextWeak.get(),
                domain + " " + bizCode,
                "دریافت کد آرشیو",
                true,
                true);
        progressDialog.setCancelable(false);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // This branch makes no network call and returns the input code unchanged.
            if (domain.equals("BuildingPolice")) {
                return bizCode;
            } else {
                JSONObject body = new JSONObject();

                body.put("pNosaziCode", bizCode);
                body.put("pCI_ArchiveGroup", CI_ArchiveGroup);

                String result = HttpUtil.post(getArchiveBizcode + "GetArchiveBizCode", body.toString(), cookie);

                JSONObject resultJson = new JSONObject(result);
                return resultJson.getString("ArchiveBizCode");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String bizCode) {
        progressDialog.dismiss();

        // Null and empty results both reach the callback as null, so callers check for null only.
        if (bizCode!=null && !TextUtils.isEmpty(bizCode)){
            callback.result(bizCode);
        }else{
            callback.result(null);
        }
    }

    public interface Callback{
        void result(String bizCode);
    }
}
