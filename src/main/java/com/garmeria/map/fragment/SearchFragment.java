/*
 * Sends the trimmed query text to the search service's Search method through JsonPostTask, asking
 * for the first PAGE_SIZE hits from offset 0. Each reply replaces the adapter's rows. Failure and
 * an empty result each show their own toast. Tapping a row forwards that hit to SearchListener;
 * delete is not handled here.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.SearchAdapter;

/**
 * Free-text search of places on the search service; a tapped hit goes to SearchListener.
 */
public class SearchFragment extends BaseFragment {
    /**
     * Only the first page is requested: From is always 0 and Size is this value.
     */
    public static final int PAGE_SIZE = 20;

    public interface SearchListener {
        void onClose();

        void onItemClick(ClsElastic.ClsA result);
    }

    protected SearchListener listener;
    /**
     * Created with the fragment rather than the view, so the last results come back when the view
     * is re-created.
     */
    protected SearchAdapter adapter = new SearchAdapter();
    protected View root;

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_map_search, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new BaseRecyclerAdapter.Listener<ClsElastic.ClsA>() {
            @Override
            public void onItemClick(ClsElastic.ClsA item) {
                if (listener != null) listener.onItemClick(item);
            }

            // Search hits cannot be deleted, so this callback does nothing.
            @Override
            public void onItemDelete(ClsElastic.ClsA item) {
            }
        });

        EditText text = root.findViewById(R.id.name);
        text.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search key runs the same search as the button. Returning true
            // consumes it; other actions return false and get their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(text.getText().toString());
                return true;
            }
            return false;
        });
        root.findViewById(R.id.search).setOnClickListener(v -> search(text.getText().toString()));
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });
        return root;
    }

    protected void search(String text) {
        // Whitespace-only text sends nothing; otherwise the trimmed text is sent.
        if (TextUtils.isEmpty(text.trim())) return;
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        JsonObject body = new JsonObject();
        body.addProperty("Text", text.trim());
        body.addProperty("From", 0);
        body.addProperty("Size", PAGE_SIZE);
        // The service root plus "Search"; JsonPostTask also unwraps a reply wrapped as
        // {"SearchResult": ...}.
        new JsonPostTask<ClsElastic>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_SEARCH) + "Search",
                body, ClsElastic.class, (result, error) -> {
            if (getContext() == null) return;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
            // Cleared before the checks, so a failed or empty search leaves an empty list instead
            // of the previous hits.
            adapter.clearItems();
            // A null result means the request or parsing failed, which is told apart from a reply
            // with no hits.
            if (result == null) {
                ToastEx.show(getContext(), R.string.error_load);
            } else if (result.getResult() == null || result.getResult().isEmpty()) {
                ToastEx.show(getContext(), R.string.empty_list);
            } else {
                adapter.addItems(result.getResult());
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
