/*
 * Lists tracked locations and keeps them fresh. onResume calls load, which posts GetLastLocations,
 * and onLoaded drops the locations that the current permissions or domain rights exclude, marks
 * recent ones live and rebuilds the user and domain choice lists. showLocations then applies the
 * checked users and domains and sends the result both to the list and, as markers, to the
 * listener. A Handler repeats load REFRESH_INTERVAL after each answer and onPause cancels it, so
 * polling runs only while the fragment is resumed. The three tabs share one RecyclerView and only
 * swap its adapter.
 */
package com.garmeria.map.fragment.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.tracking.TrackingDomainsAdapter;
import com.garmeria.map.adapter.tracking.TrackingLocationsAdapter;
import com.garmeria.map.adapter.tracking.TrackingUsersAdapter;
import com.garmeria.map.fragment.JsonPostTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Live locations of the tracked users the user may see (by app permission and domain), filtered by
 * the users and domains checked in the other two tabs. The list is reloaded every
 * REFRESH_INTERVAL while the panel is shown; a location newer than LIVE_TIME counts as live.
 */
public class TrackingFragment extends BaseFragment {
    /**
     * 30 s, counted from the answer of one load to the start of the next.
     */
    public static final long REFRESH_INTERVAL = 30 * 1000;
    /**
     * 5 min: a location created 4 min ago (240000 ms) is live, and one created 6 min ago is not.
     */
    public static final long LIVE_TIME = 5 * 60 * 1000;
    /**
     * Icon id for a location that names no app; like any icon id, it also picks the marker colour
     * in getIcon.
     */
    public static final String DEFAULT_ICON = "tracking";

    public interface TrackingListener {
        void onClose();

        void onItemClick(TrackingLocation trackingLocation);

        void onShowLocations(List<TrackingLocation> trackingLocations, List<Drawable> markers);

        void onShowLocations(List<TrackingLocation> trackingLocations, String[] iconIds);

        void onHistoryRequested(TrackingLocation trackingLocation);

        void onHistoryPathRequested(TrackingLocation trackingLocation);

        void onDistanceChart();
    }

    protected TrackingListener trackingListener;
    protected List<TrackingLocation> locations = new ArrayList<>();
    /**
     * Checked users; empty means locations of all users are shown.
     */
    protected List<User> selectedUsers = new ArrayList<>();
    /**
     * Checked domain names; empty means no domain filter.
     */
    protected List<String> selectedDomains = new ArrayList<>();
    protected TrackingLocationsAdapter locationsAdapter = new TrackingLocationsAdapter();
    protected TrackingUsersAdapter usersAdapter = new TrackingUsersAdapter();
    protected TrackingDomainsAdapter domainsAdapter = new TrackingDomainsAdapter();
    protected Handler handler = new Handler();
    /**
     * Posted on handler for the periodic reloads; removeCallbacks needs this same instance to
     * cancel it.
     */
    protected Runnable refresh = this::load;
    protected View root;

    /**
     * Push topic of this device as a tracking client, also sent with each saved location.
     */
    public static String getTopicTrackingClient(Context context, User user) {
        // Joins the configured push topic root, "tracking/", the user's GUID and this device's id
        // with an underscore, so each pair of user and device gets its own topic.
        return EsupFactory.getConfigString(Constants.SETTING_PUSH_TOPIC_ROOT, "") + "tracking/" + user.getGUID() + "_" + Utils.getDeviceId(context, false);
    }

