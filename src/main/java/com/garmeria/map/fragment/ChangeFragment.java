/*
 * Shows one map change session and lets the user accept or decline its current confirmation stage.
 * onCreateView reads the change, its workflow logs and the key style from JSON arguments with
 * Gson, then fills a header and a two-tab pager: one tab lists changed rows by action type, the
 * other lists the workflow logs. The logs are sorted by id, and the last one's next action gives
 * the current stage that both move and the changes tab use. move either saves the versioning
 * change or posts a new workflow log built by getLog, and reports success through Callbacks. Row
 * lists and row details arrive as XML that parseXML turns into JSON objects.
 */
package com.garmeria.map.fragment;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.BaseServiceHelper;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.ClsErrorResult;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.views.DataGridAdapter;
import com.garmeria.esupcommon.views.DataGridColumn;
import com.garmeria.esupcommon.views.DataGridView;
import com.garmeria.map.MapServiceHelper;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsVersioningLog;
import com.garmeria.map.contract.ClsWKtItem;
import com.garmeria.map.contract.KeyStyle;
import com.garmeria.map.contract.MapService_SessionWorkflowLog;
import com.garmeria.map.contract.MapService_SrvGetSessionResult;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Needs ARG_CHANGE, ARG_LOGS and ARG_KEY_STYLE in its arguments, each a Gson JSON string of the
 * matching contract type.
 */
public class ChangeFragment extends BaseFragment {
    public static final String ARG_CHANGE = "arg.change";
    public static final String ARG_LOGS = "arg.logs";
    public static final String ARG_KEY_STYLE = "arg.key.style";
    /**
     * Key of the row identifier in the JSON objects built by parseXML; it is used both to request
     * a row's geometry and to find the matching row in the diff data.
     */
    protected static final String GLOBAL_ID = "GlobalID";
    /**
     * Prefix of staged next-action names; the text after it is read as the stage number, so
     * "Confirm3" means stage 3.
     */
    protected static final String STATE_PREFIX = "Confirm";
    protected MapService_SrvGetSessionResult change;
    protected List<MapService_SessionWorkflowLog> logs;
    protected KeyStyle keyStyle;
    protected View root;

    /**
     * May be null; every use in this class checks for null first.
     */
    protected Callbacks callbacks;

