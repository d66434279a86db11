/*
 * Base for configuration tasks that show progress in a dialog unless they run in check-only mode.
 * onPreExecute shows an indeterminate, non-cancelable dialog, onProgressUpdate copies the first
 * published string into it, and onPostExecute dismisses it. All three skip the dialog when
 * checkOnly is true, so it exists only when checkOnly is false.
 */
package com.garmeria.esupcommon.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.garmeria.common.Logger;

abstract class ConfigBaseAsyncTask extends AsyncTask<Void, String, Void> {

    static final String rootConfig = "http://services.config-server.example/ConfigServer/ConfigService.svc/JSON/";
    protected Context context;
    boolean checkOnly;
    protected ProgressDialog progress;

    ConfigBaseAsyncTask(Context context, boolean checkOnly) {
        this.context = context;
        this.checkOnly = checkOnly;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.checkOnly)
            this.progress = ProgressDialog.show(this.context, "", "", true, false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!this.checkOnly)
            this.progress.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (!this.checkOnly)
            this.progress.setMessage(values[0]);
    }

    /**
     * Returns the app's versionCode as text, or an empty string when there is no context or the
     * package lookup fails.
     */
    String getAppVersion() {
        try {
            return this.context != null && this.context.getApplicationContext() != null ? String.valueOf(this.context.getApplicationContext().getPackageManager().getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).versionCode) : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
            return "";
        }
    }
}
