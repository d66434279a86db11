/*
 * Tests the self-update flow that each app's launcher runs against the stub server's release
 * lists. releases() copies the server's data folder to a temporary one, writes a custom release
 * list and a 2.0 APK there, and points the server at it through the "stubs.data" system property.
 * Each test then launches an app and checks four things: the server calls made, the activities
 * started, the usage events logged to the config service, and the files left behind. @Before
 * grants storage permission and empties both logs. @After restarts the app state and clears the
 * property, so later tests see the normal data.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.Spinner;

import com.garmeria.esup.R;
import com.garmeria.esup.fragments.LoginFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import stubs.server.ConfigService;
import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: self-update from each app's launcher against the release lists of the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * These bytes are the whole body of the served 2.0 APK. The install test compares the
     * downloaded file against them byte for byte.
     */
    private static final byte[] APK_2 = "esup/approval 2.0 (versionCode 2)".getBytes(StandardCharsets.UTF_8);

    @Before
    public void userAllowsStorage() {
        // The download is written under external storage ("download/2.0.apk"), so the write
        // permission is granted before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The call list is shared with the stub server, so it is cleared under the same lock that
        // called() takes to read it.
        synchronized (StubServer.calls) {
            StubServer.calls.clear();
        }
        ConfigService.log.clear();
    }

    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        System.clearProperty("stubs.data");
    }

    /** Points the server at a copy of its data whose release list for the app is the given one, with a 2.0 APK. */
    private static void releases(String app, String list) throws Exception {
        Path from = StubServer.dataDir().toPath(), to = Files.createTempDirectory("stub-data");
        // Files.walk yields each directory before its contents, so folders exist before their
        // files are copied. The root is skipped because the temporary folder already exists.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                if (!file.equals(from)) Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
        // This replaces the copied release list for the app and adds the 2.0 APK beside it. Both
        // names are relative to the "update/<app>" folder.
        Files.write(to.resolve("update/" + app + "/" + app + ".txt"), list.getBytes(StandardCharsets.UTF_8));
        Files.write(to.resolve("update/" + app + "/2.0.apk"), APK_2);
        System.setProperty("stubs.data", to.toString());
    }

    /** Every activity the app has started so far (the install intent, the home screen, ...). */
    private final List<Intent> started = new ArrayList<>();

    private boolean started(Predicate<Intent> which) {
        // getNextStartedActivity removes each intent it returns. Draining them into the started
        // field lets repeated checks still see intents found by earlier calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            started.add(i);
        return started.stream().anyMatch(which);
    }

    private Intent installIntent() {
        // Returns the first ACTION_VIEW intent started so far, or null when none was started.
        return started(i -> Intent.ACTION_VIEW.equals(i.getAction()))
                ? started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get() : null;
    }

    private static boolean called(String pathEnd) {
        synchronized (StubServer.calls) {
            // Matches by path suffix, so "/approval.txt" or ".apk" matches a call whatever its
            // leading path.
            return StubServer.calls.stream().anyMatch(c -> c.path.endsWith(pathEnd));
        }
    }

    /** The data of the first usage event of that name that reached the config server's log. */
    private static JsonObject logged(String event) {
        synchronized (ConfigService.log) {
            // Returns null both when no event of that name was logged and when the log is empty.
            return ConfigService.log.stream().filter(e -> event.equals(e.get("eventName").getAsString()))
                    .map(e -> e.getAsJsonObject("data")).findFirst().orElse(null);
        }
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        releases("esup", "2 2.0 0\n1 1.0 0\n");
        AppHarness.launch(com.garmeria.esup.activity.MainActivity.class);
        // The ApplicationUpgraded event is logged after the download. Waiting for it means the
        // install intent should already be among the started activities.
        AppHarness.settle(15000, () -> logged("ApplicationUpgraded") != null);

        Intent install = installIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/download/2.0.apk"));
        // The file the install intent points at must hold exactly the served bytes.
        assertArrayEquals(APK_2, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("2", logged("ApplicationUpgraded").get("NewCode").getAsString());
    }

    @Test
    public void installedNewestVersionDownloadsNothing() throws Exception {
        // No releases() call here, so the server's own approval list applies.
        AppHarness.launch(com.garmeria.approvalapp.approvalcertificate.MainActivity.class);
        assertTrue(AppHarness.settle(15000, () -> called("/approval.txt")));
        // The extra second gives a download the chance to start before the test checks that none
        // did.
        AppHarness.settle(1000);

        assertFalse(called(".apk"));
        assertNull(installIntent());
    }

    @Test
    public void expiredVersionIsMarkedAndLoginRefused() throws Exception {
        releases("esup", "1 1.0 1\n");
        Activity activity = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        File marker = new File(activity.getFilesDir(), "current_version_is_expired");
        // The wait needs both the home-screen intent and a dialog holding a Spinner, the config
        // picker used below.
        AppHarness.settle(15000, () -> started(i -> i.hasCategory(Intent.CATEGORY_HOME)) && showing(Spinner.class) != null);
        assertTrue(marker.exists());
        assertTrue(started(i -> i.hasCategory(Intent.CATEGORY_HOME)));

        // the user picks a config and taps login
        Dialog configs = showing(Spinner.class);
        StartApp.find(configs.getWindow().getDecorView(), Spinner.class).setSelection(0);
        StartApp.find(configs.getWindow().getDecorView(), Button.class).performClick();
        AppHarness.settle(10000, () -> ConfigStartTest.shown(activity) instanceof LoginFragment);
        ConfigStartTest.shown(activity).getView().findViewById(R.id.btnLogin).performClick();
        AppHarness.settle(500);

        // After login is tapped, the screen must show the Persian message asking the user to
        // update.
        assertTrue(AppHarness.screenText(activity).contains("جهت بروزرسانی نسخه جاری اقدام نمایید"));
    }

    @Test
    public void apkWhoseMd5DoesNotMatchIsNotInstalled() throws Exception {
        // The MD5 in this list does not match APK_2, so the downloaded file must fail the check.
        releases("approval", "2 2.0 0 0123456789abcdef0123456789abcdef\n1 1.0 0\n");
        Activity activity = AppHarness.launch(com.garmeria.approvalapp.approvalcertificate.MainActivity.class).get();
        AppHarness.settle(15000, () -> AppHarness.screenText(activity).contains("خطا در دریافت فایل بروزرسانی"));
        AppHarness.settle(500);

        assertTrue(called("/2.0.apk"));
        assertNull(installIntent());
        // The failed file must not remain in the download folder, and no upgrade event is logged.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/2.0.apk").exists());
        assertNull(logged("ApplicationUpgraded"));
    }

    /** The showing dialog that holds a view of the given type. */
    private static Dialog showing(Class<?> holding) {
        // getShownDialogs can include dialogs already dismissed, so each dialog is also checked
        // with isShowing before its views are searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && StartApp.find(dialog.getWindow().getDecorView(), holding) != null) return dialog;
        return null;
    }
}
