/*
 * Robolectric tests for the screens a task opens: the archive gallery and its pager, the panorama,
 * the report viewer and the face camera. tapCard logs in on the stub server, taps one icon on a
 * task card and returns the intent that tap started, which each test then builds into an activity.
 * called checks the requests StubServer recorded, and AppState.restartProcess runs after each
 * test. The asserted texts, coordinates and sizes must match the stub data.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esup.activity.CameraActivity;
import com.garmeria.esup.activity.FaceActivity;
import com.garmeria.esup.activity.MainActivity;
import com.garmeria.esup.activity.ReportActivity;
import com.garmeria.esupcommon.activities.ArchiveActivity;
import com.garmeria.panorama.PanoActivity;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17, J18, J20, J21: the task side screens (stub data: data/archive/archive.json, data/pano,
 * data/reports.json). Task 1007 of user ali has the code 3-2-15-4-0-0-0.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSideTest {

    @After
    public void restart() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        AppState.restartProcess();
    }

    /** Logs ali in, taps the icon of task 1007's card and returns what the tap starts. */
    static Intent tapCard(int icon, Class<?> opened) throws Exception {
        Activity main = AppHarness.startToLogin(MainActivity.class, 0);
        AppHarness.login(main, "ali", "ali123");
        RecyclerView tasks = main.findViewById(R.id.tasks_recycler);
        // Waits up to 10000 ms for the task list to have at least one row.
        AppHarness.settle(10000, () -> tasks.getChildCount() > 0);
        // Only rows that exist as child views are searched, and the icon is clicked on every row
        // whose item text equals "1007".
        for (int i = 0; i < tasks.getChildCount(); i++)
            if (((TextView) tasks.getChildAt(i).findViewById(R.id.NidWorkItem)).getText().toString().equals("1007"))
                tasks.getChildAt(i).findViewById(icon).performClick();
        // A one-slot array lets the lambda store the result, since lambdas may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        AppHarness.settle(5000, () -> {
            Intent i;
            // Each poll drains the queue of started intents; the last one for the wanted class is
            // kept and the others are discarded.
            while ((i = shadowOf(main).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(opened.getName())) found[0] = i;
            return found[0] != null;
        });
        // Null if no matching activity was started within 5000 ms.
        return found[0];
    }

    static boolean called(String pathPart) {
        // Holds the list's own lock while streaming over it.
        synchronized (StubServer.calls) {
            // Plain substring match on each recorded path.
            return StubServer.calls.stream().anyMatch(r -> r.path.contains(pathPart));
        }
    }

    /** J18: offline the archive says so and asks nothing; online it shows the task's groups and images, a tap opens the pager. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void archiveShowsTheTasksFilesAndOpensThePager() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline half.
        NetworkInfo online = net.getActiveNetworkInfo();
        // Clears earlier requests so that called sees only this test's traffic.
        StubServer.calls.clear();
        Intent intent = tapCard(R.id.archive, ArchiveActivity.class);
        // With no active network the app sees itself as offline.
        shadowOf(net).setActiveNetworkInfo(null);
        ArchiveActivity offline = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        AppHarness.settle(500);
        assertEquals("اتصال به شبکه برقرار نیست", ShadowToast.getTextOfLatestToast());
        // Offline, no archive request may be sent and no fragment may be added.
        assertTrue(!called("GetArchiveBizCode") && offline.getSupportFragmentManager().getFragments().isEmpty());

        shadowOf(net).setActiveNetworkInfo(online);
        // A second archive activity built from the same intent, now with the network restored.
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        // each thumbnail shows the server's image (data/archive/files/7010N.png), not Glide's placeholder
        int[] served = new int[3];
        for (int i = 0; i < 3; i++) {
            // Files 70101, 70102 and 70103 feed rows 0, 1 and 2.
            byte[] png = Files.readAllBytes(new File(StubServer.dataDir(), "archive/files/7010" + (i + 1) + ".png").toPath());
            served[i] = centre(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        // Polls up to 10000 ms until each of the first three rows shows a BitmapDrawable whose
        // centre pixel equals its file's centre pixel; row order must follow file order.
        assertTrue("thumbnails", AppHarness.settle(10000, () -> {
            RecyclerView gallery = archive.findViewById(R.id.gallery);
            if (gallery == null || gallery.getChildCount() < 3) return false;
            for (int i = 0; i < 3; i++) {
                Drawable shown = ((ImageView) gallery.getChildAt(i).findViewById(R.id.imv_thumbnail)).getDrawable();
                if (!(shown instanceof BitmapDrawable) || centre(((BitmapDrawable) shown).getBitmap()) != served[i]) return false;
            }
            return true;
        }));
        String text = AppHarness.screenText(archive);
        assertTrue(text, text.contains("نقشه") && text.contains("سند مالکیت") && text.contains("عکس نما") && text.contains("همه اسناد"));
        RecyclerView gallery = archive.findViewById(R.id.gallery);
        assertEquals(3, gallery.getChildCount());
        // The third image must have been fetched from the server.
        assertTrue(called("/Archive/Image/70103"));

        // Tapping the third row should open the pager on item 2.
        gallery.getChildAt(2).findViewById(R.id.linLayout_gallery_archive).performClick();
        AppHarness.settle(5000, () -> pagerImage(archive) != null);
        // The pager replaces the gallery as the first child of the content view.
        ViewPager pager = (ViewPager) ((ViewGroup) archive.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());

        // Back to the gallery, and a tap on the first image opens the pager on it
        archive.onBackPressed();
        // After back, waits until the gallery is shown again with all three rows.
        AppHarness.settle(5000, () -> archive.findViewById(R.id.gallery) != null && ((RecyclerView) archive.findViewById(R.id.gallery)).getChildCount() == 3);
        ((RecyclerView) archive.findViewById(R.id.gallery)).getChildAt(0).findViewById(R.id.linLayout_gallery_archive).performClick();
        assertTrue(AppHarness.settle(5000, () -> pagerImage(archive) != null));
        assertEquals(0, ((ViewPager) ((ViewGroup) archive.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());
    }

    /**
     * Integer halves pick the pixel; for a 5×3 bitmap that is (2, 1).
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Returns the drawable of the page in view, meaning the child whose left edge sits at the
     * pager's scroll position. It returns null until that page holds a BitmapDrawable, or while
     * the content is not a pager. Every pager child is cast to ImageView.
     */
    private static Object pagerImage(Activity activity) {
        View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (!(page instanceof ViewPager)) return null;
        ViewPager pager = (ViewPager) page;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = (ImageView) pager.getChildAt(i);
            if (image.getLeft() - pager.getScrollX() == 0 && image.getDrawable() instanceof BitmapDrawable) return image.getDrawable();
        }
        return null;
    }

    /** J17: the card's panorama icon finds the parcel's centre and shows the panorama taken there. */
    @Test
    public void panoramaShowsTheImageAtTheTasksLocation() throws Exception {
        PanoActivity pano = Robolectric.buildActivity(PanoActivity.class, tapCard(R.id.pano, PanoActivity.class)).setup().get();
        // The coordinates come from the started intent's extras, compared with a tolerance of
        // 1e-4.
        assertEquals(35.6992, pano.getIntent().getDoubleExtra(PanoActivity.EXTRA_LAT, 0), 1e-4);
        assertEquals(51.4114, pano.getIntent().getDoubleExtra(PanoActivity.EXTRA_LNG, 0), 1e-4);
        ImageView image = (ImageView) ((ViewGroup) pano.findViewById(android.R.id.content)).getChildAt(0);
        // The image loads asynchronously, so the test waits up to 5000 ms for a drawable before
        // checking the bitmap width.
        AppHarness.settle(5000, () -> image.getDrawable() != null);
        assertEquals(720, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** J20: the report viewer opens the report of its extras from setting.root.report.viewer. */
    @Test
    public void reportViewerShowsTheProcessReport() throws Exception {
        Activity login = AppHarness.startToLogin(MainActivity.class, 0);
        // The intent is built by hand, not from a card.
        Intent intent = new Intent(login, ReportActivity.class)
                .putExtra(ReportActivity.EXTRA_REPORT_PATH, "/Esup/ProcessHistory")
                .putExtra(ReportActivity.EXTRA_NID_PROC, "d1000000-0000-4000-8000-000000000007")
                .putExtra(ReportActivity.EXTRA_DISTRICT, "3")
                .putExtra(ReportActivity.EXTRA_NID_USER, "3f1c2a9e-6b4d-4e8a-9c1f-2d7e5a8b6c01");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // Robolectric's WebView only records the URL, so the test fetches the page itself.
        String url = shadowOf((WebView) report.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/Report/?ReportPath=/Esup/ProcessHistory&ReportParameter=NidProc;d1000000"));
        String html;
        // Reads the whole body from the stub server and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("3-2-15-4-0-0-0") && html.contains("کنترل مدارک") && html.contains("علی رضایی"));
    }

    /** J21: the face button stays hidden; the camera it starts previews the front camera and closes with OK on a face. */
    @Test
    public void faceCameraClosesOnAFace() throws Exception {
        Activity login = AppHarness.startToLogin(MainActivity.class, 0);
        View button = login.findViewById(R.id.btnCam);
        assertEquals(View.GONE, button.getVisibility());
        // performClick runs the listener even though the button is GONE.
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing so the activity finds a front camera.
        ShadowCamera.addCameraInfo(0, front);
        // Granted before the build so the activity starts with the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FaceActivity face = Robolectric.buildActivity(FaceActivity.class, started.intent).setup().get();
        // Four levels of first children lead to the SurfaceView, so this walk depends on the
        // layout's nesting.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) face.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // the surface is 640×480.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 640, 480);
        // The camera is a private field declared in CameraActivity and read from face by
        // reflection.
        Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(face);
        assertTrue(shadowOf(camera).isPreviewing());

        // 640×480×3/2 is 460800 bytes, the size of one NV21 frame: a 307200-byte Y plane plus a
        // 153600-byte chroma plane.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // With no face supplied the frame must not close the activity.
        assertTrue(!face.isFinishing());
        FaceDetector.give(new Face(1, new PointF(100, 80), 120, 150));
        // After FaceDetector.give, the next frame makes the activity finish.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(face.isFinishing());
        // The activity must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
    }
}
