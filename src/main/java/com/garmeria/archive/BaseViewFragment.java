/*
 * Base fragment for the archive screens. onCreate loads its arguments into protected fields:
 * provider, domain, business codes, zoom, the session cookie and the user. It then configures the
 * process-wide ImageLoader. Zoom falls back to "3" when it is missing or empty. The fields are
 * filled only after onCreate has run.
 */
package com.garmeria.archive;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class BaseViewFragment extends Fragment {

    public static final String ARG_IMAGE_PROVIDER = "arg_image_provider";
    public static final String ARG_DOMAIN_NAME = "arg_domain_name";
    public static final String ARG_IMAGE_NAMES = "arg_image_names";
    public static final String ARG_BIZ_CODE = "arg_biz_code";
    public static final String ARG_SC_JSON = "arg_sc_json";
    public static final String ARG_ZOOM_LEVEL = "arg_zoom_level";
    /**
     * Holds the cookie as a serialized string, which onCreate turns back into a Cookie through
     * HttpUtil.deserializeCookie.
     */
    public static final String ARG_COOKIE = "Cookie";
    public static final String ARG_ARCHIVEBIZCODE = "archiveBizCode";

    protected User user;
    protected Cookie cookie;
    /**
     * These initial values are overwritten in onCreate; Bundle.getString returns null for an
     * absent key, so only zoomLevel ends up with a default.
     */
    protected String imageProvider = "";
    protected String domainName = "1";
    protected String bizCode = "3";
    protected String zoomLevel = "1";
    protected String archiveBizCode;
    protected ArrayList<String> urlList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments must not be null; the fragment must be created with setArguments, as
        // ArchiveActivity does.
        imageProvider = getArguments().getString(ARG_IMAGE_PROVIDER);
        domainName = getArguments().getString(ARG_DOMAIN_NAME);
        bizCode = getArguments().getString(ARG_BIZ_CODE);
        zoomLevel = getArguments().getString(ARG_ZOOM_LEVEL);
        archiveBizCode = getArguments().getString(ARG_ARCHIVEBIZCODE);
        cookie = HttpUtil.deserializeCookie(getArguments().getString(ARG_COOKIE));
        // The user is parsed from JSON stored under "arg.user.compact", the same key as
        // ArchiveActivity.ARG_USER_COMPACT.
        user = GsonUtil.createGson().fromJson(getArguments().getString("arg.user.compact"), User.class);

        if (TextUtils.isEmpty(zoomLevel))
            zoomLevel = "3";

        // Loads images at reduced thread priority, serves the newest request first (LIFO), and
        // keeps a 50 MB disk cache whose file names are MD5 hashes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // The configuration goes to the shared singleton, so it is used by every fragment that
        // loads images through ImageLoader.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

}
