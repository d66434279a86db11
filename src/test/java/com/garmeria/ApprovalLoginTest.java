package com.garmeria;

import android.app.Activity;
import android.content.Intent;

import com.garmeria.approvalcertificate.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: approval login (the public account) and Main opening with the session extras. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalLoginTest {

    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        StubServer.start();
    }

    private static Intent startedMain(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Main.class.getName())) return intent;
        return null;
    }

    @Test
    public void publicLoginOpensMainWithTheSession() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        AppHarness.publicLogin(activity);
        Intent main = startedMain(activity);
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_COOKIE").startsWith(".ASPXAUTH="));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_USER").contains("\"UserName\":\"public\""));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_PERMISSIONS").contains("5d3c1f3e-9a57-4c1e-a1b4-3f0e2b7c0a11"));
    }

    @Test
    public void withTheServerDownThePublicAccountLogsInOffline() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        AppHarness.publicLogin(activity);
        assertNotNull(startedMain(activity));
        StubServer.stop();

        AppHarness.publicLogin(activity);
        assertTrue(AppHarness.screenText(activity).contains("ورود آفلاین"));
        assertTrue(startedMain(activity).getStringExtra("com.garmeria.esup.EXTRA_USER").contains("\"UserName\":\"public\""));
    }
}
