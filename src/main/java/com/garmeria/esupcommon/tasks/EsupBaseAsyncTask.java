/*
 * Base for server tasks that block with a progress dialog while they run and report a null result
 * with a toast. Subclasses supply the dialog text, the error text and OnResult. onPostExecute
 * dismisses the dialog, shows the toast on null, then still passes the result, null included, to
 * OnResult.
 */
package com.garmeria.esupcommon.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.EsupFactory;

import org.apache.http.cookie.Cookie;

public abstract class EsupBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Context context;
    protected Cookie cookie;
    private ProgressDialog progressDialog;

    protected EsupBaseAsyncTask(Context context, Cookie cookie) {
        this.context = context;
        this.cookie = cookie;
    }

    protected abstract String getMessage();

    protected abstract String getErrorMessage();

    protected abstract void OnResult(Result result);

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getMessage());
        this.progressDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        this.progressDialog.dismiss();
        if (result == null) {
            ToastExCallBack.show(context, this.getErrorMessage(), null);
        }
        OnResult(result);
    }

    /**
     * A setting holds either one plain value or per-domain values wrapped in "#domain#" markers,
     * and the marker must appear both before and after its value. With no domain, only a value
     * without any '#' is returned. With a domain, the text between the first and last marker is
     * returned, so "#A#x#A#" with domain A gives "x". Null when the setting is absent or does not
     * match.
     */
    public static String getSettingWithDomain(String settingName, String ciDomain) {
        String setting = EsupFactory.getConfigString(settingName);
        if (setting != null) {
            if (TextUtils.isEmpty(ciDomain)) {
                if (!setting.contains("#"))
                    return setting;
            } else {
                ciDomain = "#" + ciDomain + "#";
                if (setting.contains(ciDomain))
                    return setting.substring(setting.indexOf(ciDomain) + ciDomain.length(), setting.lastIndexOf(ciDomain));
            }
        }
        return null;
    }
}
