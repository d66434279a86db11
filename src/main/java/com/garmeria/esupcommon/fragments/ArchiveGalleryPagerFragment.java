/*
 * Builds a ViewPager in code over the image URLs and opens it at currentPage. Its adapter gets the
 * images, their parallel nid file ids, the user decoded from arg.user.compact, the BizCode and the
 * cookie deserialized from Cookie.
 */
package com.garmeria.esupcommon.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.adapters.ArchiveViewPagerAdapter;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the archive images, opened at the tapped one. The images are kept in
 * fields, because the host replaces the arguments with its own extras (Cookie, BizCode,
 * arg.user.compact).
 */
public class ArchiveGalleryPagerFragment extends Fragment {

    private ArrayList<String> images;
    private int currentPage;
    private List<Integer> nidFiles;

    public static ArchiveGalleryPagerFragment newInstance(ArrayList<String> images, int currentPage, List<Integer> nidFiles) {
        ArchiveGalleryPagerFragment fragment = new ArchiveGalleryPagerFragment();
        fragment.images = images;
        fragment.currentPage = currentPage;
        fragment.nidFiles = nidFiles;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, an empty Bundle makes every lookup return null instead of failing, so
        // the user JSON, BizCode and the cookie string are then null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        User user = GsonUtil.createGson().fromJson(args.getString("arg.user.compact"), User.class);

        ViewPager pager = new ViewPager(inflater.getContext());
        pager.setAdapter(new ArchiveViewPagerAdapter(images, getActivity(), user, args.getString("BizCode"),
                HttpUtil.deserializeCookie(args.getString("Cookie")), nidFiles));
        // Called after setAdapter so that the requested index refers to an existing page.
        pager.setCurrentItem(currentPage);
        return pager;
    }
}
