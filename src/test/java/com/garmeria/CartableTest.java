/*
 * Robolectric tests that log into the esup main activity and drive its cartable list: paging,
 * pull-to-refresh, field filters and search, then the task screen with its assign, send-back and
 * send-onward dialogs, and finally the messages screen, the block-list lookup and the Room task
 * cache. The static helpers find rows, views and dialogs, and wait with AppHarness.settle until a
 * condition holds, so each test performs an action and then waits on what the screen shows. Tests
 * change the stub server's data through TaskService and count requests in StubServer.calls.
 * restart() rolls all of this back after each test, so no test sees another's changes.
 */
package com.garmeria;

import android.app.Activity;
import android.app.Dialog;
import android.arch.persistence.db.SimpleSQLiteQuery;
import android.arch.persistence.room.Room;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esup.dao.EsupDatabase;
import com.garmeria.esup.dao.SrvGetNewTaskResultDAO;
import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esup.fragments.TaskFragment;
import com.garmeria.esup.tasks.GetBlackListTask;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.activities.MessagesActivity;
import com.garmeria.esupcommon.contracts.BlackList;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.contracts.WorkflowInstance;
import com.garmeria.esupcommon.fragments.MessagesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.server.StubServer;
import stubs.server.TaskService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10-J16, J22, J23: the esup cartable, search, task screen, assign, send back, send onward, messages, block list, task cache. */
@RunWith(RobolectricTestRunner.class)
public class CartableTest {

    /**
     * User id checked as the holder of a task after an assign, a send back or a send onward.
     */
    static final String SARA = "3f1c2a9e-6b4d-4e8a-9c1f-2d7e5a8b6c02";
    /**
     * Process id whose current open task TaskService.openTaskOf returns after a send.
     */
    static final String PROC_1001 = "d1000000-0000-4000-8000-000000000001";

