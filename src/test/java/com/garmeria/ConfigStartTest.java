/*
 * Tests startup on the config screen. Both launcher activities must request permissions and list
 * the configs. A picked config is saved and leads to the login screen, and the next start skips
 * the list. Failure cases cover an empty list, a config whose images fail, and a logo file that
 * cannot be written or read back. pickConfig works on the newest dialog and waits either for the
 * login screen or for a dialog that is not a progress dialog. restart() restarts the process and
 * clears the stubs.data property that some tests point at temp data.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Spinner;

import com.garmeria.esup.R;
import com.garmeria.esup.fragments.ConfigFragment;
import com.garmeria.esup.fragments.LoginFragment;
import com.garmeria.esupcommon.EsupFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J3: both launchers start on the config screen; a picked config is saved and opens the login. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStartTest {

    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        System.clearProperty("stubs.data");
    }

    static Fragment shown(Activity activity) {
        // The fragment currently in the activity's fragment_holder, or null when there is none.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** Picks the config at the given position in the config dialog and waits for the screen after it. */
    static void pickConfig(Activity activity, int position) {
        Dialog dialog = AppHarness.latestDialog();
        StartApp.find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(position);
        StartApp.find(dialog.getWindow().getDecorView(), Button.class).performClick();
        // The wait also ends on any non-progress dialog, so an error dialog stops it without using
        // the full 10 s.
        AppHarness.settle(10000, () -> shown(activity) instanceof LoginFragment
                || AppHarness.latestDialog() != null && !(AppHarness.latestDialog() instanceof android.app.ProgressDialog));
    }

    private static void assertConfigList(Activity activity) {
        AppHarness.settle(10000, AppHarness::configDialogShown);
        assertTrue(shown(activity) instanceof ConfigFragment);
        Spinner spinner = StartApp.find(AppHarness.latestDialog().getWindow().getDecorView(), Spinner.class);
        // The stub list holds two configs, and the first entry's label is checked.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("شهرداری مرکزی", spinner.getAdapter().getItem(0));
        // The last permission request must include storage, fine location and phone-call
        // permissions.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)));
    }

    @Test
    public void esupLauncherAsksPermissionsAndListsConfigs() throws Exception {
        assertConfigList(AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get());
    }

    @Test
    public void approvalLauncherAsksPermissionsAndListsConfigs() throws Exception {
        assertConfigList(AppHarness.launch(com.garmeria.approvalapp.approvalcertificate.MainActivity.class).get());
    }

    @Test
    public void pickedConfigIsSavedAndLoadedAgainOnTheNextStart() throws Exception {
        Activity activity = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        AppHarness.settle(10000, AppHarness::configDialogShown);
        // Position 1 is the config whose id is cfg-approval.
        pickConfig(activity, 1);

        assertTrue(shown(activity) instanceof LoginFragment);
        // The saved id and its security root URL are readable straight after the pick.
        assertEquals("cfg-approval", EsupFactory.getConfigId(activity));
        assertEquals("http://localhost/Security/SecurityService.svc/json/", EsupFactory.getConfigString("setting.root.security"));
        // The downloaded logo is written to the files directory under its setting key as the file
        // name.
        assertTrue(new File(activity.getFilesDir(), "setting.res.drawable.logo").length() > 0);

        // next start: no list, the saved config goes straight to the login screen
        AppState.restartProcess();
        Activity again = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        AppHarness.settle(10000, () -> shown(again) instanceof LoginFragment);
        assertTrue(shown(again) instanceof LoginFragment);
        assertNull(AppHarness.latestDialog());

        // the config button on the login screen goes back to the config screen
        shown(again).getView().findViewById(R.id.btnConfig).performClick();
        AppHarness.settle(3000, () -> shown(again) instanceof ConfigFragment);
        assertTrue(shown(again) instanceof ConfigFragment);
    }

    @Test
    public void emptyConfigListOffersNothingToChoose() throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        // A config list with no entries.
        Files.write(new File(data, "configs.json").toPath(), "[]".getBytes());
        stubs.server.StubServer.start(); // loads the other data before configs.json is the empty one
        System.setProperty("stubs.data", data.getPath());

        Activity activity = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        AppHarness.settle(10000, AppHarness::configDialogShown);
        Dialog dialog = AppHarness.latestDialog();
        // Pressing the button with nothing to choose must leave the dialog and the config screen
        // in place.
        StartApp.find(dialog.getWindow().getDecorView(), Button.class).performClick();
        AppHarness.settle(500);
        assertTrue(dialog.isShowing() && shown(activity) instanceof ConfigFragment);
    }

    @Test
    public void configWhoseImagesFailShowsTheErrorAndNoLogin() throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        // Only configs.json is copied into the new directory, so the config's other files are not
        // there to load.
        Files.copy(new File(stubs.server.StubServer.dataDir(), "configs.json").toPath(), new File(data, "configs.json").toPath());
        System.setProperty("stubs.data", data.getPath());

        Activity activity = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        AppHarness.settle(10000, AppHarness::configDialogShown);
        pickConfig(activity, 0);

        assertTrue(AppHarness.screenText(activity).contains("خطا در دریافت تنظیمات"));
        assertTrue(shown(activity) instanceof ConfigFragment);
        // After the error, no config file is saved.
        assertFalse(EsupFactory.configFileExists(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void configThatCanNotBeSavedOrReadBackClosesTheScreen() throws Exception {
        // the logo can't be written: a folder holds its name
        File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.res.drawable.logo");
        // mkdirs makes a directory at the logo's path, so the logo cannot be written as a file;
        // the activity must then finish.
        assertTrue(logo.mkdirs());
        Activity activity = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        AppHarness.settle(10000, AppHarness::configDialogShown);
        StartApp.find(AppHarness.latestDialog().getWindow().getDecorView(), Spinner.class).setSelection(1);
        StartApp.find(AppHarness.latestDialog().getWindow().getDecorView(), Button.class).performClick();
        // settle's result is asserted here, so the test fails if finishing does not happen within
        // 10 s.
        assertTrue(AppHarness.settle(10000, activity::isFinishing));

        // next start: the saved config lists a logo that can't be read
        assertTrue(logo.delete());
        AppState.restartProcess();
        Activity again = AppHarness.launch(com.garmeria.esup.activity.MainActivity.class).get();
        assertTrue(AppHarness.settle(10000, again::isFinishing));
    }
}
