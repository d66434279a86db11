package com.garmeria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esup.fragments.LoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts an app as a tap on its icon does, lets it settle, and reads what its screen shows. */
public final class AppHarness {

    private AppHarness() {
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> launcher) throws Exception {
        StubServer.start();
        // every device has an id (LoginFragment refuses to log in without one)
        if (Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3a9f0c7e21b45d68");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until the condition holds (background tasks finish on real threads). */
    public static boolean settle(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done == null;
    }

    public static void settle(long millis) {
        settle(millis, null);
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of every shown TextView under the activity's window and the showing dialog, then the last toast. */
    public static String screenText(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Dialog dialog = latestDialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), lines);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) lines.add("toast: " + toast);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) lines.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    /** Draws the activity's window (and a showing dialog over it) into a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = latestDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The fragment shown in the apps' R.id.fragment_holder. */
    public static Fragment shown(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(com.garmeria.esup.R.id.fragment_holder);
    }

    /** Whether the config dialog shows: the one that holds the Spinner, not the progress dialog shown while the list loads. */
    public static boolean configDialogShown() {
        return latestDialog() != null && StartApp.find(latestDialog().getWindow().getDecorView(), Spinner.class) != null;
    }

    /**
     * Starts the app from its launcher, picks config number {@code config} on the config screen
     * (0 = cfg-esup, 1 = cfg-approval) and waits for the login screen.
     */
    public static <T extends Activity> T startToLogin(Class<T> launcher, int config) throws Exception {
        T activity = launch(launcher).get();
        settle(10000, () -> configDialogShown() || shown(activity) instanceof LoginFragment);
        if (!(shown(activity) instanceof LoginFragment)) {
            View dialog = latestDialog().getWindow().getDecorView();
            StartApp.find(dialog, Spinner.class).setSelection(config);
            StartApp.find(dialog, Button.class).performClick();
            settle(10000, () -> shown(activity) instanceof LoginFragment && shown(activity).getView() != null);
        }
        allowPhoneState(activity);
        return activity;
    }

    /** Answers "allow" to the login screen's request for READ_PHONE_STATE (it reads the device id then). */
    public static void allowPhoneState(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        if (request != null && java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE)) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Logs in on the esup login screen: fills txtUsername/txtPassword, clicks btnLogin and waits
     * until the login has finished (and the screen after it is shown). Users of the stub server
     * (stubs/server/data/users.json):
     * ali/ali123 (the app and archive, messaging, tracking, GIS form), sara/sara123 (the app and
     * messaging), reza/reza123 (no permission for the esup app), public/public123 (the config's
     * public account, only from device "public-device", i.e. the public-login button).
     */
    public static void login(Activity activity, String user, String password) {
        ((EditText) activity.findViewById(com.garmeria.esup.R.id.txtUsername)).setText(user);
        ((EditText) activity.findViewById(com.garmeria.esup.R.id.txtPassword)).setText(password);
        clickAndWaitForLogin(activity, com.garmeria.esup.R.id.btnLogin);
    }

    /** Clicks the public-login button (both apps) and waits until the login has finished. */
    public static void publicLogin(Activity activity) {
        clickAndWaitForLogin(activity, com.garmeria.esup.R.id.btn_public_login);
    }

    private static void clickAndWaitForLogin(Activity activity, int button) {
        Fragment fragment = shown(activity);
        activity.findViewById(button).performClick();
        settle(30000, () -> {
            try {
                java.lang.reflect.Field task = LoginFragment.class.getDeclaredField("loginTask");
                task.setAccessible(true);
                return task.get(fragment) == null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        settle(300);
    }
}
