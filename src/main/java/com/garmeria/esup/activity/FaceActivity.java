/*
 * Watches the front camera preview for a face. Each frame goes to a face detector, rotated to
 * match the display orientation set by CameraActivity. On the first frame with at least one face,
 * it logs the face bounds, sets RESULT_OK, releases the detector and leaves through the
 * camera-releasing back path. Two helpers write a YUV image or a bitmap as JPEG to a per-package
 * folder on external storage.
 */
package com.garmeria.esup.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FaceActivity extends CameraActivity {
    public static final String RESULT_DATA = "data";

    /**
     * volatile, so that the null set after a detection is seen by whatever thread delivers later
     * frames.
     */
    private volatile FaceDetector faceDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        faceDetector = new FaceDetector.Builder(this)
                .build();
    }

    @Override
    protected int getCameraId() {
        // Picks the first front-facing camera. If there is none, it shows a toast on the UI thread
        // and returns -1, so openCamera opens nothing.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }

        runOnUiThread(() -> ToastExCallBack.show(FaceActivity.this, "Front Camera Error", null));

        return -1;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after a detection are dropped here.
        if (faceDetector == null) return;

        int rotation = 0;
        // The detector takes the display rotation reversed: 90 maps to ROTATION_270 and 270 to
        // ROTATION_90. A rotation of 0 keeps 0.
        switch (orientation) {
            case 90:
                rotation = Frame.ROTATION_270;
                break;

            case 180:
                rotation = Frame.ROTATION_180;
                break;

            case 270:
                rotation = Frame.ROTATION_90;
                break;
        }

        Frame.Builder frameBuilder = new Frame.Builder();
        frameBuilder.setRotation(rotation);
        // Wraps the raw preview bytes with the size and format read from the camera parameters on
        // each frame.
        frameBuilder.setImageData(ByteBuffer.wrap(data),
                camera.getParameters().getPreviewSize().width,
                camera.getParameters().getPreviewSize().height,
                camera.getParameters().getPreviewFormat());

        Frame frame = frameBuilder.build();

        SparseArray<Face> faces = faceDetector.detect(frame);
        if (faces.size() > 0) {
            // SparseArray keys are sorted ascending, so keyAt(0) picks the face with the lowest
            // id.
            Face face = faces.get(faces.keyAt(0));

            Logger.log(String.format(Locale.US,
                    "Face %.0f,%.0f,%.0f,%.0f",
                    face.getPosition().x,
                    face.getPosition().y,
                    face.getWidth(),
                    face.getHeight()));

            Intent result = new Intent();
            setResult(Activity.RESULT_OK, result);

            // Clearing the detector gives a single result even if more frames arrive before the
            // activity closes.
            faceDetector.release();
            faceDetector = null;

            // Goes through CameraActivity's onBackPressed, which releases the camera before
            // finishing.
            super.onBackPressed();
        }
    }

    /**
     * Compresses the whole image to JPEG at quality 85; errors are logged and no file is reported.
     */
    private void saveImage(YuvImage yuvImage) {
        File outputFile = getOutputFile();
        if (outputFile == null)
            return;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            yuvImage.compressToJpeg(
                    new Rect(0, 0,
                            yuvImage.getWidth(),
                            yuvImage.getHeight()), 85, out);
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Same as the YUV variant, but for a bitmap.
     */
    private void saveImage(Bitmap image) {
        File outputFile = getOutputFile();
        if (outputFile == null)
            return;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            image.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Returns null when the directory cannot be created. Files are named by the current minute in
     * ddMMyyyy_HHmm form, so two saves within the same minute get the same path.
     */
    private File getOutputFile() {
        File directory = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");

        if (!directory.exists() && !directory.mkdirs())
            return null;

        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm", Locale.US).format(new Date());
        return new File(directory.getPath() + File.separator + timeStamp + ".jpg");
    }
}
