/*
 * Shows the location history of the device behind one TrackingLocation. setLocation may come
 * before or after the view exists: before, the load in onCreateView uses the location; after,
 * setLocation loads at once. load posts the user and device ids to GetLocationHistory and gives
 * the reply both to the list and, through onHistoryLoaded, to the host. Tapping a row passes that
 * location on through onItemClick.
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
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.tracking.TrackingHistoryAdapter;
import com.garmeria.map.fragment.JsonPostTask;

import java.util.Arrays;
import java.util.List;

/**
 * Recorded locations of one tracked device, listed by time; the whole history is handed to the
 * map as a track and a tapped time is marked.
 */
public class TrackingHistoryFragment extends BaseFragment {

    public interface Listener {
        void onClose();

        void onHistoryLoaded(List<TrackingLocation> trackingLocations);

        void onItemClick(TrackingLocation trackingLocation);
    }

    protected Listener listener;
    /**
     * Device whose history is shown; it is null until setLocation, and load does nothing while it
     * is null.
     */
    protected TrackingLocation location;
    protected TrackingHistoryAdapter adapter = new TrackingHistoryAdapter();
    protected View root;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the history of this location's device, now or when the panel opens.
     */
    public void setLocation(TrackingLocation location) {
        this.location = location;
        // Before onCreateView, root is null, so the load waits for the view.
        if (root != null && getContext() != null) load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_map_tracking_history, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new TrackingHistoryAdapter.Listener() {
            @Override
            public void onItemClick(TrackingLocation item) {
                if (listener != null) listener.onItemClick(item);
            }

            @Override
            public void onSelectionChanged(List<TrackingLocation> items, List<TrackingLocation> selected) {
            }
        });
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });
        load();
        return root;
    }

    protected void load() {
        // Without a location the panel stays empty and no request is made.
        if (location == null) return;
        ((TextView) root.findViewById(R.id.name)).setText(getString(R.string.map_tracking_history) + " - " + location.getUserFullName2());
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // The previous device's rows are cleared while the new history loads.
        adapter.setItems(null);
        JsonObject body = new JsonObject();
        // The user id is sent as a string.
        body.addProperty("UserId", String.valueOf(location.getUserId()));
        body.addProperty("DeviceId", location.getDeviceId());
        new JsonPostTask<TrackingLocation[]>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_TRACKING) + "GetLocationHistory",
                body, TrackingLocation[].class, (result, error) -> {
            // A reply for a detached fragment is dropped.
            if (getContext() == null) return;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
            // On failure the list stays empty and the host gets no onHistoryLoaded.
            if (result == null) {
                ToastEx.show(getContext(), R.string.error_load);
                return;
            }
            adapter.setItems(Arrays.asList(result));
            // Both lists wrap the same result array, so the adapter and the host see the same
            // elements in the reply's order.
            if (listener != null) listener.onHistoryLoaded(Arrays.asList(result));
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
