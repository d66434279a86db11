/*
 * Builds its whole screen from one ImageView, then downloads the panorama for the location in the
 * intent on a background AsyncTask and shows it once it is decoded. The request URL is the
 * configured panorama root with lat and lng as query parameters; a failed download or an image
 * that cannot be decoded shows an error toast instead.
 */
package com.garmeria.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Shows the panorama image taken nearest to a location (extras EXTRA_LAT and EXTRA_LNG). The image
 * is read from the config's panorama service, setting.root.pano.
 */
public class PanoActivity extends Activity {
    public static final String EXTRA_LAT = "com.garmeria.panorama.EXTRA_LAT";
    public static final String EXTRA_LNG = "com.garmeria.panorama.EXTRA_LNG";

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        // Missing extras default to 0, so an intent without a location asks for the point at
        // latitude 0, longitude 0.
        double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        double lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is; %f prints
        // six decimals, so lat 35.7 becomes 35.700000.
        String url = String.format(Locale.US, "%s?lat=%f&lng=%f", EsupFactory.getConfigString(Constants.SETTING_ROOT_PANO), lat, lng);
        new LoadImageTask().execute(url);
    }

    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the UI thread, so the view and the toast can be touched here.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                ToastExCallBack.show(PanoActivity.this, "خطا در دریافت تصویر پانوراما", null);
        }
    }
}
