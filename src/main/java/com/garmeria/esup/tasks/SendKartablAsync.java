/*
 * Sends a task to the kartabl service. It builds a request from ClsTaskInfo with the district,
 * process id, first assigned user and workflow state, posts it to setting.root.sh, and turns the
 * JSON reply into one ResultCallBack.onResult call carrying either an error message or
 * SendKartabl_Value. resultCallBack is called without a null check.
 */
package com.garmeria.esup.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.ClsTaskInfo;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendKartablAsync extends AsyncTask<Void, Void, JSONObject> {
    private ResultCallBack resultCallBack;
    private ClsTaskInfo taskInfo;
    private Cookie cookie;

    public SendKartablAsync(ClsTaskInfo taskInfo, Cookie cookie, ResultCallBack resultCallBack) {
        this.taskInfo = taskInfo;
        this.cookie = cookie;
        this.resultCallBack = resultCallBack;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // The district is the first dash-separated part of the biz code read as an integer; for
        // 12-3-45 it is 12. A non-numeric part throws NumberFormatException, which nothing here
        // catches.
        int district = Integer.parseInt(taskInfo.getWorkflowInstance().getBizCode().split("-")[0]);

        // 1-district
        JsonObject jSonPrmReq = new JsonObject();
        // 2-for user
        JsonObject jSonpUser = new JsonObject();
        //3-for workflowData
        JsonObject jSonpWorkflowData = new JsonObject();

        jSonPrmReq.addProperty("pDistrict", district);
        jSonPrmReq.addProperty("pNidProc", taskInfo.getDtoTask().getNidProc().toString());

        // With no assignments, pUser is sent as an empty object.
        if (taskInfo.getTaskAssignment().size() > 0) {
            jSonpUser.addProperty("UserGuid", taskInfo.getTaskAssignment().get(0).getNidUser().toString());
        }

        jSonPrmReq.add("pUser", jSonpUser);

        jSonpWorkflowData.addProperty("StateName", taskInfo.getStatesInfo().getWorkflowStateName());
        jSonpWorkflowData.addProperty("WorkflowGuid", taskInfo.getStatesInfo().getNidWorkflowDeff());

        jSonPrmReq.add("pDtoWorkflowData", jSonpWorkflowData);

        String url = EsupFactory.getConfigString("setting.root.sh") + "SendKartabl";

        String resultResponse = HttpUtil.post(url, jSonPrmReq.toString(), cookie);

        try {
            // A response that is not JSON returns null, which onPostExecute reports as an error.
            return new JSONObject(resultResponse);
        } catch (JSONException e) {
            Logger.log(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result is reported as an error.
        if (result == null) {
            resultCallBack.onResult("خطا در ارسال به کارتابل", null);
            return;
        }
        try {
            // FormulaErrorCode 1 means success and SendKartabl_Value holds the result

            String sendKartabl_FormulaErrorCode = result.getString("FormulaErrorCode");

            // Read before the code is checked; error responses may leave it out, which gives null.
            String sendKartabSuccessResult = result.optString("SendKartabl_Value", null);

            // Example: code 1 gives onResult with an empty message and the value, while code 0
            // with one BizErrors entry gives that entry's ErrorTitel and null.
            if (Integer.parseInt(sendKartabl_FormulaErrorCode) == 1) {

                resultCallBack.onResult("", sendKartabSuccessResult);

            } else {

                // A missing ErrorResult or BizErrors throws JSONException, which is only logged,
                // so no callback is made.
                JSONArray bizErrorsJsonArray = result.getJSONObject("ErrorResult").getJSONArray("BizErrors");

                String errorMessage;

                if (bizErrorsJsonArray != null && bizErrorsJsonArray.length() > 0) {
                    errorMessage = bizErrorsJsonArray.getJSONObject(0).getString("ErrorTitel");
                    resultCallBack.onResult(errorMessage,null);
                }else {
                    // An empty BizErrors array is treated as success and passes whatever
                    // SendKartabl_Value held, possibly null.
                    resultCallBack.onResult("", sendKartabSuccessResult);
                }
            }

        } catch (JSONException e) {
            Logger.log(e);
        }
    }

    /**
     * errorMessage is empty on success, and resultUrl is null whenever an error message is given.
     */
    public interface ResultCallBack {
        void onResult(String errorMessage,String resultUrl);
    }


}
