/*
 * Looks up a map feature on the map service by a seven-part code or by a point, and hands back the
 * first match's code, center and WKT. A modal progress dialog shows from onPreExecute until
 * onPostExecute. The fields code, latlng and wkt start as the inputs and are overwritten by the
 * first result, so OnResult gets the inputs unchanged when nothing is found or the request fails.
 * Subclasses override OnResult, which runs on the UI thread.
 */
package com.garmeria.esup.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Async task for fetching layer information to show on map
 */
public class MapFindTask extends AsyncTask<Void, Void, Void> {
    protected Cookie cookie;
    private Context context;
    private ProgressDialog progressDialog;

    private String code;
    /**
     * Latitude at index 0 and longitude at index 1, both for the request and for the result.
     */
    private double[] latlng = null;
    private String wkt = null;

    protected MapFindTask(Context context, Cookie cookie) {
        this.context = context;
        this.cookie = cookie;
    }

    protected MapFindTask(Context context, Cookie cookie, String code) {
        this(context, cookie);
        this.code = code;
    }

    protected MapFindTask(Context context, Cookie cookie, double[] latlng) {
        this(context, cookie);
        this.latlng = latlng;
    }

    /**
     * A point lookup with no cookie; HttpUtil.post then receives null.
     */
    protected MapFindTask(Context context, double[] latlng) {
        this(context,null,latlng);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("دریافت اطلاعات نقشه");
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String where = "";
            if (!TextUtils.isEmpty(code)) {

                // The code must have exactly seven dash-separated parts, or no request is made.
                // Example: 12-3-45-6-7-8-9 becomes the parent code 12-3-45-6-0-0-0.
                String[] codes = code.split("-");
                if (codes.length != 7) {
                    return null;
                }

                String parentCode = codes[0] + "-" + codes[1] + "-" + codes[2] + "-" + codes[3] + "-0-0-0";
                // quotes are doubled so the code stays a single literal
                where += "and Code ='" + parentCode.replace("'", "''") + "'";
            }

            where += " and LayerId in("
                    + EsupFactory.getConfigString("setting.layers.mojood")
                    + ")";

            // The layer filter from setting.layers.mojood is always appended, after the optional
            // code filter.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // The point is sent as POINT (longitude latitude); without a point, PWKt is an empty
            // array.
            if (latlng != null) {
                jsonArray.put("POINT ("
                        + latlng[1]
                        + " " + latlng[0] + ")");

            }

            jsonObject.put("PWKt", jsonArray);
            // Asks for items 1 to 10 with a zero buffer, though only the first item is read.
            jsonObject.put("PBuffer", 0);
            jsonObject.put("PWhere", where);
            jsonObject.put("Pfrom", 1);
            jsonObject.put("Pto", 10);
            String url = EsupFactory.getConfigString("setting.root.map") + "MapFind";
            Logger.log(url);
            String jsonString = HttpUtil.post(url, jsonObject.toString(), cookie);

            if (!TextUtils.isEmpty(jsonString)) {

                JSONArray geoArray = null;
                // The reply may be an object wrapping MapFindResult or a bare array, and both are
                // accepted.
                Object response = new JSONTokener(jsonString).nextValue();
                if (response instanceof JSONObject) {
                    geoArray = ((JSONObject) response).getJSONArray("MapFindResult");
                } else if (response instanceof JSONArray) {
                    geoArray = (JSONArray) response;
                }

                if (geoArray != null && geoArray.length() > 0) {
                    // A missing center gives NaN and a missing code an empty string. A missing WKT
                    // throws after latlng and code have already been replaced, and is logged.
                    latlng = new double[]{geoArray.getJSONObject(0).optDouble("CenterY"), geoArray.getJSONObject(0).optDouble("CenterX")};
                    code = geoArray.getJSONObject(0).optString("Code");
                    wkt = geoArray.getJSONObject(0).getString("WKT");
                }
            }

        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        OnResult(code, latlng, wkt);
    }

    /**
     * Empty hook; receives the inputs or the first match.
     */
    protected void OnResult(String code, double[] latlng, String wkt) {
    }
}
