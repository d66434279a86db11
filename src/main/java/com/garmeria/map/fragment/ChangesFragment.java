/*
 * Shows a paged list of map change sessions fetched from the server. For each page it first asks
 * MapServiceHelper to create an access session id for the user's id list. It then requests that
 * page's rows under that id. Every success or failure path of both callbacks ends in onPageLoaded.
 * The list loads in onViewCreated and again on the refresh button, which first notifies the
 * listener. Item clicks go to the base class and then to the listener.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.common.BaseServiceHelper;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.fragments.BaseRecyclerFragment;
import com.garmeria.map.MapServiceHelper;
import com.garmeria.map.R;
import com.garmeria.map.adapter.ChangesAdapter;
import com.garmeria.map.contract.MapService_SrvGetSessionResult;

import java.util.List;
import java.util.UUID;

/**
 * Changes fragment
 */
public class ChangesFragment extends BaseRecyclerFragment<MapService_SrvGetSessionResult, ChangesAdapter.ChangeViewHolder> {
    /**
     * Changes listener
     */
    protected ChangesListener listener;

    /**
     * Set changes listener
     * @param listener changes listener
     */
    public void setListener(ChangesListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Refresh
        root.findViewById(R.id.refresh).setOnClickListener(v -> {
            // The listener hears about the refresh before the list is reloaded.
            if (listener != null)
                listener.onRefresh();
            load();
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load changes
        load();
    }

    @Override
    protected BaseRecyclerAdapter<MapService_SrvGetSessionResult, ChangesAdapter.ChangeViewHolder> getAdapter() {
        return new ChangesAdapter();
    }

    @Override
    protected void loadNextPage() {
        // A new session id is created for every page, so each page's rows are fetched under a
        // fresh id.
        super.loadNextPage();

        // Load
        MapServiceHelper.CreateAccessWktLayerSessionAsync(MapCommon.getIdList(user), sessionIdCallback());
    }

    /**
     * Callback
     * @return Callback
     */
    protected BaseServiceHelper.Callback<UUID> sessionIdCallback() {
        return new BaseServiceHelper.Callback<UUID>() {
            @Override
            public void onResponse(UUID id) {
                // The bounds come from the page number. With a pageSize of 20, page 2 asks for
                // rows 40 to 60. A null id ends the page with no items and -1 as the total.
                if (id != null)
                    MapServiceHelper.GetSessionsAsync(page * BaseRecyclerAdapter.pageSize, (page + 1) * BaseRecyclerAdapter.pageSize, "", id.toString(), sessionsCallback());
                else
                    onPageLoaded(null, -1);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure is logged and toasted, then the page still ends through onPageLoaded,
                // like every other path.
                Logger.log(t);

                // Notify
                ToastEx.show(getContext(), "خطا در ایجاد شناسه");
                onPageLoaded(null, -1);
            }
        };
    }

    /**
     * Callback
     * @return Callback
     */
    protected BaseServiceHelper.Callback<List<MapService_SrvGetSessionResult>> sessionsCallback() {
        return new BaseServiceHelper.Callback<List<MapService_SrvGetSessionResult>>() {
            @Override
            public void onResponse(List<MapService_SrvGetSessionResult> sessions) {
                // The total is taken from getTotalRow of the first row only. An empty list gives
                // -1, the same total the failure paths use.
                onPageLoaded(sessions.toArray(new MapService_SrvGetSessionResult[0]),
                        sessions.size() > 0 ? sessions.get(0).getTotalRow().intValue() : -1);
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.log(t);

                // Notify
                ToastEx.show(getContext(), "خطا در دریافت تغییرات");
                onPageLoaded(null, -1);
            }
        };
    }

    @Override
    protected void onItemClick(MapService_SrvGetSessionResult session) {
        // The base class handles the click first, then the listener is notified.
        super.onItemClick(session);

        // Notify
        if (listener != null)
            listener.onItemClick(session);
    }

    /**
     * Changes listener
     */
    public interface ChangesListener extends BaseRecyclerFragment.Listener<MapService_SrvGetSessionResult> {
        /**
         * Refresh
         */
        void onRefresh();
    }
}
