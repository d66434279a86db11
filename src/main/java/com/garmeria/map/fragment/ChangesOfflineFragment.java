/*
 * Lists changes stored on the device in the Couchbase Lite database "map_db", newest
 * offline_data.timestamp first, one page at a time. Each row reaches the adapter as a JSON string
 * of the whole document, with the document id copied into offline_data.id. Deleting uses that id
 * to remove the document. Sending re-submits a stored feature through SaveFeatureTask and writes
 * the outcome back into the same document. Each operation opens its own Database through getDb,
 * and after a delete or send the list calls load() again.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.fragments.BaseRecyclerFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.ChangesOfflineAdapter;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.task.SaveFeatureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChangesOfflineFragment extends BaseRecyclerFragment<String, ChangesOfflineAdapter.ChangeOfflineViewHolder> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Refresh
        root.findViewById(R.id.refresh).setOnClickListener(v -> load());

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load changes
        load();
    }

    @Override
    protected void loadNextPage() {
        super.loadNextPage();

        // Load
        try {
            // Without a context nothing is queried and onPageLoaded is not called for this page.
            if (getContext() != null) {
                Database db = getDb();
                // The query selects the whole document (the dictionary at index 0) and its
                // document id. The limit takes a count and then an offset: with a pageSize of 20,
                // page 3 skips 60 documents and takes 20.
                ResultSet rs = QueryBuilder
                        .select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(db)).orderBy(Ordering.property("offline_data.timestamp").descending())
                        .limit(Expression.intValue(BaseRecyclerAdapter.pageSize), Expression.intValue(page * BaseRecyclerAdapter.pageSize)).execute();

                // Loop on result
                List<String> rows = new ArrayList<>();
                for (Result result : rs) {
                    Map<String, Object> row = result.getDictionary(0).toMap();
                    // The id is copied into offline_data so that delete and send can find the
                    // document later; a row without offline_data carries no id.
                    Map<String, Object> offlineData = (Map<String, Object>) row.get("offline_data");
                    if (offlineData != null)
                        offlineData.put("id", result.getValue("id"));
                    // Each row is serialized back to JSON because the adapter works with strings.
                    rows.add(new Gson().toJson(row));
                }

                // Call
                onPageLoaded(rows.toArray(new String[0]), (int) db.getCount());
                db.close();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected void onItemDelete(String item) {
        super.onItemDelete(item);

        // Delete
        try {
            // The item is the JSON built in loadNextPage, so the document id is found at
            // offline_data.id.
            Map<String, Object> row = new Gson().fromJson(item, new TypeToken<Map<String, Object>>(){}.getType());
            Database db = getDb();
            Map<String, Object> offlineData = (Map<String, Object>) row.get("offline_data");
            if (offlineData != null) {
                String id = (String) offlineData.get("id");
                // Without an id nothing is deleted and the list is not reloaded.
                if (id != null) {
                    Document doc = db.getDocument(id);
                    db.delete(doc);
                    db.close();
                    load();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected BaseRecyclerAdapter<String, ChangesOfflineAdapter.ChangeOfflineViewHolder> getAdapter() {
        return new ChangesOfflineAdapter();
    }

    @Override
    protected BaseRecyclerAdapter.Listener<String> createAdapterListener() {
        // All three adapter actions are routed to fragment methods.
        return new ChangesOfflineAdapter.ChangesOfflineListener() {
            @Override
            public void onItemClick(String item) {
                ChangesOfflineFragment.this.onItemClick(item);
            }

            @Override
            public void onItemDelete(String item) {
                ChangesOfflineFragment.this.onItemDelete(item);
            }

            @Override
            public void onItemSend(String item) {
                ChangesOfflineFragment.this.onItemSend(item);
            }
        };
    }

    /**
     * Get database object
     * @return database
     */
    protected Database getDb() {
        // Each call opens "map_db" as a new Database object, which the caller closes. It returns
        // null when there is no context or opening fails.
        try {
            if (getContext() != null)
                return new Database("map_db", new DatabaseConfiguration(getContext()));
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Send offline data
     * @param item offline data
     */
    protected void onItemSend(String item) {
        // Only a feature from the direct save (it has a GUID) is sent again; a change request
        // (FeatureChange) was stored without its region and stays as it is.
        try {
            Gson gson = new Gson();
            // Gson parses untyped JSON numbers as Double, so any numbers in row are written back
            // in that form when the row is saved.
            Map<String, Object> row = gson.fromJson(item, new TypeToken<Map<String, Object>>(){}.getType());
            Map<String, Object> data = (Map<String, Object>) row.get("data");
            Map<String, Object> offlineData = (Map<String, Object>) row.get(ChangesOfflineAdapter.PROP_OFFLINE_DATA);
            if (data == null || offlineData == null || !data.containsKey("GUID")) return;
            // The id is taken out of offline_data so that it is stored only as the document id,
            // not as a property; loadNextPage adds it again when reading.
            String id = (String) offlineData.remove("id");
            // The data map is turned back into JSON and parsed as a ClsFeature, converting the
            // generic map into the feature type.
            ClsFeature feature = gson.fromJson(gson.toJson(data), ClsFeature.class);
            new SaveFeatureTask(getCookie(), getUser(), getPermissions(), feature, (result, error) -> {
                // The row's own document records whether the server returned a result.
                try {
                    Database db = getDb();
                    // If the database cannot be opened, the callback returns here, so no toast and
                    // no reload happen.
                    if (db == null) return;
                    offlineData.put("success", result != null);
                    // The whole row, with its updated success flag, is saved as a new
                    // MutableDocument under the same id.
                    db.save(new MutableDocument(id, row));
                    db.close();
                } catch (Exception e) {
                    Logger.log(e);
                }
                // The toast appears only when the result is null, but the list always reloads so
                // the new success flag is shown.
                if (result == null)
                    ToastEx.show(getContext(), "خطا در ارسال یا ذخیره سازی عارضه");
                load();
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