    /**
     * A round marker whose colour follows the icon id.
     */
    public static Drawable getIcon(Context context, String iconId) {
        // The marker is 24 dp square. A white disc is drawn first and a coloured disc with a
        // radius 3 dp smaller goes over it, which leaves a white ring.
        int size = Utils.dip2pix(context, 24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The hue comes from the id's hash. Clearing the sign bit keeps the remainder in 0..359,
        // so a hash of -1 becomes 2147483647 and hue 127. The same id always gets the same colour,
        // and null gets hue 0.
        paint.setColor(Color.HSVToColor(new float[]{((iconId != null ? iconId.hashCode() : 0) & 0x7fffffff) % 360, 0.8f, 0.8f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - Utils.dip2pix(context, 3), paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_map_tracking, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(locationsAdapter);

        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.map_tracking_locations));
        tabs.addTab(tabs.newTab().setText(R.string.map_tracking_users));
        tabs.addTab(tabs.newTab().setText(R.string.map_tracking_domains));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows locations, 1 users and 2 domains; the adapters keep their
                // items, so switching tabs needs no reload.
                recyclerView.setAdapter(tab.getPosition() == 0 ? locationsAdapter : tab.getPosition() == 1 ? usersAdapter : domainsAdapter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        locationsAdapter.setListener(new TrackingLocationsAdapter.Listener() {
            @Override
            public void onHistoryClicked(TrackingLocation item) {
                if (trackingListener != null) trackingListener.onHistoryRequested(item);
            }

            @Override
            public void onHistoryPathClicked(TrackingLocation item) {
                if (trackingListener != null) trackingListener.onHistoryPathRequested(item);
            }

            @Override
            public void onSelectionChanged(List<TrackingLocation> items, List<TrackingLocation> selected) {
                // The adapter is told of the new selection, and the first selected location is
                // handed on to the host.
                locationsAdapter.setItemsSelected(selected);
                if (trackingListener != null && !selected.isEmpty()) trackingListener.onItemClick(selected.get(0));
            }
        });
        usersAdapter.setListener((items, selected) -> {
            // A new user or domain check refilters the stored locations without a new request.
            selectedUsers = selected;
            showLocations();
        });
        domainsAdapter.setListener((items, selected) -> {
            selectedDomains = selected;
            showLocations();
        });

        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (trackingListener != null) trackingListener.onClose();
        });
        root.findViewById(R.id.chart).setOnClickListener(v -> {
            if (trackingListener != null) trackingListener.onDistanceChart();
        });
        root.findViewById(R.id.refresh).setOnClickListener(v -> load());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a load, whose answer re-arms the periodic refresh that onPause
        // cancelled.
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    protected void load() {
        // Drops a pending refresh so that a tap on refresh or a resume leaves no extra timer; the
        // next one is posted when this load answers.
        handler.removeCallbacks(refresh);
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // The request body is an empty JSON object; the callback ignores the error and treats a
        // null result as failure.
        new JsonPostTask<TrackingLocation[]>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_TRACKING) + "GetLastLocations",
                new JsonObject(), TrackingLocation[].class, (result, error) -> onLoaded(result)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onLoaded(TrackingLocation[] result) {
        // An answer that arrives after onPause or detach is dropped, so it cannot re-arm the
        // refresh that onPause cancelled.
        if (getContext() == null || !isResumed()) return;
        root.findViewById(R.id.progress).setVisibility(View.GONE);
        // The next refresh is posted before the result is checked, so a failed load is also
        // retried after 30 s.
        handler.postDelayed(refresh, REFRESH_INTERVAL);
        if (result == null) {
            ToastEx.show(getContext(), R.string.error_load);
            return;
        }

        long now = System.currentTimeMillis();
        List<User> users = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        locations = new ArrayList<>();
        for (TrackingLocation location : result) {
            // With no permissions loaded, nothing is kept; otherwise a location needs both the app
            // permission and a domain the user may see.
            if (permissions == null || !location.hasAppPermission(permissions) || !location.hasDomainPermission(user)) continue;
            // A location without a creation time is never live.
            location.setIsLive(location.getCreationDateTime() != null && now - location.getCreationDateTime().getTime() < LIVE_TIME);
            locations.add(location);
            // Users and domains are each collected once, in the order they are first met; users
            // are compared with contains, so by User.equals.
            if (!users.contains(location.getUser())) users.add(location.getUser());
            for (String domain : location.getAllowDomainsList()) {
                // Empty domain names are left out of the domain tab.
                if (!TextUtils.isEmpty(domain) && !domains.contains(domain)) domains.add(domain);
            }
        }
        // selectedUsers and selectedDomains are not cleared here, so the previous checks filter
        // the new list.
        usersAdapter.setItems(users);
        domainsAdapter.setItems(domains);
        showLocations();
    }

    /**
     * Shows the locations of the checked users and domains (all when none is checked), in the list
     * and on the map.
     */
    protected void showLocations() {
        List<TrackingLocation> shown = new ArrayList<>();
        for (TrackingLocation location : locations) {
            // Both filters must pass, and an empty selection lets every location through that
            // filter.
            if ((selectedUsers.isEmpty() || selectedUsers.contains(location.getUser()))
                    && (selectedDomains.isEmpty() || location.isInDomains(selectedDomains))) {
                shown.add(location);
            }
        }
        locationsAdapter.setItems(shown);

        // getIcon needs a context, so markers are only built while the fragment is attached.
        if (trackingListener != null && getContext() != null) {
            List<Drawable> markers = new ArrayList<>();
            String[] iconIds = new String[shown.size()];
            for (int i = 0; i < shown.size(); i++) {
                TrackingLocation.TrackingLocationData data = shown.get(i).getData();
                // The app name doubles as the icon id; a location without data or without an app
                // name gets DEFAULT_ICON.
                iconIds[i] = data != null && !TextUtils.isEmpty(data.getAppName()) ? data.getAppName() : DEFAULT_ICON;
                markers.add(getIcon(getContext(), iconIds[i]));
            }
            // Both overloads get the same list; markers and iconIds share its order and length, so
            // index i belongs to location i.
            trackingListener.onShowLocations(shown, markers);
            trackingListener.onShowLocations(shown, iconIds);
        }
    }
}
