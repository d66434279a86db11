/*
 * Sends a work item id to the task server on a background thread and returns the raw reply text,
 * or null on any exception. The root is read from "setting.root.task" and expanded for the
 * district when it contains '#'. The request posts to the same Responder endpoint, with the same
 * body and log tag, that GetResponder uses.
 */
package com.garmeria.approvalcertificate.tasks;

import android.content.Context;
import android.util.Log;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.tasks.EsupBaseAsyncTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetTaskInfo extends EsupBaseAsyncTask<String, String, String> {
    private String nid;
    /**
     * District index, used only to expand a '#' address template.
     */
    private int dist;

    public GetTaskInfo(Context context, Cookie cookie, String nid, int dist) {
        super(context, cookie);
        this.nid = nid;
        this.dist = dist;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String address = EsupFactory.getConfigString("setting.root.task");
            if (address != null && address.contains("#"))
                address = ApprovalCommon.getDistrictAddress(address, dist);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("PnidWorkItem", nid);
            // Only PnidWorkItem carries data; the business code and requester keys always go out
            // empty.
            jsonParam.put("PBizcode", "");
            jsonParam.put("PRequester", "");

            String url = address + "Responder";
            // The debug log uses the "Responder" tag rather than this class's name.
            Log.d("Responder", url);
            return HttpUtil.post(url, jsonParam.toString(), cookie);

        } catch (Exception e) {
            e.printStackTrace();
            // Errors are swallowed and surface as a null result.
            return null;
        }
    }

    @Override
    protected void OnResult(String result) {

    }

    @Override
    protected String getErrorMessage() {
        return "خطا در دریافت اطلاعات";
    }

    @Override
    protected String getMessage() {
        return "دریافت اطلاعات...";
    }
}
