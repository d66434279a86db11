/*
 * Finds a property's map position and returns it as a GeoPoint at the center of its polygon's
 * bounding box. The code is first reduced with nosaziCode and posted along with the layer ids. The
 * first array element's WKT then goes to getCenterPolygon. An empty first element shows a toast
 * and returns null, and any parsing failure is logged and also returns null.
 */
package com.garmeria.approvalcertificate.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.tasks.EsupBaseAsyncTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GetCodeMapInfo extends EsupBaseAsyncTask<String, String, GeoPoint> {
    private String bizcode;
    private String mojood;
    private int dist;

    public GetCodeMapInfo(Context context, Cookie cookie, String bizcode, String mojood, int dist) {
        super(context, cookie);
        this.bizcode = bizcode;
        this.mojood = mojood;
        this.dist = dist;
    }

    @Override
    protected GeoPoint doInBackground(String... strings) {
        try {
            GeoPoint center = null;
            String url = EsupFactory.getConfigString("setting.root.sc");
            // The resolved base must end with a separator, because the method name is appended
            // directly. A null match turns url into "nullGetCodeMapInfo".
            if (url != null && url.contains("#")) {
                url = ApprovalCommon.getDistrictAddress(url, dist);
            }
            url += "GetCodeMapInfo";

            JSONObject jo = new JSONObject();
            // nosaziCode gives an empty string unless the code has seven parts, so an empty pCode
            // is sent in that case.
            jo.put("pCode", ApprovalCommon.nosaziCode(bizcode));
            jo.put("pLayerIDs", mojood);

            String result = HttpUtil.post(url, jo.toString(), cookie);
            try {
                // A body that is not a JSON array, or an empty array, throws here; that is caught,
                // and null is returned.
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                if (jsonObject == null || jsonObject.length() <= 0) {
                    // The toast is posted to the main looper because this runs on a worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "این ملک دارای موقعیت نمی باشد", Toast.LENGTH_LONG).show());
                }else{
                    // The polygon is parsed once for each coordinate; GeoPoint takes latitude
                    // first.
                    double lat = ApprovalCommon.getCenterPolygon(jsonObject.getString("WKT")).get("centerLat");
                    double lng = ApprovalCommon.getCenterPolygon(jsonObject.getString("WKT")).get("centerLng");
                    center = new GeoPoint(lat, lng);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return center;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void OnResult(GeoPoint result) {

    }

    @Override
    protected String getErrorMessage() {
        return "خطای دریافت مختصات ملک";
    }

    @Override
    protected String getMessage() {
        return "در حال یافتن مختصات ملک...";
    }


}
