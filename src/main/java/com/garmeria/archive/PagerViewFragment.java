/*
 * Pages through the archive images one per screen and logs each view and download to the server.
 * names comes from the arguments and backs the pager adapter; the pager's current item selects the
 * file for logging and for the download menu. The first page is logged by hand, because the
 * page-change listener is attached only after the current item is set. The consumer given to
 * setCallback is passed to DownloadZipTask.
 */
package com.garmeria.archive;

import android.os.Bundle;
import android.support.v4.util.Consumer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeria.archive.task.AddArchiveLogTask;
import com.garmeria.archive.task.DownloadZipTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Full-screen pager over the archive images, starting at arg_image_position. The download menu
 * item asks the server for a zip of the current file (DownloadZipTask) and hands the returned
 * session id to the callback; each file shown and each download is written to the archive log.
 */
public class PagerViewFragment extends BaseViewFragment {
    /** Eum_LogActionType sent to ArchiveLog for a view and a download (guess: 1 = view, 2 = download). */
    private static final int LOG_ACTION_VIEW = 1, LOG_ACTION_DOWNLOAD = 2;

    /**
     * Handed to each DownloadZipTask; it holds whatever setCallback last stored, or null if
     * setCallback was never called.
     */
    private Consumer<String> callback;
    private ArrayList<String> names;
    private ViewPager pager;

    public void setCallback(Consumer<String> callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive_pager, container, false);
        names = getArguments().getStringArrayList(ARG_IMAGE_NAMES);
        if (names == null)
            names = new ArrayList<>();

        pager = view.findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so matching is
                // by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                ImageLoader.getInstance().displayImage(imageProvider + names.get(position), imageView);
                // ViewPager does not add page views itself, so the view is added here; destroyItem
                // removes the same view.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after setAdapter so the pager has a page count. getCurrentItem is read back below
        // instead of the argument, so the logged name matches the page shown.
        pager.setCurrentItem(getArguments().getInt("arg_image_position"));
        // The empty check keeps get from failing on an empty list.
        if (!names.isEmpty())
            log(LOG_ACTION_VIEW, names.get(pager.getCurrentItem()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(LOG_ACTION_VIEW, names.get(position));
            }
        });
        return view;
    }

    private void log(int action, String name) {
        // Only all-digit names are logged, because the file id is parsed to an int; other names
        // are skipped without a log call.
        if (TextUtils.isDigitsOnly(name)) {
            new AddArchiveLogTask(archiveBizCode, action, user.getGUID().toString(),
                    Integer.parseInt(name), user.getUserName(), cookie, domainName, domainName).execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_archive_pager, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The empty check keeps getCurrentItem from indexing an empty list; otherwise the item
        // falls through to the superclass.
        if (item.getItemId() == R.id.archive_download && !names.isEmpty()) {
            String name = names.get(pager.getCurrentItem());
            // The download runs asynchronously, and the log call after it does not wait for its
            // result.
            new DownloadZipTask(user, name, archiveBizCode, domainName, callback).execute();
            log(LOG_ACTION_DOWNLOAD, name);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
