/*
 * Static helpers for an Android app: device and package facts (SIM serial, version name and code,
 * manifest meta-data strings), a per-install identifier kept in app-private storage, string
 * utilities for digits, district codes and domain lists, a circular bitmap crop, and a yes/no
 * dialog that reports a positive answer through AlertCallback. The methods stand alone except
 * getInstallationId, which caches its result in a static field after the first read so later calls
 * skip file access.
 */
package com.garmeria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppUtil {

    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Holds the installation UUID once loaded; only the synchronized getInstallationId writes it.
     */
    private static String installationID = null;

    public static String getHardWareToken(Context context) {
        Object telephonyObject = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyObject != null) {
            TelephonyManager telephonyManager = (TelephonyManager) telephonyObject;
            // Returns the SIM serial reported by TelephonyManager; null comes back when the
            // telephony service is unavailable.
            return telephonyManager.getSimSerialNumber();
        } else {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        // An empty string signals that package info could not be read; the exception is logged
        // rather than thrown.
        return "";
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return 0;
    }


    /**
     * Synchronized so the check, the write and the read run for one caller at a time and the
     * cached value is set once.
     */
    public synchronized static String getInstallationId(Context context) {
        if (installationID == null) {
            try {
                File installation = new File(context.getFilesDir(), INSTALLATION);
                // The file is written only when absent, so the same UUID is returned across
                // launches until app data is cleared.
                if (!installation.exists())
                    writeInstallationFile(installation);
                installationID = readInstallationFile(installation);
            } catch (Exception e) {
                // Any I/O failure becomes an unchecked RuntimeException, so callers get no null
                // fallback.
                throw new RuntimeException(e);
            }
        }
        return installationID;
    }


    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // UUID.toString is 36 characters, written with the platform default charset that new
        // String(bytes) also uses on read.
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }


    public static String getConfig(Context context, String configName) {
        try {
            // Reads the meta-data entries declared for the application in the manifest.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                String configValue;
                // Bundle.getString yields null both for a missing key and for a value of another
                // type, so only string values are returned.
                if ((configValue = app.metaData.getString(configName)) != null)
                    return configValue;
            } else {
                Logger.warning("Config Metadata Not Found");
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
        // Reached on every miss path, including exceptions, so a warning is logged before null is
        // returned.
        Logger.warning("Config Not Found: " + configName);
        return null;
    }

    public static String getConfig(Context context, String configName, String defaultValue) {
        String configValue = getConfig(context, configName);
        // Treats null and empty alike, e.g. a meta-data value of "" yields defaultValue.
        return TextUtils.isEmpty(configValue) ? defaultValue : configValue;
    }


    public static String convertInputStreamToString(Context context, InputStream inputStream) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine strips line terminators, so "a\nb" comes back as "ab"; the lines are joined
            // with no separator.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            inputStream.close();
            return response.toString();
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }


    public static String extractDistrictFromNosazi(String nosazi) {
        // Returns the text before the first hyphen, e.g. "12-345-6" gives "12"; with no hyphen the
        // whole string comes back, and a null argument throws.
        return nosazi.split("-")[0];
    }

    public static byte[] decodeBase64(String base64str) {
        return Base64.decode(base64str, Base64.DEFAULT);
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap, int pixels) {
        // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The mask circle has centre (100,100) and radius 90 pixels, whatever the bitmap's
        // dimensions.
        canvas.drawCircle(100, 100, 90, paint);
        // SRC_IN keeps source pixels only where the destination circle is opaque, cropping the
        // image to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input bitmap is recycled, so callers must not draw or read it after this call.
        bitmap.recycle();
        return circleBitmap;
    }

    // Maps Persian digits (U+06F0..U+06F9) to ASCII digits
    public static String convertToEngNum(String content) {
        char[] c = content.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Matches 1776..1785; subtracting 1728 maps onto 48..57, e.g. 1781 becomes 53, the
            // character '5'. Other characters pass through unchanged.
            if (c[i] < 1786 && c[i] > 1775) {
                c[i] = (char) (c[i] - 1728);
            }
        }
        content = String.valueOf(c);

        return content;
    }

    public static String checkDomain(String domain, String nosaziDomain) {
        // A null argument or a domain without "#" is returned untouched.
        if (domain != null && nosaziDomain != null && domain.contains("#")) {
            String[] domains = domain.split(" ");
            String[] split80 = domain.split("#80#");
            if (nosaziDomain.equals("BuildingPolice")) {
                return domain.split("#BuildingPolice#")[1];
            } else if (Integer.parseInt(nosaziDomain) == 80) {
                return split80[1];
            } else if (domains.length == 2) {
                return domains[0];
            } else if (domains.length > 0) {
                // e.g. domain "a#12#x b#13#y c#14#z" with nosaziDomain "13": token "b#13#y" splits
                // to [b, 13, y] and "y" is returned.
                for (String p : domains) {
                    String[] pdomain = p.split("#");
                    if (pdomain[1].equals(nosaziDomain)) {
                        return pdomain[2];
                    }
                }
            }
        }
        // Also returned when no token matches.
        return domain;
    }

    public static void addPoint(Context context, final AlertCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Not cancelable, so the user has to press one of the two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("آیا میخواهید تمام نقاط ترسیم را دستی وارد کنید؟");
        alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(callback != null){
                    // Only the positive button reaches the callback, always with true; the
                    // negative button just closes the dialog.
                    callback.callbackAlertPoint(true);
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public interface AlertCallback {
        void callbackAlertPoint(Boolean isFired);
    }
}
