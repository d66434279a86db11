/*
 * After a login handled by BaseMainActivity, opens the Main screen and hands it the session's
 * cookie, user and permissions as string extras. Before login, it shows an ApprovalLoginFragment
 * whose arguments come from configured server roots and public account settings, with the
 * configured password decrypted first.
 */
package com.garmeria.approvalcertificate;

import android.content.Intent;
import android.os.Bundle;

import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esup.activity.BaseMainActivity;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;

public class MainActivity extends BaseMainActivity {
    @Override
    public void onLogin(User user, Cookie cookie, UUID profileId, List<Permission> permissions, String styleId) {
        // The base login handling runs before showApproval, which reads the inherited cookie, user
        // and permissions fields.
        super.onLogin(user, cookie, profileId, permissions, styleId);
        showApproval();
    }

    @Override
    protected void showLoginFragment() {
        Bundle args = new Bundle();
        args.putString("ARG_AUTH_ROOT", EsupFactory.getConfigString("setting.root.authentication"));
        args.putString("ARG_SEC_ROOT", EsupFactory.getConfigString("setting.root.security"));
        args.putString("ARG_ESUP_ROOT", EsupFactory.getConfigString("setting.root.esup"));
        args.putString("ARG_PUBLIC_USERNAME", EsupFactory.getConfigString("setting.public.username"));
        // The configured public password is held encrypted and is decrypted with CryptoUtil before
        // it reaches the fragment.
        args.putString("ARG_PUBLIC_PASSWORD",
                CryptoUtil.decrypt(EsupFactory.getConfigString("setting.public.password")));
        args.putString("ARG_PUBLIC_DEVICE_ID", EsupFactory.getConfigString("setting.public.device.id"));
        ApprovalLoginFragment fragment = new ApprovalLoginFragment();
        fragment.setArguments(args);
        // replace swaps out whatever fragment currently sits in fragment_holder, so only the login
        // fragment remains there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
    }

    /**
     * Left empty, so nothing happens when the base class asks for an upgrade.
     */
    @Override
    protected void upgrade() {
    }

    private void showApproval() {
        try {
            Intent intent = new Intent(this, Main.class);
            // The cookie and user go out as strings, and main_visit reads the same keys back with
            // HttpUtil.deserializeCookie and Gson. Permissions travel as a Gson JSON list.
            intent.putExtra("com.garmeria.esup.EXTRA_COOKIE", HttpUtil.serializeCookie(cookie));
            intent.putExtra("com.garmeria.esup.EXTRA_USER", Utils.compactUserInstance(user));
            intent.putExtra("com.garmeria.esup.EXTRA_PERMISSIONS", GsonUtil.createGson().toJson(permissions));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

}
