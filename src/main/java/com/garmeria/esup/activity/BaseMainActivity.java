/*
 * Runs the app's main screen. On creation it asks for any missing storage, location and phone-call
 * permissions, then shows a configuration fragment, which leads to a login fragment once
 * configuration has loaded. The login callback stores the user, cookie, permissions and signature
 * in fields that the push and location receivers read later, so both services are started only
 * from onLogin. Push broadcasts become message notifications, and location broadcasts become
 * tracking records saved on a 20-thread pool. Subclasses supply upgrade, which runs once storage
 * permission is held, and may supply root resource ids for login.
 */
package com.garmeria.esup.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.google.gson.Gson;
import com.garmeria.common.AppUtil;
import com.garmeria.common.ApplicationUpdateTask;
import com.garmeria.common.CryptoUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.fragments.ConfigFragment;
import com.garmeria.esup.fragments.LoginFragment;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.fragments.MessagesBaseFragment;
import com.garmeria.esupcommon.fragments.MessagesFragment;
import com.garmeria.esupcommon.services.LocationService;
import com.garmeria.esupcommon.services.PushService;
import com.garmeria.esupcommon.tasks.EsupLogTask;
import com.garmeria.esupcommon.tasks.SaveLocationTask;
import com.garmeria.map.fragment.tracking.TrackingFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.cookie.Cookie;

/**
 * The login fragment reports back through onResetConfig and onLogin, the two callbacks implemented
 * here.
 */
public abstract class BaseMainActivity extends AppCompatActivity implements LoginFragment.Callbacks {

    /**
     * Request code for a launched activity; onActivityResult shows a toast only when this code
     * returns RESULT_OK.
     */
    public static final int REQUEST_CODE_FACE_DETECTION = 1;
    /**
     * Request code of the PendingIntent that reopens the app from push notifications; both
     * notification paths use it with FLAG_CANCEL_CURRENT, so a new one cancels the previous
     * pending intent for the same launch intent.
     */
    public static final int REQUEST_CODE_PUSH = 2;
    /**
     * Sent with the startup permission request and checked in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSIONS = 0;
    /**
     * Time of the last back press that reached the exit check; null until the first such press.
     */
    protected Date lastBackPressed;

    /**
     * Set by onLogin; PushReceiver and LocationReceiver read user and cookie, so they rely on
     * login having happened.
     */
    protected User user;
    protected Cookie cookie;
    protected String signature;
    protected List<Permission> permissions;

    /**
     * Registered through LocalBroadcastManager in startLocationService, while pushReceiver is
     * registered on the context in startPushService; onDestroy unregisters each through the
     * matching API.
     */
    protected BroadcastReceiver locationReceiver = new LocationReceiver();
    protected BroadcastReceiver pushReceiver = new PushReceiver();

