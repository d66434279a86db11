/*
 * Checks a remote repository for a newer build, downloads it and hands it to the system package
 * installer, while tracking whether the running version has been marked expired. The caller
 * constructs the task, optionally sets Callbacks, then executes it; onPreExecute builds a hidden
 * progress dialog, doInBackground fetches and parses the repository list and either downloads or
 * decides the result, and onPostExecute reports success or sends the user to the home screen when
 * expired. Background work reaches the UI only through publishProgress, whose first value is a
 * code: "-1" shows an error toast, "0" sets the dialog message, "1" sets the progress percentage.
 * Fields such as newCode, expired and apkName are written in the background and read afterwards on
 * the UI thread.
 */
package com.garmeria.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ApplicationUpdateTask extends AsyncTask<Void, String, Boolean> {

    public static final String SETTING_UPDATE_REPOSITORYURL = "setting.update.repositoryurl";
    public static final String SETTING_UPDATE_REPOSITORYFILE = "setting.update.repositoryfile";
    public static final String SETTING_UPDATE_APP_NAME = "setting.update.appname";

    /**
     * Name of an empty marker file in app-private storage whose presence records that the
     * installed version is expired.
     */
    public static final String FILE_EXPIRED = "current_version_is_expired";

    private Callbacks callbacks;
    private Context context;
    private String repositoryUrl;
    private String repositoryFile;
    private String appName;
    /**
     * Query string appended to the download URL, e.g. "?id=<installation id>&ver=41".
     */
    private String parameters;
    private String path;
    /**
     * -1 when package info could not be read.
     */
    private long currentCode;


    private AlertDialog progressDialog;
    private ProgressBar progressBar;

    /**
     * Filled in by doInBackground from the repository; they keep their defaults (0, false, null)
     * if parsing fails early.
     */
    private long newCode;
    private boolean expired;
    private String checkSum;
    private String apkName;


    public interface Callbacks {

        void onUpgradeSuccess(long oldVersion, long newVersion);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }


    public ApplicationUpdateTask(Context context, String repositoryUrl, String repositoryFile, String appName) {
        this.context = context;
        this.repositoryUrl = repositoryUrl;
        this.repositoryFile = repositoryFile;
        this.appName = appName;
        currentCode = getCurrentCode();
        // The installation id is read here, so the INSTALLATION file is created on the
        // constructing thread if it did not exist yet.
        parameters = "?" + "id=" + AppUtil.getInstallationId(context) + "&ver=" + currentCode;
        // install() rebuilds the APK path from this same folder.
        path = Environment.getExternalStorageDirectory() + "/download/";
    }

    @Override
    protected void onPreExecute() {
        if (context != null) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The dialog is created but not shown; onProgressUpdate shows it on the first
            // non-error update.
            progressDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage("")
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task, which leads to onCancelled
                            // instead of onPostExecute.
                            cancel(true);
                        }
                    })
                    .create();
            progressDialog.setView(progressBar);
        }
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            // The repository file holds one version per CRLF-separated line, each with
            // space-separated fields: version code, version name, optional expired flag, optional
            // MD5. The first line describes the newest build.
            String allLines[] = getRepoAllLines(repositoryUrl, repositoryFile);
            String repoLineSplits[] = getRepoFirstLineSplits(allLines);
            if (repoLineSplits != null) {
                String repoCurrentLineSplits[] = getRepoCurrentLineSplits(currentCode, allLines);
                newCode = Long.parseLong(repoLineSplits[0]);
                String newVersionName = repoLineSplits[1];
                // Expiry comes from the line whose code equals the installed one, e.g. with
                // current code 41 and lines "42 2.1 0 AB12" and "41 2.0 1", the matching line's
                // third field is 1, so expired is true; no matching line means not expired.
                expired = repoCurrentLineSplits != null && repoCurrentLineSplits.length > 2 && Integer.parseInt(repoCurrentLineSplits[2]) == 1;
                // The checksum is taken only from the newest line's fourth field.
                checkSum = repoLineSplits.length > 3 ? repoLineSplits[3].toUpperCase() : null;
                // e.g. appName "app" and version name "2.1" give "app-2.1.apk"; an empty appName
                // gives "2.1.apk".
                apkName = (!TextUtils.isEmpty(appName) ? appName + "-" : "") + newVersionName + ".apk";
                if (context != null) {
                    File expiredFile = new File(context.getFilesDir(), FILE_EXPIRED);
                    if (expired) {
                        // If the marker cannot be created the task ends with false, and
                        // onPostExecute then closes the app because expired is already true.
                        if (!expiredFile.exists() && !expiredFile.createNewFile()) {
                            return false;
                        }
                    } else if (expiredFile.exists() && !expiredFile.delete()) {
                        publishProgress("-1", "خطا در تغییر وضعیت بروزرسانی");
                    }
                }
                // A newer code triggers a download; otherwise the result is true unless expired,
                // so onUpgradeSuccess also runs when the installed build is already the newest.
                return (currentCode < newCode) ? download() : !expired;
            }
        } catch (Exception ex) {
            // Covers network failures and malformed numbers alike; an empty repository response
            // instead falls through to return false with no toast.
            publishProgress("-1", "خطا در فایل بروزرسانی");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (result) {
            try {
                if (callbacks != null) {
                    callbacks.onUpgradeSuccess(currentCode, newCode);
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        } else if (expired) {
            closeApp();
        }
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (expired) {
            closeApp();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[1] carries the message text or the percentage, depending on the code in
        // values[0].
        if ("-1".equals(values[0])) {
            if (context != null) {
                ToastExCallBack.show(context, values[1], null);
            }
        } else if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // An expired version's dialog cannot be dismissed by the user.
                progressDialog.setCancelable(!expired);
            }
            if ("0".equals(values[0])) {
                progressDialog.setMessage(values[1]);
            }
            if ("1".equals(values[0])) {
                progressBar.setProgress(Integer.parseInt(values[1]));
                Logger.log(values[1]);
            }
        }
    }

    private static String[] getRepoAllLines(String repositoryUrl, String repositoryFile) {
        String repositoryContent = HttpUtil.requestString(repositoryUrl + repositoryFile, HttpUtil.HttpMethod.Get);
        if (!TextUtils.isEmpty(repositoryContent)) {
            // Only CRLF separates lines; a file using bare LF becomes one line.
            String[] allLines = repositoryContent.split("\r\n");
            if (allLines.length > 0) {
                return allLines;
            }
        }
        return null;
    }

    private static String[] getRepoLineSplits(String line) {
        if (line != null) {
            String[] lineSplits = line.split(" ");
            // Lines with fewer than two fields, such as empty lines, count as absent.
            if (lineSplits.length >= 2) {
                return lineSplits;
            }
        }
        return null;
    }

    private static String[] getRepoFirstLineSplits(String[] allLines) {
        if (allLines != null && allLines.length > 0) {
            return getRepoLineSplits(allLines[0]);
        }
        return null;
    }

    private static String[] getRepoCurrentLineSplits(long currentCode, String[] allLines) {
        if (allLines != null) {
            for (String line : allLines) {
                String[] lineSplits = getRepoLineSplits(line);
                if (lineSplits != null) {
                    try {
                        // Lines whose first field is not a number are logged and skipped rather
                        // than ending the search.
                        long code = Long.parseLong(lineSplits[0]);
                        if (code == currentCode) {
                            return lineSplits;
                        }
                    } catch (Exception ex) {
                        Logger.log(ex);
                    }
                }
            }
        }
        return null;
    }

    private boolean download() {
        try {
            File destinationFolder = new File(path);
            if (destinationFolder.exists() || destinationFolder.mkdirs()) {
                int bufferSize = 100 * 1024;
                File destinationFile = new File(destinationFolder, apkName);
                // The destination is opened before the request, so an existing file of the same
                // name is truncated even if the download then fails.
                FileOutputStream output = new FileOutputStream(destinationFile);
                publishProgress("0", "در حال دریافت نسخه جدید\r\n\r\n" + apkName);
                URL url = new URL(repositoryUrl + apkName + parameters);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int total = connection.getContentLength();
                    InputStream input = connection.getInputStream();
                    long downloaded = 0;
                    int count;
                    byte[] data = new byte[bufferSize];
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        downloaded += count;
                        // e.g. 500,000 of 2,000,000 bytes gives 25.0, published as "25" for the
                        // progress bar.
                        double percent = downloaded * 100.0 / total;
                        publishProgress("1", String.valueOf((int) percent));
                    }
                    output.close();
                    input.close();
                    // Runs after both streams are closed so the MD5 covers the complete file.
                    return install();
                } else {
                    publishProgress("-1", "خطا در مسیر دریافت فایل بروزرسانی");
                }
            } else {
                publishProgress("-1", "خطا در مسیر ذخیره سازی فایل بروزرسانی");
            }
        } catch (Exception ex) {
            publishProgress("-1", "خطا در دریافت نسخه جدید" + "\r\n" + apkName);
        }
        return false;
    }

    private boolean install() {
        String apkPath = path + apkName;
        // An empty checksum skips verification; otherwise the uppercase MD5 of the saved file must
        // match, and a null from fileToMD5 counts as a mismatch.
        if (context != null && (TextUtils.isEmpty(checkSum) || checkSum.toUpperCase().equals(fileToMD5(apkPath)))) {
            publishProgress("0", "در حال نصب نسخه جدید");
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            // NEW_TASK is required because context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } else {
            publishProgress("-1", "خطا در دریافت فایل بروزرسانی");

        }
        // After a failed check the downloaded file is removed; if File.delete fails it retries
        // through the canonical path and finally through Context.deleteFile with the bare name.
        File file = new File(apkPath);
        if (file.exists()) {
            if (!file.delete()) {
                try {
                    if (file.exists() && !file.getCanonicalFile().delete() && file.exists()) {
                        context.deleteFile(file.getName());
                    }
                } catch (IOException ex) {
                    Logger.log(ex);
                }
            }
        }
        return false;
    }

    private void closeApp() {
        if (context != null) {
            // Shows a toast, then brings the launcher home screen to the front.
            ToastExCallBack.show(context, "00", null);
            Intent launchNewIntent = new Intent(Intent.ACTION_MAIN);
            launchNewIntent.addCategory(Intent.CATEGORY_HOME);
            launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchNewIntent);
        }
    }

    private long getCurrentCode() {
        try {
            if (context != null) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // getLongVersionCode exists from API 28; older devices use the int versionCode.
                return Build.VERSION.SDK_INT >= 28 ? pInfo.getLongVersionCode() : pInfo.versionCode;
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return -1;
    }

    private static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            // Reads the file in 1 KiB chunks; any failure, including a missing file, returns null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] hash = digest.digest();
            return convertHashToString(hash);
        } catch (Exception ex) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        StringBuilder hexValue = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // Adding 256 forces three hex digits, so dropping the first keeps a leading zero, e.g.
            // 0x0A gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
            int val = (md5Byte & 0xff) + 256;
            String hex = Integer.toString(val, 16);
            hexValue.append(hex.substring(1));
        }
        // Uppercased to match the uppercased checksum taken from the repository.
        return hexValue.toString().toUpperCase();
    }
}
