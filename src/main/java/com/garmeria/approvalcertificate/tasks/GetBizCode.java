/*
 * Fetches the business code for a work item and district with a GET request. It returns the
 * "GetBizCodeByNidWorkItemResult" string, or null when there is no response or the JSON lacks that
 * field. OnResult does nothing with it.
 */
package com.garmeria.approvalcertificate.tasks;

import android.content.Context;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.tasks.EsupBaseAsyncTask;

import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBizCode extends EsupBaseAsyncTask<String, String, String> {
    private String code;
    private int dist;

    public GetBizCode(Context context, Cookie cookie, String code, int dist) {
        super(context, cookie);
        this.code = code;
        this.dist = dist;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String getBizCode = "GetBizCode";
            // The setting is either a plain base address or a district table that
            // getDistrictAddress can read. If no district matches, address becomes null and is
            // formatted into the URL as "null".
            String address = EsupFactory.getConfigString("setting.root.bizcodcom");
            if (address != null && address.contains("#")) {
                address = ApprovalCommon.getDistrictAddress(address, dist);
            }
            // For base B, code 12 and district 3, the URL is
            // "B/GetBizCode?UrbanNidKartabl=12&District=3".
            getBizCode = "%s/"+getBizCode+"?"+"UrbanNidKartabl=%s&District=%s";
            String url = String.format(Locale.US, getBizCode, address, code, dist);
            String jsonResult = HttpUtil.getData(url);
            if(jsonResult!=null){
                JSONObject jsonObject = new JSONObject(jsonResult);
                return jsonObject.getString("GetBizCodeByNidWorkItemResult");
            }else{
                return null;
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing field yields null; other exceptions are not caught here.
            e.printStackTrace();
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
