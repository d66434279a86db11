/*
 * Checks whether sealing has been recorded for a process. doInBackground posts pNidProc to
 * setting.root.sh plus GetSealedOperationList_JustSealed and parses the reply. onPostExecute turns
 * that reply into a single message for the callback: empty for success, and a fixed error text
 * otherwise.
 */
package com.garmeria.esup.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSealedOperationList_JustSealedAsync extends AsyncTask<Void, Void, JSONObject> {
    private String pNidProc;
    private Cookie cookie;
    private ResultCallBack resultCallBack;

    public GetSealedOperationList_JustSealedAsync(String nidProc, Cookie cookie, ResultCallBack resultCallBack) {
        this.pNidProc = nidProc;
        this.cookie = cookie;
        this.resultCallBack = resultCallBack;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {


        String serviceAddr = EsupFactory.getConfigString("setting.root.sh") + "GetSealedOperationList_JustSealed";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pNidProc", pNidProc);

        String result = HttpUtil.post(serviceAddr, jsonObject.toString(), cookie);
        try {
            // An unparsable reply is logged and becomes null, which onPostExecute reports with the
            // same error text as an empty list.
            return new JSONObject(result);

        } catch (JSONException e) {
            Logger.log(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if (result != null) {
                // getJSONArray throws when SealedOperationList is absent; the catch below only
                // logs it, so the callback is never called in that case.
                JSONArray sealedOperationList = result.getJSONArray("SealedOperationList");
                // A non-empty list reports success unless BizErrors is non-empty (a missing
                // ErrorResult or BizErrors counts as none); an empty list means sealing is not done.
                JSONObject errors = result.optJSONObject("ErrorResult");
                JSONArray bizErrors = errors == null ? null : errors.optJSONArray("BizErrors");
                if (sealedOperationList.length() > 0 && (bizErrors == null || bizErrors.length() == 0))
                    resultCallBack.onResult("");
                else
                    resultCallBack.onResult("خطا! ابتدا باید پلمب انجام شود.");

            } else {
                resultCallBack.onResult("خطا! ابتدا باید پلمب انجام شود.");
            }
        } catch (JSONException e) {
            Logger.log(e);
        }
    }


    public interface ResultCallBack {
        void onResult(String message);
    }
}
