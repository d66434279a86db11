/*
 * Starts one of two archive activities for a biz code and packs the session and settings into
 * Intent extras. showArchive checks the archive permission first, then passes the service roots,
 * profile id and compact user. showArchive2 opens the com.garmeria.archive viewer with no
 * permission check. Both serialize the cookie to text through HttpUtil so it can travel in the
 * Intent, and both read configuration from EsupFactory at call time.
 */
package com.garmeria.esup;

import android.content.Context;
import android.content.Intent;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.activities.ArchiveActivity;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import org.apache.http.cookie.Cookie;

import java.util.List;

/**
 * Opens the document archive of a biz (nosazi) code.
 */
public class Utils {

    /**
     * Opens the archive viewer, if the user may use the archive.
     */
    public static void showArchive(Context context, Cookie cookie, User user, String bizCode, String domain, List<Permission> permissions) {
        // Without the archive resource permission the user gets a toast and no activity starts.
        if (!ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_ARCHIVE)) {
            ToastExCallBack.show(context, "عدم دسترسی به آرشیو", null);
            return;
        }
        Intent intent = new Intent(context, ArchiveActivity.class);
        intent.putExtra(ArchiveActivity.ARG_COOKIE, HttpUtil.serializeCookie(cookie));
        intent.putExtra(ArchiveActivity.ARG_DOMAIN_NAME, domain);
        intent.putExtra(ArchiveActivity.ARG_BIZ_CODE, bizCode);
        // The getimages/ segment is appended here to the configured archive root.
        intent.putExtra(ArchiveActivity.ARG_ARCHIVE_SERVICE, EsupFactory.getConfigString(Constants.SETTING_ROOT_ARCHIVE) + "getimages/");
        intent.putExtra(ArchiveActivity.ARG_ARCHIVE_BIZ_CODE_SERVICE, EsupFactory.getConfigString(Constants.SETTING_ROOT_SC));
        intent.putExtra(ArchiveActivity.ARG_IMAGE_PROVIDER, EsupFactory.getConfigString(Constants.SETTING_ROOT_ARCHIVE_IMAGE));
        // getGUID must not return null here, since toString is called on it.
        intent.putExtra(ArchiveActivity.ARG_PROFILE_ID, user.getGUID().toString());
        intent.putExtra(ArchiveActivity.ARG_USER_COMPACT, com.garmeria.esupcommon.Utils.compactUserInstance(user));
        context.startActivity(intent);
    }

    /**
     * Opens the older archive viewer (grid and pager) for the code.
     */
    public static void showArchive2(Context context, Cookie cookie, User user, String bizCode) {
        Intent intent = new Intent(context, com.garmeria.archive.ArchiveActivity.class);
        intent.putExtra(com.garmeria.archive.ArchiveActivity.ARG_BIZ_CODE, bizCode);
        // The domain is always empty for this viewer, unlike showArchive, which takes it from the
        // caller.
        intent.putExtra(com.garmeria.archive.ArchiveActivity.ARG_DOMAIN_NAME, "");
        intent.putExtra(com.garmeria.archive.ArchiveActivity.ARG_IMAGE_PROVIDER, EsupFactory.getConfigString(Constants.SETTING_ROOT_ARCHIVE_IMAGE));
        // The SC root setting goes under ARG_SC_JSON here, while showArchive sends the same
        // setting as ARG_ARCHIVE_BIZ_CODE_SERVICE.
        intent.putExtra(com.garmeria.archive.ArchiveActivity.ARG_SC_JSON, EsupFactory.getConfigString(Constants.SETTING_ROOT_SC));
        intent.putExtra(com.garmeria.archive.ArchiveActivity.ARG_USER_COMPACT, com.garmeria.esupcommon.Utils.compactUserInstance(user));
        // The cookie goes under BaseViewFragment's key rather than one from the activity class.
        intent.putExtra(com.garmeria.archive.BaseViewFragment.ARG_COOKIE, HttpUtil.serializeCookie(cookie));
        context.startActivity(intent);
    }
}
