/*
 * Shows a camera preview and hands its frames to a subclass. The layout is built in code around
 * one SurfaceView. When the surface changes, it opens the camera chosen by getCameraId, asking for
 * camera permission first if it is not held. openCamera derives the display orientation from the
 * sensor mounting and the screen rotation, keeps it in orientation for subclasses, and registers
 * this activity as the preview callback. The camera is released when the surface is destroyed or
 * back is pressed.
 */
package com.garmeria.esup.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;

import java.util.Locale;

abstract public class CameraActivity extends AppCompatActivity implements Camera.PreviewCallback {

    /**
     * Request code for the camera permission; the result either opens the camera or finishes the
     * activity.
     */
    public static int PERMISSIONS_REQUEST_CAMERA = 1001;
    protected static final String LOG_TAG = "FaceCamera";
    /**
     * Clockwise display rotation in degrees (0, 90, 180 or 270), set on each successful open and
     * read by subclasses to rotate frames.
     */
    protected int orientation;
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only while a camera is open; openCamera and destroyCamera keep this true, so
     * opening again does nothing.
     */
    protected Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nested layouts centre the preview: the parent is centred vertically, and the surface
        // wrapper is centred horizontally.
        LinearLayout layoutRoot = new LinearLayout(this);

        LinearLayout layoutParent = new LinearLayout(this);
        layoutParent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParentParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParent.setLayoutParams(layoutParentParams);
        SurfaceView surfaceView = new SurfaceView(this);
        LinearLayout layoutSurface = new LinearLayout(this);
        LinearLayout.LayoutParams layoutSurfaceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutSurfaceParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutSurface.setLayoutParams(layoutSurfaceParams);
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutSurface.addView(surfaceView);
        layoutParent.addView(layoutSurface);
        layoutRoot.addView(layoutParent);

        setContentView(layoutRoot);

        surfaceHolder = surfaceView.getHolder();
        // Old platform versions need the push-buffer type for camera previews; newer ones set it
        // automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.log(String.format(Locale.US,
                        "Surface %d,%d", width, height));

                if (ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED)
                    initCamera();
                else
                    ActivityCompat.requestPermissions(CameraActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_CAMERA);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera previews into this surface, so it is released before the surface goes
                // away.
                destroyCamera();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Releases the camera before finishing, so it is free for other apps.
        destroyCamera();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // An empty result, as from a cancelled request, counts as denied and closes the
            // activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initCamera();
            else {
                ToastExCallBack.show(CameraActivity.this, "Camera Permission Error", null);
                finish();
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to process frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    /**
     * Any failure to open the camera ends the activity after a toast.
     */
    private void initCamera() {
        if(!openCamera()) {
            ToastExCallBack.show(CameraActivity.this, "Camera Open Error", null);
            finish();
        }
    }

    /**
     * Returns true when a camera is open after the call, whether it was just opened or already
     * open. A negative id from getCameraId leaves it closed and returns false.
     */
    private boolean openCamera() {
        try {
            if (camera == null) {
                int cameraId = getCameraId();
                if (cameraId >= 0) {
                    camera = Camera.open(cameraId);

                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);

                    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

                    // Maps the rotation constant to degrees; any other value keeps 0.
                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;

                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;

                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;

                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }

                    // The front camera's preview is mirrored, so its sum is inverted. A front
                    // sensor at 270 with no rotation gives 270 and then 90; a back sensor at 90
                    // with rotation 90 gives (90-90+360)%360 = 0.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        orientation = (info.orientation + degrees) % 360;
                        orientation = (360 - orientation) % 360;
                    } else
                        orientation = (info.orientation - degrees + 360) % 360;

                    camera.setDisplayOrientation(orientation);
                    // The preview surface must be set before startPreview.
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
            }
        } catch (Exception e) {
            // A partly set-up camera is released, so the method returns false.
            Logger.log(e);

            destroyCamera();
        }

        return camera != null;
    }

    private void destroyCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the id of the camera to open, or a negative value to open none.
     */
    protected abstract int getCameraId();
}
