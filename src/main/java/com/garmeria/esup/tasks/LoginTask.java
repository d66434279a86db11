/*
 * Runs a multi-step login on a background thread. It posts encrypted credentials to the auth
 * service and keeps the .ASPXAUTH cookie, then fetches the user with groups and roles. Next it
 * makes sure the resource tree exists on the security service, collects the user's granted
 * permissions and registers a session. Each step sends a progress message through
 * onProgressUpdate, and a failing step reports through onError and returns. The random key made at
 * the start is shared by getCookie, getSignature and the session id, so getCookie must run before
 * any getSignature call.
 */
package com.garmeria.esup.tasks;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Async task that logs user into the server and gets his permissions on
 * resources
 */
public class LoginTask extends AsyncTask<String, String, Void> {

	/** Error message returned by the login service */
	private String errorMessage = "";

	/** Resource tree on server */
	private HierarchicalResource rootResource;

	/** Resource list on server */
	private List<UUID> rootResourceIds;

	/** Uniquely identifies device */
	private String deviceId;

	/** Login url */
	private String authRoot;

	/** Esup service url */
	private String esupRoot;

	/** Logged in user */
	protected User user;

	/** User's password */
	protected String password;

	/** ASPXAUTH cookie */
	protected Cookie cookie;

	/** Unique key sent with every request */
	private String key;

	/** Encrypted username */
	private String usernameEncrypted;

	/** Encrypted password */
	private String passwordEncrypted;

	/** Unique session guid */
	protected UUID sessionId;

	/** User's permissions on resources */
	protected List<Permission> permissions;

	/**
	 * May be null; every callback call in this class checks it first.
	 */
	protected LoginCallbacks loginCallbacks;

	/**
	 * Carried unchanged to onLoginCompleted; this class never branches on it.
	 */
	private LoginEnum loginEnum;

	/**
	 * rootResourceIds may be null, in which case doInBackground uses a new empty list. authRoot
	 * serves Login, secRoot the resource and permission calls, and esupRoot AddSession.
	 */
	public LoginTask(HierarchicalResource rootResource, List<UUID> rootResourceIds, String deviceId, String authRoot, String secRoot, String esupRoot, LoginEnum loginEnum, LoginCallbacks loginCallbacks) {
		super();
		this.rootResource = rootResource;
		this.deviceId = deviceId;
		this.authRoot = authRoot;
		this.secRoot = secRoot;
		this.esupRoot = esupRoot;
		this.loginCallbacks = loginCallbacks;
		this.rootResourceIds = rootResourceIds;
		this.loginEnum=loginEnum;
	}

	/** Security service url */
	private String secRoot;

	@Override
	protected void onProgressUpdate(String... values) {
		if (loginCallbacks != null) {
			// Only the first published value is forwarded; every publishProgress call in this
			// class passes exactly one message.
			loginCallbacks.onLoginProgress(values[0]);
		}
	}

