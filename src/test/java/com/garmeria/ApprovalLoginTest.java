/*
 * Robolectric tests of the approval app's public-account login. Each test starts the launcher at
 * the login screen through AppHarness, logs in, and reads the Main intent that the login starts.
 * One test stops StubServer after a first online login to check that a second login still reaches
 * Main offline. Another runs ApprovalLoginTask directly with a wrong password and records which
 * thread each callback arrives on. After each test, restart clears EsupFactory's static config and
 * starts the stub server again, so the next test begins from a fresh process state.
 */
package com.garmeria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garmeria.approvalcertificate.Main;
import com.garmeria.approvalcertificate.tasks.ApprovalLoginTask;
import com.garmeria.esup.fragments.LoginFragment;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.HierarchicalResource;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: approval login (the public account) and Main opening with the session extras. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalLoginTest {

    /**
     * Runs after every test. It waits for background tasks, nulls the static config and starts the
     * stub server again, which withTheServerDownThePublicAccountLogsInOffline needs after stopping
     * it.
     */
    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        StubServer.start();
    }

    /**
     * Pops started intents off the activity's queue and returns the first one aimed at Main, or
     * null when none is queued. Intents skipped on the way are consumed, so a later call only sees
     * starts made after this one.
     */
    private static Intent startedMain(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Main.class.getName())) return intent;
        return null;
    }

    @Test
    public void publicLoginOpensMainWithTheSession() throws Exception {
        // The trailing 1 is the config position on the config screen; ApprovalTest names this
        // position COMMISSION.
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        AppHarness.publicLogin(activity);
        Intent main = startedMain(activity);
        // The session reaches Main as string extras: the auth cookie in name=value form, the user
        // as JSON, and a permissions list that must contain the expected permission id.
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_COOKIE").startsWith(".ASPXAUTH="));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_USER").contains("\"UserName\":\"public\""));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_PERMISSIONS").contains("5d3c1f3e-9a57-4c1e-a1b4-3f0e2b7c0a11"));
    }

    @Test
    public void withTheServerDownThePublicAccountLogsInOffline() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        AppHarness.publicLogin(activity);
        // The first, online login is consumed here, so the next startedMain call sees only the
        // start made by the offline login.
        assertNotNull(startedMain(activity));
        StubServer.stop();

        // Same activity, second login with the server stopped; the screen must show the
        // offline-login text and Main must still start with the public user.
        AppHarness.publicLogin(activity);
        assertTrue(AppHarness.screenText(activity).contains("ورود آفلاین"));
        assertTrue(startedMain(activity).getStringExtra("com.garmeria.esup.EXTRA_USER").contains("\"UserName\":\"public\""));
    }

    @Test
    public void wrongPasswordIsReportedOnlyAsAnErrorOnTheMainThread() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        // The login fragment's arguments carry the three service roots it was opened with, so the
        // hand-built task talks to the same stub server as the UI login.
        Bundle args = AppHarness.shown(activity).getArguments();
        List<String> calls = new ArrayList<>();
        // The task gets the config's resources and a device id, and its callbacks record each
        // call; an error is tagged with the thread it arrives on.
        new ApprovalLoginTask(HierarchicalResource.ReadResourceFromJson(EsupFactory.getConfigString("setting.resources")), null, "public-device",
                args.getString(LoginFragment.ARG_AUTH_ROOT), args.getString(LoginFragment.ARG_SEC_ROOT), args.getString(LoginFragment.ARG_ESUP_ROOT),
                ApprovalLoginTask.LoginEnum.LOGIN, new ApprovalLoginTask.LoginCallbacks() {
            public void onLoginProgress(String message) {
            }

            public void onLoginCompleted(User user, Cookie cookie, UUID sessionId, List<Permission> permissions, ApprovalLoginTask.LoginEnum loginEnum, JSONObject signature) {
                calls.add("completed");
            }

            public void onLoginError(String message) {
                // Comparing the current looper with the main looper tells whether the error was
                // delivered on the main thread or on the task's worker.
                calls.add((Looper.myLooper() == Looper.getMainLooper() ? "main: " : "worker: ") + message);
            }
        }).execute("public", "wrong");
        // Waits up to ten seconds for either outcome, then settles briefly so a late, extra
        // callback still lands before the comparison; a duplicate call or a worker-thread error
        // makes the list differ.
        AppHarness.settle(10000, () -> calls.contains("completed") || calls.contains("main: نام کاربری یا رمز عبور اشتباه است"));
        AppHarness.settle(300);
        assertEquals(List.of("main: نام کاربری یا رمز عبور اشتباه است"), calls);
    }
}
