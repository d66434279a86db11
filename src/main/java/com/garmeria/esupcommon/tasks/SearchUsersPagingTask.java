/*
 * Fetches pages of users that match a sample user from the security service, either as a
 * background task with a callback or through static search calls. The paged search posts the
 * Gson-serialized model with a page index and size, then maps the reply's UserList array to User
 * objects. The single-user overloads narrow this to a one-item page, and to a model holding only a
 * GUID. Null, not an empty list, signals an empty reply, a missing UserList or any failure.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserModel;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsersPagingTask extends AsyncTask<Void, Void, List<User>> {
  private Cookie cookie;
  private Callback callback;
  private UserModel userModel;
  private int page;
  private int pageSize;

  public SearchUsersPagingTask(Cookie cookie, Callback callback, UserModel userModel, int page, int pageSize) {
    this.cookie = cookie;
    this.callback = callback;
    this.userModel = userModel;
    this.page = page;
    this.pageSize = pageSize;
  }

  @Override
  protected List<User> doInBackground(Void... voids) {
    return search(this.cookie, this.userModel, this.page, this.pageSize);
  }


  static public List<User> search(Cookie cookie, UserModel userModel, int page, int pageSize) {
    String url = EsupFactory.getConfigString("setting.root.security") + "SearchUsersPaging";
    Logger.log(url);

    try {
      JSONObject json = new JSONObject();
      // The model goes through Gson and back into a JSONObject so that it nests in the request as
      // an object rather than as a quoted string.
      json.put("pUser", new JSONObject(GsonUtil.createGson().toJson(userModel)));
      json.put("PageIndex", page);
      json.put("PageSize", pageSize);

      String response = HttpUtil.post(url, json.toString(), cookie);

      if (!TextUtils.isEmpty(response)) {
        json = new JSONObject(response);
        JSONArray jArray = json.optJSONArray("UserList");
        if (jArray != null) {
          Gson gson = GsonUtil.createGson();
          return gson.fromJson(jArray.toString(), new TypeToken<List<User>>() {
            }.getType());
        }
      }
    } catch (Exception ex) {
      Logger.log(ex);
    }

    return null;
  }

  static public User search(Cookie cookie, UserModel userModel) {
    // Asks for page 0 with size 1 and returns its first user, or null when the list is null or
    // empty.
    List<User> users = search(cookie, userModel, 0, 1);

    if (users != null && users.size() > 0) {
      return users.get(0);
    }

    return null;
  }

  static public User search(Cookie cookie, UUID guid) {
    UserModel userModel = new UserModel();
    userModel.setGUID(guid);
    return search(cookie, userModel);
  }


  @Override
  protected void onPostExecute(List<User> users) {
    super.onPostExecute(users);
    if (this.callback != null)
      this.callback.onResult(users);
  }

  /**
   * Cancellation also invokes the callback, so the caller hears back whether or not the task
   * finishes.
   */
  @Override
  protected void onCancelled(List<User> users) {
    super.onCancelled(users);
    if (this.callback != null)
      this.callback.onResult(users);
  }

  public interface Callback {
    void onResult(List<User> result);
  }
}
