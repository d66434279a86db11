/*
 * Logs a user in on a background thread. The steps are: post encrypted credentials to get an auth
 * cookie, load the user, make sure a resource tree exists on the security service, collect granted
 * permissions, and register a session. doInBackground runs these in order, and a failing step
 * stores its message through onError and stops. onPostExecute then passes either that message or
 * the collected user, cookie, session id, permissions and signature to the callbacks on the main
 * thread. One random key per run is the encryption key, the sequenceId in every signature and the
 * session id, so getCookie must run before getSignature gives useful values.
 */
package com.garmeria.approvalcertificate.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.HierarchicalResource;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.DateInfo;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.CheckOtherUserLoginTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalLoginTask extends AsyncTask<String, String, Void> {
    protected User user;
    protected List<Permission> permissions;
    /**
     * Assigned only when AddSession answers "true"; until then it stays null and the run ends with
     * "Session Error".
     */
    protected UUID sessionId;
    protected LoginCallbacks loginCallbacks;
    /**
     * A fresh random UUID string per run, so it always parses back as the session id.
     */
    private String key;
    private String usernameEncrypted;
    private String passwordEncrypted;
    private String deviceId;
    private String authRoot;
    private String secRoot;
    /**
     * Holds the last cookie from the login response whose name contains ".ASPXAUTH"; stays null if
     * none matched, even when login succeeded.
     */
    protected Cookie cookie;
    /**
     * The ErrorMessage from a failed login response, or empty when the server gave none or the
     * request threw.
     */
    private String errorMessage = "";
    /** The failed step's message, reported by onPostExecute; null while no step has failed. */
    private String loginError;
    private String esupRoot;
    private List<UUID> rootResourceIds;
    private HierarchicalResource rootResource;

    private LoginEnum loginEnum;
    protected String password;

    public ApprovalLoginTask(HierarchicalResource resource, List<UUID> rootResourceIds, String deviceId,
                             String authRoot, String secRoot, String esupRoot, LoginEnum loginEnum, LoginCallbacks loginCallbacks) {
        this.rootResource = resource;
        this.deviceId = deviceId;
        this.authRoot = authRoot;
        this.secRoot = secRoot;
        this.esupRoot = esupRoot;
        this.loginCallbacks = loginCallbacks;
        this.rootResourceIds = rootResourceIds;
        this.loginEnum = loginEnum;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (loginCallbacks != null)
            loginCallbacks.onLoginProgress(values[0]);
    }

    /**
     * Expects params[0] as the username and params[1] as the password. It always returns null;
     * results reach onPostExecute through fields.
     */
    @Override
    protected Void doInBackground(String... params) {
        publishProgress("لطفا شکیبا باشید");

        String username = params[0];
        password = params[1];
        // The key must exist before getCookie, because the credential encryption and
        // customCredential both use it.
        key = UUID.randomUUID().toString();

        if (!getCookie(username, password)) {
            onError(errorMessage);
            return null;
        }

        UUID sessionId = UUID.fromString(key);
        user = null;
        JSONArray groups = null, roles = null;
        try {
            // Exceptions in this block are logged and reported as a user error.
            JSONObject jsonObject = CheckOtherUserLoginTask.getUser(cookie, sessionId, username);
            if (jsonObject != null) {
                user = GsonUtil.createGson().fromJson(jsonObject.getJSONObject("User").toString(), User.class);
                // DateInfo is applied only when the text appears, is not JSON null and parses as
                // an object. A true result from Utils.checkDeviceTime rejects the login.
                if (jsonObject.toString().contains("DateInfo") && !jsonObject.getString("DateInfo").equals("null") && jsonObject.getJSONObject("DateInfo") != null) {
                    user.setDateInfo(GsonUtil.createGson().fromJson(jsonObject.getJSONObject("DateInfo").toString(), DateInfo.class));
                    if (Utils.checkDeviceTime(user.getDateInfo().getCurrentShamsiDate())) {
                        onError("ورود غیر مجاز! لطفا تنظیمات زمانی دستگاه را اصلاح نمایید");
                        return null;
                    }
                }
                // A user without a Groups or Roles array throws here, and that is reported as
                // "User Error".
                groups = jsonObject.getJSONObject("User").getJSONArray("Groups");
                roles = jsonObject.getJSONObject("User").getJSONArray("Roles");
            }
        } catch (Exception e) {
            Logger.log(e);
            onError("User Error");
            return null;
        }

        if (user == null || groups == null || roles == null) {
            onError("User Error");
            return null;
        }

        // Walks the whole resource tree and creates any missing nodes before permissions are asked
        // for.
        if (rootResource == null || !addResource(rootResource, null)) {
            onError("Resources Error");
            return null;
        }

        // The root id is inserted at index 0 of the caller's own list when one was given;
        // otherwise a new list is used. Either way, the root's permissions are fetched first.
        List<UUID> rootResourceIds = this.rootResourceIds;
        if (rootResourceIds == null) {
            rootResourceIds = new ArrayList<>();
        }
        rootResourceIds.add(0, rootResource.Id);

        permissions = new ArrayList<>();
        // Only granted permissions are kept, and a null answer for any id stops the login.
        for (UUID sid : rootResourceIds) {
            List<Permission> permission = ResourceUtils.getUserResourcePermissionsWithParent(secRoot, getSignature(), cookie, user.getGUID().toString(), sid);
            if (permission != null) {
                for (int i = 0; i < permission.size(); i++) {
                    if (permission.get(i).isGranted()) {
                        permissions.add(permission.get(i));
                    }
                }
            } else {
                onError("خطای دسترسی به منبع");
                return null;
            }
        }

        // Access to the root resource itself is required; granted permissions on other ids alone
        // are not enough.
        if (!ResourceUtils.hasPermission(permissions, rootResource.Id)) {
            onError("خطای عدم دسترسی به سامانه همراه");
            return null;
        }

        try {
            JSONArray purgs = new JSONArray();
            // The first entry pairs the user's GUID with itself and an empty name. One entry
            // follows for each group and one for each role.
            purgs.put(getUrg(user.getGUID().toString(), user.getGUID().toString(), ""));

            for (int i = 0; i < groups.length(); i++) {
                purgs.put(getUrg(user.getGUID().toString(), groups.getJSONObject(i).getString("GUID"),
                        groups.getJSONObject(i).getString("Name")));
            }
            for (int i = 0; i < roles.length(); i++) {
                purgs.put(getUrg(user.getGUID().toString(), roles.getJSONObject(i).getString("GUID"),
                        roles.getJSONObject(i).getString("Name")));
            }

            //addsession
            JSONObject jo = new JSONObject();
            // The user's GUID is sent both as the session value and as the user id.
            jo.put("PSession", user.getGUID().toString());
            jo.put("PUserId", user.getGUID().toString());
            jo.put("PURGs", purgs);

            String url = esupRoot + "AddSession";
            Logger.log(url);
            String result = HttpUtil.post(url, jo.toString(), cookie);
            // The session counts only when the body is exactly "true", ignoring case. Any
            // exception in this block is only logged, which leaves sessionId null.
            if (result.toLowerCase(Locale.US).equals("true")) {
                this.sessionId = sessionId;
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }

        if (this.sessionId == null) {
            onError("Session Error");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (loginCallbacks != null) {
            // A failed step is reported here, on the main thread, instead of the completion.
            if (loginError != null)
                loginCallbacks.onLoginError(loginError);
            else
                loginCallbacks.onLoginCompleted(user, cookie, sessionId, permissions, loginEnum, getSignature());
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (loginCallbacks != null)
            loginCallbacks.onLoginError("");
    }

    /**
     * Returns false at once for an empty username or password, with no request made. It also
     * returns false when the request throws or the server rejects the credentials, and sets the
     * cookie only on success.
     */
    private boolean getCookie(String username, String password) {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            String url;
            try {
                JSONObject jo = new JSONObject();

                usernameEncrypted = CryptoUtil.encrypt(username, "SfSLbf", key);
                passwordEncrypted = CryptoUtil.encrypt(password, key.substring(0, 6), key);

                // With deviceId "noDeviceID", only the key and "#" are sent; otherwise "#Mobile"
                // and the device id follow the key.
                String customCredential = key + "#Mobile" + deviceId;
                if (deviceId.equals("noDeviceID"))
                    customCredential = key + "#";

                jo.put("username", usernameEncrypted);
                jo.put("password", passwordEncrypted);
                jo.put("customCredential", customCredential);
                jo.put("isPersistent", false);

                url = authRoot + "Login";
                Logger.log(url);

                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json; charset=utf-8");
                StringEntity entity = new StringEntity(jo.toString(), "utf-8");
                post.setEntity(entity);
                DefaultHttpClient client = new DefaultHttpClient();

                HttpParams params = new BasicHttpParams();
                // Both connecting and waiting for data time out after 20000 milliseconds.
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

                client.setParams(params);

                // For https the client is rebuilt on a single-connection manager with the same
                // params, and port 443 is registered with the browser-compatible hostname
                // verifier. The verifier is also set as the default for HttpsURLConnection across
                // the whole process.
                if ("https".equals(new URL(url).getProtocol())) {
                    // Hostname verifier for the HTTPS connection
                    X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                    // Access the SchemeRegistry
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                    sslSocketFactory.setHostnameVerifier(hostnameVerifier);
                    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                    HttpParams httpParams = client.getParams();
                    ClientConnectionManager cm = new SingleClientConnManager(
                            httpParams, schemeRegistry);

                    client = new DefaultHttpClient(cm, httpParams);

                    // Apply the hostname verifier
                    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                }
                HttpResponse response = client.execute(post);

                String result = EntityUtils.toString(response.getEntity(), "UTF-8");

                // Because && binds tighter than ||, this succeeds on a plain "true" or on a JSON
                // object whose IsLoginned is true.
                if (result.toLowerCase(Locale.US).equals("true") || result.startsWith("{") &&new JSONObject(result).getBoolean("IsLoginned")) {
                    CookieStore cookieJar = client.getCookieStore();
                    for (Cookie cookie : cookieJar.getCookies()) {
                        if (cookie.getName().contains(".ASPXAUTH"))
                            this.cookie = cookie;
                    }
                    return true;
                }
                // A body that is neither is parsed for ErrorMessage. A non-JSON body throws here,
                // is logged, and the method returns false with errorMessage unchanged.
                JSONObject errorResult = new JSONObject(result);
                if (errorResult.has("ErrorMessage")) {
                    errorMessage = errorResult.getString("ErrorMessage");
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
        return false;
    }

    /**
     * Builds one entry of the session list: A is a new random UUID per entry, B the user, C the
     * user, group or role id, and D its name. The remaining fields are empty strings.
     */
    private JSONObject getUrg(String user, String ugrId, String name) {
        JSONObject jUrg = new JSONObject();
        try {
            jUrg.put("A", UUID.randomUUID().toString());
            jUrg.put("B", user);
            jUrg.put("C", ugrId);
            jUrg.put("D", name);
            jUrg.put("StrDate", "");
            jUrg.put("T", "");
            jUrg.put("URSPolicy", "");
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return jUrg;
    }

    /**
     * Built anew on each call from the encrypted credentials and the key; null only if building
     * the object throws.
     */
    private JSONObject getSignature() {
        try {
            JSONObject signature = new JSONObject();
            signature.put("UserName", usernameEncrypted);
            signature.put("Password", passwordEncrypted);
            signature.put("sequenceId", key);
            return signature;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }

    /**
     * Depth first. The root is looked up by id alone, and each child is looked up within its
     * parent. A missing node is created under parentId, and children are still checked under nodes
     * that already existed. The first failed creation returns false and stops the walk.
     */
    private boolean addResource(HierarchicalResource resource, UUID parentId) {
        JSONObject hr;
        if (parentId == null)
            hr = ResourceUtils.getResource(secRoot, getSignature(), cookie, rootResource.Id);
        else
            hr = ResourceUtils.getResourceInParent(secRoot, getSignature(), cookie, parentId, resource.Id);
        boolean exists = hr != null;
        Logger.log("resourceId: " + resource.Id + " parentId: " + parentId + " " + (exists ? "" : "not ") + "exists");
        if (!exists) {
            hr = ResourceUtils.createResource(resource.Id, resource.Name, resource.Path);
            if (!ResourceUtils.addResource(secRoot, getSignature(), cookie, hr, parentId))
                return false;
        }
        for (HierarchicalResource child : resource.Children) {
            if (!addResource(child, resource.Id))
                return false;
        }
        return true;
    }

    /**
     * Only records the message. The caller returns right away, so onPostExecute reports the
     * failing step.
     */
    private void onError(String errorMessage) {
        loginError = errorMessage;
    }

    /**
     * All three methods are called on the main thread, from onProgressUpdate, onPostExecute and
     * onCancelled.
     */
    public interface LoginCallbacks {
        void onLoginProgress(String message);

        void onLoginCompleted(User user, Cookie cookie, UUID sessionId, List<Permission> permissions,
                              LoginEnum loginEnum, JSONObject signature);

        void onLoginError(String errorMessage);
    }

    public enum LoginEnum {
        LOGIN,
        CHANGEPASS
    }
}
