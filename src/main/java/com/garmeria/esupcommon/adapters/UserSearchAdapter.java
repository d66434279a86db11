/*
 * Autocomplete adapter for users. Its filter runs on Filter's worker thread and searches with the
 * typed text as user name, first name and last name. The result list is stored when the filter
 * publishes on the UI thread. getCount, getItem and getView read that list instead of
 * ArrayAdapter's own storage. Each row is a right-aligned TextView showing the user's full name.
 */
package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserModel;
import com.garmeria.esupcommon.tasks.SearchUsersPagingTask;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class UserSearchAdapter extends ArrayAdapter<User> {
    private Context context;
    private int resourceId;
    /**
     * Null until a search publishes results; getCount then reports 0.
     */
    private List<User> users;
    private Cookie cookie;
    private Filter filter;

    /**
     * The superclass gets no items; what rows exist and what they hold comes from the overrides
     * below.
     */
    public UserSearchAdapter(Context context, int resourceId, Cookie cookie) {
        super(context, resourceId);
        this.context = context;
        this.resourceId = resourceId;
        this.cookie = cookie;
        filter = new CustomFilter();
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public User getItem(int position) {
        // Out-of-range or pre-search positions return null instead of throwing, and getView then
        // leaves the row unfilled.
        return users == null || position < 0 || position >= users.size() ? null : users.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
        }
        User user = getItem(position);
        if (user != null) {
            // The cast requires the layout given as resourceId to be a single TextView.
            TextView textView = (TextView)convertView;
            textView.setGravity(Gravity.RIGHT);
            textView.setText(user.getFullName());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position in the current result list.
        return position;
    }

    class CustomFilter extends Filter {

        @Override
        public String convertResultToString(Object resultValue) {
            // This is the text placed in the input when a suggestion is picked.
            User user = (User)resultValue;
            return user.getFullName();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            // A null constraint returns results with null values and count 0 without searching.
            if (constraint != null) {
                UserModel searchModel = new UserModel();
                // The device id is the fixed string Mobile for every search.
                searchModel.setDeviceID("Mobile");
                searchModel.setUserName(constraint.toString());
                searchModel.setFirstName(constraint.toString());
                searchModel.setLastName(constraint.toString());
                // The search runs synchronously on the filter thread; a null result gives a count
                // of 0.
                List<User> found = SearchUsersPagingTask.search(cookie, searchModel, 0, 50);
                results.values = found;
                results.count = found == null ? 0 : found.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The list is replaced here, on the UI thread, then redrawn.
            if (constraint != null)
                users = (List<User>) results.values;
            // Runs even for a null constraint, when the old list is kept and only redrawn.
            notifyDataSetChanged();
        }//end publishResult
    } //end CustomFilter
}
