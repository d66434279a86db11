package com.garmeria;

import android.app.Activity;
import android.content.Intent;

import com.garmeria.approvalcertificate.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: approval login (the public account) and Main opening with the session extras. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalLoginTest {

    @After
    public void restart() throws Exception {
        AppState.restartProcess();
    }

    @Test
    public void publicLoginOpensMainWithTheSession() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, 1);
        AppHarness.publicLogin(activity);
        Intent main = shadowOf(activity).getNextStartedActivity();
        System.out.println("SCREEN:\n" + AppHarness.screenText(activity) + "\n" + main);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_COOKIE").startsWith(".ASPXAUTH="));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_USER").contains("\"UserName\":\"public\""));
        assertTrue(main.getStringExtra("com.garmeria.esup.EXTRA_PERMISSIONS").contains("5d3c1f3e-9a57-4c1e-a1b4-3f0e2b7c0a11"));
    }
}
