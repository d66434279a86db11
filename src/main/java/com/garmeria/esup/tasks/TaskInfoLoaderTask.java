/*
 * Fetches the details of one task from the server on a background thread while a non-cancelable
 * progress dialog blocks the screen, then passes the parsed result to OnResult on the UI thread.
 * onPreExecute shows the dialog, doInBackground posts the task id as JSON and parses the reply
 * with GsonUtil, and onPostExecute dismisses the dialog before calling OnResult. OnResult is empty
 * here, so callers subclass the task and override it to receive the data.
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
import com.garmeria.esupcommon.contracts.ClsTaskInfo;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class TaskInfoLoaderTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ProgressDialog progressDialog;
    private Cookie cookie;
    private SrvGetNewTaskResult task;
    private ClsTaskInfo clsTaskInfo;

    /**
     * Protected, so the task is created through a subclass, usually an anonymous one that
     * overrides OnResult.
     */
    protected TaskInfoLoaderTask(Context context, Cookie cookie, SrvGetNewTaskResult task) {
        this.context = context;
        this.cookie = cookie;
        this.task = task;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("دریافت اطلاعات ارجاع");
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("PnidTask", task.getNidTask());

            // The root address comes from the in-memory config, so EsupFactory.getConfig must have
            // completed before this task runs; the method name is appended directly, so the root
            // value carries its own trailing separator.
            String url = EsupFactory.getConfigString(Constants.SETTING_ROOT_TASK) + "GetTaskInfo";
            Logger.log(url);
            String response = HttpUtil.post(url, jsonParam.toString(), cookie);
            // Any failure in building, posting or parsing is only logged, which leaves clsTaskInfo
            // null and hands null to OnResult.
            clsTaskInfo = GsonUtil.createGson().fromJson(response, ClsTaskInfo.class);

        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        progressDialog.dismiss();
        // Runs after the dialog is gone, so an override may show its own UI.
        this.OnResult(clsTaskInfo);
    }

    protected void OnResult(ClsTaskInfo clsTaskInfo) {

    }
}
