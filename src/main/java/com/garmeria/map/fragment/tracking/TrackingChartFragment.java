/*
 * Builds a list of per-user distance bars: onCreateView adds three period tabs and starts load(0),
 * and each later tab selection calls load again with that tab's position. Each load runs
 * GetChartsResultsTask on the thread pool. Its callback stores the rows in results, installs a
 * fresh domain adapter with nothing checked, and draws through showBars. Checking domains replaces
 * checkedDomains and redraws from the stored rows without a new request, and inCheckedDomains
 * decides which rows get a bar.
 */
package com.garmeria.map.fragment.tracking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeria.common.ToastEx;
import com.garmeria.map.R;
import com.garmeria.map.adapter.tracking.TrackingChartDomainAdapter;
import com.garmeria.map.contract.tracking.ChartDomain;
import com.garmeria.map.contract.tracking.UserInfoChart;
import com.garmeria.map.task.tracking.GetChartsResultsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Distance chart: one bar per user with the kilometres travelled in the month, week or day (tabs),
 * limited to the checked domains (all when none is checked).
 */
public class TrackingChartFragment extends Fragment {

    public interface Listener {
        void onClose();
    }

    protected Listener listener;
    /**
     * Rows of the last successful load; showBars reads them on every redraw, so a change of domain
     * checks needs no new request.
     */
    protected List<UserInfoChart> results = new ArrayList<>();
    /**
     * Empty means no domain filter; each load resets it because the new adapter starts with
     * nothing checked.
     */
    protected List<ChartDomain> checkedDomains = new ArrayList<>();
    protected View root;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_map_tracking_chart, container, false);
        ((RecyclerView) root.findViewById(R.id.recycler)).setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.map_chart_monthly));
        tabs.addTab(tabs.newTab().setText(R.string.map_chart_weekly));
        tabs.addTab(tabs.newTab().setText(R.string.map_chart_daily));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                load(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });
        // The tab listener is registered after the tabs are added, so adding them fires nothing
        // and the first request is made here.
        load(0);
        return root;
    }

    /**
     * @param tabPos 0 monthly, 1 weekly, 2 daily
     */
    protected void load(int tabPos) {
        // Either callback hides the spinner again.
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new GetChartsResultsTask(tabPos, new GetChartsResultsTask.ChartResutlsCallBack() {
            @Override
            public void onResults(ArrayList<ChartDomain> domains, List<UserInfoChart> result, ArrayList<String> usersName) {
                // The fragment may be detached by the time the task answers; then no views are
                // touched.
                if (getContext() == null) return;
                root.findViewById(R.id.progress).setVisibility(View.GONE);
                results = result;
                checkedDomains = new ArrayList<>();
                // A new adapter is built for each load, because the domain list comes with each
                // answer.
                TrackingChartDomainAdapter adapter = new TrackingChartDomainAdapter(domains);
                adapter.setCheckedInterface(checked -> {
                    checkedDomains = checked;
                    showBars();
                });
                ((RecyclerView) root.findViewById(R.id.recycler)).setAdapter(adapter);
                showBars();
            }

            @Override
            public void onError() {
                if (getContext() == null) return;
                root.findViewById(R.id.progress).setVisibility(View.GONE);
                ToastEx.show(getContext(), R.string.error_load);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void showBars() {
        LinearLayout bars = root.findViewById(R.id.root);
        bars.removeAllViews();
        float max = 0;
        // The scale comes from all rows, filtered out or not, so a bar keeps its length when the
        // domain checks change.
        for (UserInfoChart info : results) max = Math.max(max, Float.parseFloat(info.getKm()));
        for (UserInfoChart info : results) {
            if (!inCheckedDomains(info)) continue;
            float km = Float.parseFloat(info.getKm());
            TextView name = new TextView(getContext());
            name.setText(String.format(Locale.US, "%s  %.1f km", info.getUserName(), km));
            bars.addView(name);
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Bars use 1000 steps for a fine fraction: with a 20 km maximum, 5 km gives 5 / 20 *
            // 1000 = 250, a quarter bar. A zero maximum gives 0 instead of dividing by zero.
            bar.setProgress(max > 0 ? Math.round(km / max * 1000) : 0);
            bars.addView(bar);
        }
    }

    protected boolean inCheckedDomains(UserInfoChart info) {
        // No checked domain lets every row through.
        if (checkedDomains.isEmpty()) return true;
        // A row's domain field may list several domains separated by commas, and the row passes
        // when any one equals a checked domain, so "a,b" matches a check on "b".
        List<String> domains = Arrays.asList(String.valueOf(info.getDomain()).split(","));
        for (ChartDomain domain : checkedDomains) {
            if (domains.contains(domain.getDomain())) return true;
        }
        return false;
    }
}