    /**
     * Should be set before onCreateView, because the changes tab gets a copy through setState when
     * it is created or restored, and a later value reaches that tab only when its page is
     * instantiated again.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no arguments, no view is built and the fields stay null.
        if (getArguments() == null) {
            return null;
        }

        Gson gson = new Gson();
        change = gson.fromJson(getArguments().getString(ARG_CHANGE), MapService_SrvGetSessionResult.class);
        logs = gson.fromJson(getArguments().getString(ARG_LOGS), new TypeToken<List<MapService_SessionWorkflowLog>>() {
        }.getType());
        keyStyle = gson.fromJson(getArguments().getString(ARG_KEY_STYLE), KeyStyle.class);

        {
            // Sorts by id in ascending order, so logs.get(logs.size() - 1) is the log with the
            // highest id, which is the one getCurrentStage reads. The list must hold at least one
            // log.
            Collections.sort(logs, (log, log1) -> {
                return Integer.compare(log.getId(), log1.getId());
            });
        }

        root = inflater.inflate(R.layout.fragment_map_change, container, false);

        ((TextView) root.findViewById(R.id.name)).setText(String.format(Locale.US, "%s (%d)", change.getLayerCaption(), change.getNidLayer()));
        ((TextView) root.findViewById(R.id.user)).setText(change.getActionUserName());
        ((TextView) root.findViewById(R.id.state)).setText(String.format(Locale.US, "%s (%s)", change.getStatusCaption(), change.getStatus()));

        DataGridAdapter<MapService_SessionWorkflowLog> adapter;
        {
            // Each column pairs a property name of MapService_SessionWorkflowLog with a header
            // text and a width.
            List<DataGridColumn> columns = new ArrayList<>(Arrays.asList(
                    new DataGridColumn("Comments", "توضیحات", 150),
                    new DataGridColumn("UserName", "کاربر", 120),
                    new DataGridColumn("StrTime", "ساعت", 60),
                    new DataGridColumn("StrDate", "تاریخ", 80),
                    new DataGridColumn("ActionTitel", "مرحله", 80),
                    new DataGridColumn("DeleteCount", "حذف", 50),
                    new DataGridColumn("UpdateCount", "ویرایش", 50),
                    new DataGridColumn("AddCount", "درج", 50),
                    new DataGridColumn("Id", "شناسه", 60)
            ));
            adapter = new DataGridAdapter<>(getContext(), getCookie(), MapService_SessionWorkflowLog.class, columns);
            adapter.addItems(logs);
        }

        // The adapter is handed over before the view exists; WorkflowFragment applies it in its
        // own onCreateView.
        WorkflowFragment workflowFragment = new WorkflowFragment();
        workflowFragment.setGridAdapter(adapter);

        ChangesFragment changesFragment = new ChangesFragment();
        // The stage passed here is the same one move computes, so the changes tab requests rows
        // for the stage that is about to be confirmed.
        changesFragment.setState(getCookie(), change, getCurrentStage(logs.get(logs.size() - 1)), callbacks);

        ViewPager viewPager = root.findViewById(R.id.viewpager);
        // Both pages are created up front, and getItem returns those same instances rather than
        // building new ones. Pages restored after a rotation are reused instead, so each page
        // that is shown gets the state here.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? changesFragment : workflowFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter returns a fragment the child manager already holds for this
                // position and calls getItem only when none exists, so the page may not be one of
                // the two instances created above.
                Object page = super.instantiateItem(container, position);
                if (page instanceof ChangesFragment)
                    ((ChangesFragment) page).setState(getCookie(), change, getCurrentStage(logs.get(logs.size() - 1)), callbacks);
                else if (page instanceof WorkflowFragment)
                    ((WorkflowFragment) page).setGridAdapter(adapter);
                return page;
            }

            @Override
            public int getCount() {
                // Position 0 is the changes page and position 1 is the workflow page; getItem,
                // getPageTitle and the setCurrentItem call below all follow this order.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "تغییرات" : "گردش پرونده";
            }
        });

        TabLayout tabLayout = root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Opens on the workflow log tab, not on the changes tab.
        viewPager.setCurrentItem(1);

        // Both buttons share move; only the direction differs.
        root.findViewById(R.id.accept).setOnClickListener(view -> {
            move(true);
        });

        root.findViewById(R.id.decline).setOnClickListener(view -> {
            move(false);
        });

        return root;
    }

    /**
     * Moves the session one stage forward on accept and one stage back on decline. The target
     * stage is currentStage + 1 or currentStage - 1. If it equals the key style's confirm count,
     * the whole versioning change is saved; otherwise a new workflow log from getLog is posted.
     * For example, if the last log's next action is "Confirm2", the current stage is 1. Accepting
     * gives 2, so with a confirm count of 2 the change is saved, and with a count of 3 a log
     * moving to "Confirm3" is sent.
     */
    protected void move(boolean accept) {
        int confirmCount;
        if (keyStyle == null || keyStyle.getConfirmCount() == null) {
            confirmCount = -1;
        } else {
            confirmCount = keyStyle.getConfirmCount();
        }
        // A stored count of -1 is handled like a missing one: an error is logged, a toast is shown
        // and no request is made.
        if (confirmCount == -1) {
            Logger.error(String.format(Locale.US, "KeyStyle/ConfirmCount %d/%d", change.getNidLayer(), confirmCount));
            ToastEx.show(getContext(), R.string.error_change_confirm_count);
            return;
        }

        MapService_SessionWorkflowLog lastLog = logs.get(logs.size() - 1);
        int currentStage = getCurrentStage(lastLog);

        // The dialog is indeterminate and cannot be cancelled, so it stays up until one of the
        // callbacks below dismisses it.
        ProgressDialog progress = ProgressDialog.show(getContext(), "", getString(R.string.prompt_change_state), true, false);
        // This exact match is the only check on the target stage; any other value, including one
        // below zero, goes to the state-change branch.
        if ((currentStage + (accept ? 1 : -1)) == confirmCount) {
            MapServiceHelper.GetMapService_SaveVersiningChangeAsync(change.getNidSession(), new BaseServiceHelper.Callback<ClsVersioningLog>() {
                @Override
                public void onResponse(ClsVersioningLog result) {
                    progress.dismiss();
                    // onRefresh is called only when the request succeeds; a failure only logs the
                    // error and shows a toast.
                    if (callbacks != null) {
                        callbacks.onRefresh();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    progress.dismiss();
                    Logger.log(t);
                    ToastEx.show(getContext(), R.string.error_change_state);
                }
            });
        } else {
            MapServiceHelper.MapService_SessionChangeStateAsync(change.getNidSession(), getLog(lastLog, currentStage, accept), new BaseServiceHelper.Callback<MapService_SessionWorkflowLog>() {
                @Override
                public void onResponse(MapService_SessionWorkflowLog result) {
                    progress.dismiss();
                    if (callbacks != null) {
                        callbacks.onRefresh();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    progress.dismiss();
                    Logger.log(t);
                    ToastEx.show(getContext(), R.string.error_change_state);
                }
            });
        }
    }

    /**
     * Returns the stage number in the next action minus one. For example, "Confirm3" splits on the
     * prefix into "" and "3", and 3 - 1 gives 2. Any next action without the prefix, such as
     * "Checkout", falls back to "0" and gives -1. A suffix that is not an integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    protected int getCurrentStage(MapService_SessionWorkflowLog lastLog) {
        String nextAction = lastLog.getNextAction();
        String value = "0";
        if (lastLog.getNextAction().startsWith(STATE_PREFIX)) {
            value = nextAction.split(STATE_PREFIX)[1];
        }
        return Integer.valueOf(value) - 1;
    }

    /**
     * Inverse of getCurrentStage for positive numbers: getAction(3) gives "Confirm3", which
     * getCurrentStage reads back as 2. Zero maps to "Checkout".
     */
    protected String getAction(int currentStage) {
        return currentStage == 0 ? "Checkout" : ("Confirm" + currentStage);
    }

    /**
     * Zero gets a fixed title; any other stage gets an accept or return prefix followed by the
     * ordinal word from getNumber.
     */
    protected String getActionTitle(int currentStage, boolean accept) {
        return currentStage == 0 ? "ترسیم" : ((accept ? "تایید مرحله " : "برگشت به مرحله ") + getNumber(currentStage));
    }

    /**
     * Uses the same zero rule and ordinal word as getActionTitle, with its own prefixes.
     */
    protected String getNextActionCaption(int currentStage, boolean accept) {
        return currentStage == 0 ? "برگشت به مرحله ترسیم" : ((accept ? "تاییدیه مرحله " : "برگشت به مرحله تایید ") + getNumber(currentStage));
    }

    /**
     * Builds the log that records this step. Action is the stage being acted on (currentStage +
     * 1). NextAction is currentStage + 2 on accept and currentStage on decline. For example, with
     * currentStage 1, Action is "Confirm2"; accepting sets NextAction to "Confirm3", and declining
     * sets it to "Confirm1". With currentStage 0, declining sets it to "Checkout". The comment
     * text is read from the description field in root, so the view must exist.
     */
    protected MapService_SessionWorkflowLog getLog(MapService_SessionWorkflowLog lastLog, int currentStage, boolean accept) {
        MapService_SessionWorkflowLog result = new MapService_SessionWorkflowLog();
        result.setNidSession(lastLog.getNidSession());
        result.setNidUser(getUser().getGUID().toString());
        result.setUserName(getUser().getFullName());
        result.setComments(((EditText) root.findViewById(R.id.description)).getText().toString());
        result.setAction(getAction(currentStage + 1));
        result.setSideFollow(accept ? "Send" : "Back");
        result.setActionTitel(getActionTitle(currentStage + 1, accept));
        result.setNextAction(getAction(currentStage + (accept ? 2 : 0)));
        result.setNextActionCaption(getNextActionCaption(currentStage + (accept ? 2 : 0), accept));
        // A new random id is used for each log, so posting twice creates two separate logs.
        result.setNidLog(UUID.randomUUID());
        return result;
    }

    /**
     * Shows the workflow log grid with an adapter handed in before the view is created, or after
     * it for a page restored after a rotation.
     */
    public static class WorkflowFragment extends Fragment {
        /**
         * Null until onCreateView runs, which is why setGridAdapter checks it before use.
         */
        DataGridView grid;
        DataGridAdapter<MapService_SessionWorkflowLog> adapter;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            grid = new DataGridView(inflater.getContext());
            grid.setAdapter(adapter);
            return grid;
        }

        public void setGridAdapter(DataGridAdapter<MapService_SessionWorkflowLog> adapter) {
            this.adapter = adapter;
            // If the view already exists, the new adapter is applied at once; otherwise
            // onCreateView applies the stored one.
            if (grid != null) grid.setAdapter(adapter);
        }
    }

    /**
     * Lists the changed rows of the session for one action type, chosen with the radio buttons. A
     * tap on a row fetches its geometry as WKT and passes it to Callbacks. A long press, when the
     * Edit button is checked, opens a dialog comparing the row with its stored info. setState must
     * run before the view is used.
     */
    public static class ChangesFragment extends Fragment {
        MapService_SrvGetSessionResult change;
        DataGridView grid;
        RadioGroup radioGroup;
        RadioButton btnEdit;
        ProgressBar progressBar;
        Cookie cookie;
        int currentStage;
        Callbacks callbacks;

        /**
         * Each button is enabled or disabled one by one, because a ViewGroup's own enabled flag
         * does not pass down to its children.
         */
        void resetRadioGroup(boolean enable) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(enable);
            }
        }

