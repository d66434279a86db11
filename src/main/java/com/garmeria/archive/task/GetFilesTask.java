/*
 * Fetches the list of archive documents for a business code while a progress dialog is shown, and
 * hands it to Callback as parallel lists. doInBackground posts the user's id, the user's group
 * ids, the code and the domain to GetDataFileByBizCode, then extracts the GetFile array.
 * onPostExecute turns each array item into a title, a file id and an ImageDetails, or reports
 * all-null lists on failure. The callback is called exactly once per run.
 */
package com.garmeria.archive.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garmeria.archive.ImageDetails;
import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFilesTask extends AsyncTask<Void, Void, JSONArray> {

    private Cookie cookie;
    private WeakReference<Context> contextWeak;
    private User user;
    private String domain;
    private String archiveBizCode;
    private ProgressDialog progressDialog;
    private Callback callback;

    public GetFilesTask(String domain, Context context, Cookie cookie, User user,
                        String archiveBizCode, Callback callback) {
        this.cookie = cookie;
        this.user = user;
        this.domain = domain;
        contextWeak = new WeakReference<>(context);
        this.archiveBizCode = archiveBizCode;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // As in the other tasks, the dialog is made non-cancelable right after being shown and
        // lasts until onPostExecute.
        progressDialog = ProgressDialog.show(contextWeak.get(),
                domain + " " + archiveBizCode,
                "در حال دریافت لیست اسناد",
                true,
                true);
        progressDialog.setCancelable(false);
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        try {
            JSONObject jsonBody = new JSONObject();
            JSONObject pSearchDataFile = new JSONObject();

            // AllGuids lists every id whose access should count, built by getAllGuids.
            pSearchDataFile.put("AllGuids", getAllGuids());
            pSearchDataFile.put("BizCode", archiveBizCode);
            pSearchDataFile.put("DomainName", domain);
            pSearchDataFile.put("UserID", user.getGUID().toString());
            pSearchDataFile.put("UserName", user.getUserName());
            jsonBody.put("pSearchDataFile", pSearchDataFile);
            // The endpoint is the configured archive root, adjusted by checkDomain for this
            // domain, followed by "GetDataFileByBizCode".
            String response = HttpUtil.post(
                    AppUtil.checkDomain(EsupFactory.getConfigString("setting.root.new.archive"), domain)
                            + "GetDataFileByBizCode", jsonBody.toString(), cookie);

            JSONObject result = new JSONObject(response);

            // Expects the shape {"GetDataFileByBizCodeResult":{"Result":{"GetFile":[...]}}}. A
            // missing level throws JSONException, and the method then returns null.
            return result.getJSONObject("GetDataFileByBizCodeResult")
                    .getJSONObject("Result").getJSONArray("GetFile");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray array) {
        progressDialog.dismiss();

        try {
            if (array!=null) {
                Log.v("onPostExecute", array.toString());


                // nidFiles and imageDetails are filled in the same order, so index j of each
                // refers to the same document.
                ArrayList<String> nidFiles = new ArrayList<>();
                ArrayList<ImageDetails> imageDetails = new ArrayList<>();
                List<String> titles = new ArrayList<>();

                for (int j = 0; j < array.length(); j++) {
                    String nidFile = array.getJSONObject(j).getString("NidFile");
                    String fileTitle = array.getJSONObject(j).getString("Title");
                    nidFiles.add(nidFile);
                    titles.add(fileTitle);

                    ImageDetails details = new ImageDetails();
                    details.setNidFile(nidFile);
                    details.setTitle(fileTitle);
                    imageDetails.add(details);
                }
                // titles gets one extra trailing entry, making it one longer than the others;
                // e.g. 3 files give 4 titles.
                titles.add("همه اسناد");
                callback.result(titles, imageDetails, nidFiles);
            }else{
                // All-null lists signal failure or a malformed item. An empty file array still
                // yields lists, with titles holding only the trailing entry.
                callback.result(null,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.result(null,null,null);
        }
    }


    /**
     * Puts the id of each of the user's groups first, in list order, then the user's own id last.
     * For example, two groups give three entries.
     */
    private JSONArray getAllGuids() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < user.getGroups().size(); i++) {
            jsonArray.put(user.getGroups().get(i).getGUID().toString());
        }
        jsonArray.put(user.getGUID().toString());
        return jsonArray;
    }

    public interface Callback{
        void result(List<String> titles,ArrayList<ImageDetails> imageDetails,ArrayList<String> nidFiles);
    }
}
