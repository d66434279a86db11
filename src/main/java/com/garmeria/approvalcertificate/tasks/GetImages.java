/*
 * Fetches image data as a raw string with the auth cookie. strings[0] is the base address or a
 * district table, and strings[1] is the variable path segment after the code.
 */
package com.garmeria.approvalcertificate.tasks;

import android.content.Context;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.tasks.EsupBaseAsyncTask;

import java.util.Locale;

import org.apache.http.cookie.Cookie;

public class GetImages extends EsupBaseAsyncTask<String, String, String> {
    private String code;
    private int dist;

    public GetImages(Context context, Cookie cookie, String code, int dist) {
        super(context, cookie);
        this.code = code;
        this.dist = dist;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String address = strings[0];
            if (address != null && address.contains("#")) {
                address = ApprovalCommon.getDistrictAddress(address, dist);
            }
            // The address gets no separator added, so it must end in "/". For base "B/", code 12
            // and segment x, the URL is "B/getimages/12/x/0/0". Any exception returns null.
            String url = String.format(Locale.US, "%sgetimages/%s/%s/0/0", address, code, strings[1]);
            return HttpUtil.getData(url, 20, cookie);
        }catch (Exception ex){
            ex.printStackTrace();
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
