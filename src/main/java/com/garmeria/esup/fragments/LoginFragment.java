/*
 * Shows the login screen and signs the user in, either online through LoginTask or offline from an
 * encrypted file cached by the last successful online login. onCreate reads the required server
 * roots and public-login credentials from the arguments. onCreateView builds the view, asks for
 * the phone-state permission needed to read the device id, and wires the buttons to LoginMethod.
 * LoginMethod runs one LoginTask at a time, using loginTask as the in-flight guard. On success it
 * refreshes the offline cache and then either hands the session to the host through Callbacks or
 * opens the change-password dialog. On error it falls back to doOfflineLogin.
 */
package com.garmeria.esup.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.AppUtil;
import com.garmeria.common.CryptoUtil;
import com.garmeria.common.DateUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.activity.BaseMainActivity;
import com.garmeria.esup.activity.FaceActivity;
import com.garmeria.esup.activity.SettingsActivity;
import com.garmeria.esup.databinding.ChangePasswordDialogBinding;
import com.garmeria.esup.tasks.ChangePasswordTask;
import com.garmeria.esup.tasks.LoginTask;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.HierarchicalResource;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Expects its host activity to implement Callbacks; onAttach casts the activity, and every use of
 * callbacks checks for null.
 */
public class LoginFragment extends BaseFragment {

    public static final String ARG_AUTH_ROOT = "ARG_AUTH_ROOT";

    public static final String ARG_SEC_ROOT = "ARG_SEC_ROOT";

    public static final String ARG_ESUP_ROOT = "ARG_ESUP_ROOT";

    public static final String ARG_PUBLIC_USERNAME = "ARG_PUBLIC_USERNAME";

    public static final String ARG_PUBLIC_PASSWORD = "ARG_PUBLIC_PASSWORD";

    public static final String ARG_PUBLIC_DEVICE_ID = "ARG_PUBLIC_DEVICE_ID";

    public static final String ARG_RESOURCE_ROOT_LIST = "ARG_RESOURCE_ROOT_LIST";

    /**
     * Name of the binary file under the app's storage that holds the encrypted offline-login
     * record.
     */
    public static final String FILE_OFFLINE_LOGIN = "offline_login";

    /**
     * SharedPreferences key for the last username that was typed before a login attempt.
     */
    protected static final String USERNAME_PREFERENCES = "user_name_preferences";

    protected String authRoot;

    protected String secRoot;

    protected String esupRoot;

    protected String publicUsername;

    protected String publicPassword;

    protected String publicDeviceId;

    /**
     * Resource root ids decoded from the JSON list passed in ARG_RESOURCE_ROOT_LIST and handed to
     * every LoginTask.
     */
    protected List<UUID> rootResourceIds;

    protected Button buttonPublicLogin;

    protected EditText editTextUsername;

    protected EditText editTextPassword;

    /**
     * Starts as the constructor's sentinel and is replaced by getDeviceId; LoginMethod refuses to
     * run while it still equals that sentinel.
     */
    protected String deviceId;

    /**
     * AES key passed to CryptoUtil both when writing and when reading the offline-login file, so
     * both sides must use the same value.
     */
    protected String OFFLINE_LOGIN_SECRET = "OFFLINE_LOGIN_SECRET_PLACEHOLDER";

    /**
     * Non-null while a LoginTask is running, which makes LoginMethod ignore further taps; it is
     * cleared when the task finishes or when onStop cancels it.
     */
    protected AsyncTask loginTask;

    protected AlertDialog progressDialog;

    protected Callbacks callbacks;

    /**
     * Cached so that onCreateView returns the same view hierarchy when the fragment's view is
     * recreated.
     */
    protected View rootView;

    protected SharedPreferences defaultPreferences;

    public LoginFragment() {
        deviceId = "00000000000000000000";
    }

    /**
     * The callbacks hook
     */
    public interface Callbacks {
        void onLogin(User user, Cookie cookie, UUID sessionId, List<Permission> permissions, String signature);

        void onResetConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every argument except the resource list is required; a missing key throws a
        // NullPointerException carrying that key's name.
        Bundle bundle = getArguments();
        if (bundle == null)
            throw new NullPointerException();

        if (bundle.containsKey(ARG_AUTH_ROOT))
            authRoot = bundle.getString(ARG_AUTH_ROOT);
        else
            throw new NullPointerException(ARG_AUTH_ROOT);

        if (bundle.containsKey(ARG_SEC_ROOT))
            secRoot = bundle.getString(ARG_SEC_ROOT);
        else
            throw new NullPointerException(ARG_SEC_ROOT);

