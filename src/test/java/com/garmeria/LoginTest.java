/*
 * Tests the esup login screen and what happens after it: an online login and its logged event, the
 * refusals (wrong password, no access, empty fields, clock mismatch, expired version), offline
 * login once the server stops, the public account, debug meta-data, change password, the settings
 * viewer, push notifications and location tracking. The stub services expose their state for the
 * asserts: sessions, the event log, push subscriptions and stored locations. Robolectric does not
 * run services the app starts, so runStartedServices creates and drives them and keeps their
 * controllers in a map. restart() destroys those controllers and undoes the server-side changes
 * that tests make.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esup.activity.MainActivity;
import com.garmeria.esup.activity.SettingsActivity;
import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esup.fragments.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import stubs.server.AuthService;
import stubs.server.ConfigService;
import stubs.server.PushBroker;
import stubs.server.StubServer;
import stubs.server.TrackingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5, J7-J9: esup login and its refusals, change password, settings viewer, what starts after login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static final String ALI = "3f1c2a9e-6b4d-4e8a-9c1f-2d7e5a8b6c01";
    static final String SARA = "3f1c2a9e-6b4d-4e8a-9c1f-2d7e5a8b6c02";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name, in the order they were created, so each service is
     * created only once.
     */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();

    @After
    public void restart() throws Exception {
        // Services are destroyed before the process restarts.
        for (ServiceController<?> service : services.values()) service.destroy();
        AppState.restartProcess();
        // Starts the server again, because the offline test stops it.
        StubServer.start();
        // Puts back the real clock after the date test.
        AuthService.clock = Clock.systemDefaultZone();
        // Reloads AuthService's data after tests that change it, such as the password change.
        AuthService.load();
        System.clearProperty("stubs.data");
    }

    private Activity loginScreen() throws Exception {
        return AppHarness.startToLogin(MainActivity.class, 0);
    }

    /**
     * Counting /Login requests shows whether a refusal happened without contacting the server.
     */
    private static long loginCalls() {
        synchronized (StubServer.calls) {
            return StubServer.calls.stream().filter(c -> c.path.endsWith("/Login")).count();
        }
    }

    private static String screen(Activity activity) {
        return AppHarness.screenText(activity);
    }

    /** Does what Android does with startService: creates each service once and hands it every intent started since. */
    private boolean runStartedServices() {
        Intent intent;
        // Drains every service intent started since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            try {
                if (service == null) {
                    @SuppressWarnings("unchecked") Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    services.put(name, service = Robolectric.buildService(type, intent).create());
                }
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked so the method can run inside a wait condition.
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
        // Always returns true so callers can chain it with && inside a settle condition and run
        // the services on every poll.
        return true;
    }

    @Test
    public void userLogsInOnlineAndTheLoginIsLogged() throws Exception {
        Activity activity = loginScreen();
        AppHarness.login(activity, "ali", "ali123");

        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
        assertTrue(AuthService.sessions.containsKey(ALI));
        // Waits for the logged event containing the user name, then checks it is named Login and
        // carries the user's id.
        AppHarness.settle(5000, () -> ConfigService.log.stream().anyMatch(e -> e.toString().contains("\"UserName\":\"ali\"")));
        assertTrue(ConfigService.log.stream().anyMatch(e -> e.get("eventName").getAsString().equals("Login")
                && e.getAsJsonObject("data").get("UserId").getAsString().equals(ALI)));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity activity = loginScreen();
        AppHarness.login(activity, "ali", "wrong");

        assertTrue(screen(activity).contains("Login Error \nنام کاربری یا رمز عبور اشتباه است"));
        assertTrue(AppHarness.shown(activity) instanceof LoginFragment);
    }

    @Test
    public void userWithoutTheAppsPermissionGetsNoAccess() throws Exception {
        Activity activity = loginScreen();
        AppHarness.login(activity, "reza", "reza123");

        assertTrue(screen(activity).contains("عدم دسترسی به نرم افزار"));
        assertTrue(AppHarness.shown(activity) instanceof LoginFragment);
    }

    @Test
    public void emptyFieldsAskForUserNameAndPassword() throws Exception {
        Activity activity = loginScreen();
        // The count taken before the login must be unchanged after it: the empty password is
        // refused without a request.
        long before = loginCalls();
        AppHarness.login(activity, "ali", "");

        assertTrue(screen(activity).contains("لطفا نام کاربری و رمز عبور را وارد نمایید"));
        assertEquals(before, loginCalls());
    }

    @Test
    public void withTheServerDownTheLastUserLogsInOffline() throws Exception {
        Activity activity = loginScreen();
        AppHarness.login(activity, "ali", "ali123");
        // Back goes from the cartable to the login screen, where the stopped server forces the
        // offline path.
        activity.onBackPressed(); // back from the cartable to the login screen
        AppHarness.settle(1000);
        StubServer.stop();

        // A wrong password is refused offline too, then the right one logs in offline.
        AppHarness.login(activity, "ali", "wrong");
        assertTrue(screen(activity).contains("Login Error"));

        AppHarness.login(activity, "ali", "ali123");
        assertTrue(screen(activity).contains("ورود آفلاین"));
        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
    }

    @Test
    public void publicButtonLogsInWithTheConfigsPublicAccount() throws Exception {
        Activity activity = loginScreen();
        AppHarness.publicLogin(activity);

        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
        // A session is open for the public account's user id.
        assertTrue(AuthService.sessions.containsKey("3f1c2a9e-6b4d-4e8a-9c1f-2d7e5a8b6c09"));
    }

    @Test
    public void debugMetaDataFillsTheFormAndLogsIn() throws Exception {
        // Debug user name and password are set in the app's meta-data before launch, and the form
        // logs in without typing.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("setting.debug.username", "sara");
        metaData.putString("setting.debug.password", "|sara123");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Activity activity = loginScreen();
        AppHarness.settle(20000, () -> AppHarness.shown(activity) instanceof CartableFragment);

        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
        assertTrue(AuthService.sessions.containsKey(SARA));
    }

    @Test
    public void deviceDateOtherThanTheServersIsRefused() throws Exception {
        // The server's clock runs one day ahead of the device, so the login is refused and no
        // session opens.
        AuthService.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1));
        Activity activity = loginScreen();
        AppHarness.login(activity, "ali", "ali123");

        assertTrue(screen(activity).contains("ورود غیر مجاز! لطفا تنظیمات زمانی دستگاه را اصلاح نمایید"));
        assertFalse(AuthService.sessions.containsKey(ALI));
    }

    @Test
    public void expiredVersionRefusesEveryLogin() throws Exception {
        Activity activity = loginScreen();
        // The marker file in the files directory blocks both the typed login and the public login,
        // and no login request is made.
        new File(activity.getFilesDir(), "current_version_is_expired").createNewFile();
        long before = loginCalls();
        AppHarness.login(activity, "ali", "ali123");

        assertTrue(screen(activity).contains("جهت بروزرسانی نسخه جاری اقدام نمایید"));
        assertEquals(before, loginCalls());
        AppHarness.publicLogin(activity);
        assertTrue(AppHarness.shown(activity) instanceof LoginFragment);
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        Activity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.txtUsername)).setText("sara");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("sara123");
        activity.findViewById(R.id.btnChangePass).performClick();
        AppHarness.settle(20000, () -> AppHarness.latestDialog() != null && AppHarness.latestDialog().findViewById(R.id.edt_old_pass) != null);
        android.app.Dialog dialog = AppHarness.latestDialog();
        assertTrue(screen(activity).contains("تغییر رمز عبور"));

        ((EditText) dialog.findViewById(R.id.edt_old_pass)).setText("nope");
        ((EditText) dialog.findViewById(R.id.edt_new_pass)).setText("sara456");
        ((EditText) dialog.findViewById(R.id.edt_repeat_new_pass)).setText("sara456");
        dialog.findViewById(R.id.btn_change).performClick();
        AppHarness.settle(10000, () -> screen(activity).contains("عملیات ناموفق بود"));
        assertTrue(screen(activity).contains("عملیات ناموفق بود"));

        ((EditText) dialog.findViewById(R.id.edt_old_pass)).setText("sara123");
        dialog.findViewById(R.id.btn_change).performClick();
        AppHarness.settle(10000, () -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString());

        AppHarness.login(activity, "sara", "sara123");
        assertTrue(AppHarness.shown(activity) instanceof LoginFragment);
        AppHarness.login(activity, "sara", "sara456");
        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
    }

    @Test
    public void longPressOnConfigShowsTheSettings() throws Exception {
        Activity activity = loginScreen();
        // A long press on the config button starts SettingsActivity, which the test builds from
        // the recorded intent.
        activity.findViewById(R.id.btnConfig).performLongClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each settings row has two TextViews, key then value, which are joined as key=value
            // lines.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        assertTrue(text.toString().contains("setting.root.security=http://localhost/Security/SecurityService.svc/json/\n"));
        // The public password is shown masked, and its value appears nowhere in the list.
        assertTrue(text.toString().contains("setting.public.password=**********\n"));
        assertFalse(text.toString().contains("public123"));
    }

    @Test
    public void pushMessageOnTheUsersPrivateTopicMakesANotification() throws Exception {
        Activity activity = loginScreen();
        AppHarness.login(activity, "sara", "sara123");
        String privateTopic = "esup/messages/" + SARA;
        // Each poll runs the services the login started until the push broker holds a wildcard
        // subscription on the user's private topic.
        AppHarness.settle(20000, () -> runStartedServices() && PushBroker.subscriptions.contains(privateTopic + "/#"));

        // A message on a subtopic of that private topic must produce a notification with its title
        // and text.
        PushBroker.publish(privateTopic + "/5b0c7a3e-1d2f-4c5b-8a9e-0f1e2d3c4b5a",
                "{\"GUID\":\"5b0c7a3e-1d2f-4c5b-8a9e-0f1e2d3c4b5a\",\"SenderName\":\"علی رضایی\",\"Title\":\"جلسه فردا\",\"Text\":\"ساعت ده\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.settle(10000, () -> !shadowOf(manager).getAllNotifications().isEmpty());

        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("جلسه فردا", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("ساعت ده", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void withTrackingOnEachLocationFixIsStored() throws Exception {
        Path data = Files.createTempDirectory("stub-data");
        // Copies the whole stub data tree into a temp directory, keeping relative paths.
        try (Stream<Path> files = Files.walk(StubServer.dataDir().toPath())) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(f)) {
                    Path to = data.resolve(StubServer.dataDir().toPath().relativize(f));
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to);
                }
        }
        Path configs = data.resolve("configs.json");
        // Switches the config's location-tracking setting on in the copy, then points stubs.data
        // at it.
        Files.write(configs, new String(Files.readAllBytes(configs), "UTF-8")
                .replace("\"setting.tracking.send.location\": \"false\"", "\"setting.tracking.send.location\": \"true\"").getBytes("UTF-8"));
        System.setProperty("stubs.data", data.toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Activity activity = loginScreen();
        AppHarness.login(activity, "ali", "ali123");
        // Runs the services the login started, so tracking is listening before the fix arrives.
        runStartedServices();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6961);
        fix.setLongitude(51.4231);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.settle(10000, () -> !TrackingService.locations.isEmpty());

        // Exactly one location is stored, carrying the fix's latitude and the user's id.
        assertEquals(1, TrackingService.locations.size());
        assertEquals(35.6961, TrackingService.locations.get(0).get("Lat").getAsDouble(), 1e-9);
        assertEquals(ALI, TrackingService.locations.get(0).get("UserId").getAsString());

        // the pool that sent it ends with its screen, as on a rotation
        Field field = com.garmeria.esup.activity.BaseMainActivity.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService pool = (ExecutorService) field.get(activity);
        activity.recreate();
        AppHarness.settle(500);
        assertTrue(pool.isShutdown());
    }

    @Test
    public void backTwiceExits() throws Exception {
        Activity activity = loginScreen();
        // The first back only warns, and the second finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
