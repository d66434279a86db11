/*
 * Launches one app in Robolectric and walks it forward in stages, each switched on by a system
 * property and by what is on screen: a granted permission request, a config picked in a dialog, a
 * login, then the activity that login starts. Before each change and once at the end, show prints
 * the screen text and writes the screenshot. Every show call writes the same file, so the PNG left
 * behind is the last screen reached.
 */
package com.garmeria;

import android.app.Activity;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts one app from its launcher against the stub server, lets it
 * settle, prints the screen's text and saves target/&lt;app&gt;-screen.png.
 * -Dapp=esup|approval picks the app; -Dpick=N picks the N-th config (0-based) on the config screen;
 * -Duser=NAME -Dpassword=PASS then logs in on the login screen (-Duser=public: the public-login
 * button) and shows the screen after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "esup");
        // Any value other than "approval", including a typo, falls back to the esup launcher.
        Class<? extends Activity> launcher = app.equals("approval")
                ? com.garmeria.approvalapp.approvalcertificate.MainActivity.class
                : com.garmeria.esup.activity.MainActivity.class;
        Activity activity = AppHarness.launch(launcher).get();
        // the user answers the permission request with Allow
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission();
        // Null when the app asked for nothing, so the grant is skipped.
        if (asked != null) {
            org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported granted.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // The "settle" property, 4000 ms by default, sets every wait in this run.
        AppHarness.settle(Long.getLong("settle", 4000));
        String pick = System.getProperty("pick");
        // The pick is ignored when no dialog is up after settling.
        if (pick != null && AppHarness.latestDialog() != null) {
            show(app, activity);
            android.app.Dialog dialog = AppHarness.latestDialog();
            // The dialog must hold a Spinner; find returns the first one met depth-first.
            Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class);
            // A non-numeric pick throws NumberFormatException; the index counts from 0.
            spinner.setSelection(Integer.parseInt(pick));
            find(dialog.getWindow().getDecorView(), Button.class).performClick();
            AppHarness.settle(Long.getLong("settle", 4000));
        }
        String user = System.getProperty("user");
        // Login runs only when the LoginFragment is the shown fragment.
        if (user != null && AppHarness.shown(activity) instanceof com.garmeria.esup.fragments.LoginFragment) {
            show(app, activity);
            AppHarness.allowPhoneState(activity);
            if (user.equals("public"))
                AppHarness.publicLogin(activity);
            else
                AppHarness.login(activity, user, System.getProperty("password", ""));
            AppHarness.settle(Long.getLong("settle", 4000));
            // getNextStartedActivity removes the intent it returns from the queue.
            android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            // Only activities in the app's own package are followed; intents for other packages
            // are dropped.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                show(app, activity);
                // Builds the next activity from the same intent and runs setup, so it is created,
                // started and resumed.
                activity = org.robolectric.Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                AppHarness.settle(Long.getLong("settle", 4000));
            }
        }
        show(app, activity);
    }

    /**
     * The file path is relative to the working directory.
     */
    private static void show(String app, Activity activity) throws Exception {
        System.out.println("=== " + app + " screen ===\n" + AppHarness.screenText(activity) + "\n=== end ===");
        File png = new File("target/" + app + "-screen.png");
        AppHarness.screenshot(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Searches depth-first, pre-order, with the root itself tested first, and returns the first
     * view of the type or null.
     */
    static <V> V find(android.view.View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
