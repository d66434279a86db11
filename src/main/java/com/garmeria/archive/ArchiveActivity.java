/*
 * Hosts the archive viewer and its downloads. onCreate copies the launching intent's extras into a
 * grid fragment. A grid click swaps in a pager fragment for the clicked position, and that
 * fragment's callback hands back a session id. downloadFile then queues a zip download through
 * DownloadManager and records its id and paths. DownloadReceiver, registered on the first
 * download, waits for that id to finish, unzips and deletes the archive on a worker thread, and
 * opens the extracted file from the main thread. onDestroy unregisters the receiver and removes
 * the last download.
 */
package com.garmeria.archive;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.garmeria.common.AppUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.EsupFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ArchiveActivity extends AppCompatActivity implements GridViewFragment.Callbacks {
    /**
     * Id of the most recently queued download; the receiver ignores completions for any other id,
     * and onDestroy removes this one.
     */
    private long downloadId;
    /**
     * Full path of the zip being downloaded; the worker thread unzips it and then deletes it.
     */
    private String outputMediaFileFullPath;
    /**
     * Stays null until the first download, so onDestroy unregisters only when a receiver was
     * actually registered.
     */
    private ArchiveActivity.DownloadReceiver downloadReceiver;
    /**
     * Assigned only in downloadFile, in the same branch that creates the receiver, so the
     * onDestroy guard also covers its use.
     */
    private DownloadManager downloadManager;
    /**
     * Extraction directory, ending in a separator, into which the zip is unpacked.
     */
    private String path;

    /**
     * These key strings match BaseViewFragment's constants, so the fragments can read them
     * straight from their arguments.
     */
    public static final String ARG_IMAGE_PROVIDER = "arg_image_provider";
    public static final String ARG_DOMAIN_NAME = "arg_domain_name";
    public static final String ARG_IMAGE_NAMES = "arg_image_names";
    public static final String ARG_BIZ_CODE = "arg_biz_code";
    public static final String ARG_SC_JSON = "arg_sc_json";
    public static final String PRINT_CONFIG = "print_config";
    public static final String ARG_ZOOM_LEVEL = "arg_zoom_level";
    public static final String ARG_USER_COMPACT = "arg.user.compact";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        // Each fragment gets a fresh bundle, and fillArgs copies every extra into it, so the
        // fragment depends only on its arguments.
        Bundle bundle = new Bundle();
        fillArgs(bundle);


        GridViewFragment gridFragment = new GridViewFragment();
        gridFragment.setArguments(bundle);

        android.app.FragmentManager fragmentManager = getFragmentManager();
        // The grid replaces the container without a back-stack entry, so it acts as the root
        // screen.
        fragmentManager.beginTransaction()
                .replace(R.id.container, gridFragment, "grid_tag")
                .commit();

    }

    /**
     * Copies intent extras one to one; an extra that is absent is stored as null.
     */
    private void fillArgs(Bundle bundle) {
        bundle.putStringArrayList(ARG_IMAGE_NAMES, getNames());
        bundle.putString(ARG_IMAGE_PROVIDER, getIntent().getStringExtra(ARG_IMAGE_PROVIDER));
        bundle.putString(ARG_DOMAIN_NAME, getIntent().getStringExtra(ARG_DOMAIN_NAME));
        bundle.putString(ARG_BIZ_CODE, getIntent().getStringExtra(ARG_BIZ_CODE));
        bundle.putString(ARG_SC_JSON, getIntent().getStringExtra(ARG_SC_JSON));
        bundle.putString(PRINT_CONFIG, getIntent().getStringExtra(PRINT_CONFIG));
        bundle.putString(ARG_ZOOM_LEVEL, getIntent().getStringExtra(ARG_ZOOM_LEVEL));
        bundle.putString(ARG_USER_COMPACT, getIntent().getStringExtra(ARG_USER_COMPACT));
        bundle.putString(BaseViewFragment.ARG_COOKIE, getIntent().getStringExtra(BaseViewFragment.ARG_COOKIE));
        bundle.putString(BaseViewFragment.ARG_ARCHIVEBIZCODE, getIntent().getStringExtra(BaseViewFragment.ARG_ARCHIVEBIZCODE));
    }

    @Override
    public void onGridItemClicked(int position) {

        Bundle bundle = new Bundle();
        fillArgs(bundle);
        bundle.putInt("arg_image_position", position);

        PagerViewFragment pagerFragment = new PagerViewFragment();
        pagerFragment.setArguments(bundle);
        // The pager reports a session id through this callback, and that starts downloadFile.
        pagerFragment.setCallback(sessionId -> downloadFile(sessionId));

        android.app.FragmentManager fragmentManager = getFragmentManager();
        // Adding the pager to the back stack lets Back return to the grid.
        fragmentManager.beginTransaction()
                .replace(R.id.container, pagerFragment, "pager_tag")
                .addToBackStack("grid_to_pager_tag")
                .commit();

    }

    private ArrayList<String> getNames() {
        return getIntent().getStringArrayListExtra(ARG_IMAGE_NAMES);
    }

    private void downloadFile(String sessionId) {

        // A null or empty session id shows an error toast and queues nothing.
        if (!TextUtils.isEmpty(sessionId)) {

            // One receiver serves every download request; it acts on the latest one.
            if (downloadReceiver == null) {
                // Only one receiver is created and registered, however many downloads are started.
                downloadReceiver = new DownloadReceiver();
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, filter);
            }

            String downloadAddress = EsupFactory.getConfigString("setting.root.archive.download_file");
            // The query string is appended to the domain-checked address; for example, session
            // "abc" gives ".../?SessionID=abc".
            Uri downloadUri = Uri.parse(AppUtil.checkDomain(downloadAddress, getIntent().getStringExtra(ArchiveActivity.ARG_DOMAIN_NAME)) + "?SessionID=" + sessionId);

            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setTitle("دانلود \r\n" + sessionId + ".zip");
            request.setDescription("لطفا صبر کنید. فایل در حال دانلود می باشد ...");
            // requireNonNull throws if CameraHelper returns null, which stops the download before
            // it is queued; for example, directory "/d" and session "abc" give "/d/abc.zip", with
            // path "/d/".
            outputMediaFileFullPath = Objects.requireNonNull(CameraHelper.getOutputArchiveDownloadFile()).getPath() + File.separator + sessionId + ".zip";
            path = CameraHelper.getOutputArchiveDownloadFile().getPath() + File.separator;

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sessionId + ".zip");
            // This file URI is the same path the receiver later unzips and deletes.
            request.setDestinationUri(Uri.fromFile(new File(outputMediaFileFullPath)));
            // Queuing again overwrites downloadId, so only the newest download triggers
            // extraction.
            downloadId = downloadManager.enqueue(request);
        } else {
            ToastExCallBack.show(this, "خطا در دریافت کد فایل", null);
        }
    }


    private int getDownloadStatus() {
        DownloadManager.Query mDownloadQuery = new DownloadManager.Query();
        mDownloadQuery.setFilterById(downloadId);

        Cursor c = downloadManager.query(mDownloadQuery);
        // When no row matches, 1000 is returned; it never equals STATUS_SUCCESSFUL, so the
        // receiver takes no action.
        int status = 1000;
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        // The cursor is closed before returning, whether or not a row was found.
        c.close();
        return status;
    }


    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A broadcast without an id yields -1, which never matches a queued id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The broadcast must be for the current download and report success; failed downloads
            // produce no toast.
            if (id == downloadId && getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                ToastExCallBack.show(context, "دانلود فایل به اتمام رسید.", null);

                // Unzipping and deleting run off the main thread, and the UI work is posted back
                // to the main looper afterwards.
                Thread thread = new Thread(() -> {
                    final String filePath = Utils.unzip(outputMediaFileFullPath, path);
                    // The zip is deleted whether or not extraction succeeded.
                    File file = new File(outputMediaFileFullPath);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Logger.info("Zip file deleted");
                        } else {
                            Logger.error("Zip file deleted has error");
                        }
                    }
                    // An empty or null path from unzip counts as a failed extraction.
                    if (!TextUtils.isEmpty(filePath)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ToastExCallBack.show(context, "استخراج فایل با موفقیت انجام شد", null);
                            playMovie(filePath, context);
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ToastExCallBack.show(context, "اشکال در استخراج فایل", null);
                        });

                    }
                });
                thread.start();
            }
        }
    }

    private void playMovie(String filePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(filePath);
        intent.setDataAndType(FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".fileProvider", file), "*/*");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            // Removing the id also cancels a download still in progress and deletes its file.
            downloadManager.remove(downloadId);
        }
    }

}
