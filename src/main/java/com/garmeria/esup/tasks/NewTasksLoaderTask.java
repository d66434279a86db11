/*
 * Posts the user id, page and where clause to SrvGetNewTask under a task root given by the caller,
 * then unwraps the rows and hands them to a Callback on the main thread. Unlike the other loaders
 * here it shows no progress dialog, so any busy indicator is up to the caller.
 */
package com.garmeria.esup.tasks;

import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Loads one page (0-based) of the user's open tasks from the task service. The where clause is
 * sent as is. The callback gets null when the request or the parsing failed.
 */
public class NewTasksLoaderTask extends AsyncTask<Void, Void, SrvGetNewTaskResult[]> {
    private String taskRoot;
    private Cookie cookie;
    private UUID userGuid;
    private int page;
    private String whereClause;
    private Callback callback;

    public NewTasksLoaderTask(String taskRoot, Cookie cookie, UUID userGuid, int page, String whereClause, Callback callback) {
        this.taskRoot = taskRoot;
        this.cookie = cookie;
        this.userGuid = userGuid;
        this.page = page;
        this.whereClause = whereClause;
        this.callback = callback;
    }

    @Override
    protected SrvGetNewTaskResult[] doInBackground(Void... voids) {
        try {
            JSONObject jsonParam = new JSONObject();
            // A null userGuid throws here; like any other failure it is logged and yields null.
            jsonParam.put("PnidUser", userGuid.toString());
            jsonParam.put("Ppage", page);
            jsonParam.put("PwhereClause", whereClause);

            String url = taskRoot + "SrvGetNewTask";
            Logger.log(url);
            String response = HttpUtil.post(url, jsonParam.toString(), cookie);
            // The reply wraps the rows, e.g. {"SrvGetNewTaskResult":[{...},{...}]}; only that
            // array is serialized again and parsed, giving two rows. A missing key throws
            // JSONException and yields null.
            String rows = new JSONObject(response).getJSONArray("SrvGetNewTaskResult").toString();
            return GsonUtil.createGson().fromJson(rows, SrvGetNewTaskResult[].class);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(SrvGetNewTaskResult[] results) {
        callback.onTasksLoaded(results);
    }

    public interface Callback {
        void onTasksLoaded(SrvGetNewTaskResult[] results);
    }
}
