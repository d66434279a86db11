/*
 * Groups static helpers: unit conversion, parsing and formatting of the /Date(ms)/ text format,
 * Persian text and date handling, drawable backgrounds, app-private file I/O, device identity and
 * runtime permission checks. getApplicationData ties several of these together, combining app
 * config, getDeviceId and EsupFactory config values into one map. The file helpers all use the
 * app's private files directory, so the read, write and delete methods see the same file names.
 * Errors are mostly logged and reported as null or false.
 */
package com.garmeria.esupcommon;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garmeria.common.AppUtil;
import com.garmeria.common.DateUtil;
import com.garmeria.common.JalaliCalendar;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.services.LocationService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utils {
    /**
     * Converts dp to pixels using the display density and truncates toward zero; for example, 10
     * dp at density 2.625 gives 26.25, returned as 26.
     */
    public static int dip2pix(Context context, int dip){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Accepts both /Date(1500000000000+0330)/ and a bare number. The text between the brackets is
     * taken; the digits before '+' become epoch milliseconds, and a four-digit offset such as 0330
     * becomes the zone GMT+03:30. An offset of any other length keeps GMT+00:00. Input with '('
     * but no ')', a '-' offset or non-numeric text throws and yields null.
     */
    public static Date fromMsDate(String ms){

        if(TextUtils.isEmpty(ms)) return null;

        try {
            String timeZoneId = "GMT+00:00";

            if(ms.indexOf('(') > -1){
                ms = ms.substring(ms.indexOf('(') + 1, ms.indexOf(')'));
            }
            long time;
            if(ms.indexOf('+') > -1){
                time = Long.parseLong(ms.substring(0, ms.indexOf('+')));
                String tzd = ms.substring(ms.indexOf('+')+1);
                if(tzd.length() == 4){
                    timeZoneId = "GMT+" + tzd.substring(0, 2) + ":" + tzd.substring(2, 4);
                }
            }
            else {
                time = Long.parseLong(ms);
            }

            Calendar calendar  = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

            calendar.setTimeInMillis(time);

            return calendar.getTime();

        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * Reverses fromMsDate without an offset; for example, epoch 0 becomes /Date(0)/. date must be
     * non-null.
     */
    public static String toMsDate(Date date){

        return "/Date(" + date.getTime() + ")/";

    }

    /**
     * Joins the Jalali date's string form with a 24-hour time. Locale.US keeps the time digits
     * ASCII, and the time uses the device's default zone.
     */
    public static String getPersianDateTime(Date date){

        return JalaliCalendar.gregorianToJalali(date).toString() + " " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);

    }

    /**
     * String.valueOf turns null into the text null, so two nulls compare equal and null matches
     * the literal text null. The Arabic yeh is mapped to the Persian yeh before comparing, so
     * words that differ only in those letters count as equal.
     */
    public static boolean arePersianEqual (String s1, String s2){
        return (String.valueOf(s1).equals(String.valueOf(s2)) ||
                String.valueOf(s1).replace('ي', 'ی').equals(String.valueOf(s2)) ||
                String.valueOf(s2).replace('ي', 'ی').equals(String.valueOf(s1)) ||
                String.valueOf(s1).replace('ي', 'ی').equals(String.valueOf(s2).replace('ي', 'ی')));
    }

    /**
     * Serializes the user with the shared Gson setup, then sets UserSignature and UserHand to
     * empty arrays, replacing whatever Gson wrote there. Returns null if the Gson output cannot be
     * parsed back as a JSON object.
     */
    public static String compactUserInstance(User user){
        try{
            JSONObject json = new JSONObject(GsonUtil.createGson().toJson(user));
            json.put("UserSignature", new JSONArray());
            json.put("UserHand", new JSONArray());
            return json.toString();
        } catch (JSONException e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * Draws an oval fill inset by padding and an oval border inset by padding plus borderWidth,
     * with all sizes in dp. The view's layout params must hold fixed pixel sizes, because width
     * and height are read from them rather than from the measured view.
     */
    public static void setRoundBackground(View view, final int borderWidth, final int backColor, final int borderColor, final int padding){

        // density is dip2pix of 1, so it is truncated to a whole number; for example, 2.625
        // becomes 2. w and h are half the size in these units: a width of 96 px at density 2 gives
        // w 24, and the fill spans padding*2 to (48 - padding)*2 px.
        final float density = dip2pix(view.getContext(), 1);

        final float w = (view.getLayoutParams().width / density) / 2;
        final float h = (view.getLayoutParams().height / density) / 2;

        ShapeDrawable shapeDrawable = new ShapeDrawable(new Shape(){

            @Override
            public void draw(Canvas canvas, Paint paint) {

                Paint innerCircle = new Paint();
                innerCircle.setAntiAlias(true);
                innerCircle.setColor(backColor);
                innerCircle.setStyle(Paint.Style.FILL);

                canvas.drawOval(new RectF(padding * density, padding * density, (w*2 - padding)*density, (h*2 - padding)*density), innerCircle);

                // The stroke is centred on the oval's path, so the border reaches half its width
                // to each side of the inset oval.
                innerCircle.setStrokeWidth(density * (borderWidth));
                innerCircle.setColor(borderColor);
                innerCircle.setStyle(Paint.Style.STROKE);

                canvas.drawOval(new RectF((padding + borderWidth)*density, (padding + borderWidth)*density, (w*2 - padding - borderWidth)*density, (h*2 - padding - borderWidth)*density), innerCircle);
            }
        });

        ViewCompat.setBackground(view, shapeDrawable);
    }

    /**
     * Stroke width and corner radius are taken as pixels, not dp.
     */
    public static GradientDrawable getBackground(int color, int strokeColor, int strokeWidth, float radius){
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(strokeWidth, strokeColor);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Appends a newline after every line, so a non-empty file's text always ends with one and CRLF
     * endings come back as LF. Uses the platform default charset, and returns null if the file is
     * missing or unreadable.
     */
    public static String readTextFile(Context context, String fileName){
        try {
            BufferedReader reader = new  BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
            StringBuilder builder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            reader.close();

            return builder.toString();

        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    public static byte[] readBinaryFile(Context context, String fileName){
        try {
            BufferedInputStream stream = new BufferedInputStream(context.openFileInput(fileName));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Copies in 1 KB chunks and writes only count bytes, so the last partial chunk adds no
            // stale data.
            byte[] data = new byte[1024];
            int count = -1;
            while((count = stream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            outputStream.flush();

            byte[] contents = outputStream.toByteArray();

            outputStream.close();
            stream.close();

            return contents;
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file with the same name. Returns true only after the
     * writer has closed without error, since close also flushes.
     */
    public static boolean writeTextFile(Context context, String fileName, String contents){
        boolean result = false;
        try {
            OutputStreamWriter writer;

            writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            writer.write(contents);
            writer.close();

            result = true;
        } catch (Exception e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * Overwrites the private file and returns true only when write, flush and close all succeed.
     */
    public static boolean writeBinaryFile(Context context, String fileName, byte[] data){
        boolean result = false;
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            result = true;
        } catch (Exception e) {
            Logger.log(e);
        }
        return result;
    }


    /**
     * From API 29 on, returns Settings.Secure.ANDROID_ID with no permission check.
     */
    public static String getDeviceId(Context context, boolean allowDebugId){
        if(Build.VERSION.SDK_INT >= 29)
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // This default is returned unless READ_PHONE_STATE is granted. With that permission the
        // SIM serial number is read, which can be null. If allowDebugId is true and
        // setting.debug.device.id is set, that value minus its first character is used instead;
        // for example, x12345 gives 12345.
        String deviceId = "00000000000000000000";
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String fakeDeviceId = AppUtil.getConfig(context, "setting.debug.device.id");
            if (!allowDebugId || TextUtils.isEmpty(fakeDeviceId)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getSimSerialNumber();
                }
            } else {
                deviceId = fakeDeviceId.substring(1);
            }
        }
        return deviceId;
    }

    /**
     * Allows the debug id from config.
     */
    public static String getDeviceId(Context context){
        return getDeviceId(context, true);
    }

    public static boolean hasPermissionExternalStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissionLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhonCallPermission (Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each key is added in turn, so an exception keeps the entries written before it and drops the
     * rest. DeviceId passes allowDebugId false, so the configured debug id is never used here.
     */
    public static Map<String, String> getApplicationData(final Context context){

        final Map<String, String> data = new HashMap<>();

        try {

            data.put("TimeStamp", String.valueOf(new Date().getTime()));

            String applicationName = AppUtil.getConfig(context, "setting.app.name");
            if (applicationName != null) data.put("AppName", applicationName);

            data.put("AppVersionName", AppUtil.getVersionName(context));

            data.put("AppVersionCode", String.valueOf(AppUtil.getVersionCode(context)));

            data.put("InstallationId", AppUtil.getInstallationId(context));

            data.put("DeviceId", getDeviceId(context, false));

            final String configId = EsupFactory.getConfigId(context);
            if(configId != null){
                data.put("ConfigId", configId);
            }

            // The callback writes ConfigValues into this same map, so the returned map contains it
            // only if onComplete runs before this method returns. onError leaves the map
            // unchanged.
            if(!TextUtils.isEmpty(configId) && EsupFactory.configFileExists(context)){
                EsupFactory.getConfig(context, configId, new EsupFactory.GetConfigCallback() {
                    @Override
                    public void onComplete() {
                        data.put("ConfigValues", EsupFactory.getConfigString());
                    }

                    @Override
                    public void onError() {

                    }
                },false);
            }

        } catch (Exception e) {
            Logger.log(e);
        }

        return data;
    }

    /**
     * Parses the tree stored under setting.resources and returns the Id of the first direct child
     * whose Name equals setting.app.name. A null app name, a null tree or no match all give null.
     */
    public static UUID getAppResourceId(Context context){

        String appName = AppUtil.getConfig(context, "setting.app.name");

        String canonicalResources = EsupFactory.getConfigString("setting.resources");
        HierarchicalResource canonicalResource = HierarchicalResource.ReadResourceFromJson(canonicalResources);

        if(canonicalResource != null){
            for(int i = 0; i< canonicalResource.Children.length; i++){
                if(canonicalResource.Children[i].Name.equals(appName)){
                    return canonicalResource.Children[i].Id;
                }
            }
        }

        return null;
    }

    /**
     * Registers the receiver before starting LocationService, so a location broadcast sent right
     * after the start is not missed. The receiver unregisters itself on the first intent with
     * action com.garmeria.location, so callback gets at most one location. That location is read
     * from the extra named location and is null if the extra is absent.
     */
    public static void receiveLastKnownLocation(final Context context, final LocationService.LocationCallback callback){

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(context != null){
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    if(callback != null){
                        callback.onLocationReceived((Location)intent.getParcelableExtra("location"));
                    }
                }
            }
        }, new IntentFilter("com.garmeria.location"));

        Intent locationService = new Intent(context, LocationService.class);
        locationService.putExtra("command", "start");
        context.startService(locationService);
    }

    /**
     * getFilesDir is where openFileOutput stores files, so this removes files written by
     * writeBinaryFile or writeTextFile. The result of delete is ignored.
     */
    public static void deleteBinaryFile(Context context, String fileName){
        File dir = context.getFilesDir();
        File file = new File(dir, fileName);
        if(file.exists()) file.delete();
    }

    /**
     * Parses both strings with the deprecated Date(String) parser, which throws
     * IllegalArgumentException on text it cannot read. Returns true whenever the two times differ
     * at all, even by one millisecond, and false only when they are exactly equal.
     */
    public static Boolean checkDeviceTime(String responseTime) {

        String currentTimeStr = DateUtil.getCurrentShamsiDate();
        Calendar deviceCal = Calendar.getInstance();
        Calendar hostCal = Calendar.getInstance();

        Date deviceDate = new Date(responseTime);
        Date currentDate = new Date(currentTimeStr);
        deviceCal.setTime(deviceDate);
        hostCal.setTime(currentDate);

        return (deviceCal.getTime().after(hostCal.getTime())) || (deviceCal.getTime().before(hostCal.getTime()));
    }


}
