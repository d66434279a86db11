/*
 * Posts a task id, a bookmark and an optional answer to the task service's GetInteractiveTask
 * endpoint and delivers the parsed InteractiveMessage to a Callback on the main thread. The
 * context is held only through a WeakReference and is read once, in onPreExecute, to build the
 * progress dialog, which is dismissed before the callback runs.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.InteractiveMessage;
import com.garmeria.esupcommon.contracts.QuestionMessage;

import org.apache.http.cookie.Cookie;

import java.lang.ref.WeakReference;

/**
 * Asks the workflow engine for the next interactive step of a task's process at a bookmark, with
 * the answer to the previous question when there is one. The callback gets null on failure.
 */
public class GetInteractiveTask extends AsyncTask<Void, Void, InteractiveMessage> {
    private Cookie cookie;
    private WeakReference<Context> context;
    private String nidTask;
    private String bookmark;
    private QuestionMessage.AnswerList answer;
    private Callback callback;
    private ProgressDialog progressDialog;

    /**
     * Variant for a request with no answer: answer stays null, so the "Panswer" key is left out of
     * the body.
     */
    public GetInteractiveTask(Cookie cookie, Context context, String nidTask, String bookmark, Callback callback) {
        this(cookie, context, nidTask, bookmark, null, callback);
    }

    /**
     * The callback is invoked without a null check in onPostExecute, so it must not be null.
     */
    public GetInteractiveTask(Cookie cookie, Context context, String nidTask, String bookmarkName, QuestionMessage.AnswerList answer, Callback callback) {
        this.cookie = cookie;
        this.context = new WeakReference<>(context);
        this.nidTask = nidTask;
        this.bookmark = bookmarkName;
        this.answer = answer;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context.get());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("دریافت مرحله بعد");
        progressDialog.show();
    }

    @Override
    protected InteractiveMessage doInBackground(Void... voids) {
        try {
            // One Gson instance both serializes the answer and parses the reply.
            Gson gson = GsonUtil.createGson();
            JsonObject jsonParam = new JsonObject();
            jsonParam.addProperty("PnidTask", nidTask);
            jsonParam.addProperty("Pbookmark", bookmark);
            if (answer != null)
                jsonParam.add("Panswer", gson.toJsonTree(answer));

            String url = EsupFactory.getConfigString(Constants.SETTING_ROOT_TASK) + "GetInteractiveTask";
            Logger.log(url);
            String response = HttpUtil.post(url, jsonParam.toString(), cookie);
            return gson.fromJson(response, InteractiveMessage.class);
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(InteractiveMessage message) {
        // The dialog is dismissed only while it is still showing, so one that has already closed
        // is not dismissed again.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        callback.onResult(message);
    }

    /**
     * Receives the parsed reply, or null when building the body, posting or parsing failed.
     */
    public interface Callback {
        void onResult(InteractiveMessage message);
    }
}