        /**
         * Loads the rows for one action ("Add", "Update" or "Delete"). It first clears the grid
         * and locks the buttons so that no second request starts while this one runs. It then
         * sends the session, the action and currentStage + 1 to the service. The grid is filled
         * only when a non-empty XML payload comes back; on success or failure the buttons are
         * unlocked and the progress bar is hidden.
         */
        void getDetails(String action) {
            grid.setAdapter(new DataGridAdapter<>(getContext(), cookie, null, null));
            radioGroup.setEnabled(false);
            resetRadioGroup(false);
            progressBar.setVisibility(View.VISIBLE);

            // Passes the WKT strings to the caller in the order the service returns them. If the
            // list is missing, the first business error title is shown as a toast, when there is
            // one. Nothing happens when callbacks or the result is null.
            BaseServiceHelper.Callback<ClsVersioningLog> wktCallback = new BaseServiceHelper.Callback<ClsVersioningLog>() {
                @Override
                public void onResponse(ClsVersioningLog result) {
                    if (callbacks != null && result != null) {
                        if (result.getWktList() != null) {
                            List<String> wktList = new ArrayList<>();
                            for (ClsWKtItem item : result.getWktList()) {
                                wktList.add(item.getWKT());
                            }
                            callbacks.onWktListClick(wktList);
                        } else {
                            ClsErrorResult error = result.getErrorResult();
                            if (error != null && error.getBizErrors() != null && error.getBizErrors().length > 0) {
                                ToastEx.show(getContext(), error.getBizErrors()[0].getErrorTitel());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.log(t);
                    ToastEx.show(getContext(), "خطا در دریافت اطلاعات تغییر یافته");
                }
            };

            DataGridAdapter.DataGridListener listener = new DataGridAdapter.DataGridListener<JSONObject>() {
                @Override
                public void onItemClick(JSONObject item) {
                    try {
                        // The row id must parse as a UUID; any other value throws, is logged, and
                        // no request is sent. The id is then sent wrapped in single quotes.
                        UUID globalId = UUID.fromString(String.valueOf(item.get(GLOBAL_ID)));
                        MapServiceHelper.GetMapService_WktFromGloballIdSessionAsync(change.getNidSession(), String.format("'%s'", globalId), action, wktCallback);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }

                @Override
                public void onItemLongClick(JSONObject item) {
                    // Only Edit rows have an earlier version to compare, so a long press in the
                    // other modes does nothing.
                    if (btnEdit.isChecked()) {
                        try {
                            UUID nidSession = change.getNidSession();
                            String globalId = item.getString(GLOBAL_ID);
                            DiffFragment fragment = new DiffFragment();
                            // The row object from the grid becomes the current side of the
                            // comparison; DiffFragment fetches the other side itself.
                            fragment.setState(nidSession, globalId, item);
                            MapDialogFragment dialog = new MapDialogFragment();
                            dialog.show(getChildFragmentManager(), "Diff");
                            dialog.addFragment("مقایسه", fragment);
                        } catch (Exception e) {
                            ToastEx.show(getContext(), "خطا در اطلاعات مقایسه");
                            Logger.log(e);
                        }
                    }
                }
            };

            BaseServiceHelper.Callback<ClsVersioningLog> callback = new BaseServiceHelper.Callback<ClsVersioningLog>() {
                @Override
                public void onResponse(ClsVersioningLog result) {
                    // If the payload is missing or empty, the empty adapter set at the start of
                    // getDetails stays in place.
                    if (result != null && result.getAddAction() != null && !TextUtils.isEmpty(result.getAddAction().getAction())) {
                        // The column-less constructor is given the parsed objects; parseXML
                        // returns null when the XML cannot be parsed.
                        DataGridAdapter<JSONObject> adapter = new DataGridAdapter<>(getContext(), cookie, parseXML(result.getAddAction().getAction()));
                        adapter.setDataGridListener(listener);
                        grid.setAdapter(adapter);
                    }
                    // Runs after the check above, so the buttons are unlocked even when no rows
                    // were shown.
                    resetRadioGroup(true);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.log(t);
                    resetRadioGroup(true);
                    progressBar.setVisibility(View.GONE);
                }
            };

            MapServiceHelper.GetMapService_AddActionAsync(change.getNidSession(), 0, 30, action, (currentStage + 1), null, callback);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RadioButton btnInsert = new RadioButton(getContext());
            btnInsert.setText("درج");
            btnEdit = new RadioButton(getContext());
            btnEdit.setText("ویرایش");
            RadioButton btnDelete = new RadioButton(getContext());
            btnDelete.setText("حذف");
            radioGroup = new RadioGroup(getContext());
            radioGroup.setOrientation(LinearLayout.HORIZONTAL);
            radioGroup.setGravity(Gravity.CENTER_HORIZONTAL);
            // The buttons are added in the order Delete, Edit, Insert.
            radioGroup.addView(btnDelete);
            radioGroup.addView(btnEdit);
            radioGroup.addView(btnInsert);
            // Maps the checked button to its action name. A check id that finds no button gives a
            // null button and a null action.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                RadioButton button = radioGroup.findViewById(checkedId);
                getDetails(button == btnInsert ? "Add" : (button == btnEdit ? "Update" : (button == btnDelete ? "Delete" : null)));
            });

            LinearLayout layout = new LinearLayout(getContext());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(radioGroup);

            grid = new DataGridView(getContext());
            // A placeholder with no columns, so the grid is empty until an action is chosen.
            DataGridAdapter<JSONObject> adapter = new DataGridAdapter<>(getContext(), cookie, null, new ArrayList<DataGridColumn>());
            grid.setAdapter(adapter);
            layout.addView(grid);

            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            // Hidden until getDetails shows it.
            progressBar.setVisibility(View.GONE);

            layout.addView(progressBar);

            return layout;
        }

        /**
         * Called before the view is created, or for a page restored after a rotation before it
         * is shown: onCreateView and getDetails read the cookie, change and stage set here.
         */
        public void setState(Cookie cookie, MapService_SrvGetSessionResult change, int currentStage, Callbacks callbacks) {
            this.cookie = cookie;
            this.change = change;
            this.currentStage = currentStage;
            this.callbacks = callbacks;
        }
    }

    /**
     * Compares one edited row with the row info fetched from the service. Each key of the current
     * row becomes a line showing the key, the current value and the fetched value. The key cell
     * changes colour when the two values differ as text. setState must run before the view is
     * created, because onCreateView starts the fetch at once.
     */
    public static class DiffFragment extends Fragment {
        ProgressBar progressBar;
        LinearLayout view;
        /**
         * Pixel size of one dp, computed in onCreateView and used to scale all margins and
         * padding.
         */
        int dp1;

        UUID nidSession;
        String globalId;
        JSONObject current;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            if (getContext() == null) {
                return null;
            }

            // Must be set before getOriginal and showDiff build any layout from it.
            dp1 = Utils.dip2pix(getContext(), 1);

            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp1 * 4, dp1 * 4, dp1 * 4, dp1 * 4);
            view = new LinearLayout(getContext());
            view.setLayoutParams(params);
            view.setOrientation(LinearLayout.VERTICAL);
            view.addView(progressBar);
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            scrollView.addView(view);

            // Called after the layout exists, because the request first shows progressBar and its
            // callback adds rows to view.
            getOriginal();

            return scrollView;
        }