        if (bundle.containsKey(ARG_ESUP_ROOT))
            esupRoot = bundle.getString(ARG_ESUP_ROOT);
        else
            throw new NullPointerException(ARG_ESUP_ROOT);

        if (bundle.containsKey(ARG_PUBLIC_USERNAME))
            publicUsername = bundle.getString(ARG_PUBLIC_USERNAME);
        else
            throw new NullPointerException(ARG_PUBLIC_USERNAME);

        if (bundle.containsKey(ARG_PUBLIC_PASSWORD))
            publicPassword = bundle.getString(ARG_PUBLIC_PASSWORD);
        else
            throw new NullPointerException(ARG_PUBLIC_PASSWORD);

        if (bundle.containsKey(ARG_PUBLIC_DEVICE_ID))
            publicDeviceId = bundle.getString(ARG_PUBLIC_DEVICE_ID);
        else
            throw new NullPointerException(ARG_PUBLIC_DEVICE_ID);

        // Deserialized with a TypeToken so Gson yields List<UUID> rather than a raw list.
        rootResourceIds = new Gson().fromJson(bundle.getString(ARG_RESOURCE_ROOT_LIST), new TypeToken<List<UUID>>() {
        }.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is nowhere to attach the layout; a view already built is
        // reused as is.
        if (container == null) {
            return null;
        } else if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Configured drawables replace the layout's default images only when the configuration
        // supplies one.
        Drawable logo = EsupFactory.getConfigDrawable(getContext(), "setting.res.drawable.logo");
        if (logo != null) {
            ImageView image = rootView.findViewById(R.id.logo);
            image.setImageDrawable(logo);
        }

        Drawable appName = EsupFactory.getConfigDrawable(getContext(), "setting.res.drawable.app_name");
        if (appName != null)
            ((ImageView) rootView.findViewById(R.id.app_name)).setImageDrawable(appName);

        Drawable appLogo = EsupFactory.getConfigDrawable(getContext(), "setting.res.drawable.app_logo");
        if (appLogo != null)
            ((ImageView) rootView.findViewById(R.id.app_logo)).setImageDrawable(appLogo);

        ((TextView) rootView.findViewById(R.id.version)).setText(AppUtil.getVersionName(getActivity()));

        // android 6.0 dangerous permission request for READ_PHONE_STATE
        Context context = getContext();
        // When the permission is missing, the device id is read later in
        // onRequestPermissionsResult instead.
        if (context != null && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            getDeviceId();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }

        View btnConfig = rootView.findViewById(R.id.btnConfig);
        btnConfig.setOnClickListener(v -> {
            if (callbacks != null)
                callbacks.onResetConfig();
        });

        // A long press opens SettingsActivity, while a short press asks the host to reset its
        // configuration.
        btnConfig.setOnLongClickListener(v -> {
            Activity activity = getActivity();
            if (activity == null)
                return true;
            activity.startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        });

        rootView.findViewById(R.id.btnCam).setVisibility(View.GONE);
        rootView.findViewById(R.id.btnCam)
                .setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), FaceActivity.class), BaseMainActivity.REQUEST_CODE_FACE_DETECTION));

        // The public-login button is shown only when all three public values are non-empty.
        final boolean hasPublicLogin = !TextUtils.isEmpty(publicUsername) &&
                !TextUtils.isEmpty(publicPassword) &&
                !TextUtils.isEmpty(publicDeviceId);

        buttonPublicLogin = rootView.findViewById(R.id.btn_public_login);
        buttonPublicLogin.setVisibility(hasPublicLogin ? View.VISIBLE : View.GONE);
        buttonPublicLogin.setOnClickListener((v) -> login(true));
        rootView.findViewById(R.id.btnLogin).setOnClickListener(v -> login(false));
        rootView.findViewById(R.id.btnChangePass).setOnClickListener(v -> changePassword(false));

        editTextUsername = rootView.findViewById(R.id.txtUsername);
        editTextUsername.setText(AppUtil.getConfig(getActivity(), "setting.debug.username", ""));
        // Runs after the debug username is set, so a saved username takes precedence over the
        // configured one.
        checkUserNamePreference();

        editTextPassword = rootView.findViewById(R.id.txtPassword);
        // The listener returns false, so the editor's default action handling still runs after
        // login is started.
        editTextPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            login(false);
            return false;
        });

        String password = AppUtil.getConfig(getActivity(), "setting.debug.password");
        if (password != null && !TextUtils.isEmpty(password)) {
            // The first character of the configured debug password is dropped before use.
            editTextPassword.setText(password.substring(1));

            // The configured value also carries one leading character; the default "|false"
            // becomes "false" after substring(1), so auto-login goes online unless the setting
            // says otherwise.
            boolean offline = Boolean.parseBoolean(AppUtil.getConfig(getActivity(), "setting.debug.force.offline", "|false").substring(1));

            if (offline)
                doOfflineLogin(editTextUsername.getText().toString(), editTextPassword.getText().toString(), "");
            else
                login(false);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement Callbacks fails the cast; the exception is logged and
            // callbacks stays null.
            callbacks = (Callbacks) getActivity();
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling and clearing the task lets a later login attempt start a new one.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the grant result is, so deviceId is refreshed from Utils.getDeviceId in
        // both cases.
        getDeviceId();
    }

    protected void getDeviceId() {
        deviceId = Utils.getDeviceId(getContext());
        if (rootView != null)
            ((TextView) rootView.findViewById(R.id.device_id)).setText(deviceId);
    }

    protected void login(boolean usePublic) {
        // The username is stored before any checks, so it is remembered even when the login is
        // then blocked.
        setUserNameToPreference();
        // An expired version blocks the login; isCurrentVersionExpired has already shown the
        // toast.
        if (isCurrentVersionExpired())
            return;

        Activity activity = getActivity();
        if (activity == null)
            return;

        // close soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = activity.getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        LoginMethod(activity, usePublic, LoginTask.LoginEnum.LOGIN);
    }


    protected void setUserNameToPreference() {
        if (!(TextUtils.isEmpty(editTextUsername.getText()))) {
            if (defaultPreferences != null) {

                SharedPreferences.Editor editor = defaultPreferences.edit();
                editor.putString(USERNAME_PREFERENCES, editTextUsername.getText().toString());
                editor.apply();
            }
        }
    }

    protected void checkUserNamePreference() {
        if (defaultPreferences != null) {
            String savedUsername = defaultPreferences.getString(USERNAME_PREFERENCES, "");
            if (!TextUtils.isEmpty(savedUsername)) {
                editTextUsername.setText(savedUsername);
            }
        }


    }

    /**
     * Shared by login and password change, which differ only in loginEnum and therefore in what
     * happens after a successful login.
     */
    protected void LoginMethod(Activity activity, boolean usePublic, LoginTask.LoginEnum loginEnum){
        HierarchicalResource resource = HierarchicalResource.ReadResourceFromJson(EsupFactory.getConfigString("setting.resources"));

        // Public mode swaps in the configured device id and credentials; otherwise the device id
        // read from the phone and the typed fields are used.
        String deviceId = usePublic ? publicDeviceId : this.deviceId;
        final String username = usePublic ? publicUsername : editTextUsername.getText().toString();
        final String password = usePublic ? publicPassword : editTextPassword.getText().toString();

        // The sentinel check is made on this.deviceId even in public mode, so public login also
        // waits until the device id has been read.
        if (!TextUtils.isEmpty(deviceId) && (this.deviceId == null || !this.deviceId.equals("00000000000000000000"))) {
            // A running task, missing credentials or a null resource tree stops the attempt; only
            // missing credentials raise the alert.
            if (loginTask != null || TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || resource == null) {
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    new AlertDialog.Builder(activity).setMessage("لطفا نام کاربری و رمز عبور را وارد نمایید").show();
                }
            } else {
                ProgressBar bar=new ProgressBar(getContext(),null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(true);

                // A non-cancelable dialog with an indeterminate bar blocks the screen until a
                // callback dismisses it.
                progressDialog = new AlertDialog.Builder(activity).setMessage("").setCancelable(false).setView(bar).show();

                loginTask = new LoginTask(resource, rootResourceIds, deviceId, authRoot, secRoot, esupRoot,loginEnum,
                        new LoginTask.LoginCallbacks() {
                            @Override
                            public void onLoginProgress(String message) {
                                // Sets the message directly without switching to the main thread.
                                if (progressDialog != null)
                                    progressDialog.setMessage(message);
                            }

                            @Override
                            public void onLoginError(String error) {
                                // Posted to the main looper because dialog, toast and field
                                // changes must happen on the UI thread.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    // doOfflineLogin accepts the cache only when error is empty,
                                    // so here it succeeds only if the task reported an empty
                                    // error; otherwise it shows the error toast.
                                    doOfflineLogin(username, password, error);
                                    loginTask = null;
                                });
                            }

                            @Override
                            public void onLoginCompleted(User user,
                                                         Cookie cookie,
                                                         UUID sessionId,
                                                         List<Permission> permissions,
                                                         LoginTask.LoginEnum loginEnum,
                                                         JSONObject signature) {

                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                if (user != null && sessionId != null) {
                                    // The old cache is deleted first, so if saving the new record
                                    // fails, no offline login remains.
                                    deleteOfflineLoginFile();// just remove old offline data
                                    saveOfflineLogin(user, cookie, sessionId, permissions, password, signature);
                                    if(loginEnum==LoginTask.LoginEnum.LOGIN){
                                        if (callbacks != null)
                                            callbacks.onLogin(user, cookie, sessionId, permissions, signature.toString() );
                                    }
                                    else if(loginEnum==LoginTask.LoginEnum.CHANGEPASS){
                                        // Change-password mode uses the identity and signature
                                        // from this login to authorize the password change.
                                        ChangePassDialog(activity,user.getGUID().toString(),signature,cookie);
                                    }
                                }
                                // Cleared even when the user or session id is null, so the user
                                // can try again.
                                loginTask = null;
                            }
                        });
                ((LoginTask) loginTask).execute(username, password);
            }
        } else {
            new AlertDialog.Builder(activity).setMessage("Permission Error").show();
        }


    }

    /**
     * Builds a dialog in which the old password and a repeated new password are entered, and sends
     * them with ChangePasswordTask on the thread pool.
     */
    protected void ChangePassDialog(Activity activity , String userGuid , JSONObject signature, Cookie cookie ){
        ChangePasswordDialogBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity),R.layout.change_password_dialog,null,false);

        // Returns before showing anything when the fragment is no longer attached.
        if(getContext()==null)
            return;
        AlertDialog dialog=new AlertDialog.Builder(getContext()).setMessage("تغییر رمز عبور").setCancelable(false).setView(binding.getRoot()).show();
        binding.btnCancel.setOnClickListener(v->{dialog.dismiss();});
        binding.btnChange.setOnClickListener(v->{
            // The progress bar is shown before validation runs.
            binding.pbChangePass.setVisibility(View.VISIBLE);
            String newPass=binding.edtNewPass.getText().toString();
            String repeatPass=binding.edtRepeatNewPass.getText().toString();
            String oldPass=binding.edtOldPass.getText().toString();

            // Both the old and new password must be non-empty, and the repeat must match the new
            // one exactly.
            if(!TextUtils.isEmpty(newPass) && !TextUtils.isEmpty(oldPass)){
                if(!newPass.equals(repeatPass)){
                    ToastExCallBack.show(activity,activity.getString(R.string.no_same_password),null);
                    return;
                }
                else{
                    new ChangePasswordTask(userGuid,oldPass,newPass,signature,secRoot,cookie,(result)->{
                        if(result){
                            ToastExCallBack.show(activity,activity.getString(R.string.operation_success),null);
                            dialog.dismiss();
                            binding.pbChangePass.setVisibility(View.GONE);
                            // The second toast is delayed by 2000 ms so that it does not replace
                            // the success toast right away.
                            new Handler().postDelayed(() -> {
                                ToastExCallBack.show(activity,activity.getString(R.string.enter_new_pass),null);
                            },2000);
                            // The password field is cleared so that the next login uses the new
                            // password typed by the user.
                            editTextPassword.setText("");
                        }
                        else{
                            ToastExCallBack.show(activity,activity.getString(R.string.failure_operation),null);
                            binding.pbChangePass.setVisibility(View.GONE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else{
                ToastExCallBack.show(activity,activity.getString(R.string.fill_all_field),null);
            }
        });
    }

    /**
     * A password change first goes through a full online login; the dialog opens only from
     * onLoginCompleted.
     */
    protected void changePassword(boolean usePublic) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        else
            LoginMethod(activity,usePublic,LoginTask.LoginEnum.CHANGEPASS);
    }

    protected void deleteOfflineLoginFile() {
        // requireNonNull throws if the fragment is detached when a login completes.
        Utils.deleteBinaryFile(Objects.requireNonNull(getContext()), FILE_OFFLINE_LOGIN);
    }

    /**
     * Stores the session and the typed password as one JSON object, encrypted with AES under
     * OFFLINE_LOGIN_SECRET.
     */
    protected void saveOfflineLogin(User user,Cookie cookie, UUID sessionId, List<Permission> permissions, String password, JSONObject signature) {
        try {
            Gson gson = new Gson();
            JSONObject json = new JSONObject();
            json.put("timestamp", DateUtil.toUtc(new Date()));
            json.put("user", gson.toJson(user));
            json.put("cookie", HttpUtil.serializeCookie(cookie));
            json.put("sessionId", sessionId.toString());
            json.put("permissions", gson.toJson(permissions));
            // Records the phone's device id rather than the public one, and doOfflineLogin later
            // compares against the same field.
            json.put("deviceId", deviceId);
            json.put("password", password);
            json.put("signature", signature.toString());


            byte[] iv = new byte[16];
            // A fresh random 16-byte IV is generated on each save.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = CryptoUtil.encryptAES(json.toString(0), OFFLINE_LOGIN_SECRET, iv);
            // When encryption returns null, no file is written, and the cache deleted earlier
            // stays absent.
            if (encrypted != null) {
                // the IV is stored after the ciphertext
                byte[] bytes = new byte[encrypted.length + 16];
                System.arraycopy(encrypted, 0, bytes, 0, encrypted.length);
                System.arraycopy(iv, 0, bytes, encrypted.length, 16);

                Utils.writeBinaryFile(getContext(), FILE_OFFLINE_LOGIN, bytes);
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * Returns null when the file is missing, decryption fails or any field cannot be parsed,
     * because every exception is caught.
     */
    protected LoginResults readOfflineLogin() {
        LoginResults results = null;
        try {
            byte[] data = Utils.readBinaryFile(getContext(), FILE_OFFLINE_LOGIN);
            if (data == null)
                return null;

            // The last 16 bytes are the IV; for example, a 64-byte file gives 48 bytes of
            // ciphertext and IV bytes 48 to 63.
            byte[] encrypted = new byte[data.length - 16];
            byte[] iv = new byte[16];
            System.arraycopy(data, 0, encrypted, 0, encrypted.length);
            System.arraycopy(data, encrypted.length, iv, 0, iv.length);

            byte[] decrypted = CryptoUtil.decryptAES(encrypted, OFFLINE_LOGIN_SECRET, iv);
            if (decrypted == null)
                return null;

            Gson gson = new Gson();
            JSONObject json = new JSONObject(new String(decrypted, "UTF-8"));

            results = new LoginResults();
            results.timestamp = DateUtil.fromUtc(json.getString("timestamp"));
            results.user = gson.fromJson(json.getString("user"), User.class);
            results.cookie = HttpUtil.deserializeCookie(json.getString("cookie"));
            results.sessionId = UUID.fromString(json.getString("sessionId"));
            results.permissions = gson.fromJson(json.getString("permissions"), new TypeToken<List<Permission>>() {
            }.getType());
            results.deviceId = json.getString("deviceId");
            results.password = json.getString("password");
            results.signature= json.getString("signature");

        } catch (Exception ex) {
            Logger.log(ex);
            return null;
        }

        return results;
    }

    /**
     * Signs in from the cached record without the network, and accepts the error text of a failed
     * online attempt.
     */
    protected void doOfflineLogin(String userName, String password, String error) {
        if (isCurrentVersionExpired())
            return;

        LoginResults results = readOfflineLogin();

        // All four conditions must hold: same username, same phone device id, same password, and
        // an empty error; any mismatch leads to the error toast.
        if (results != null && results.user.getUserName().equals(userName) && deviceId.equals(results.deviceId) && password.equals(results.password) && TextUtils.isEmpty(error)) {
            if (getContext() != null)
                ToastExCallBack.show(getContext(),"ورود آفلاین",null);

            if (callbacks != null)
                callbacks.onLogin(results.user, results.cookie, results.sessionId, results.permissions, results.signature);
        } else {
            if (getContext() != null)
                ToastExCallBack.show(getContext(),"Login Error \n" + error,null);
        }
    }

    /**
     * A marker file named current_version_is_expired in the app's files directory blocks both
     * online and offline login.
     */
    protected boolean isCurrentVersionExpired() {
        if (getContext() != null &&
                new File(getContext().getFilesDir(), "current_version_is_expired").exists()) {
            ToastExCallBack.show(getContext(), "جهت بروزرسانی نسخه جاری اقدام نمایید",null);
            return true;
        }
        return false;
    }

    /**
     * In-memory form of the decrypted offline-login record; its fields mirror the keys written by
     * saveOfflineLogin.
     */
    protected class LoginResults {
        Date timestamp;
        User user;
        Cookie cookie;
        UUID sessionId;
        List<Permission> permissions;
        String deviceId;
        String password;
        String signature;
    }
}
