/*
 * Fragment that shows a paged, filterable list of tasks. Filters are kept as "field='value'"
 * strings in tasksFilters. They come from a where clause passed in the arguments or from tapping a
 * field in a task row, and getTasksWhereClause joins them before each page request. refreshTasks
 * resets the adapter, the counters and the page number, then calls loadNextTasksPage, which runs
 * at most one NewTasksLoaderTask at a time and appends its rows; scrolling to the end loads the
 * next page. Toolbar items and row buttons start a search or open messages, the map, a panorama or
 * an archive view, and a selected task goes to the Callbacks listener.
 */
package com.garmeria.esup.fragments;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.Utils;
import com.garmeria.esup.activity.EsupMap2Activity;
import com.garmeria.esup.activity.SettingsActivity;
import com.garmeria.esup.adapters.TasksAdapter;
import com.garmeria.esup.tasks.MapFindTask;
import com.garmeria.esup.tasks.NewTasksLoaderTask;
import com.garmeria.esupcommon.activities.MessagesActivity;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.panorama.PanoActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CartableFragment extends BaseFragment {

    private RecyclerView tasksRecyclerView;
    private TextView tasksCountText;
    private TextView tasksTotalCountText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The host that receives task selection and search requests. It may be null, and every use
     * checks for that.
     */
    private Callbacks cartableListener;
    protected Toolbar toolbar;
    private ImageView filterButton;
    private ProgressBar progress;

    /**
     * Argument key for the task root, which is passed to NewTasksLoaderTask.
     */
    public static final String ARG_TASK_ROOT = "ARG_TASK_ROOT";
    /**
     * Argument key for an initial filter string, in the form that setTasksWhereClause splits.
     */
    public static final String ARG_TASKS_WHERE_CLAUSE = "ARG_TASKS_WHERE_CLAUSE";

    protected View rootView;
    private String taskRoot;
    private TasksAdapter tasksAdapter;
    /**
     * Zero-based page number sent to the loader. It goes up only when a page returns rows and goes
     * back to 0 in refreshTasks.
     */
    private int tasksPage = 0;
    /**
     * The page request in flight, or null when none is running.
     */
    private AsyncTask taskLoader;
    /**
     * Each entry is one condition with the field name first, such as BizCode='123'.
     */
    private List<String> tasksFilters = new ArrayList<>();

    public static final int HIGHLIGHT_COLOR = 0x3300EE00;
    public static final int NO_HIGHLIGHT_COLOR = 0;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before any view exists, so setTasksWhereClause can pass filters
        // to it while onCreate is still running.
        tasksAdapter = new TasksAdapter();

        final Bundle args = getArguments();
        if (null != args) {
            taskRoot = args.getString(ARG_TASK_ROOT);
            String whereClause = args.getString(ARG_TASKS_WHERE_CLAUSE);
            if (!TextUtils.isEmpty(whereClause))
                setTasksWhereClause(whereClause);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (null == container) return null;
        // A root view built earlier is returned as it is, keeping its list and listeners; onDetach
        // clears it.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_cartable, container, false);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_cartable);
        toolbar.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_search) {
                if (null != cartableListener) cartableListener.OnSearchRequested();
            } else if (itemId == R.id.menu_messages) {
                showMessages();
            } else if (itemId == R.id.menu_map) {
                // Opens the map with a null code, while the row's map button passes the task's
                // BizCode.
                showMap2(null);
            }
            // Returns false for every item, so the click is not reported as consumed.
            return false;
        });

        // hidden settings
        rootView.findViewById(R.id.logo).setOnLongClickListener(view -> {
            if (getActivity() != null)
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        });

        tasksCountText = rootView.findViewById(R.id.tasks_count);
        tasksTotalCountText = rootView.findViewById(R.id.tasks_total_count);

        filterButton = rootView.findViewById(R.id.filter);
        // An empty clause drops every filter and reloads the list.
        filterButton.setOnClickListener(view -> setTasksWhereClause(""));

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this::refreshTasks);

        progress = rootView.findViewById(R.id.progress);

        tasksAdapter.setTaskListener(new TasksAdapter.TaskCallbacks() {
            @Override
            public void OnItemClick(SrvGetNewTaskResult task, String fieldName) {
                // Looks for a filter whose text contains fieldName; this is a substring test on
                // the whole filter, and the last match wins. Tapping a field that is already
                // filtered removes its filter, and otherwise a new filter is added.
                int filterIndex = -1;
                for (int i = 0; i < tasksFilters.size(); i++) {
                    if (tasksFilters.get(i).contains(fieldName))
                        filterIndex = i;
                }
                if (filterIndex < 0) {
                    String propertyValue;
                    try {
                        // fieldName names a getter, e.g. "BizCode" reads getBizCode(). If the getter
                        // is missing or throws, the error is logged, no filter is added, and the
                        // list still refreshes.
                        Method method = SrvGetNewTaskResult.class.getDeclaredMethod("get" + fieldName);

                        propertyValue = String.valueOf(method.invoke(task));
                        // sqlEscapeString quotes the value and doubles any single quote, so O'Neil
                        // gives BizCode='O''Neil'. A null getter result becomes the text 'null'.
                        tasksFilters.add(fieldName + "=" + DatabaseUtils.sqlEscapeString(propertyValue));
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                } else
                    tasksFilters.remove(filterIndex);
                refreshTasks();
            }

            @Override
            public void OnButtonClick(SrvGetNewTaskResult task, int btnId) {

                if (null != cartableListener) {
                    if (btnId == R.id.task) {
                        cartableListener.OnTaskSelected(task);
                    } else if (btnId == R.id.map) {
                        showMap2(task.getBizCode());
                    } else if (btnId == R.id.pano) {
                        // Looks up coordinates for the task's BizCode. OnResult gets a null latLng
                        // when the lookup fails and then shows a toast.
                        new MapFindTask(getContext(), cookie, task.getBizCode()) {
                            @Override
                            protected void OnResult(String code, double[] latLng, String wkt) {
                                if (null == latLng) {
                                    ToastExCallBack.show(CartableFragment.this.getContext(), "\u062e\u0637\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0642\u0634\u0647", null);
                                } else {
                                    // The fragment may have been detached while the lookup was
                                    // running.
                                    if (getActivity() != null) {
                                        Intent intent = new Intent(getActivity(), PanoActivity.class);
                                        // latLng[0] is used as the latitude and latLng[1] as the
                                        // longitude.
                                        intent.putExtra(PanoActivity.EXTRA_LAT, latLng[0]);
                                        intent.putExtra(PanoActivity.EXTRA_LNG, latLng[1]);
                                        getActivity().startActivity(intent);
                                    }
                                }
                            }
                        }.execute();


                    } else if (btnId == R.id.archive) {
                        Utils.showArchive(getContext(), cookie, user, task.getBizCode(), "", permissions);
                    }
                }
            }

            @Override
            public void OnLongButtonClick(SrvGetNewTaskResult task, int btnId) {
                // A long press acts only on the archive button and calls showArchive2. Unlike a
                // short press, it does not need a cartableListener.
                if (btnId == R.id.archive) {
                    Utils.showArchive2(getContext(), cookie, user, task.getBizCode());
                }
            }
        });

        tasksRecyclerView = rootView.findViewById(R.id.tasks_recycler);
        tasksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tasksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            final int threshold = 0;
            int visibleItemCount, totalItemCount, pastVisiblesItems;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. With threshold 0, the next page is asked for
                // once the last item is visible: 8 visible items starting at position 12 give 20
                // >= 20 of 20 items.
                if (dy > 0) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager == null) return;
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    // The cast holds because a LinearLayoutManager is set just above.
                    pastVisiblesItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount - threshold)
                        loadNextTasksPage();
                }
            }
        });
        tasksRecyclerView.setAdapter(tasksAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the adapter reports that it is not initialized, so a resume does not
        // refetch rows the adapter already holds.
        if (!tasksAdapter.isInitialized()) refreshTasks();
    }

    public void setCartableListener(Callbacks listener) {
        this.cartableListener = listener;
    }

    public void refreshTasks() {
        // A page still loading was asked with the old filters and page; its rows are dropped.
        if (taskLoader != null) {
            taskLoader.cancel(false);
            taskLoader = null;
        }
        // Rows and counters are cleared before the first page arrives. setRefreshing(false) hides
        // the pull spinner, and the progress bar shows the loading instead.
        tasksAdapter.clearTasks();
        tasksRecyclerView.removeAllViews();
        tasksCountText.setText(String.valueOf(0));
        tasksTotalCountText.setText(String.valueOf(0));
        tasksPage = 0;
        refreshLayout.setRefreshing(false);
        loadNextTasksPage();
    }

    /**
     * Each filter gets a leading " and ", so [A='1', B='2'] gives " and A='1' and B='2'". With no
     * filters the result is an empty string.
     */
    public String getTasksWhereClause() {
        StringBuilder whereClause = new StringBuilder();
        for (String filter : tasksFilters)
            whereClause.append(" and ").append(filter);
        return whereClause.toString();
    }

    public void setTasksWhereClause(String whereClause) {
        // Replaces every existing filter instead of adding to them.
        tasksFilters.clear();
        if (!TextUtils.isEmpty(whereClause)) {
            // Splits at every word "and", e.g. "A='1' and B='2'" gives "A='1'" and "B='2'" after
            // trimming.
            String[] filters = whereClause.trim().split("(^|\\s)and\\s");
            for (String filter : filters)
                if (filter.trim().length() > 0)
                    tasksFilters.add(filter.trim());
        }
        // The field name is the text before the first '=', so "BizCode='12'" gives BizCode; "A =
        // '1'" would give "A " with a trailing space.
        List<String> fields = new ArrayList<>();
        for (String s : tasksFilters) {
            String[] arr = s.split("=");
            fields.add(arr[0]);
        }
        tasksAdapter.setFilters(fields);
        // views do not exist yet when called from onCreate; onResume loads the tasks then
        if (tasksRecyclerView != null) {
            tasksRecyclerView.removeAllViews();
            refreshTasks();
        }
    }

    protected void loadNextTasksPage() {
        // The clear-filter button is shown only while at least one filter exists.
        filterButton.setVisibility(tasksFilters.size() > 0 ? View.VISIBLE : View.GONE);
        // Only one page request runs at a time. A call while one is in flight does nothing
        // (refreshTasks cancels it first), and the callback clears taskLoader for the next one.
        if (taskLoader == null) {
            progress.setVisibility(View.VISIBLE);
            // The page number and where clause are read when the task starts; a filter change goes
            // through refreshTasks, which cancels this task. It runs on the thread pool, so it
            // does not wait behind AsyncTasks started with plain execute().
            taskLoader = new NewTasksLoaderTask(taskRoot, cookie, user.getGUID(), tasksPage, getTasksWhereClause(), results -> {
                progress.setVisibility(View.GONE);
                // A null or empty result leaves tasksPage unchanged, so the next scroll asks for
                // the same page again.
                if (results != null && results.length > 0) {
                    tasksAdapter.addTasks(results);
                    ++tasksPage;
                    tasksCountText.setText(String.valueOf(tasksAdapter.getItemCount()));
                    // The total comes from the first row's getTotalRow; for example, 20 loaded of
                    // 135.
                    tasksTotalCountText.setText(String.valueOf(results[0].getTotalRow()));
                }
                // Cleared even when no rows came back, so a later scroll can try again.
                taskLoader = null;
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * bizCode may be null; it is put into the intent extra as it is.
     */
    protected void showMap2(String bizCode) {
        Intent mapIntent = getBaseActivityIntent(EsupMap2Activity.class);
        mapIntent.putExtra(EsupMap2Activity.EXTRA_NOSAZI_CODE, bizCode);
        startActivity(mapIntent);
    }

    protected void showMessages() {
        startActivity(getBaseActivityIntent(MessagesActivity.class));
    }

    @Override
    public void onDetach() {
        // Drops the filters and the cached root view, so the next onCreateView inflates a new
        // view.
        super.onDetach();
        tasksFilters.clear();
        rootView = null;
    }

    /**
     * Implemented by the host to open a selected task or start a search.
     */
    public interface Callbacks {
        void OnTaskSelected(SrvGetNewTaskResult task);

        void OnSearchRequested();
    }
}