    /**
     * Runs one SaveLocationTask per location fix; shut down in onDestroy.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(20);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only permissions not yet held are collected, so the system asks for all of them in a
        // single dialog.
        List<String> neededPermissions = new ArrayList<>();

        // With storage permission already held, the upgrade runs at once; otherwise it waits for
        // onRequestPermissionsResult to report the grant.
        if (Utils.hasPermissionExternalStorage(this))
            upgrade();
        else
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!Utils.hasPermissionLocation(this))
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!Utils.hasPhonCallPermission(this))
            neededPermissions.add(Manifest.permission.CALL_PHONE);

        // Skipped when nothing is missing, so an app that already holds every permission shows no
        // prompt.
        if (neededPermissions.size() > 0)
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), REQUEST_PERMISSIONS);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        // true makes the first config screen the root: it is not put on the back stack and it gets
        // the auto-load argument.
        showConfigFragment(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each unregister has its own try block. If login or tracking never happened, a receiver
        // was never registered and the call can throw. Separate blocks keep one failure from
        // skipping the other call or the executor shutdown.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            Logger.log(e);
        }

        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            Logger.log(e);
        }

        // Queued location saves may still finish, but no new tasks are accepted after this.
        executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the startup request from onCreate is handled here.
        if (requestCode != REQUEST_PERMISSIONS) return;

        // grantResults runs parallel to permissions. A granted storage entry triggers upgrade, and
        // denied entries are passed over without notice.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) continue;

            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                upgrade();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FACE_DETECTION && resultCode == Activity.RESULT_OK)
            ToastExCallBack.show(this, "Face Detected", null);
    }

    @Override
    public void onResetConfig() {
        // false puts the config screen on the back stack, so it can be popped when configuration
        // finishes.
        showConfigFragment(false);
    }

    @Override
    public void onLogin(User user, Cookie cookie, UUID sessionId, List<Permission> permissions, String signature) {
        // These fields must be set before the services start below, because their receivers read
        // them.
        this.user = user;
        this.cookie = cookie;
        this.permissions = permissions;
        this.signature = signature;

        // Logging the login is best effort: any exception while building or starting the task is
        // logged, and login goes on.
        try {
            Map<String, String> additionalData = Utils.getApplicationData(this);
            additionalData.put("UserId", user.getGUID().toString());
            additionalData.put("UserName", user.getUserName());
            additionalData.put("UserFullName", user.getFullName());
            additionalData.put("SessionId", sessionId.toString());
            EsupLogTask task = new EsupLogTask("Login", additionalData);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.log(e);
        }

        // Push always starts after login. Location tracking starts only when the config value
        // parses as true, for example "true" or "TRUE"; the default "false" or any other text
        // leaves it off.
        startPushService();

        if (Boolean.parseBoolean(EsupFactory.getConfigString("setting.tracking.send.location", "false")))
            startLocationService();
    }

    @Override
    public void onBackPressed() {
        // Back first pops fragments; only an empty back stack reaches the double-press exit check.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else {
            Date now = new Date();
            // Exit needs two presses within 2000 ms. A press at t=0 stores the time and shows a
            // toast prompt, a second press at t=1500 leaves, and one at t=2500 only restarts the
            // window.
            if (lastBackPressed != null && (now.getTime() - lastBackPressed.getTime()) <= 2000) {
                super.onBackPressed();
            } else {
                lastBackPressed = now;
                ToastEx.show(this, "لطفا برای خروج دوباره بازگشت را انتخاب نمایید");
            }
        }
    }

    /**
     * Registers a callback on the given update task that logs an ApplicationUpgraded event with
     * the old and new version codes, using context for the application data; errors are logged,
     * not thrown.
     */
    protected void setUpgradeCallbacks(final Context context, ApplicationUpdateTask task){
        task.setCallbacks((oldVersion, newVersion) -> {
            try {
                Map<String, String> additionalData = Utils.getApplicationData(context);
                additionalData.put("OldCode", String.valueOf(oldVersion));
                additionalData.put("NewCode", String.valueOf(newVersion));
                EsupLogTask logTask = new EsupLogTask("ApplicationUpgraded", additionalData);
                logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                Logger.log(e);
            }
        });
    }