        void getOriginal() {
            progressBar.setVisibility(View.VISIBLE);

            // Asks for "RowInfo" for this session, filtered by the row's global id; the parsed
            // result is then searched for that id.
            MapServiceHelper.GetMapService_AddActionAsync(nidSession, 0, 100, "RowInfo", 99, globalId, new BaseServiceHelper.Callback<ClsVersioningLog>() {
                @Override
                public void onResponse(ClsVersioningLog result) {
                    progressBar.setVisibility(View.GONE);
                    if (result != null && result.getAddAction() != null) {
                        JSONArray array = parseXML(result.getAddAction().getAction());
                        if (array != null) {
                            JSONObject object = null;
                            // Takes the first element whose GlobalID equals globalId exactly. An
                            // element without that key throws JSONException, which is logged and
                            // skipped.
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    if (array.getJSONObject(i).getString(GLOBAL_ID).equals(globalId)) {
                                        object = array.getJSONObject(i);
                                        break;
                                    }
                                } catch (Exception e) {
                                    Logger.log(e);
                                }
                            }
                            // The fragment may have lost its context by the time the response
                            // arrives; without a match, nothing is shown.
                            if (getContext() != null && object != null) {
                                showDiff(object);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    Logger.log(t);
                    ToastEx.show(getContext(), "خطا در دریافت اطلاعات مقایسه");
                }
            });
        }

        public void setState(UUID nidSession, String globalId, JSONObject current) {
            this.nidSession = nidSession;
            this.globalId = globalId;
            this.current = current;
        }

        /**
         * Builds one line for each key of current, so keys that exist only in the fetched row are
         * not shown. A missing key gives null from opt, which String.valueOf shows as "null".
         */
        void showDiff(JSONObject original) {
            if (getContext() == null) {
                return;
            }
            Iterator<String> keys = current.keys();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp1 * 4, dp1 * 4, dp1 * 4, dp1 * 4);
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    TextView tvCurrent = new TextView(getContext());
                    tvCurrent.setLayoutParams(params);
                    tvCurrent.setPadding(dp1 * 2, dp1 * 2, dp1 * 2, dp1 * 2);
                    tvCurrent.setText(String.valueOf(current.get(key)));
                    ViewCompat.setBackground(tvCurrent, ContextCompat.getDrawable(getContext(), R.drawable.bg_round));
                    tvCurrent.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.md_indigo_100), PorterDuff.Mode.SRC_ATOP);

                    TextView tvOriginal = new TextView(getContext());
                    tvOriginal.setLayoutParams(params);
                    tvOriginal.setPadding(dp1 * 2, dp1 * 2, dp1 * 2, dp1 * 2);
                    tvOriginal.setText(String.valueOf(original.opt(key)));
                    ViewCompat.setBackground(tvOriginal, ContextCompat.getDrawable(getContext(), R.drawable.bg_round));
                    tvOriginal.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.md_indigo_100), PorterDuff.Mode.SRC_ATOP);

                    TextView tvKey = new TextView(getContext());
                    tvKey.setLayoutParams(params);
                    tvKey.setPadding(dp1 * 2, dp1 * 2, dp1 * 2, dp1 * 2);
                    tvKey.setText(key);
                    ViewCompat.setBackground(tvKey, ContextCompat.getDrawable(getContext(), R.drawable.bg_round));
                    // The key cell turns teal only when the current and fetched texts differ. For
                    // example, "5" and "5" stay indigo, while "5" and "null" turn teal.
                    tvKey.getBackground().setColorFilter(ContextCompat.getColor(getContext(), tvCurrent.getText().toString().equals(tvOriginal.getText().toString()) ? R.color.md_indigo_100 : R.color.md_teal_300), PorterDuff.Mode.SRC_ATOP);

                    LinearLayout row = new LinearLayout(getContext());
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.addView(tvKey);
                    row.addView(tvCurrent);
                    row.addView(tvOriginal);

                    // Each line sits in its own horizontal scroll view, so long values can scroll
                    // sideways instead of being cut off.
                    HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                    scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    scrollView.addView(row);
                    view.addView(scrollView);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
    }

    /**
     * Turns the service XML into a JSON array. Each "Action" element directly under the root
     * starts a new object, and every later start tag adds a property from its name and text, with
     * an empty element giving "". For example, <R><Action><GlobalID>a</GlobalID><X/></Action></R>
     * gives [{"GlobalID":"a","X":""}]. Tags before the first Action are ignored, and a repeated
     * name overwrites the earlier value. Returns null on any exception, including an element with
     * child elements, since nextText then throws.
     */
    protected static JSONArray parseXML(String value) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(value));
            JSONArray result = new JSONArray();
            JSONObject item = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Depth 2 means a direct child of the root element; an "Action" tag at any
                    // other depth is stored as a property.
                    if (parser.getDepth() == 2 && "Action".equals(name)) {
                        item = new JSONObject();
                        result.put(item);
                    } else {
                        if (item != null) {
                            item.put(name, parser.isEmptyElementTag() ? "" : parser.nextText());
                        }
                    }
                }
                eventType = parser.next();
            }
            return result;
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Returns the ordinal word for 1 to 10 and null for any other value, which the string
     * concatenations in the title and caption methods turn into the text "null".
     */
    protected String getNumber(int i) {
        String result = null;
        switch (i) {
            case 1:
                result = "اول";
                break;
            case 2:
                result = "دوم";
                break;
            case 3:
                result = "سوم";
                break;
            case 4:
                result = "چهارم";
                break;
            case 5:
                result = "پنجم";
                break;
            case 6:
                result = "ششم";
                break;
            case 7:
                result = "هفتم";
                break;
            case 8:
                result = "هشتم";
                break;
            case 9:
                result = "نهم";
                break;
            case 10:
                result = "دهم";
                break;
        }
        return result;
    }

    /**
     * onRefresh runs after a stage change or a save succeeds, and onWktListClick receives the
     * geometry strings of a tapped row.
     */
    public interface Callbacks {
        void onRefresh();

        void onWktListClick(List<String> wktList);
    }
}
