/*
 * Gates the app behind a permission check after login, then runs every screen change through the
 * fragment container R.id.fragment_holder. When onLogin finds this app's resource id among the
 * granted permissions it shows the cartable fragment; otherwise it only shows a toast. Callbacks
 * from the fragments replace the container's content: a selected task opens TaskFragment, and a
 * search request opens SearchFragment. A where clause sent back from the search screen is handed
 * to the cartable, and then the search screen is popped. The argument bundles read the inherited
 * cookie, user and permissions fields.
 */
package com.garmeria.esup.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garmeria.common.AppUtil;
import com.garmeria.common.ApplicationUpdateTask;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esup.fragments.SearchFragment;
import com.garmeria.esup.fragments.TaskFragment;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;

public class MainActivity extends BaseMainActivity implements
        CartableFragment.Callbacks
        , SearchFragment.Callbacks
        , TaskFragment.Callback {


    /**
     * Null until the first successful login shows the cartable, and reused after that, which is
     * why OnWhereClauseChanged checks it for null.
     */
    protected CartableFragment cartableFragment;

    @Override
    protected void upgrade() {

        String url = "https://services.vendor.example/android/esup/release/";
        Logger.log(url);
        // The update task gets this activity, the release base URL, the file name "esup.txt" and
        // an empty last argument, and its callbacks are attached before it starts.
        ApplicationUpdateTask task = new ApplicationUpdateTask(MainActivity.this
                , url
                , "esup.txt"
                , "");
        setUpgradeCallbacks(MainActivity.this, task);
        // Runs on the shared thread pool rather than the default serial executor, so the update
        // check does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLogin(User user, Cookie cookie, UUID sessionId, List<Permission> permissions, String signature) {
        // The base-class login handling runs first, before this activity decides what to show.
        super.onLogin(user, cookie, sessionId, permissions, signature);

        // Without the app's resource id in the permission list, only a toast appears and no
        // fragment is placed in the container.
        if (!ResourceUtils.hasPermission(permissions, Utils.getAppResourceId(this))) {
            ToastExCallBack.show(MainActivity.this, "عدم دسترسی به نرم افزار", null);
        } else {
            showCartableFragment();
        }
    }

    @Override
    public void OnTaskSelected(SrvGetNewTaskResult task) {

        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        bundle.putString("arg.user", Utils.compactUserInstance(user));
        // The task travels as a JSON string under ARG_TASK, beside the serialized cookie and the
        // compact user string.
        bundle.putSerializable("ARG_TASK", GsonUtil.createGson().toJson(task));

        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(bundle);
        // Both addToBackStack calls fall in one transaction, so there is a single back stack
        // entry, named by the later call after the fragment class.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_holder, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void OnSearchRequested() {

        Bundle bundle = new Bundle();
        SearchFragment fragment = new SearchFragment();
        // The search fragment reports back to this activity, which is how OnWhereClauseChanged is
        // reached.
        fragment.setSearchListener(this);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_holder, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void OnWhereClauseChanged(String whereClause) {

        if (null != cartableFragment) {
            cartableFragment.setTasksWhereClause(whereClause);
            // Pops synchronously, so the cartable is back in the container by the time this method
            // returns.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    protected void showCartableFragment() {
        if (null == cartableFragment) {
            cartableFragment = new CartableFragment();
            cartableFragment.setCartableListener(this);
        }
        // A fresh bundle on every call. The task root comes from the factory config, and the where
        // clause comes from the app config under a debug key.
        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        bundle.putString("arg.user", Utils.compactUserInstance(user));
        bundle.putString("arg.permissions", GsonUtil.createGson().toJson(permissions));
        bundle.putString("ARG_TASK_ROOT"
                , EsupFactory.getConfigString("setting.root.task"));
        bundle.putString("ARG_TASKS_WHERE_CLAUSE"
                , AppUtil.getConfig(this, "setting.debug.tasks.where_clause"));

        cartableFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, cartableFragment)
                .addToBackStack(cartableFragment.getClass().getName())
                .commit();
    }

    @Override
    public void onRefreshCartable() {
        // Relies on cartableFragment having been created by showCartableFragment.
        cartableFragment.refreshTasks();
    }
}
