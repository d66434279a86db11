package com.garmeria.esupcommon.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;

import java.util.Arrays;

/**
 * A paged list with a refresh button (R.id.refresh, wired by subclasses) and a progress spinner.
 * Subclasses fetch page `page` (0-based) in loadNextPage and report it with onPageLoaded; the next
 * page is requested when the list is scrolled to its end while fewer rows than the total are
 * shown.
 */
public abstract class BaseRecyclerFragment<T, H extends BaseRecyclerAdapter.BaseRecyclerViewHolder> extends BaseFragment {

    protected View root;
    protected int page;
    protected BaseRecyclerAdapter<T, H> adapter;
    protected boolean loading;
    protected int total = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_base_recycler, container, false);

        adapter = getAdapter();
        adapter.setListener(createAdapterListener());

        RecyclerView list = root.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!loading && !recyclerView.canScrollVertically(1) && adapter.getItemCount() < total)
                    loadNextPage();
            }
        });

        return root;
    }

    /**
     * Clears the list and loads the first page again.
     */
    public void load() {
        page = 0;
        total = -1;
        adapter.clearItems();
        loadNextPage();
    }

    protected void loadNextPage() {
        loading = true;
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    /**
     * items null (with total -1) means the page failed; the page number then stays the same.
     */
    protected void onPageLoaded(T[] items, int total) {
        loading = false;
        root.findViewById(R.id.progress).setVisibility(View.GONE);
        if (items != null) {
            this.total = total;
            page++;
            adapter.addItems(Arrays.asList(items));
        }
    }

    protected abstract BaseRecyclerAdapter<T, H> getAdapter();

    protected void onItemClick(T item) {
    }

    protected void onItemDelete(T item) {
    }

    protected BaseRecyclerAdapter.Listener<T> createAdapterListener() {
        return new BaseRecyclerAdapter.Listener<T>() {
            @Override
            public void onItemClick(T item) {
                BaseRecyclerFragment.this.onItemClick(item);
            }

            @Override
            public void onItemDelete(T item) {
                BaseRecyclerFragment.this.onItemDelete(item);
            }
        };
    }

    public interface Listener<T> {
        void onItemClick(T item);
    }
}
