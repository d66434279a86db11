/*
 * Shows archive images in a three-column grid under a horizontal row of group titles built from
 * the details' titles. imagedetails and urlImage are read as parallel lists. showGroup refills
 * shownImages and shownNidFiles in the same order as the grid, so a tapped grid index picks
 * matching entries from both. Picking a group changes the filter, and a gallery tap hands copies
 * of the current filter result to the host.
 */
package com.garmeria.esupcommon.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.adapters.ArchiveGalleryAdapter;
import com.garmeria.esupcommon.adapters.ArchiveGroupAdapter;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.contracts.Imagedetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Archive thumbnails with a row of group titles above them; picking a group shows only its files,
 * "همه اسناد" shows all. A tap on a thumbnail goes to the host activity (ShowImagesCallback) with
 * the shown images, the tapped index and the files' ids. The lists are kept in fields, because the
 * host replaces the arguments.
 */
public class ArchiveFragment extends Fragment {

    /**
     * Appended as the last group, and used by showGroup as the value that matches every detail.
     */
    private static final String ALL_GROUPS = "همه اسناد";

    /**
     * Parallel to urlImage: the detail at index i describes the image URL at index i, and
     * showGroup reads both lists by the same index.
     */
    private List<Imagedetail> imagedetails;
    private List<String> urlImage;
    private ArchiveGalleryAdapter galleryAdapter;
    private final ArrayList<String> shownImages = new ArrayList<>();
    private final List<Integer> shownNidFiles = new ArrayList<>();

    public interface ShowImagesCallback {
        void onClick(int currentPage, ArrayList<String> images, List<Integer> nidFiles);
    }

    public static ArchiveFragment newInstance(List<Imagedetail> imagedetails, List<String> urlImage) {
        ArchiveFragment fragment = new ArchiveFragment();
        fragment.imagedetails = imagedetails;
        fragment.urlImage = urlImage;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_archive, container, false);

        List<String> groups = new ArrayList<>();
        // Collects distinct non-null titles in first-seen order. For example, titles A, B, A, null
        // give A, B, then the all-groups label, and a detail with a null title appears only under
        // that label.
        for (Imagedetail detail : imagedetails) {
            if (detail.getTitle() != null && !groups.contains(detail.getTitle()))
                groups.add(detail.getTitle());
        }
        groups.add(ALL_GROUPS);

        ArchiveGroupAdapter groupAdapter = new ArchiveGroupAdapter();
        groupAdapter.addItems(groups);
        groupAdapter.setListener(new BaseRecyclerAdapter.Listener<String>() {
            @Override
            public void onItemClick(String group) {
                showGroup(group);
            }

            @Override
            public void onItemDelete(String group) {
            }
        });
        RecyclerView groupList = root.findViewById(R.id.groups);
        groupList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        groupList.setAdapter(groupAdapter);

        galleryAdapter = new ArchiveGalleryAdapter();
        // Copies are passed so a later showGroup, which clears these lists, does not change what
        // the host already received. A tap is dropped when the host activity does not implement
        // ShowImagesCallback.
        galleryAdapter.setOnClickCallback(index -> {
            if (getActivity() instanceof ShowImagesCallback)
                ((ShowImagesCallback) getActivity()).onClick(index, new ArrayList<>(shownImages), new ArrayList<>(shownNidFiles));
        });
        RecyclerView gallery = root.findViewById(R.id.gallery);
        gallery.setLayoutManager(new GridLayoutManager(getContext(), 3));
        gallery.setAdapter(galleryAdapter);

        // Starts with every image shown; galleryAdapter must already exist here because showGroup
        // fills it.
        showGroup(ALL_GROUPS);
        return root;
    }

    private void showGroup(String group) {
        shownImages.clear();
        shownNidFiles.clear();
        // For example, titles A, B, A and group A keep indices 0 and 2, so grid position 1 maps to
        // urlImage[2] and to the nid file of detail 2.
        for (int i = 0; i < imagedetails.size(); i++) {
            if (ALL_GROUPS.equals(group) || group.equals(imagedetails.get(i).getTitle())) {
                shownImages.add(urlImage.get(i));
                shownNidFiles.add(imagedetails.get(i).getNidFile());
            }
        }
        galleryAdapter.clearItems();
        galleryAdapter.addItems(shownImages);
    }
}
