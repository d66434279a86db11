/*
 * Creates a follow-up workflow task on the server while a non-cancelable progress dialog is shown.
 * makeJsonParams builds a PtaskToUser request from the interactive message and the existing task,
 * and doInBackground posts it to setting.root.task plus CreateTask and parses the reply.
 * onPostExecute dismisses the dialog and passes one JsonObject to the callback. That object holds
 * NidTaskForClose and WorkflowStateName on success, or the first business error otherwise.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.AssingTaskModel;
import com.garmeria.esupcommon.contracts.InteractiveMessage;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateTask extends AsyncTask<Void, Void, JSONObject> {
    private OnResultCallback onResultCallback;
    /**
     * Held weakly so the running request does not keep the Context from being collected.
     */
    private WeakReference<Context> context;
    private Cookie cookie;
    private ProgressDialog progressDialog;
    private InteractiveMessage interactiveMessage;
    private String assingTo;
    private SrvGetNewTaskResult task;

    public CreateTask(Cookie cookie, Context context, SrvGetNewTaskResult task, String assingTo, InteractiveMessage interactiveMessage, OnResultCallback onResultCallback) {
        this.cookie = cookie;
        this.context = new WeakReference<>(context);
        this.assingTo = assingTo;
        this.interactiveMessage = interactiveMessage;
        this.task = task;
        this.onResultCallback = onResultCallback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context.get());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("در حال ارسال اطلاعات ");
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        JsonObject params = makeJsonParams();


        String serviceAddr = EsupFactory.getConfigString("setting.root.task") + "CreateTask";
        String result = HttpUtil.post(serviceAddr, params.toString(), cookie);


        try {
            // An unparsable reply is logged and gives null; onPostExecute then throws on the null
            // result, logs that too, and calls no callback.
            return new JSONObject(result);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        JSONArray bizErrors = null;
        try {

            bizErrors = result.getJSONObject("ErrorResult").getJSONArray("BizErrors");
            // An empty BizErrors array means success, and the reply must then carry
            // NidTaskForClose and WorkflowStateName; a missing one throws JSONException, which is
            // logged, and no callback runs.
            if (bizErrors == null || bizErrors.length() <= 0) {
                JsonObject obj = new JsonObject();
                obj.addProperty("NidTaskForClose", result.getString("NidTaskForClose"));
                obj.addProperty("WorkflowStateName", result.getString("WorkflowStateName"));
                onResultCallback.onResult(obj);
            } else {
                // Only the first business error is passed on, converted from org.json to a Gson
                // object.
                JsonObject object = new JsonParser().parse(bizErrors.get(0).toString()).getAsJsonObject();
                onResultCallback.onResult(object);
            }
        } catch (Exception e) {
            Logger.log(e);
        }

    }

    /**
     * Builds {PtaskToUser: {NidTaskForClose, WorkflowStateName, Task: {...}}}; the close id,
     * bookmark, process id and title come from interactiveMessage, while creator and task area
     * come from the existing task.
     */
    private JsonObject makeJsonParams() {

        JsonObject jsonContent = new JsonObject();

        JsonObject taskToUser = new JsonObject();

        JsonObject taskJson = new JsonObject();


        taskToUser.addProperty("NidTaskForClose", interactiveMessage.getNidtask());
        taskToUser.addProperty("WorkflowStateName", interactiveMessage.getResult().getBookMark());


        List<AssingTaskModel.SelectUserGroup> userGroups = interactiveMessage.getMessage().getAssingTaskModel().getSelectUserGroup();
        // With selectable groups, both assignee fields are set only from a group whose id equals
        // assingTo, and neither is sent if none matches. Without groups, the existing task's
        // assignee is copied, and AssingTo is left out when it is null.
        if (userGroups.size() > 0) {
            for (AssingTaskModel.SelectUserGroup userGroup : userGroups) {
                if (userGroup.getId().equals(assingTo)) {
                    taskJson.addProperty("AssingTo", assingTo);
                    taskJson.addProperty("AssingToUserName", userGroup.getTitle());
                }
            }
        } else {
            if (task.getAssingTo() != null) {
                taskJson.addProperty("AssingTo", task.getAssingTo().toString());
            }
            taskJson.addProperty("AssingToUserName", task.getAssingToUserName());
        }
        // Progress, assignment type, status, sort order and priority are all sent as zero.
        taskJson.addProperty("CompleatPercent", 0);
        taskJson.addProperty("CreatedBy", task.getCreatedBy().toString());
        taskJson.addProperty("CreatedByName", task.getCreatedByName());
        taskJson.addProperty("EumAssingType", 0);
        taskJson.addProperty("EumTaskStatus", 0);
        taskJson.addProperty("NidProc", interactiveMessage.getResult().getNidProc());
        taskJson.addProperty("NidSort", 0);
        taskJson.addProperty("NidTask", "00000000-0000-0000-0000-000000000000");
        taskJson.addProperty("Priority", 0);
        // ProcBookmark repeats the bookmark already sent as the outer WorkflowStateName.
        taskJson.addProperty("ProcBookmark", interactiveMessage.getResult().getBookMark());
        taskJson.addProperty("TaskArea", task.getTaskArea());
        taskJson.addProperty("TaskTitel", interactiveMessage.getMessage().getAssingTaskModel().getTaskTitel());

        taskToUser.add("Task", taskJson);

        jsonContent.add("PtaskToUser", taskToUser);

        return jsonContent;
    }

    public interface OnResultCallback {
        void onResult(JsonObject bizErrors);
    }
}
