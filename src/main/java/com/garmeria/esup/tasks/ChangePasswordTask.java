/*
 * Sends a password change for one user in the background. The constructor encrypts the old and new
 * passwords with the token's sequenceId and builds the JSON request, including the whole token as
 * a signature. doInBackground posts that request with the cookie to secRoot plus ChangePassword.
 * onPostExecute then turns the reply's BizErrors array into the boolean given to the callback.
 */
package com.garmeria.esup.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<String, Void, String> {

    private JsonObject jsonContent;
    private String secRoot;
    private Cookie cookie;
    private ChangePassCallback callback;


    public ChangePasswordTask(String userGuid, String oldPass, String newPass,
                              JSONObject vaTokenObject,
                              String secRoot, Cookie cookie,
                              ChangePassCallback callback) {

        this.secRoot = secRoot;
        this.cookie = cookie;
        this.callback = callback;


        String sequenceId = null;

        // If the token has no sequenceId, the exception is printed and sequenceId stays null for
        // both encrypt calls.
        try {
            sequenceId = vaTokenObject.getString("sequenceId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String encryptedOldPass = CryptoUtil.encrypt(oldPass, "<HASH_KEY>", sequenceId);
        String encryptedNewPass = CryptoUtil.encrypt(newPass, "<HASH_KEY>", sequenceId);

        JsonObject content = new JsonObject();
        content.addProperty("pUserGuid", userGuid);
        content.addProperty("pOldPassword", encryptedOldPass);
        content.addProperty("pNewPassword", encryptedNewPass);
        // The token is re-parsed from its org.json text into a Gson tree so it nests as an object
        // rather than as a quoted string.
        content.add("signature", new JsonParser().parse(vaTokenObject.toString()));


        jsonContent = content;
    }


    @Override
    protected String doInBackground(String... strings) {
        if (jsonContent != null) {
            try {
                String serviceAddr = secRoot + "ChangePassword";
                // Any exception from the post is printed and null is returned, which onPostExecute
                // treats as no reply.
                return HttpUtil.post(serviceAddr, jsonContent.toString(), cookie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null or empty reply calls no callback at all.
        if (!TextUtils.isEmpty(result)) {

            JsonElement bizErrors = new JsonParser().parse(result).getAsJsonObject().get("BizErrors");
            // Only a present, empty BizErrors array reports success; a non-empty or missing one
            // reports failure.
            if (bizErrors != null && bizErrors.getAsJsonArray().size() > 0) {
                if (callback != null)
                    callback.onPassChanged(false);
            } else if (bizErrors != null && bizErrors.getAsJsonArray().size() == 0) {
                if (callback != null)
                    callback.onPassChanged(true);
            } else {
                if (callback != null)
                    callback.onPassChanged(false);
            }
        }

    }

    public interface ChangePassCallback {
        void onPassChanged(boolean isSuccessfull);
    }


}
