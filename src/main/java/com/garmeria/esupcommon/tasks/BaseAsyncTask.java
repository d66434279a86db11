package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;

import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Base of the tasks that run with the logged-in session. The callbacks get the result and 0, or
 * null and -1 when doInBackground failed.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;
    protected Callbacks<Result> callbacks;

    public BaseAsyncTask(Cookie cookie, User user, List<Permission> permissions, Callbacks<Result> callbacks) {
        this.cookie = cookie;
        this.user = user;
        this.permissions = permissions;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callbacks != null)
            callbacks.onComplete(result, result != null ? 0 : -1);
    }

    public interface Callbacks<T> {
        void onComplete(T result, int error);
    }
}
