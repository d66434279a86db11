/*
 * Asks the task server for information about one process, identified by its id, on a background
 * thread. The root comes from the "setting.root.task" configuration entry and is resolved per
 * district when it contains '#'. The id is posted as JSON to the GetProcessInfo endpoint. The
 * response text is returned, or null on any exception.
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

public class GetProcessInfo extends EsupBaseAsyncTask<String, String, String> {
    private String nidProc;
    /**
     * District index used only to expand a '#' address template.
     */
    private int dist;

    public GetProcessInfo(Context context, Cookie cookie, String nidProc, int dist) {
        super(context, cookie);
        this.nidProc = nidProc;
        this.dist = dist;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String address = EsupFactory.getConfigString("setting.root.task");
            if (address != null && address.contains("#"))
                address = ApprovalCommon.getDistrictAddress(address, dist);

            JSONObject jsonParam = new JSONObject();
            // The server reads the process id from the "PNidProc" key, so the key's exact spelling
            // matters.
            jsonParam.put("PNidProc", nidProc);

            String url = address + "GetProcessInfo";
            // The resolved URL is logged at debug level before posting, which shows the district
            // address that was actually chosen.
            Log.d("GetProcessInfo", url);
            return HttpUtil.post(url, jsonParam.toString(), cookie);

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are swallowed and reported as a null result.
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
