/*
 * Shows search results as rows with a one-based index, the main keyword and the application title,
 * all bound from the items list of the base adapter.
 */
package com.garmeria.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.map.R;

public class SearchAdapter extends BaseRecyclerAdapter<ClsElastic.ClsA, SearchAdapter.SearchResultViewHolder> {

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        ClsElastic.ClsA item = items.get(position);
        // The index is the list position plus one, so the first result shows 1.
        holder.index.setText(String.valueOf(position + 1));
        holder.mainKeyword.setText(item.getMainKeyword());
        holder.applicationTitle.setText(item.getApplicationTitle());
    }

    public class SearchResultViewHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {
        TextView index;
        TextView mainKeyword;
        TextView applicationTitle;

        SearchResultViewHolder(View view) {
            super(view);
            index = view.findViewById(R.id.index);
            // The keyword fills the view with id name, and the title fills the view with id group;
            // these ids differ from the field names.
            mainKeyword = view.findViewById(R.id.name);
            applicationTitle = view.findViewById(R.id.group);
        }
    }
}