	@Override
	protected Void doInBackground(String... parameters) {
		publishProgress("بررسی رمز ورود");
		// Expects the user name at index 0 and the password at index 1.
		String userName = parameters[0];
		password = parameters[1];
		// A fresh random key for each run: it is the encryption key in getCookie, goes out as
		// sequenceId in getSignature and becomes the session id below.
		key = UUID.randomUUID().toString();
		// On failure errorMessage holds the server's ErrorMessage if one was sent, and otherwise
		// stays empty.
		if (!getCookie(userName, password)) {
			onError(errorMessage);
			return null;
		}
		// A local variable; the field this.sessionId is set only after AddSession answers true.
		UUID sessionId = UUID.fromString(key);

		publishProgress("دریافت اطلاعات کاربر");
		user = null;
		JSONArray usergroups = null;
		JSONArray userroles = null;

		try {
			JSONObject userlogin = CheckOtherUserLoginTask.getUser(cookie, sessionId, userName);
			if (userlogin != null) {
				user = GsonUtil.createGson().fromJson(userlogin.getJSONObject("User").toString(), User.class);
				// DateInfo may be absent, the JSON null (read as the string null), or an object;
				// only the object form is parsed and checked.
				if (userlogin.toString().contains("DateInfo")) {
					if (userlogin.getString("DateInfo").equals("null"))
						;
					else if (userlogin.getJSONObject("DateInfo") != null) {
						user.setDateInfo(GsonUtil.createGson().fromJson(userlogin.getJSONObject("DateInfo").toString(), DateInfo.class));
						// A true result from checkDeviceTime stops the login with a device-time
						// error.
						if (Utils.checkDeviceTime(user.getDateInfo().getCurrentShamsiDate())) {
							onError("ورود غیر مجاز! لطفا تنظیمات زمانی دستگاه را اصلاح نمایید");
							return null;
						}
					}
				}
				usergroups = userlogin.getJSONObject("User").getJSONArray("Groups");
				userroles = userlogin.getJSONObject("User").getJSONArray("Roles");
			}

		} catch (Exception e) {
			Logger.log(e);
			return null;
		}

		// Catches a null getUser reply as well as a missing user, groups or roles.
		if (user == null || usergroups == null || userroles == null) {
			onError("User Error");
			return null;
		}

		publishProgress("بررسی منابع");
		// addResource walks the tree from the root, adding only nodes the server lacks, before any
		// permission is read.
		if (rootResource == null || !addResource(rootResource, null)) {
			onError("Resources Error");
			return null;
		}
		publishProgress("بررسی دسترسی به منابع");
		// get my permssion on my root resources
		List<UUID> resourceIds = rootResourceIds == null ? new ArrayList<UUID>() : rootResourceIds;

		resourceIds.add(0, rootResource.Id);

		permissions = new ArrayList<Permission>();

		// get permissions myself
		for (UUID resourceId : resourceIds) {
			// Each lookup is signed with getSignature and the cookie and includes permissions from
			// the parent; only granted entries are kept. A null answer for any resource ends the
			// login.
			List<Permission> resourcePermissions = ResourceUtils.getUserResourcePermissionsWithParent(secRoot, getSignature(), cookie, user.getGUID().toString(), resourceId);
			if (resourcePermissions != null) {
				for (int i = 0; i < resourcePermissions.size(); i++) {
					if (resourcePermissions.get(i).isGranted()) {
						permissions.add(resourcePermissions.get(i));
					}
				}
			} else {
				onError("خطای دسترسی به منبع");
				return null;
			}
		}

		// The kept permissions must include one on the root resource, or the login fails.
		if (!ResourceUtils.hasPermission(permissions, rootResource.Id)) {
			onError("خطای عدم دسترسی به سامانه همراه");
			return null;
		}

		publishProgress("دریافت تاییدیه ورود");
		try {
			JSONArray pURGs = new JSONArray();
			// The first entry links the user to itself with an empty name, followed by one entry
			// per group and then one per role, built from each item's GUID and Name.
			pURGs.put(getUrg(user.getGUID().toString(), user.getGUID().toString(), ""));

			for (int i = 0; i < usergroups.length(); i++) {
				pURGs.put(getUrg(user.getGUID().toString(), usergroups.getJSONObject(i).getString("GUID"), usergroups.getJSONObject(i).getString("Name")));
			}

			for (int i = 0; i < userroles.length(); i++) {
				pURGs.put(getUrg(user.getGUID().toString(), userroles.getJSONObject(i).getString("GUID"), userroles.getJSONObject(i).getString("Name")));
			}

			JSONObject param = new JSONObject();
			// PSession carries the user GUID, not the generated key.
			param.put("PSession", user.getGUID().toString());
			param.put("PUserId", user.getGUID().toString());
			param.put("PURGs", pURGs);

			String url = esupRoot + "AddSession";
			Logger.log(url);
			// Only a body reading true, in any letter case, counts as success; any other body or
			// an exception leaves this.sessionId null.
			if (HttpUtil.post(url, param.toString(), cookie).toLowerCase(Locale.US).equals("true")) {
				this.sessionId = sessionId;
			}
		} catch (Exception e) {
			Logger.log(e);
		}

		if (this.sessionId == null) {
			onError("Session Error");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (loginCallbacks != null) {
			// Runs after every return from doInBackground, including error returns, so user,
			// cookie, sessionId or permissions may still be null here. The signature is rebuilt
			// from the encrypted credentials.
			loginCallbacks.onLoginCompleted(user, cookie, sessionId, permissions, loginEnum, getSignature());
		}
	}

	@Override
	protected void onCancelled() {
		// Cancellation reports an error with an empty message and skips onLoginCompleted.
		super.onCancelled();

		if (loginCallbacks != null) {
			loginCallbacks.onLoginError("");
		}
	}

	/**
	 * Do the login and get .ASPXAUTH cookie if username/password was correct
	 * 
	 * @param username
	 *            User name
	 * @param password
	 *            Password
	 * @return True if correct username/password
	 */
	private boolean getCookie(String username, String password) {
		// A null or empty username or password skips the request and returns false.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			try {
				JSONObject jsonData = new JSONObject();
				// Both values are encrypted with the run's key; the password uses the key's first
				// six characters as its second argument.
				usernameEncrypted = CryptoUtil.encrypt(username, "SfSLbf", key);
				passwordEncrypted = CryptoUtil.encrypt(password, key.substring(0, 6), key);
				String customCredential = key + "#Mobile" + deviceId;
				// The credential is the key, #Mobile and the device id, or only the key and # when
				// deviceId is noDeviceID. A null deviceId throws here, is logged, and the method
				// returns false.
				if (deviceId.equals("noDeviceID")) {
					customCredential = key + "#";
				}
				jsonData.put("username", usernameEncrypted);
				jsonData.put("password", passwordEncrypted);
				jsonData.put("customCredential", customCredential);
				jsonData.put("isPersistent", false);
				String url = authRoot + "Login";
				Logger.log(url);
				HttpPost httpPost = new HttpPost(url);
				StringEntity se = new StringEntity(jsonData.toString(), "utf-8");
				httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
				httpPost.setEntity(se);
				DefaultHttpClient httpClient = new DefaultHttpClient();

				/* set timeouts */
				HttpParams httpParams = new BasicHttpParams();
				// Connect and read timeouts are both 20000 ms, that is 20 s.
				httpParams.setParameter("http.connection.timeout", 20000);
				httpParams.setParameter("http.socket.timeout", 20000);
				httpClient.setParams(httpParams);

				// For https the client is rebuilt on a single-connection manager whose only scheme
				// is https on port 443 with the browser-compatible hostname verifier. That
				// verifier is also set as the process-wide default for HttpsURLConnection.
				if ("https".equals(new URL(url).getProtocol())) {
					X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
					SchemeRegistry registry = new SchemeRegistry();
					SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
					ssf.setHostnameVerifier(hostnameVerifier);
					registry.register(new Scheme("https", ssf, 443));
					SingleClientConnManager ccm = new SingleClientConnManager(httpClient.getParams(), registry);
					httpClient = new DefaultHttpClient(ccm, httpClient.getParams());
					HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
				}

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				String result = EntityUtils.toString(httpEntity, "UTF-8");
				// Success is a plain true body or a JSON object whose IsLoginned is true. The
				// cookie store is then scanned and the last cookie whose name contains .ASPXAUTH
				// is kept; if none matches, cookie stays null but true is still returned.
				if (result.toLowerCase(Locale.US).equals("true") || (result.startsWith("{") && new JSONObject(result).getBoolean("IsLoginned"))) {
					List<Cookie> cookies = httpClient.getCookieStore().getCookies();
					for (Cookie c : cookies) {
						if (c.getName().contains(".ASPXAUTH")) {
							cookie = c;
						}
					}

					return true;
				} else {
					// A failure body that is not JSON throws here and is logged, leaving
					// errorMessage unchanged.
					JSONObject res = new JSONObject(result);
					if (res.has("ErrorMessage")) {
						errorMessage = res.getString("ErrorMessage");
					}
				}

			} catch (Exception e) {
				Logger.log(e);
			}
		}

