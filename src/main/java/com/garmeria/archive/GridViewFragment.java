/*
 * Shows the archive's images in a grid and lets the user narrow it to one document group. names
 * holds the full list from the arguments and is not reassigned after onCreateView; shown is the
 * filtered copy the adapter draws from, which the group dialog clears and refills. Clicks map back
 * from shown to names, so the activity receives an index into the full list. Each cell loads its
 * image through the shared ImageLoader from imageProvider plus the file name.
 */
package com.garmeria.archive;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.garmeria.archive.task.GetFilesTask;
import com.garmeria.common.ToastExCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Grid of the archive images (image provider + file name). The groups menu item lists the
 * archive's group titles (GetFilesTask) and shows only the files of the chosen group; the last
 * title shows them all. A tap reports the image's position in the full list.
 */
public class GridViewFragment extends BaseViewFragment {
    /**
     * Full list from ARG_IMAGE_NAMES; positions reported to Callbacks index into this list, not
     * into shown.
     */
    private ArrayList<String> names;
    /**
     * Final, so the adapter and the dialog lambda refer to the same list object, which is cleared
     * and refilled in place.
     */
    private final ArrayList<String> shown = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive_grid, container, false);
        names = getArguments().getStringArrayList(ARG_IMAGE_NAMES);
        if (names == null)
            names = new ArrayList<>();
        // Cleared first because the fragment instance, and so this final list, outlives a rebuilt
        // view; without it the names would be added a second time.
        shown.clear();
        shown.addAll(names);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public Object getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid offers one and inflates
                // item_archive_image only otherwise.
                ImageView imageView = (ImageView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_image, parent, false));
                ImageLoader.getInstance().displayImage(imageProvider + shown.get(position), imageView);
                return imageView;
            }
        };
        GridView gridView = view.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        // Maps the tapped grid position to the full list with indexOf. For example, after
        // filtering, a tap on shown position 0 that holds names[5] reports 5. With duplicate names
        // the first match wins.
        gridView.setOnItemClickListener((parent, v, position, id) ->
                ((Callbacks) getActivity()).onGridItemClicked(names.indexOf(shown.get(position))));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_archive_grid, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.archive_groups) {
            showGroups();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGroups() {
        // Fetches the group titles and file details again on each tap of the menu item; the result
        // lambda gets null titles on failure.
        new GetFilesTask(domainName, getActivity(), cookie, user, archiveBizCode, (titles, imageDetails, nidFiles) -> {
            // Also stops when the fragment was detached before the task returned, so no dialog is
            // built without an activity.
            if (titles == null || getActivity() == null) {
                ToastExCallBack.show(getActivity(), "خطا در دریافت گروه اسناد", null);
                return;
            }
            // one row per title; the "all documents" title stays last
            List<String> groups = new ArrayList<>(new LinkedHashSet<>(titles));
            new AlertDialog.Builder(getActivity())
                    .setAdapter(new ArchiveGroupAdapter(getActivity(), groups, imageDetails), (dialog, which) -> {
                        shown.clear();
                        for (ImageDetails details : imageDetails) {
                            // The last row matches every file, and any other row keeps the files
                            // whose title equals that group. shown then holds NidFile values,
                            // which the click handler looks up in names.
                            if (which == groups.size() - 1 || details.getTitle().equals(groups.get(which)))
                                shown.add(details.getNidFile());
                        }
                        // Redraws the grid from the refilled list.
                        adapter.notifyDataSetChanged();
                    })
                    .show();
        }).execute();
    }

    public interface Callbacks {
        void onGridItemClicked(int position);
    }
}
