/*
 * Posts a work item id to the task server's Responder endpoint on a background thread and returns
 * the raw reply. The address comes from "setting.root.task" and is expanded for the district when
 * it holds '#'. The JSON body carries the id plus two keys that are sent empty. The reply text is
 * returned, or null when anything throws.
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

public class GetResponder extends EsupBaseAsyncTask<String, String, String> {
    private String nid;
    /**
     * District index, applied only when the configured address is a '#' template.
     */
    private int dist;

    public GetResponder(Context context, Cookie cookie, String nid, int dist) {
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
            // PBizcode and PRequester are always sent as empty strings; only the work item id
            // varies from call to call.
            jsonParam.put("PBizcode", "");
            jsonParam.put("PRequester", "");

            String url = address + "Responder";
            // The log tag and the endpoint name are both "Responder", so these entries can be told
            // apart from other tasks in the log.
            Log.d("Responder", url);
            return HttpUtil.post(url, jsonParam.toString(), cookie);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes a null result instead of propagating.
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
