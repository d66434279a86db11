/*
 * Lists the documents of an archive code behind a non-cancelable progress dialog. doInBackground
 * GETs archiveService + "<archiveBizCode>/<domain>/0/0" with the cookie and maps the JSON array to
 * Imagedetail objects. onPostExecute closes the dialog and builds one image URL per file from
 * setting.root.archive.image and the file's id. The two lists passed to the callback share the
 * same order, so URL i belongs to file i.
 */
package com.garmeria.esupcommon.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Imagedetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Lists the files of an archive code (GET archiveService + "<archiveBizCode>/<domain>/0/0") and
 * builds one image URL per file from setting.root.archive.image. The callback gets (null, null)
 * on failure.
 */
public class GetFilesTask extends AsyncTask<Void, Void, Imagedetail[]> {

    private String archiveBizCode;
    private String archiveService;
    private String domain;
    private Cookie cookie;
    private Context context;
    private Callback callback;
    private ProgressDialog progressDialog;

    public GetFilesTask(String archiveBizCode, String archiveService, String domain, String profileId, Cookie cookie, Context context, Callback callback) {
        this.archiveBizCode = archiveBizCode;
        this.archiveService = archiveService;
        this.domain = domain;
        this.cookie = cookie;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, domain + " " + archiveBizCode, "در حال دریافت لیست اسناد", true, false);
    }

    @Override
    protected Imagedetail[] doInBackground(Void... voids) {
        try {
            // For example, archiveService ".../files/", code "123" and domain "5" give
            // ".../files/123/5/0/0".
            String url = archiveService + archiveBizCode + "/" + domain + "/0/0";
            Logger.log(url);
            // Any network or parse exception is logged and turns into a null result.
            return GsonUtil.createGson().fromJson(HttpUtil.getData(url, 20, cookie), Imagedetail[].class);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Imagedetail[] files) {
        progressDialog.dismiss();
        // On failure both lists are null.
        if (files == null) {
            callback.result(null, null);
            return;
        }
        String provider = EsupFactory.getConfigString("setting.root.archive.image");
        List<String> urls = new ArrayList<>();
        // The URL is the image root followed directly by the file id. For example, root
        // ".../image/" and id 42 give ".../image/42".
        for (Imagedetail file : files)
            urls.add(provider + file.getNidFile());
        // The files are copied into a new ArrayList, so the callback gets a growable list rather
        // than the fixed-size view that Arrays.asList returns.
        callback.result(new ArrayList<>(Arrays.asList(files)), urls);
    }

    public interface Callback {
        void result(List<Imagedetail> imagedetails, List<String> urlImage);
    }
}
