/*
 * Splits the workflow's dash-separated business code and sends its first seven parts, with the
 * workflow definition id, to an address built from setting.root.sa and the first part. The
 * InBlackList array of the reply is mapped to BlackList objects. A non-cancelable progress dialog
 * is shown in onPreExecute. onPostExecute dismisses it before calling OnResult, so OnResult runs
 * on the UI thread after the dialog has closed.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.BlackList;
import com.garmeria.esupcommon.contracts.WorkflowInstance;

import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether the workflow's nosazi code is in a block list and passes the matching entries to
 * OnResult. The result is null when there is no workflow, no seven-part code, or an unreadable
 * reply.
 */
public class GetBlackListTask extends AsyncTask<Void, Void, List<BlackList>> {
    private ProgressDialog progressDialog;
    /**
     * Held strongly for the whole task, since onPreExecute builds the dialog from it.
     */
    private Context context;
    private Cookie cookie;
    private WorkflowInstance workflowInstance;

    public GetBlackListTask(Cookie cookie, Context context, WorkflowInstance workflowInstance) {
        this.cookie = cookie;
        this.context = context;
        this.workflowInstance = workflowInstance;

    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("در حال بررسی");
        progressDialog.show();
    }

    @Override
    protected List<BlackList> doInBackground(Void... voids) {
        if (workflowInstance != null) {
            // splitBizCode gives null for a null or empty code.
            String[] biz = splitBizCode(workflowInstance.getBizCode());

            // makeJsonRequest reads indexes 0 to 6, so an empty code or one with fewer than seven
            // parts is rejected here.
            if (biz == null || biz.length < 7)
                return null;
            JsonObject params = makeJsonRequest(biz, workflowInstance.getNidWorkflowDeff().toString());

            // The first part goes with the base address to AppUtil.checkDomain, whose result
            // prefixes the service method name.
            String serviceAddr = AppUtil.checkDomain(EsupFactory.getConfigString("setting.root.sa"), biz[0]) + "GetInBlockList_InAllControl_NosaziCode";
            String result = HttpUtil.post(serviceAddr, params.toString(), cookie);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);

                JSONArray inBlackList = jsonObject.getJSONArray("InBlackList");
                return Arrays.asList(GsonUtil.createGson().fromJson(inBlackList.toString(), BlackList[].class));
            } catch (JSONException e) {
                Logger.log(e);
                return null;
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(List<BlackList> blackListList) {
        // The dialog always exists here because onPreExecute created it before the background
        // work.
        progressDialog.dismiss();
        OnResult(blackListList);
    }

    // Overridden by callers to receive the result.
    protected void OnResult(List<BlackList> blackListList) {

    }

    private JsonObject makeJsonRequest(String[] nosaziParts, String nidWorkflowDeff) {
        JsonObject jsonObject = new JsonObject();
        JsonObject body = new JsonObject();

        // For example, code 12-3-45-6-7-8-9 gives District 12, Region 3, Block 45, House 6,
        // Building 7, Apartment 8 and Shop 9; parts past the seventh are not sent.
        body.addProperty("Apartment", nosaziParts[5]);
        body.addProperty("Block", nosaziParts[2]);
        body.addProperty("Building", nosaziParts[4]);
        body.addProperty("District", nosaziParts[0]);
        body.addProperty("House", nosaziParts[3]);
        body.addProperty("Region", nosaziParts[1]);
        body.addProperty("Shop", nosaziParts[6]);

        jsonObject.add("pNosaziCode", body);
        jsonObject.addProperty("pNidWorkflowDeff", nidWorkflowDeff);

        return jsonObject;
    }


    private String[] splitBizCode(String bizCode) {

        if (!TextUtils.isEmpty(bizCode)) {
            // String.split drops trailing empty strings, so a code ending in dashes can yield
            // fewer than seven parts and be rejected by the caller.
            return bizCode.split("-");
        }
        return null;
    }


}
