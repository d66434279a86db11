/*
 * Posts a task to the task service's GetBackTasks endpoint in the background and passes the
 * decoded list of earlier steps to OnResult on the main thread. The progress dialog blocks the
 * screen from onPreExecute until onPostExecute dismisses it, which happens before OnResult runs,
 * on success and failure alike.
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
import com.garmeria.esupcommon.contracts.Task;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the earlier steps of a task's process that the task can be sent back to.
 */
public class BackTasksLoaderTask extends AsyncTask<Void, Void, List<Task>> {
    private Cookie cookie;
    private Context context;
    private Task dtoTask;
    private ProgressDialog progressDialog;

    /**
     * Protected: callers subclass it and override OnResult to receive the list.
     */
    protected BackTasksLoaderTask(Context context, Cookie cookie, Task dtoTask) {
        this.cookie = cookie;
        this.context = context;
        this.dtoTask = dtoTask;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("دریافت مراحل");
        progressDialog.show();
    }

    @Override
    protected List<Task> doInBackground(Void... params) {
        try {
            JSONObject jsonRequest = new JSONObject();
            // The task is sent as a nested object under "PdtoTask", e.g. {"PdtoTask":{...task
            // fields...}}.
            jsonRequest.put("PdtoTask", new JSONObject(GsonUtil.createGson().toJson(dtoTask)));

            String url = EsupFactory.getConfigString(Constants.SETTING_ROOT_TASK) + "GetBackTasks";
            Logger.log(url);
            String res = HttpUtil.post(url, jsonRequest.toString(), cookie);
            Task[] tasks = GsonUtil.createGson().fromJson(res, Task[].class);
            // A null parse is passed on as null rather than given to Arrays.asList, which would
            // throw; the returned list is fixed-size and backed by the parsed array.
            return tasks == null ? null : Arrays.asList(tasks);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Task> result) {
        progressDialog.dismiss();
        OnResult(result);
    }

    /**
     * Override point. null means the request failed; an empty list means there is no earlier step.
     */
    protected void OnResult(List<Task> result) {
    }
}
