/*
 * Keeps the app's downloaded configuration, its images, and per-key caches of enum and CI lookups
 * in static fields shared across the process. getConfig has to complete before getConfigString,
 * getConfigJson or getConfigDrawable return anything. It takes the config from memory or from
 * config.json and the listed image files, or else downloads it with GetConfigTask and saves it.
 * The stored config is a JSON string whose "GetConfigResult" member holds a second JSON document
 * as text, and every key lookup parses both levels again.
 */
package com.garmeria.esupcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;
import com.garmeria.esupcommon.tasks.EsupLogTask;
import com.garmeria.esupcommon.tasks.GetCITask;
import com.garmeria.esupcommon.tasks.GetConfigTask;
import com.garmeria.esupcommon.tasks.GetEnumTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public final class EsupFactory {

    /**
     * Name of the text file that holds the chosen config id, read back trimmed by getConfigId.
     */
    private static String CONFIG_FILE_ID = "id.txt";

    /**
     * Name of the saved config file; configFileExists looks for it in the app's private files
     * directory.
     */
    private static String CONFIG_FILE_VALUES = "config.json";

    /**
     * Raw config JSON text, empty until a load or download succeeds with no errors.
     */
    private static String config;

    /**
     * Image bytes keyed by the names listed in the config; the load path leaves it null when the
     * config lists no images.
     */
    private static HashMap<String, byte[]> drawables;

    /**
     * Keyed by "serviceCode#ciDomain"; for example "svc" and "d1" give "svc#d1", and a null
     * domain gives "svc#null". Entries are never evicted.
     */
    private static HashMap<String, Enum[]> enumBag = new HashMap<>();

    /**
     * Keyed the same way as enumBag, and also never evicted.
     */
    private static HashMap<String, CI[]> ciBag = new HashMap<>();

    public interface GetEnumCallback {
        void onResult(Enum[] enums);
    }

    public interface GetCICallback {
        void onResult(CI[] ci);
    }

    public interface GetConfigCallback {
        void onComplete();

        void onError();
    }

    /**
     * Private, since every member is static.
     */
    private EsupFactory() {

    }

    /**
     * A cached key calls back at once, before this method returns; a miss starts a task and calls
     * back later. A null result reaches the callback but is not cached, so the next call retries,
     * and when two misses for one key overlap, the first non-null answer is kept.
     */
    public static void getEnum(final Context context, final Cookie cookie, String serviceCode, String ciDomain, final GetEnumCallback callback) {
        final String key = serviceCode + "#" + ciDomain;
        if (enumBag.containsKey(key)) {
            callback.onResult(enumBag.get(key));

        } else {
            new GetEnumTask(context, cookie, serviceCode, ciDomain) {
                @Override
                protected void OnResult(Enum[] enums) {
                    super.OnResult(enums);
                    if (enums != null && !enumBag.containsKey(key)) {
                        enumBag.put(key, enums);
                    }
                    callback.onResult(enums);
                }
            }.execute();
        }
    }

    /**
     * Same cache rules as getEnum: a hit answers at once, and only a non-null answer that finds
     * the key still free is stored.
     */
    public static void getCI(final Context context, final Cookie cookie, String serviceCode, String ciDomain, final GetCICallback callback) {
        final String key = serviceCode + "#" + ciDomain;
        if (ciBag.containsKey(key)) {
            callback.onResult(ciBag.get(key));

        } else {
            new GetCITask(context, cookie, serviceCode, ciDomain) {
                @Override
                protected void OnResult(CI[] ci) {
                    super.OnResult(ci);
                    if (ci != null && !ciBag.containsKey(key)) {
                        ciBag.put(key, ci);
                    }
                    callback.onResult(ci);
                }
            }.execute();
        }
    }

    /**
     * Returns the trimmed id, so a file holding "abc\n" gives "abc"; a missing or empty file gives
     * null.
     */
    public static String getConfigId(Context context) {

        String id = Utils.readTextFile(context, CONFIG_FILE_ID);
        if (id != null && !TextUtils.isEmpty(id))
            return id.trim();

        return null;
    }

    /**
     * Returns Utils.writeTextFile's success flag.
     */
    public static boolean setConfigId(Context context, String id) {

        return Utils.writeTextFile(context, CONFIG_FILE_ID, id);
    }

    /**
     * There are three paths. If config is already in memory and forceDownload is false, the callback
     * completes at once. Otherwise the saved file and every image it lists are loaded. Failing
     * both, the config is downloaded. forceDownload true always downloads.
     */
    public static void getConfig(final Context context, final String configId, final GetConfigCallback callback, boolean forceDownload) {

        if(!TextUtils.isEmpty(config) && !forceDownload){
            callback.onComplete();

        } else if (configFileExists(context) && !forceDownload) {

            // These locals hide the static fields of the same names, so nothing shared changes
            // unless every read succeeds.
            HashMap<String, byte[]> drawables = null;
            String config = Utils.readTextFile(context, CONFIG_FILE_VALUES);
            // If any read fails, the in-memory state is left unchanged and onError is called.
            int errors = 0;

            if (TextUtils.isEmpty(config)) {
                ToastEx.show(context, "خطا در خواندن تنظیمات");
                errors++;
            } else {
                // The image file names come from the config text itself, and each is read from a
                // file of that exact name.
                HashMap<String, String> drawableNames = GetConfigTask.getDrawableList(config);
                if (drawableNames != null) {
                    for (String drawableName : drawableNames.keySet()) {
                        byte[] bytes = Utils.readBinaryFile(context, drawableName);
                        if (bytes != null) {
                            if (drawables == null)
                                drawables = new HashMap<>();
                            drawables.put(drawableName, bytes);
                        } else {
                            ToastEx.show(context, "خطا در خواندن تصویر");
                            // The loop goes on after a failure, so every unreadable image shows
                            // its own toast before onError.
                            errors++;
                        }
                    }
                }
            }

            if (errors == 0) {
                EsupFactory.config = config;
                EsupFactory.drawables = drawables;

                // The caller is released first; the server check that follows can only show a
                // toast and never replaces the stored config.
                callback.onComplete();

                // Check in the background whether the server has a newer config
                new GetConfigTask(context, true, configId, (newConfig, newDrawables) -> {
                    // Compares trimmed text, so a difference in surrounding whitespace alone does
                    // not raise the prompt.
                    if(!TextUtils.isEmpty(newConfig) && !newConfig.trim().equals(EsupFactory.config.trim())) {
                        ToastEx.show(context, "لطفا مجددا تنظیمات را دریافت نمایید");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                callback.onError();
            }

        } else {
            // Reached when forceDownload is true, or when there is no config in memory and no
            // saved file.
            downloadConfig(context, configId, callback);
        }

    }

    /**
     * Tests only that the file exists; an empty or damaged file still sends getConfig down the
     * load path, where it fails.
     */
    public static boolean configFileExists(Context context) {
        File file = context.getFileStreamPath(CONFIG_FILE_VALUES);
        return file.exists();
    }

    private static void downloadConfig(final Context context, final String configId, final GetConfigCallback callback) {

        new GetConfigTask(context, false, configId, (config, drawables) -> {

            // A download counts as good only with non-empty text and a non-null image map; an
            // empty map is accepted.
            if (!TextUtils.isEmpty(config) && drawables != null) {
                int errors = 0;
                if (!Utils.writeTextFile(context, CONFIG_FILE_VALUES, config)) {
                    ToastEx.show(context, "خطا در ذخیره سازی تنظیمات");
                    errors++;
                } else {

                    // The config file is already written at this point, so a failed image write
                    // leaves it on disk while memory stays unset and onError is called.
                    for (String drawableName : drawables.keySet()) {
                        if (!Utils.writeBinaryFile(context, drawableName, drawables.get(drawableName))) {
                            ToastEx.show(context, "خطا در ذخیره سازی تصویر");
                            errors++;
                        }
                    }
                }

                if (errors == 0) {
                    EsupFactory.config = config;
                    EsupFactory.drawables = drawables;

                    // The caller completes before the download is logged, and any logging failure
                    // is caught so it cannot turn success into an error.
                    callback.onComplete();

                    try {
                        Map<String, String> data = Utils.getApplicationData(context);
                        data.put("DownloadedConfigId", configId);
                        new EsupLogTask("ConfigDownloaded", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                } else {
                    callback.onError();
                }
            } else {
                // onError is held back until the toast's callback fires.
                ToastExCallBack.show(context, "خطا در دریافت تنظیمات", new ToastExCallBack.ToastExCallback() {
                    @Override
                    public void callbackToast() {
                        callback.onError();
                    }
                });
            }

        }).execute();

    }

    public static String getConfigString() {
        return config;
    }

    /**
     * Unwraps two levels: config {"GetConfigResult":"{\"a\":1}"} yields the object {"a":1}. A
     * missing member, unparsable text or an empty inner value gives null.
     */
    public static JSONObject getConfigJson() {
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject json = new JSONObject(config);
                String configResult = json.getString("GetConfigResult");
                if (!TextUtils.isEmpty(configResult))
                    return new JSONObject(configResult);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        return null;
    }

    /**
     * Parses the whole config on each call and returns the value's text form, so 15 becomes "15"
     * and a JSON null becomes the string "null", not Java null.
     */
    public static String getConfigString(String key) {
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = getConfigJson();
                if (jsonObject != null && jsonObject.has(key))
                    return jsonObject.get(key).toString();
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        return null;
    }

    /**
     * defValue applies only when the lookup gives Java null; a key present with a JSON null value
     * still returns "null".
     */
    public static String getConfigString(String key, String defValue) {
        String value = getConfigString(key);
        if (value == null) {
            value = defValue;
        }
        return value;
    }

    /**
     * Decodes the bytes on every call without caching. BitmapFactory returns null for bytes it
     * cannot decode, and the drawable is then built around that null.
     */
    public static Drawable getConfigDrawable(Context context, String name) {
        if (drawables != null && drawables.containsKey(name)) {
            byte[] bytes = drawables.get(name);
            if (bytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return null;
    }

    /**
     * Returns the shared map itself, so changes made by a caller show up in getConfigDrawable.
     */
    public static HashMap<String, byte[]> getConfigDrawables() {
        return drawables;
    }

}
