/*
 * Asks the security service whether a user is logged in elsewhere and, on a background thread,
 * turns an enabled reply into a User. doInBackground calls the static getUser with the stored
 * cookie, session id and user name, then maps the reply's User object with Gson. The callback
 * receives the result both on completion and on cancellation, where null means no enabled user or
 * a failure.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;

import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOtherUserLoginTask extends AsyncTask<Void, Void, User> {

  private Cookie cookie;
  private UUID sessionId;
  private String username;
  private Callback callback;

  public CheckOtherUserLoginTask(Cookie cookie, UUID sessionId, String username, Callback callback) {
    this.cookie = cookie;
    this.sessionId = sessionId;
    this.username = username;
    this.callback = callback;
  }

  @Override
  protected User doInBackground(Void... params) {
    JSONObject jsonLogin = getUser(this.cookie, this.sessionId, this.username);

    if (jsonLogin != null) {
      try {
        return GsonUtil.createGson().fromJson(jsonLogin.getJSONObject("User").toString(), User.class);
      } catch (JSONException e) {
        Logger.log(e);
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(User user) {
    super.onPostExecute(user);
    if (this.callback != null)
      this.callback.onResult(user);
  }


  /**
   * Cancellation also reports to the callback, passing the result handed in here, which may be
   * null.
   */
  @Override
  protected void onCancelled(User user) {
    super.onCancelled(user);
    if (this.callback != null)
      this.callback.onResult(user);
  }

  static public JSONObject getUser(Cookie cookie, UUID sessionId, String username) {
    try {
      JSONObject json = new JSONObject();
      json.put("pUserName", username);
      json.put("pSessionID", sessionId);
      String url = EsupFactory.getConfigString("setting.root.security") + "CheckOtherUserLogin";
      Logger.log(url);
      String jsonResult = HttpUtil.post(url, json.toString(), cookie);
      json = new JSONObject(jsonResult);
      // getString returns "true" for a JSON boolean true as well, so both forms count as enabled.
      // Any other value, a missing User or Enabled key, a network error or an unparseable reply
      // all end in null.
      if (json.getJSONObject("User").getString("Enabled").equals("true"))
        return new JSONObject(jsonResult);
    } catch (Exception ex) {
      Logger.log(ex);
    }
    return null;
  }

  public interface Callback {
    void onResult(User result);
  }
}
