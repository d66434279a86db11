/*
 * Builds the pages of an image pager, one per URL; the page count is the size of the URL list.
 * Each page inflates a layout whose root is the ImageView that Glide loads the URL into. The page
 * object is that view itself, so isViewFromObject compares identity and destroyItem removes the
 * view from the pager.
 */
package com.garmeria.esupcommon.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class ArchiveViewPagerAdapter extends PagerAdapter {


    private ArrayList<String> imagesUrl;
    private Activity activity;
    private User user;
    private String bizcode;
    private Cookie cookie;
    private List<Integer> nidFiles;
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Keeps references to the given list and objects; the URL list must be non-null because
     * getCount reads its size.
     */
    public ArchiveViewPagerAdapter(ArrayList<String> imagesUrl, Activity activity, User user, String bizcode, Cookie cookie, List<Integer> nidFiles) {
        this.imagesUrl = imagesUrl;
        this.activity = activity;
        this.user = user;
        this.bizcode = bizcode;
        this.cookie = cookie;
        this.nidFiles = nidFiles;
    }

    @Override
    public int getCount() {
        return imagesUrl.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_image_pager, container, false);
        // The cast requires item_image_pager's root view to be an ImageView.
        Glide.with(activity).load(imagesUrl.get(position)).into((ImageView) view);

        // The view must be attached here because the pager expects instantiateItem to add its page
        // to the container.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    public interface Callback {
        void longClick(String url);
    }
}
