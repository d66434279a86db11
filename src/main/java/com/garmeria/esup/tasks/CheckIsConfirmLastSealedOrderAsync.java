/*
 * Asks the service whether the last sealing order of a process was confirmed by posting pNidProc
 * to the setting.root.sh address plus CheckIsConfirmLastSealedOrder. doInBackground keeps the
 * reply, parsed as ClsTaskInfo, in a field and returns ErrorResult.BizErrors. onPostExecute gives
 * the callback an error message with no task info when that array is non-empty. Otherwise it
 * passes an empty message with the stored ClsTaskInfo.
 */
package com.garmeria.esup.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsTaskInfo;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckIsConfirmLastSealedOrderAsync extends AsyncTask<Void, Void, JSONArray> {
    private ClsTaskInfo clsTaskInfo;
    private String pNidProc;
    private Cookie cookie;
    private ResultCallBack resultCallBack;

    public CheckIsConfirmLastSealedOrderAsync(String nidProc, Cookie cookie, ResultCallBack resultCallBack) {
        this.pNidProc = nidProc;
        this.cookie = cookie;
        this.resultCallBack = resultCallBack;
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        String serviceAddr = EsupFactory.getConfigString("setting.root.sh") + "CheckIsConfirmLastSealedOrder";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pNidProc", pNidProc);

        String result = HttpUtil.post(serviceAddr, jsonObject.toString(), cookie);

        // Kept in a field because onPostExecute receives only the error array and still has to
        // pass this on.
        clsTaskInfo = GsonUtil.createGson().fromJson(result, ClsTaskInfo.class);

        JSONArray bizErrors = null;
        try {
            bizErrors = new JSONObject(result).getJSONObject("ErrorResult").getJSONArray("BizErrors");
        } catch (JSONException e) {
            Logger.log(e);
            // A reply lacking ErrorResult or BizErrors returns null, which onPostExecute treats
            // the same as no errors.
            return null;
        }

        return bizErrors;
    }

    @Override
    protected void onPostExecute(JSONArray bizErrors) {
        if (bizErrors != null && bizErrors.length() > 0) {
            resultCallBack.onResult("خطا! آخرین دستور پلمب تایید نشده است", null);
        } else {
            resultCallBack.onResult("", clsTaskInfo);
        }
    }

    public interface ResultCallBack {
        void onResult(String message, ClsTaskInfo clsTaskInfo);
    }
}
