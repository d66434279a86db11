/*
 * Posts one task assignment to the task service's AssignTask endpoint off the main thread and
 * hands the parsed reply to OnResult on the main thread. A non-cancelable progress dialog is shown
 * in onPreExecute and dismissed in onPostExecute before OnResult runs, so the user cannot act
 * while the request is in flight.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsTaskAssignment;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Refers a task to one of its listed assignees.
 */
public class AssignTask extends AsyncTask<Void, Void, ClsTaskAssignment> {
    private Cookie cookie;
    private Context context;
    private ClsTaskAssignment assignment;
    private ProgressDialog progressDialog;

    /**
     * Protected, so callers create it as a subclass that overrides OnResult; the base OnResult
     * does nothing.
     */
    protected AssignTask(Context context, Cookie cookie, ClsTaskAssignment assignment) {
        this.cookie = cookie;
        this.context = context;
        this.assignment = assignment;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("ارجاع به گیرنده");
        progressDialog.show();
    }

    @Override
    protected ClsTaskAssignment doInBackground(Void... params) {
        try {
            JSONObject jsonRequest = new JSONObject();
            // The Gson output is parsed again into a JSONObject so the assignment is nested as an
            // object under "PObj", not sent as an escaped string.
            jsonRequest.put("PObj", new JSONObject(GsonUtil.createGson().toJson(assignment)));

            String url = EsupFactory.getConfigString(Constants.SETTING_ROOT_TASK) + "AssignTask";
            Logger.log(url);
            String res = HttpUtil.post(url, jsonRequest.toString(), cookie);
            return GsonUtil.createGson().fromJson(res, ClsTaskAssignment.class);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ClsTaskAssignment result) {
        progressDialog.dismiss();
        OnResult(result);
    }

    /**
     * Override point. It receives null when the request or the parsing failed.
     */
    protected void OnResult(ClsTaskAssignment assignmentResult) {
    }
}
