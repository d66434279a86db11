/*
 * Wraps one image download in an AsyncTask. The URL and the callback are fixed in the constructor,
 * the connection is opened and its stream decoded off the UI thread, and the result is handed to
 * the callback afterwards.
 */
package com.garmeria.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garmeria.common.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image. The callback runs on the UI thread with the bitmap, or null on
 * failure; a cancelled task does not call it.
 */
public class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {

    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    private String url;
    private Callback callback;

    public BitmapLoaderTask(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only an HTTP 200 reply is decoded; any other status skips straight to the null
            // return.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            // The finally block releases the connection on every path, including the early return
            // of the decoded bitmap.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null)
            callback.onLoaded(bitmap);
    }
}