    /**
     * Runs after every test, in this order: restart the app process, restore the stub task data
     * (including data a test reloaded from a temp directory), then empty the request log under the
     * same lock that calls() holds while counting.
     */
    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        TaskService.reset();
        synchronized (StubServer.calls) {
            StubServer.calls.clear();
        }
    }

    /** Starts esup from its launcher, logs in and waits for the first page of the cartable. */
    static Activity cartable(String user) throws Exception {
        // The second argument is passed through as it stands.
        Activity activity = AppHarness.startToLogin(com.garmeria.esup.activity.MainActivity.class, 0);
        // Each stub account's password is its user name followed by "123", as the login tests also
        // use.
        AppHarness.login(activity, user, user + "123");
        // Waits up to 10 s for the first page to have at least one row; the result of the wait is
        // not checked here.
        AppHarness.settle(10000, () -> rows(activity) > 0);
        return activity;
    }

    static int rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.tasks_recycler);
        // Returns 0 while the list is not in the current layout, so wait conditions can poll it
        // without a null pointer.
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Casts to TextView and throws if the id is not on screen; settleOn checks for null before
     * calling it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void settleOn(Activity activity, int id, String value) {
        // The null check comes first so the condition stays false, rather than throwing, until the
        // view is inflated.
        AppHarness.settle(10000, () -> activity.findViewById(id) != null && value.equals(text(activity, id)));
    }

    /** Taps a view of the cartable row with this work number. */
    static void tap(Activity activity, String workItem, int viewId) {
        RecyclerView list = activity.findViewById(R.id.tasks_recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolls each position into view so findViewHolderForAdapterPosition returns a bound
            // holder; an off-screen position has none and the next line would throw.
            list.scrollToPosition(i);
            // Lets the layout pass run after the scroll, before the holder is looked up.
            AppHarness.settle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by the text of their NidWorkItem view, for example "1007".
            if (((TextView) row.findViewById(R.id.NidWorkItem)).getText().toString().equals(workItem)) {
                row.findViewById(viewId).performClick();
                AppHarness.settle(100);
                return;
            }
        }
        // Fails the test when no row carries that work number.
        throw new AssertionError("no row " + workItem);
    }

    static void openTask(Activity activity, String workItem) {
        tap(activity, workItem, R.id.task);
        // A shown back button is the sign that the task screen has loaded.
        AppHarness.settle(10000, () -> activity.findViewById(R.id.back) != null && activity.findViewById(R.id.back).isShown());
    }

    /**
     * Invokes a toolbar item by id without opening its overflow, then waits 300 ms for the result.
     */
    static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        AppHarness.settle(300);
    }

    /** The text of every dialog still showing (the app's messages are dialogs). */
    static String dialogs() {
        // Only dialogs still showing are read; ones already dismissed stay in ShadowDialog's list.
        List<String> lines = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    /**
     * Walks the view tree depth first and adds the text of every TextView in it.
     */
    static void collect(View view, List<String> lines) {
        if (view instanceof TextView) lines.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
    }

    /**
     * Waits for the newest dialog that contains this view id.
     */
    static Dialog dialogWith(int id) {
        AppHarness.settle(10000, () -> AppHarness.latestDialog() != null && AppHarness.latestDialog().findViewById(id) != null);
        // Gives pending work another 300 ms before the caller reads or fills the dialog.
        AppHarness.settle(300);
        return AppHarness.latestDialog();
    }

    @Test
    public void cartablePagesRefreshesAndFiltersByATappedField() throws Exception {
        // The first page holds 5 rows out of a total of 6.
        Activity activity = cartable("ali");
        assertEquals(5, rows(activity));
        assertEquals("6", text(activity, R.id.tasks_total_count));

        ((RecyclerView) activity.findViewById(R.id.tasks_recycler)).scrollBy(0, 20000);
        settleOn(activity, R.id.tasks_count, "6");
        assertEquals(6, rows(activity));

        // the group's task is given to sara meanwhile; pulling to refresh shows the cartable as it is now
        TaskService.task("f1000000-0000-4000-8000-000000000092").addProperty("AssingTo", SARA);
        pull(activity);
        settleOn(activity, R.id.tasks_total_count, "5");
        assertFalse(AppHarness.screenText(activity).contains("1009"));

        // Tapping the workflow title of row 1007 filters to tasks that share that field: the total
        // drops to 2 and the filter view appears. A second tap clears the filter and brings the
        // total back to 5.
        tap(activity, "1007", R.id.WorkflowTitel);
        settleOn(activity, R.id.tasks_total_count, "2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter).getVisibility());
        tap(activity, "1007", R.id.WorkflowTitel);
        settleOn(activity, R.id.tasks_total_count, "5");
        assertEquals(View.GONE, activity.findViewById(R.id.filter).getVisibility());
    }

    static void pull(Activity activity) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // the same callback a swipe fires. This breaks if the support library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout))).onRefresh();
    }

    @Test
    public void debugWhereClauseFromMetaDataFiltersTheCartable() throws Exception {
        // Puts a debug where clause into the app's meta-data before launch; matching BizCode
        // values that begin "12-" leaves a total of 2 and shows the filter view.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("setting.debug.tasks.where_clause", " and BizCode LIKE '12-%'");
        Activity activity = cartable("ali");
        assertEquals("2", text(activity, R.id.tasks_total_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter).getVisibility());

        // a pull, a tap on a row it cleared, and the filter cleared while the pulled page loads: the whole cartable
        View row = ((RecyclerView) activity.findViewById(R.id.tasks_recycler)).getChildAt(0).findViewById(R.id.task);
        // The pull, the click and the clearing of the filter run with no wait between them. The
        // result must still be the whole cartable: a total of 6 with the first page of 5 rows.
        pull(activity);
        row.performClick();
        activity.findViewById(R.id.filter).performClick();
        settleOn(activity, R.id.tasks_total_count, "6");
        assertEquals("6", text(activity, R.id.tasks_total_count));
        assertEquals(5, rows(activity));
    }

    @Test
    public void searchShowsOnlyTheMatchingTasks() throws Exception {
        Activity activity = cartable("ali");
        // Search fills the BizCode and initiator-name fields; pressing search returns to the
        // cartable with only row 1002.
        menu(activity, R.id.menu_search);
        ((EditText) activity.findViewById(R.id.BizCode)).setText("12-3");
        ((EditText) activity.findViewById(R.id.edt_proc_initiator_name)).setText("مریم");
        activity.findViewById(R.id.search).performClick();
        settleOn(activity, R.id.tasks_total_count, "1");
        assertTrue(AppHarness.shown(activity) instanceof CartableFragment);
        assertEquals(1, rows(activity));
        assertTrue(AppHarness.screenText(activity).contains("1002"));
    }

    @Test
    public void taskScreenShowsTheTaskAndItsTabs() throws Exception {
        Activity activity = cartable("ali");
        openTask(activity, "1001");
        assertTrue(AppHarness.shown(activity) instanceof TaskFragment);
        // The task screen opens on the pager's second tab, index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        String screen = AppHarness.screenText(activity);
        assertTrue(screen.contains("پلمب واحد _ بازدید و پلمب"));
        assertTrue(screen.contains("شرح: بازدید از واحد تجاری همکف"));
        assertTrue(screen.contains("مرحله جاری: بازدید"));
        assertTrue(screen.contains("1402/06/30 11:00: ثبت تخلف - سارا احمدی"));
        assertTrue(activity.findViewById(R.id.assign).isShown() && activity.findViewById(R.id.send).isShown());
    }

    @Test
    public void assignGivesTheTaskToTheChosenUser() throws Exception {
        Activity activity = cartable("ali");
        openTask(activity, "1007");
        activity.findViewById(R.id.assign).performClick();
        // The assign dialog offers two receivers; index 0 is taken.
        Dialog dialog = dialogWith(R.id.receivers);
        Spinner receivers = dialog.findViewById(R.id.receivers);
        assertEquals(2, receivers.getAdapter().getCount());
        receivers.setSelection(0);
        ((EditText) dialog.findViewById(R.id.comment)).setText("لطفا بررسی شود");
        dialog.findViewById(R.id.submit).performClick();

        // The assigned task leaves this user's cartable, so the total falls from 6 to 5; waiting
        // for that comes before the success message and the stub task's new holder are checked.
        settleOn(activity, R.id.tasks_total_count, "5");
        assertTrue(dialogs().contains("ارجاع موفق به گیرنده"));
        assertEquals(SARA, TaskService.task("f1000000-0000-4000-8000-000000000072").get("AssingTo").getAsString());
        assertFalse(AppHarness.screenText(activity).contains("1007"));
    }

    @Test
    public void sendBackReturnsTheTaskToAnEarlierStep() throws Exception {
        Activity activity = cartable("ali");
        openTask(activity, "1001");
        activity.findViewById(R.id.back).performClick();
        // The send-back dialog offers exactly one earlier step, and the screen shows its history
        // entry.
        Dialog dialog = dialogWith(R.id.states);
        Spinner states = dialog.findViewById(R.id.states);
        assertEquals(1, states.getAdapter().getCount());
        assertTrue(AppHarness.screenText(activity).contains("1402/06/30 11:00 ثبت تخلف"));
        ((EditText) dialog.findViewById(R.id.comment)).setText("مدارک ناقص");
        dialog.findViewById(R.id.submit).performClick();

        settleOn(activity, R.id.tasks_total_count, "5");
        assertTrue(dialogs().contains("بازگشت موفق به مرحله"));
        // After the send back, the process's open task is in the earlier state, held by the SARA
        // user and carrying the comment typed here.
        assertEquals("ثبت", TaskService.openTaskOf(PROC_1001).get("State").getAsString());
        assertEquals(SARA, TaskService.openTaskOf(PROC_1001).get("AssingTo").getAsString());
        assertEquals("مدارک ناقص", TaskService.openTaskOf(PROC_1001).get("LastStatusComments").getAsString());
    }

    /** Send, answer the server's question, tick receiver row {@code receiver} and send. */
    static void sendOnward(Activity activity, int receiver) {
        activity.findViewById(R.id.send).performClick();
        Dialog question = dialogWith(R.id.spinner_ask);
        assertTrue(AppHarness.screenText(activity).contains("نتیجه بازدید چیست؟"));
        ((Spinner) question.findViewById(R.id.spinner_ask)).setSelection(1);
        Dialog send = dialogWith(R.id.rv_users);
        assertEquals("بررسی کارشناس", ((TextView) send.findViewById(R.id.txv_next)).getText().toString());
        RecyclerView users = send.findViewById(R.id.rv_users);
        assertEquals(3, users.getAdapter().getItemCount());
        ((CheckBox) users.findViewHolderForAdapterPosition(receiver).itemView.findViewById(R.id.chbox)).setChecked(true);
        // A non-empty user name shows the tick has been taken before send is pressed.
        AppHarness.settle(5000, () -> ((TextView) send.findViewById(R.id.txv_user_name)).length() > 0);
        send.findViewById(R.id.btn_send).performClick();
        AppHarness.settle(3000);
    }

    @Test
    public void sendOnwardChecksSealsAsksAndCreatesTheNextTaskButShowsABusinessError() throws Exception {
        Activity activity = cartable("ali");
        openTask(activity, "1001");

        // reza may not use the cartable: the server refuses, the task stays
        sendOnward(activity, 2);
        assertTrue(dialogs().contains("گیرنده مجاز به دریافت کار نیست"));
        assertTrue(AppHarness.shown(activity) instanceof TaskFragment);
        assertNotNull(TaskService.task("f1000000-0000-4000-8000-000000000012"));

        // Receiver row 1 succeeds: the process moves to the next state, held by the SARA user, and
        // a ChangeTaskExtendedProp request was made.
        sendOnward(activity, 1);
        settleOn(activity, R.id.tasks_total_count, "5");
        assertEquals("بررسی", TaskService.openTaskOf(PROC_1001).get("State").getAsString());
        assertEquals(SARA, TaskService.openTaskOf(PROC_1001).get("AssingTo").getAsString());
        assertTrue(StubServer.calls.stream().anyMatch(c -> c.path.endsWith("ChangeTaskExtendedProp")));
    }

    /**
     * Counts logged requests whose path ends with the given name, under the log's lock.
     */
    static long calls(String path) {
        synchronized (StubServer.calls) {
            return StubServer.calls.stream().filter(c -> c.path.endsWith(path)).count();
        }
    }

    @Test
    public void sendOnwardRunsEachCheckOnceAndAsksAgainAfterAClose() throws Exception {
        Activity activity = cartable("ali");
        openTask(activity, "1001");
        // Closing the first question dialog after one send must leave each check request and
        // SendKartabl counted exactly once.
        activity.findViewById(R.id.send).performClick();
        dialogWith(R.id.spinner_ask).findViewById(R.id.btn_close).performClick();
        assertEquals(1, calls("GetSealedOperationList_JustSealed"));
        assertEquals(1, calls("CheckIsConfirmLastSealedOrder"));
        assertEquals(1, calls("SendKartabl"));

        // the second question dialog waits for a choice
        activity.findViewById(R.id.send).performClick();
        // On the second send, two GetInteractiveTask requests have been made in all, one for each
        // time the question was asked, and the question is showing again.
        Dialog question = dialogWith(R.id.spinner_ask);
        AppHarness.settle(2000);
        assertEquals(2, calls("GetInteractiveTask"));
        assertTrue(dialogs().contains("نتیجه بازدید چیست؟"));

        // a ticked receiver row shown again for another receiver, as on a scroll, is not ticked
        ((Spinner) question.findViewById(R.id.spinner_ask)).setSelection(1);
        RecyclerView users = dialogWith(R.id.rv_users).findViewById(R.id.rv_users);
        RecyclerView.ViewHolder row = users.findViewHolderForAdapterPosition(0);
        ((CheckBox) row.itemView.findViewById(R.id.chbox)).setChecked(true);
        // Rebinding the ticked holder to position 1, as recycling on a scroll would, must clear
        // the tick so it does not pass to another receiver.
        users.getAdapter().bindViewHolder(row, 1);
        assertFalse(((CheckBox) row.itemView.findViewById(R.id.chbox)).isChecked());
    }

    @Test
    public void sendOnwardWithOnlyTheSealedCheckAsksTheQuestion() throws Exception {
        // Writes a copy of tasks.json in which the list of three check names is cut to
        // PoliceCheckSealed alone.
        File data = Files.createTempDirectory("stub-data").toFile();
        Files.write(new File(data, "tasks.json").toPath(), StubServer.readData("tasks.json")
                .replace("\"PoliceCheckSealed\", \"PoliceChackLastSealedOperation\", \"PoliceSendValidation\"", "\"PoliceCheckSealed\"")
                .getBytes(StandardCharsets.UTF_8));
        // TaskService.reset loads from the stubs.data directory while the property is set;
        // clearing it straight after leaves later resets on the default data.
        System.setProperty("stubs.data", data.getPath());
        TaskService.reset();
        System.clearProperty("stubs.data");

        Activity activity = cartable("ali");
        openTask(activity, "1001");
        activity.findViewById(R.id.send).performClick();
        dialogWith(R.id.spinner_ask);
        assertTrue(dialogs().contains("نتیجه بازدید چیست؟"));
        // With only the sealed check configured, the question is asked and SendKartabl is never
        // requested.
        assertEquals(0, calls("SendKartabl"));
    }

    @Test
    public void sendOnwardSendsNothingWhileTheCaseIsNotSealed() throws Exception {
        Activity activity = cartable("sara");
        openTask(activity, "1003");
        activity.findViewById(R.id.send).performClick();
        // Waits for the unsealed-case error, then 2 s more so that any later request would have
        // had time to be logged before the counts are read.
        AppHarness.settle(10000, () -> dialogs().contains("خطا! ابتدا باید پلمب انجام شود."));
        AppHarness.settle(2000);
        assertTrue(dialogs().contains("خطا! ابتدا باید پلمب انجام شود."));
        assertEquals(0, calls("CheckIsConfirmLastSealedOrder") + calls("SendKartabl") + calls("GetInteractiveTask"));
    }

    @Test
    public void sendOnwardStopsWhileTheLastSealIsNotConfirmed() throws Exception {
        Activity activity = cartable("ali");
        // Task 1002's last seal is not confirmed: send stops with an error, never asks the
        // question and leaves the task in place.
        openTask(activity, "1002");
        activity.findViewById(R.id.send).performClick();
        AppHarness.settle(10000, () -> dialogs().contains("خطا! آخرین دستور پلمب تایید نشده است"));
        AppHarness.settle(1000);
        assertTrue(dialogs().contains("خطا! آخرین دستور پلمب تایید نشده است"));
        assertFalse(StubServer.calls.stream().anyMatch(c -> c.path.endsWith("GetInteractiveTask")));
        assertNotNull(TaskService.task("f1000000-0000-4000-8000-000000000022"));
    }

    @Test
    public void messagesShowTheUsersMessagesAndSendOne() throws Exception {
        Activity activity = cartable("ali");
        menu(activity, R.id.menu_messages);
        // The menu only records the start intent; the test builds MessagesActivity from it itself.
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = messages.findViewById(com.garmeria.esupcommon.R.id.recycler);
        AppHarness.settle(10000, () -> list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount()); // the public one and the one to ali, not the one to sara
        assertTrue(AppHarness.screenText(messages).contains("سامانه جمعه از ساعت 8 تا 10 در دسترس نیست"));
        // Scrolls so the second message's row is bound before its text is read.
        list.scrollToPosition(1);
        AppHarness.settle(300);
        assertTrue(AppHarness.screenText(messages).contains("لطفا بازدید پرونده 1001 را امروز انجام دهید"));

        ((CheckBox) messages.findViewById(com.garmeria.esupcommon.R.id.send_all)).setChecked(true);
        ((EditText) messages.findViewById(com.garmeria.esupcommon.R.id.message_text)).setText("جلسه ساعت 10");
        messages.findViewById(com.garmeria.esupcommon.R.id.send).performClick();
        // Sending to everyone adds a third message, and it shows at position 0.
        AppHarness.settle(10000, () -> list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(0);
        AppHarness.settle(300);
        assertTrue(AppHarness.screenText(messages).contains("جلسه ساعت 10"));

        // a rotation keeps one message screen
        MessagesActivity rotated = Robolectric.buildActivity(MessagesActivity.class, messages.getIntent()).setup().recreate().get();
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MessagesFragment).count());
    }

    @Test
    public void blockListTaskFindsTheListedCode() throws Exception {
        Activity activity = cartable("sara");
        CartableFragment cartable = (CartableFragment) AppHarness.shown(activity);
        List<List<BlackList>> found = new ArrayList<>();
        // Three codes: a listed seven-part code, an unlisted seven-part code and a three-part
        // code.
        for (String code : new String[]{"5-1-20-8-1-0-0", "5-2-11-3-0-0-0", "5-1-20"}) {
            WorkflowInstance workflow = GsonUtil.createGson().fromJson(
                    "{\"BizCode\":\"" + code + "\",\"NidWorkflowDeff\":\"c1000000-0000-4000-8000-000000000001\"}", WorkflowInstance.class);
            // The anonymous subclass collects each result in order.
            new GetBlackListTask(cartable.getCookie(), activity, workflow) {
                @Override
                protected void OnResult(List<BlackList> list) {
                    found.add(list);
                }
            }.execute();
            // The target count is fixed before waiting, so each pass waits for its own lookup, and
            // the lambda captures a final value.
            int expected = found.size() + 1;
            AppHarness.settle(5000, () -> found.size() == expected);
        }
        // The listed code yields one entry and the unlisted one an empty list.
        assertEquals(1, found.get(0).size());
        assertEquals(0, found.get(1).size());
        assertNull(found.get(2)); // a code of fewer than seven parts is not looked up
    }

    @Test
    public void taskCacheDaoStoresAndQueriesRows() {
        // An in-memory database built fresh for this test; main-thread queries are allowed because
        // the test runs on that thread.
        EsupDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), EsupDatabase.class).allowMainThreadQueries().build();
        SrvGetNewTaskResultDAO dao = db.srvGetNewTaskResultDAO();
        // Two rows with random NidTask values and different BizCode prefixes.
        SrvGetNewTaskResult[] rows = GsonUtil.createGson().fromJson(
                "[{\"NidTask\":\"" + UUID.randomUUID() + "\",\"BizCode\":\"12-3-45-6-0-0-0\",\"NidWorkItem\":1001},"
                        + "{\"NidTask\":\"" + UUID.randomUUID() + "\",\"BizCode\":\"7-4-30-1-0-0-0\",\"NidWorkItem\":1005}]", SrvGetNewTaskResult[].class);
        dao.insert(rows);
        // The title changes only on the object in memory.
        rows[1].setTaskTitel("کنترل مدارک");
        dao.insert(rows);                      // ignored: the rows are there
        // The stored copy keeps its null title, showing that the array insert did not overwrite
        // it.
        assertNull(dao.getAll()[1].getTaskTitel());
        assertTrue(dao.insert(rows[1]) > 0);   // replaced
        assertEquals(2, dao.getAll().length);
        // A raw query with a bound argument; "7-%" matches only the second row's BizCode.
        SrvGetNewTaskResult[] found = dao.get(new SimpleSQLiteQuery("select * from SrvGetNewTaskResult where BizCode like ?", new Object[]{"7-%"}));
        assertEquals(1, found.length);
        assertEquals("کنترل مدارک", found[0].getTaskTitel());
        // The matching row carries the replaced title and the second row's NidTask.
        assertEquals(rows[1].getNidTask(), found[0].getNidTask());
        db.close();
    }
}
