/*
 * Downloads one config and, unless checkOnly, the images it lists. doInBackground posts configId
 * and the app version to rootConfig + "GetConfig". getDrawableList then picks the drawable
 * settings out of the reply, and getImage fetches each image by name. Results go into the config
 * and drawables fields, which onPostExecute passes to the callback after the base class's own post
 * step. drawables is assigned only after every image has loaded, so a single failed image leaves
 * it null while config still holds the text.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Downloads one config and, unless checkOnly, every image it names. The callback gets the raw
 * reply {"GetConfigResult":"<settings json>"} and the images by setting name, or (text, null) when
 * any image fails and ("", null) when the config itself fails.
 */
public class GetConfigTask extends ConfigBaseAsyncTask {

    private static final String DRAWABLE_PREFIX = "setting.res.drawable.";

    private String configId;
    private Callback callback;
    private String config;
    /**
     * Maps each setting name to its image bytes. It stays null unless every image downloaded.
     */
    private HashMap<String, byte[]> drawables;

    public GetConfigTask(Context context, boolean checkOnly, String configId, Callback callback) {
        super(context, checkOnly);
        this.configId = configId;
        this.callback = callback;
    }

    /**
     * The settings whose key starts with "setting.res.drawable.", mapped to their values (the
     * image names on the config server). Null when the text can't be parsed.
     */
    public static HashMap<String, String> getDrawableList(String config) {
        try {
            // The settings arrive as a JSON string inside GetConfigResult, so the text is parsed
            // twice: once for the envelope and once for the inner settings.
            JSONObject settings = new JSONObject(new JSONObject(config).getString("GetConfigResult"));
            HashMap<String, String> list = new HashMap<>();
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // For example, setting.res.drawable.logo with value "logo.png" is kept under its
                // full key and maps to "logo.png". Keys without the prefix are dropped.
                if (key.startsWith(DRAWABLE_PREFIX))
                    list.put(key, settings.getString(key));
            }
            return list;
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress("دریافت تنظیمات");
        try {
            JSONObject json = new JSONObject();
            json.put("configId", configId);
            json.put("appVersion", getAppVersion());
            String url = rootConfig + "GetConfig";
            Logger.log(url);
            config = HttpUtil.post(url, json.toString());
        } catch (Exception e) {
            Logger.log(e);
            // On failure config becomes "" rather than null, and both the empty check below and
            // the callback see that value.
            config = "";
        }

        // A checkOnly run or a failed config stops here, so drawables stays null.
        if (checkOnly || TextUtils.isEmpty(config))
            return null;

        HashMap<String, String> names = getDrawableList(config);
        // Config text that can't be parsed also skips the images, leaving drawables null.
        if (names == null)
            return null;

        publishProgress("دریافت تصاویر");
        HashMap<String, byte[]> images = new HashMap<>();
        for (String name : names.keySet()) {
            // Only the setting's value is used as the image name on the server. The map keeps the
            // full setting name.
            byte[] bytes = getImage(names.get(name));
            if (bytes == null)
                return null;
            images.put(name, bytes);
        }
        // Set only after the loop ends, so the callback never receives a partial image map.
        drawables = images;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        callback.onResult(config, drawables);
    }

    /**
     * GET rootConfig + "GetImage?name=<image name>"; the body is the image file. Null unless 200.
     */
    private static byte[] getImage(String imageName) {
        try {
            // The name is URL-encoded as UTF-8, so spaces and non-ASCII characters survive in the
            // query string.
            String url = rootConfig + "GetImage?name=" + URLEncoder.encode(imageName, "UTF-8");
            Logger.log(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HttpUtil.NETWORK_CONNECTION_TIMEOUT);
            connection.setReadTimeout(HttpUtil.NETWORK_SOCKET_TIMEOUT);
            // Any status but 200, redirects included, gives null, and that makes the whole image
            // step fail.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Copies the body 8 KB at a time until read returns -1 at end of stream.
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    public interface Callback {
        void onResult(String config, HashMap<String, byte[]> drawables);
    }
}
