/*
 * Shows the recorded paths of the device behind one TrackingLocation, listed by day. As in the
 * history panel, setLocation may come before the view exists, and the load in onCreateView then
 * picks the location up. load posts the user and device ids to GetPathHistory, keeps the paths in
 * paths, lists each distinct day once and hands all paths to the host through onHistoryPathLoaded.
 * Tapping a day looks it up in the stored paths with Utils.findTrackingPathIterator and sends the
 * match through onItemClick.
 */
package com.garmeria.map.fragment.tracking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.garmeria.common.DateUtil;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.Utils;
import com.garmeria.map.adapter.tracking.TrackingPathDateAdapter;
import com.garmeria.map.fragment.JsonPostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Recorded paths of one tracked device: all are handed to the map, and the days they fall on are
 * listed; a tapped day hands that day's paths to the map to be highlighted.
 */
public class TrackingHistoryPathFragment extends BaseFragment {

    public interface Listener {
        void onClose();

        void onHistoryPathLoaded(List<TrackingPath> trackingPaths);

        void onItemClick(List<TrackingPath> trackingPaths);
    }

    protected Listener listener;
    protected TrackingLocation location;
    /**
     * Paths of the last successful load; day taps search this list, so a tap before the first
     * answer searches an empty list.
     */
    protected List<TrackingPath> paths = new ArrayList<>();
    protected TrackingPathDateAdapter adapter = new TrackingPathDateAdapter();
    protected View root;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the paths of this location's device, now or when the panel opens.
     */
    public void setLocation(TrackingLocation location) {
        this.location = location;
        if (root != null && getContext() != null) load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the history layout, which provides the name, progress, recycler and close views
        // used here.
        root = inflater.inflate(R.layout.fragment_map_tracking_history, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new TrackingPathDateAdapter.Listener() {
            @Override
            public void onItemClick(String day) {
                // The tapped day string and the stored paths go to findTrackingPathIterator, and
                // the list it returns goes to the host.
                if (listener != null) listener.onItemClick(Utils.findTrackingPathIterator(day, paths));
            }

            @Override
            public void onSelectionChanged(List<TrackingPath> items, List<TrackingPath> selected) {
            }
        });
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });
        load();
        return root;
    }

    protected void load() {
        if (location == null) return;
        ((TextView) root.findViewById(R.id.name)).setText(getString(R.string.map_tracking_path) + " - " + location.getUserFullName2());
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Old day rows are cleared while the new paths load; paths keeps the old list until the
        // answer arrives.
        adapter.setItems(null);
        JsonObject body = new JsonObject();
        body.addProperty("UserId", String.valueOf(location.getUserId()));
        body.addProperty("DeviceId", location.getDeviceId());
        new JsonPostTask<TrackingPath[]>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_TRACKING) + "GetPathHistory",
                body, TrackingPath[].class, (result, error) -> {
            // A reply for a detached fragment is dropped.
            if (getContext() == null) return;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
            // On failure paths keeps its previous value and no day is listed.
            if (result == null) {
                ToastEx.show(getContext(), R.string.error_load);
                return;
            }
            paths = Arrays.asList(result);
            // One row per day, in the yyyy-MM-dd form findTrackingPathIterator matches
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            List<String> days = new ArrayList<>();
            for (TrackingPath path : paths) {
                // A path for which DateUtil.fromUtc returns null gets no day row, but it stays in
                // paths and still reaches the host.
                Date date = DateUtil.fromUtc(path.getDate());
                // Days keep the order in which they first appear in the reply, and two paths on
                // the same day give one row.
                if (date != null && !days.contains(format.format(date))) days.add(format.format(date));
            }
            adapter.setItems(days);
            if (listener != null) listener.onHistoryPathLoaded(paths);
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
