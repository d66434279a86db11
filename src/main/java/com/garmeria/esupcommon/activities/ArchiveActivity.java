/*
 * Reads its launch extras and, if the device is online, chains two background tasks. The first
 * resolves an archive code from the given biz code. Its callback starts the second, which fetches
 * image details and image URLs. Those build an ArchiveFragment that is shown in place of the
 * content view. As that fragment's ShowImagesCallback, the activity swaps in an
 * ArchiveGalleryPagerFragment when images are tapped. Both fragments receive the activity's whole
 * extras bundle as arguments. Missing extras or an empty archive code show a toast and finish the
 * activity.
 */
package com.garmeria.esupcommon.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.NetUtil;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esupcommon.contracts.Imagedetail;
import com.garmeria.esupcommon.fragments.ArchiveFragment;
import com.garmeria.esupcommon.fragments.ArchiveGalleryPagerFragment;
import com.garmeria.esupcommon.tasks.GetArchiveBizCodeTask;
import com.garmeria.esupcommon.tasks.GetFilesTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class ArchiveActivity extends AppCompatActivity implements ArchiveFragment.ShowImagesCallback {

    /**
     * Keys read from the launching intent's extras, each read as a string.
     */
    public static final String ARG_ARCHIVEBIZCODE = "archiveBizCode";
    public static final String ARG_COOKIE = "Cookie";
    public static final String ARG_DOMAIN_NAME = "domain";
    public static final String ARG_BIZ_CODE = "BizCode";
    public static final String ARG_ARCHIVE_SERVICE = "archive_service";
    public static final String ARG_ARCHIVE_BIZ_CODE_SERVICE = "get_archive_bizcode";
    public final static String ARG_PROFILE_ID = "arg.profile.id";
    public static final String ARG_IMAGE_PROVIDER = "image_provider";
    public final static String ARG_USER_COMPACT = "arg.user.compact";
    public final static String ARG_PRINT_CONFIG = "print";
    /**
     * Tags under which the two fragments are committed, so findFragmentByTag can return them
     * later.
     */
    public final static String ARCHIVE_FRAGMENT = "ArchiveFragment";
    public final static String ARCHIVE_GALLERY_PAGER_FRAGMENT = "ArchiveGalleryPagerFragment";
    private ArchiveFragment archiveFragment;
    private ArchiveGalleryPagerFragment galleryPagerFragment;
    private Bundle extras;
    private String profileId;
    private Cookie cookie;
    private String domain;
    private String archiveService;
    private String imageProvider;
    private String user;
    /**
     * Stays "0" unless the print extra is present and non-empty.
     */
    private String print = "0";
    private String archiveBizCodeService;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because transaction() hands this same bundle to every fragment it shows.
        extras = getIntent().getExtras();
        if (extras != null) {
            user = extras.getString(ARG_USER_COMPACT);
            archiveService = extras.getString(ARG_ARCHIVE_SERVICE);
            archiveBizCodeService = extras.getString(ARG_ARCHIVE_BIZ_CODE_SERVICE);
            domain = extras.getString(ARG_DOMAIN_NAME);
            profileId = extras.getString(ARG_PROFILE_ID);
            String bizCode = extras.getString(ARG_BIZ_CODE);


            // The cookie is parsed only from a non-empty extra; otherwise it stays null and null
            // is passed to both tasks.
            if (!TextUtils.isEmpty(extras.getString(ARG_COOKIE))) {
                cookie = HttpUtil.deserializeCookie(extras.getString(ARG_COOKIE));
            }

            if (!TextUtils.isEmpty(extras.getString(ARG_PRINT_CONFIG))) {
                print = extras.getString(ARG_PRINT_CONFIG);
            }

            // When offline, no task starts and the activity stays open with no fragment added.
            if (NetUtil.isDeviceOnline(this)) {
                // The file request can only start from this callback, because it needs the archive
                // code this task returns.
                new GetArchiveBizCodeTask(domain, bizCode, archiveBizCodeService, profileId, cookie, this, archiveBizcode -> {
                    if (archiveBizcode != null && !TextUtils.isEmpty(archiveBizcode)) {
                        new GetFilesTask(archiveBizcode, archiveService, domain, profileId, cookie, this, (imagedetails, urlImage) -> {
                            // Without a URL list nothing is shown; a non-null list is passed on
                            // with whatever details came with it.
                            if (urlImage != null) {
                                transactionArchiveFragment(imagedetails, urlImage);
                            }
                        }).execute();
                    } else {
                        ToastExCallBack.show(ArchiveActivity.this, "خطای دریافت کد آرشیو", null);
                        finish();
                    }

                    Logger.log("onCreate: ");
                }).execute();
            }

        } else {
            ToastExCallBack.show(this, "Params Error", null);
            finish();
        }
    }


    /**
     * Only the first call creates the fragment from the fetched lists. Later calls look it up by
     * tag and ignore the new lists; if the lookup finds nothing, nothing is shown.
     */
    private void transactionArchiveFragment(List<Imagedetail> imagedetails, List<String> urlImage) {
        if (archiveFragment == null)
            archiveFragment = ArchiveFragment.newInstance(imagedetails, urlImage);
        else
            archiveFragment = (ArchiveFragment) getSupportFragmentManager().findFragmentByTag(ARCHIVE_FRAGMENT);

        if (archiveFragment != null)
            transaction(archiveFragment, ARCHIVE_FRAGMENT);
    }


    /**
     * The fragment's argument bundle is set to the activity extras just before it is committed.
     */
    private void transaction(Fragment fragment, String tag) {
        fragment.setArguments(extras);

        // The fragment replaces whatever fills android.R.id.content. The back-stack entry lets
        // Back return to the previous screen. The tag is what the lookups in this class search
        // for.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, fragment, tag).commit();
    }


    /**
     * ShowImagesCallback entry point, given the page to open, the image URLs and the matching file
     * ids.
     */
    @Override
    public void onClick(int currentPage, ArrayList<String> images, List<Integer> nidFiles) {
        // The pager is reused only while the fragment manager still holds it; after Back has
        // popped it, the tap's images, page and nidFiles build a new one.
        if (galleryPagerFragment == null || getSupportFragmentManager().findFragmentByTag(ARCHIVE_GALLERY_PAGER_FRAGMENT) == null)
            galleryPagerFragment = ArchiveGalleryPagerFragment.newInstance(images, currentPage, nidFiles);
        else
            galleryPagerFragment = (ArchiveGalleryPagerFragment) getSupportFragmentManager().findFragmentByTag(ARCHIVE_GALLERY_PAGER_FRAGMENT);

        // The lookup branch can yield null, in which case nothing is committed.
        if (galleryPagerFragment != null)
            transaction(galleryPagerFragment, ARCHIVE_GALLERY_PAGER_FRAGMENT);
    }

}
