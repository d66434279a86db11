/*
 * Fetches server data for one archive business code on a background thread and returns the raw
 * response. It reads the urban root address from configuration and, when that address is a '#'
 * template, resolves it for the task's district through ApprovalCommon. It then posts a JSON body
 * holding the code. doInBackground returns the response text, or null if any step throws.
 */
package com.garmeria.approvalcertificate.tasks;

import android.content.Context;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.tasks.EsupBaseAsyncTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetNosaziCodeByArchiveBizCode extends EsupBaseAsyncTask<String, String, String> {
    private String bizcode;

    /**
     * District index handed to ApprovalCommon.getDistrictAddress; it is only used when the
     * configured address contains '#'.
     */
    private int dist;

    public GetNosaziCodeByArchiveBizCode(Context context, Cookie cookie, String bizcode, int dist) {
        super(context, cookie);
        this.bizcode = bizcode;

        this.dist = dist;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String address = EsupFactory.getConfigString("setting.root.urban");
            // Addresses without '#' are used unchanged; a null address skips this step, and string
            // concatenation then turns it into the text "null" in the URL.
            if (address != null && address.contains("#"))
                address = ApprovalCommon.getDistrictAddress(address, dist);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("pArchiveBizCode", bizcode);

            // The method name is appended directly, so the configured root must already end with
            // its own path separator.
            return HttpUtil.post(address + "GetNosaziCodeByArchiveBizCode", jsonParam.toString(), cookie);

        } catch (Exception e) {
            // Any JSON or network failure is caught here and surfaces to the base task as a null
            // result.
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