		return false;
	}

	/**
	 * Helper function to serialize the UserResourceGroup object properly
	 * 
	 * @param userGuid
	 *            User guid
	 * @param groupGuid
	 *            Group guid
	 * @param groupName
	 *            Group name
	 * @return UserResourceGroup object
	 */
	private JSONObject getUrg(String userGuid, String groupGuid, String groupName) {

		// Key A gets a new random UUID on every call, B the user GUID, C the passed GUID and D the
		// name; the remaining keys are sent as empty strings.
		JSONObject jsonGroup = new JSONObject();
		try {
			jsonGroup.put("A", UUID.randomUUID().toString());
			jsonGroup.put("B", userGuid);
			jsonGroup.put("C", groupGuid);
			jsonGroup.put("D", groupName);
			jsonGroup.put("StrDate", "");
			jsonGroup.put("T", "");
			jsonGroup.put("URSPolicy", "");
		} catch (Exception e) {
			Logger.log(e);
		}

		return jsonGroup;
	}

	/**
	 * Builds the signature sent with resource requests
	 * 
	 * @return JSONObject containing signature data
	 */
	private JSONObject getSignature() {
		try {
			// Built anew on each call from fields set in getCookie, so before getCookie runs the
			// three values are null.
			JSONObject signature = new JSONObject();
			signature.put("UserName", usernameEncrypted);
			signature.put("Password", passwordEncrypted);
			signature.put("sequenceId", key);
			return signature;
		} catch (Exception e) {
			Logger.log(e);
		}

		return null;
	}

	/**
	 * Add resource on server. If resource already exists on server, it wont be
	 * added
	 * 
	 * @param resource
	 *            Resource to be added
	 * @param parentId
	 *            Resource's parentId
	 * @return True if added successfully
	 */
	private boolean addResource(HierarchicalResource resource, UUID parentId) {
		// Check if resource already exists then skip adding
		Object resourceOnServer;
		// The null-parent branch looks up rootResource.Id whatever resource is passed; only the
		// top call from doInBackground passes null.
		if (parentId == null) {
			// it is the core resource that support permissions
			resourceOnServer = ResourceUtils.getResource(secRoot, getSignature(), cookie, rootResource.Id);
		} else {
			// it is a child resource that is attached to parent
			resourceOnServer = ResourceUtils.getResourceInParent(secRoot, getSignature(), cookie, parentId, resource.Id);
		}
		// Any non-null answer counts as existing; a lookup that returns null leads to an add
		// attempt.
		boolean exists = (resourceOnServer != null);
		Logger.log("resourceId: " + resource.Id + " parentId: " + parentId + " " + (exists ? "" : "not ") + "exists");

		// If exists on server, do NOT insert!
		if (!exists) {
			if (!ResourceUtils.addResource(secRoot, getSignature(), cookie, ResourceUtils.createResource(resource.Id, resource.Name, resource.Path), parentId)) {
				return false;
			}
		}

		// Children are handled depth first, after their parent exists on the server. The first
		// failure stops the walk and returns false, and nodes already added stay on the server.
		for (HierarchicalResource child : resource.Children) {
			if (!addResource(child, resource.Id)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Every call comes from doInBackground, so the error callback runs on the background thread.
	 */
	private void onError(String message) {
		if (loginCallbacks != null) {
			loginCallbacks.onLoginError(message);
		}
	}

	/**
	 * Receives progress, completion and error events. In the error paths of doInBackground,
	 * onLoginError comes before onLoginCompleted.
	 */
	public interface LoginCallbacks {
		public abstract void onLoginProgress(String message);

		public abstract void onLoginCompleted(User user, Cookie cookie, UUID sessionId, List<Permission> permissions, LoginEnum loginEnum, JSONObject signature);

		public abstract void onLoginError(String message);

	}
	
	/**
	 * Only passed through to onLoginCompleted.
	 */
	public enum LoginEnum{
		LOGIN,CHANGEPASS;
	}
}