    protected void showConfigFragment(boolean removeBackStack) {
        Bundle args = new Bundle();
        // The auto-load flag is set only for the root screen shown from onCreate.
        if (removeBackStack) args.putBoolean("arg.auto.load", true);

        ConfigFragment fragment = new ConfigFragment();
        fragment.setArguments(args);
        // Runs when configuration finishes. It pops the config screen if it was stacked, then
        // shows login only when both a config string and config drawables exist; otherwise the
        // config screen stays.
        fragment.setConfigListener(() -> {
            try {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                Logger.log(e);
            }

            if (!TextUtils.isEmpty(EsupFactory.getConfigString())
                    && EsupFactory.getConfigDrawables() != null)
                showLoginFragment();
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, fragment);

        // The root screen is left off the back stack, so back from it reaches the exit check
        // rather than an empty container.
        if (!removeBackStack)
            transaction.addToBackStack(fragment.getClass().getName());

        transaction.commit();
    }

    /**
     * Builds LoginFragment arguments from config values. The public password entry is decrypted
     * with CryptoUtil first, and the root resource ids go as a JSON array, which is "[]" by
     * default.
     */
    protected void showLoginFragment() {
        Bundle args = new Bundle();
        args.putString("ARG_AUTH_ROOT", EsupFactory.getConfigString("setting.root.authentication"));
        args.putString("ARG_SEC_ROOT", EsupFactory.getConfigString("setting.root.security"));
        args.putString("ARG_ESUP_ROOT", EsupFactory.getConfigString("setting.root.esup"));
        args.putString("ARG_PUBLIC_USERNAME", EsupFactory.getConfigString("setting.public.username"));
        args.putString("ARG_PUBLIC_PASSWORD", CryptoUtil.decrypt(EsupFactory.getConfigString("setting.public.password")));
        args.putString("ARG_PUBLIC_DEVICE_ID", EsupFactory.getConfigString("setting.public.device.id"));
        args.putString("ARG_RESOURCE_ROOT_LIST", new Gson().toJson(getRootResourceIds()));

        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(args);
        // Replaced without a back stack entry, so back from login pops whatever the stack holds or
        // reaches the exit check.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, loginFragment)
                .commit();
    }

    /**
     * Called from onCreate or onRequestPermissionsResult, and only once storage write permission
     * is held.
     */
    protected abstract void upgrade();

    protected void startPushService() {
        // The filter action comes from PushService for this user. The receiver is registered
        // before the service starts, so the service's first broadcasts already have a listener.
        registerReceiver(pushReceiver, new IntentFilter(PushService.getBroadcastAction(this, user)));
        PushService.startService(this, cookie, user);
    }

    protected void startLocationService() {
        // Listens for local "com.garmeria.location" broadcasts, then sends LocationService the
        // "start" command.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.garmeria.location"));

        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra("command", "start");
        startService(intent);
    }

    /**
     * Default is an empty list; subclasses may override it to send ids to the login fragment.
     */
    protected List<UUID> getRootResourceIds(){
        return new ArrayList<>();
    }

    /**
     * Dispatches on the "event" extra: "connection" subscribes to the message topics, and
     * "message_arrived" may raise notifications. Other events fall through and are ignored.
     */
    class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            switch (event) {
                case "connection":
                    MessagesFragment.subscribeMessagingTopics(context, cookie, user);
                    break;

                case "message_arrived":
                    String topic = intent.getStringExtra("topic");

                    // A topic equal to the global topic or to this user's private topic raises the
                    // general message notification, which opens the app's launch intent.
                    if (!TextUtils.isEmpty(topic) && (topic.equals(MessagesFragment.getTopicMessagesGlobal()) ||
                            topic.equals(MessagesFragment.getTopicMessagesPrivate(user)))) {
                        MessagesFragment.createNotification(
                                context,
                                PendingIntent.getActivity(
                                        context,
                                        REQUEST_CODE_PUSH,
                                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                    }

                    // A topic that starts with the private topic also raises a notification built
                    // from the JSON "message" extra. A topic exactly equal to the private topic
                    // passes both checks and raises both notifications.
                    if (!TextUtils.isEmpty(topic) && topic.startsWith(MessagesFragment.getTopicMessagesPrivate(user))) {
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context,
                                REQUEST_CODE_PUSH,
                                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        String data = intent.getStringExtra("message");
                        MessagesBaseFragment.createNotification(
                                context,
                                GsonUtil.createGson().fromJson(data, Notification.class),
                                pendingIntent);
                        Log.i("", "onReceive: ");
                    }

                    break;
            }
        }
    }

    /**
     * Turns LocationService broadcasts into saved tracking records. Broadcasts without a location
     * are ignored, and exceptions are logged so one bad fix does not crash the receiver.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");

            if (location != null) {
                try {
                    handleLocation(context, location);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }

        /**
         * Without a configured app name, a toast shows the missing key and the fix is dropped.
         * Otherwise it fills a record from the device id, coordinates, user and tracking topic,
         * and saves it.
         */
        void handleLocation(Context context, Location location) {
            String appName = AppUtil.getConfig(context, "setting.app.name");
            if (TextUtils.isEmpty(appName)) {
                ToastExCallBack.show(context, "setting.app.name", null);
                return;
            }

            TrackingLocation.TrackingLocationData trackingLocationData = new TrackingLocation.TrackingLocationData();
            trackingLocationData.setAppName(appName);
            trackingLocationData.setAppVersion(AppUtil.getVersionName(context));

            TrackingLocation trackingLocation = new TrackingLocation();
            trackingLocation.setDeviceId(Utils.getDeviceId(context, false));
            trackingLocation.setLat(location.getLatitude());
            trackingLocation.setLng(location.getLongitude());
            trackingLocation.setTopic(TrackingFragment.getTopicTrackingClient(context, user));
            trackingLocation.setUserId(user.getGUID());
            trackingLocation.setUserName(user.getUserName());
            trackingLocation.setData(trackingLocationData);

            SaveLocationTask task = new SaveLocationTask(cookie, trackingLocation);
            // Runs on the activity's own pool rather than the shared AsyncTask executor.
            task.executeOnExecutor(executor);
        }
    }
}
