package com.garmeria.esupcommon.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Base of the screens that run with the login session. The session comes in the arguments
 * arg.cookie (serialized cookie), arg.user (user JSON) and arg.permissions (permission list JSON);
 * a missing argument leaves its field null.
 */
public class BaseFragment extends Fragment {

    public static final String ARG_COOKIE = "arg.cookie";
    public static final String ARG_USER = "arg.user";
    public static final String ARG_PERMISSIONS = "arg.permissions";

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cookie = HttpUtil.deserializeCookie(args.getString(ARG_COOKIE));
            user = GsonUtil.createGson().fromJson(args.getString(ARG_USER), User.class);
            permissions = GsonUtil.createGson().fromJson(args.getString(ARG_PERMISSIONS), new TypeToken<List<Permission>>() {
            }.getType());
        }
    }

    public Cookie getCookie() {
        return cookie;
    }

    public User getUser() {
        return user;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    /**
     * An intent for another screen carrying this session in the extras that MessagesActivity and
     * EsupMap2Activity read.
     */
    public Intent getBaseActivityIntent(Class<?> activityClass) {
        Intent intent = new Intent(getContext(), activityClass);
        intent.putExtra("com.garmeria.esup.EXTRA_COOKIE", HttpUtil.serializeCookie(cookie));
        intent.putExtra("com.garmeria.esup.EXTRA_USER", Utils.compactUserInstance(user));
        intent.putExtra("com.garmeria.esup.EXTRA_PERMISSIONS", GsonUtil.createGson().toJson(permissions));
        return intent;
    }
}
