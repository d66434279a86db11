/*
 * Lists the saved places of the account given in the arguments. The GetUserPlaces and
 * DeleteUserPlace calls both go through post, and post replaces the adapter's rows with the
 * returned array. A list is loaded when the view is created and again on refresh. A delete asks
 * for confirmation first, and its reply already holds the new list. Tapping a row, the add button
 * and refresh are also reported to UserPlacesListener; adding itself is left to the listener.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.UserPlacesAdapter;
import com.garmeria.map.contract.UserPlace;

import java.util.Arrays;

/**
 * The places the user saved: tap to show one, delete one, or start adding a new one on the map.
 */
public class UserPlacesFragment extends BaseFragment {
    /**
     * GUID of the account whose places are listed
     */
    public static final String ARG_ACCOUNT_ID = "arg.account.id";

    public interface UserPlacesListener {
        void onClose();

        void onItemClick(UserPlace place);

        void onAddNewPlace();

        void onRefresh();
    }

    protected UserPlacesListener listener;
    /**
     * Created with the fragment, so the rows survive a re-created view until the next load
     * replaces them.
     */
    protected UserPlacesAdapter adapter = new UserPlacesAdapter();
    protected View root;

    public void setListener(UserPlacesListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_map_user_places, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new BaseRecyclerAdapter.Listener<UserPlace>() {
            @Override
            public void onItemClick(UserPlace item) {
                if (listener != null) listener.onItemClick(item);
            }

            @Override
            public void onItemDelete(UserPlace item) {
                // Confirms the delete with the place name as the message; the positive button
                // deletes and the negative one only closes the dialog.
                new AlertDialog.Builder(inflater.getContext())
                        .setMessage(item.getPlaceName())
                        .setPositiveButton("حذف", (dialog, which) -> delete(item))
                        .setNegativeButton("انصراف", null)
                        .show();
            }
        });

        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });
        root.findViewById(R.id.add).setOnClickListener(v -> {
            if (listener != null) listener.onAddNewPlace();
        });
        root.findViewById(R.id.refresh).setOnClickListener(v -> {
            // The listener is told before the reload starts; the reload runs whether or not a
            // listener is set.
            if (listener != null) listener.onRefresh();
            load();
        });

        // Every view creation reloads from the server.
        load();
        return root;
    }

    /**
     * Reloads the list from the server.
     */
    public void load() {
        // Does nothing before the view exists, because post needs root, or when the fragment has
        // no arguments.
        if (root == null || getArguments() == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("PNidAccount", getArguments().getString(ARG_ACCOUNT_ID));
        post("GetUserPlaces", body);
    }

    protected void delete(UserPlace place) {
        JsonObject body = new JsonObject();
        // The GUID is sent as its string form under PGUID.
        body.addProperty("PGUID", String.valueOf(place.getGUID()));
        post("DeleteUserPlace", body);
    }

    /**
     * Both calls answer with the account's places.
     */
    protected void post(String method, JsonObject body) {
        // Needs a created view; delete is reached only from the rows, so it always has one.
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new JsonPostTask<UserPlace[]>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_MAP) + method,
                body, UserPlace[].class, (places, error) -> {
            if (getContext() == null) return;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
            // On failure the old rows stay on screen and only a toast is shown.
            if (places == null) {
                ToastEx.show(getContext(), R.string.error_load);
            } else {
                // Clear then add replaces the list, so an empty array empties it.
                adapter.clearItems();
                adapter.addItems(Arrays.asList(places));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
