/*
 * Shows one workflow task and lets the user assign it, send it back to an earlier step, or send it
 * on. onCreate reads the cookie, user and task from the arguments. onCreateView builds the tab
 * pager and header fields and wires the three buttons, which start hidden. onResume loads the task
 * info that decides which buttons appear. Assign and back run through a dialog and an async
 * request; the send button first runs the built-in checks named in the task info, then fetches an
 * interactive message. showTaskDialog renders that message as a chain of question dialogs or as a
 * send dialog. Each successful action pops this screen and asks the host Callback to refresh its
 * cartable.
 */
package com.garmeria.esup.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.adapters.SendToUserAdapter;
import com.garmeria.esup.adapters.TaskPagerAdapter;
import com.garmeria.esup.tasks.AssignTask;
import com.garmeria.esup.tasks.BackTasksLoaderTask;
import com.garmeria.esup.tasks.ChangeTaskExtendedPropAsync;
import com.garmeria.esup.tasks.CheckIsConfirmLastSealedOrderAsync;
import com.garmeria.esup.tasks.CreateTask;
import com.garmeria.esup.tasks.GetInteractiveTask;
import com.garmeria.esup.tasks.GetSealedOperationList_JustSealedAsync;
import com.garmeria.esup.tasks.GetUserTask;
import com.garmeria.esup.tasks.SendBackTask;
import com.garmeria.esup.tasks.SendKartablAsync;
import com.garmeria.esup.tasks.TaskInfoLoaderTask;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsSendToBack1;
import com.garmeria.esupcommon.contracts.ClsTaskAssignment;
import com.garmeria.esupcommon.contracts.ClsTaskInfo;
import com.garmeria.esupcommon.contracts.InteractiveMessage;
import com.garmeria.esupcommon.contracts.QuestionMessage;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.contracts.StateRunBuiltInFunc;
import com.garmeria.esupcommon.contracts.Task;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.WorkflowStateAssignmentDeff;
import com.garmeria.esupcommon.contracts.WorkflowStateDeff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskFragment extends BaseTaskFragment {

    /**
     * Id picked in the send dialog's user list, for a user or a group alike. It is only ever
     * assigned in that list's callback, so a value from an earlier send dialog stays set in later
     * ones. It is null until the first pick.
     */
    private String assingTo;
    /**
     * Created once in onCreateView; onResume hands it the loaded task info through updateData.
     */
    private TaskPagerAdapter pagerAdapter;
    /**
     * Cached so a second onCreateView returns the same view with its bindings and listeners
     * intact. The onResume load callback changes button visibility on this view.
     */
    private View rootView;
    /**
     * Pending built-in checks for the current send click, copied fresh on each click. Each check
     * that passes with its tracking flag set removes its own entry, and whichever removal leaves
     * the list empty starts the interactive step.
     */
    private ArrayList<StateRunBuiltInFunc> runBuiltInFuncs;

    /**
     * Host that wants refresh notices; it stays null when the host does not implement Callback, so
     * every use is null-checked.
     */
    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is kept only when it implements Callback. Any exception thrown by the check
            // or the cast is logged and does not stop the attach.
            if (getContext() instanceof Callback)
                callback = (Callback) context;
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional, and each key is read only when present, so a missing key leaves
        // the inherited field unchanged. The task is parsed as SrvGetNewTaskResult, and
        // onCreateView reads it without a null check.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("arg.cookie"))
                cookie = HttpUtil.deserializeCookie(args.getString("arg.cookie"));
            if (args.containsKey("arg.user"))
                user = GsonUtil.createGson().fromJson(args.getString("arg.user"), User.class);
            if (args.containsKey("ARG_TASK"))
                task = GsonUtil.createGson().fromJson(args.getString("ARG_TASK"), SrvGetNewTaskResult.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated and no view is returned.
        if (container == null)
            return null;

        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_task, container, false);

        // set tab adapter
        pagerAdapter = new TaskPagerAdapter(getFragmentManager(), cookie, user, task);
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the second tab, index 1, rather than the first.
        viewPager.setCurrentItem(1);

        // bind data
        String workflowTitelTaskTitel = task.getWorkflowTitel() + " _ " + task.getTaskTitel();
        ((TextView) rootView.findViewById(R.id.NidWorkItem)).setText(String.valueOf(task.getNidWorkItem()));
        ((TextView) rootView.findViewById(R.id.TaskStartDate)).setText(task.getTaskStartDate());
        ((TextView) rootView.findViewById(R.id.BizCode)).setText(task.getBizCode());
        ((TextView) rootView.findViewById(R.id.WorkflowTitel_TaskTitel)).setText(workflowTitelTaskTitel);
        ((TextView) rootView.findViewById(R.id.TaskArea)).setText(task.getTaskArea());
        ((TextView) rootView.findViewById(R.id.ProcInitiatorName)).setText(task.getProcInitiatorName());
        // All three action buttons start hidden. onResume shows each one only when the loaded task
        // info supports that action.
        rootView.findViewById(R.id.assign).setVisibility(View.GONE);
        // Assign reads taskInfo, which only the onResume load sets. The button becomes visible
        // only after a non-null result, so taskInfo is filled by the time it can be clicked.
        rootView.findViewById(R.id.assign).setOnClickListener(v -> {
            if (getContext() == null) {
                return;
            }
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_assign);
            final Spinner spinner = dialog.findViewById(R.id.receivers);
            if (spinner != null) {
                // A plain ArrayAdapter would label each row with the item's toString. Both the
                // closed view and the dropdown rows are routed through renderView so they show the
                // user name instead.
                spinner.setAdapter(new ArrayAdapter<WorkflowStateAssignmentDeff>(getContext(), android.R.layout.simple_list_item_1, taskInfo.getTaskAssignment()) {
                    // Reuses the default single TextView row and replaces its text with the
                    // assignee's user name. A null item keeps the default text.
                    View renderView(int position, View convertView, ViewGroup parent) {
                        View root = super.getView(position, convertView, parent);
                        WorkflowStateAssignmentDeff item = getItem(position);
                        if (item != null)
                            ((TextView) root).setText(item.getUserName());
                        return root;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return renderView(position, convertView, parent);
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return renderView(position, convertView, parent);
                    }
                });
            }
            // Builds the assignment from the typed comment and the selected person. Note that the
            // person's NidUser is stored in the operation's NidUserRole field.
            dialog.findViewById(R.id.submit).setOnClickListener(v1 -> {
                if (spinner != null) {
                    EditText editText = dialog.findViewById(R.id.comment);
                    WorkflowStateAssignmentDeff person = (WorkflowStateAssignmentDeff) spinner.getSelectedItem();
                    ClsTaskAssignment operation = new ClsTaskAssignment();
                    operation.setComments(editText.getText().toString());
                    operation.setNidTask(task.getNidTask());
                    operation.setNidUserRole(person.getNidUser());
                    operation.setUserName(person.getUserName());
                    operation.setUserRoleGroupType(person.getUserRoleType());

                    new AssignTask(getContext(), cookie, operation) {

                        @Override
                        protected void OnResult(ClsTaskAssignment result) {
                            super.OnResult(result);
                            // Success means a non-null result whose task id differs from
                            // Constants.EMPTY_UUID. On success the dialog closes, this screen is
                            // popped off the back stack and the host refreshes; anything else only
                            // shows the failure toast and leaves the dialog open.
                            if (result != null && !Constants.EMPTY_UUID.equals(result.getNidTask())) {
                                ToastExCallBack.show(TaskFragment.this.getContext(), "ارجاع موفق به گیرنده", null);
                                dialog.dismiss();
                                if (TaskFragment.this.getActivity() != null)
                                    TaskFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                                if (null != callback)
                                    callback.onRefreshCartable();
                            } else {
                                ToastExCallBack.show(TaskFragment.this.getActivity(), "خطا در ارجاع به گیرنده", null);
                            }
                        }
                    }.execute();
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            dialog.show();
        });
        rootView.findViewById(R.id.back).setVisibility(View.GONE);
        // Back first loads the earlier tasks this task can return to, and builds the selection
        // dialog only from that result.
        rootView.findViewById(R.id.back).setOnClickListener(v -> {
            new BackTasksLoaderTask(getActivity(), cookie, taskInfo.getDtoTask()) {
                @Override
                protected void OnResult(List<Task> result) {
                    // The fragment may have been detached while the load ran; in that case nothing
                    // is shown.
                    if (TaskFragment.this.getContext() == null)
                        return;
                    // A null result means the load failed and an empty list means there is no step
                    // to return to. Each case gets its own toast, and only a non-empty list opens
                    // the dialog.
                    if (result == null) {
                        ToastExCallBack.show(TaskFragment.this.getContext(), "خطا در دریافت مراحل", null);
                    } else if (result.size() == 0) {
                        ToastExCallBack.show(TaskFragment.this.getContext(), "مرحله ای یافت نشد", null);
                    } else {
                        Dialog dialog = new Dialog(TaskFragment.this.getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_send_back);
                        final Spinner spinner = dialog.findViewById(R.id.states);
                        if (spinner != null) {
                            // The closed spinner shows close date, time and title, for example
                            // "date time title". Dropdown rows also show the assignee's name in
                            // line2. Both methods inflate a fresh row on each call.
                            spinner.setAdapter(new ArrayAdapter<Task>(TaskFragment.this.getContext(), R.layout.item_spinner_back, result) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = LayoutInflater.from(TaskFragment.this.getActivity()).inflate(R.layout.item_spinner_back, parent, false);
                                    Task currentItem = getItem(position);
                                    if (currentItem != null) {
                                        String text = currentItem.getTaskCloseDate() + " " + currentItem.getTaskCloseTime() + " " + currentItem.getTaskTitel();
                                        ((AppCompatTextView) view.findViewById(R.id.line1)).setText(text);
                                    }
                                    return view;
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = LayoutInflater.from(TaskFragment.this.getActivity()).inflate(R.layout.item_spinner_back, parent, false);
                                    Task currentItem = getItem(position);
                                    if (currentItem != null) {
                                        String text = currentItem.getTaskCloseDate() + " " + currentItem.getTaskCloseTime() + " " + currentItem.getTaskTitel();
                                        ((AppCompatTextView) view.findViewById(R.id.line1)).setText(text);
                                        // line2 is made visible only in dropdown rows, so the
                                        // closed spinner shows a single line.
                                        view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                                        ((AppCompatTextView) view.findViewById(R.id.line2)).setText(currentItem.getAssingToUserName());
                                    }
                                    return view;
                                }
                            });

                        }
                        View buttonSend = dialog.findViewById(R.id.submit);
                        if (buttonSend != null) {
                            buttonSend.setOnClickListener(v1 -> {
                                EditText editText = dialog.findViewById(R.id.comment);
                                // The send-back request carries the comment, this task's id, the
                                // current user's GUID and full name, and the chosen earlier task.
                                // The comment and target stay unset when their views are missing
                                // from the layout.
                                ClsSendToBack1 operation = new ClsSendToBack1();
                                if (editText != null)
                                    operation.setComments(editText.getText().toString());
                                operation.setNidTask(TaskFragment.this.task.getNidTask());
                                operation.setNidUser(TaskFragment.this.user.getGUID());
                                if (spinner != null)
                                    operation.setStateToBack((Task) spinner.getSelectedItem());
                                operation.setUserName(TaskFragment.this.user.getFullName());

                                new SendBackTask(TaskFragment.this.getActivity(), TaskFragment.this.cookie, operation) {

                                    @Override
                                    protected void OnResult(ClsSendToBack1 sendBackResult) {
                                        // Uses the same success rule and follow-up as assign: a
                                        // result task id other than Constants.EMPTY_UUID closes
                                        // the dialog, pops the screen and refreshes the host.
                                        if (sendBackResult != null && !Constants.EMPTY_UUID.equals(sendBackResult.getNidTask())) {
                                            ToastExCallBack.show(TaskFragment.this.getActivity(), "بازگشت موفق به مرحله", null);
                                            dialog.dismiss();
                                            if (TaskFragment.this.getActivity() != null)
                                                TaskFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                                            if (null != callback)
                                                callback.onRefreshCartable();
                                        } else {
                                            ToastExCallBack.show(TaskFragment.this.getActivity(), "خطا در بازگشت به مرحله", null);
                                        }
                                    }
                                }.execute();
                            });
                        }
                        View buttonCancel = dialog.findViewById(R.id.cancel);
                        if (buttonCancel != null) {
                            buttonCancel.setOnClickListener(v1 -> {
                                dialog.dismiss();
                            });
                        }
                        dialog.show();


                    }
                }
            }.execute();
        });
        rootView.findViewById(R.id.send).setVisibility(View.GONE);
        // When the task info lists built-in functions, the checks run first and the interactive
        // step waits for them. With a null or empty list, the interactive step starts at once.
        rootView.findViewById(R.id.send).setOnClickListener(v2 -> {
            if (taskInfo.getRunBuiltInFunc()!=null && taskInfo.getRunBuiltInFunc().size() > 0) {
                // A copy, so removing passed checks never changes taskInfo's own list, which the
                // check methods still iterate.
                runBuiltInFuncs=new ArrayList<StateRunBuiltInFunc>(taskInfo.getRunBuiltInFunc());
                // The three loops start their requests in this order: sealed list, last sealed
                // order, then validation. The requests are asynchronous, so they can finish in any
                // order. With the sealed-list check, the other two start only once it passes.
                boolean sealed = false;
                for (StateRunBuiltInFunc item : taskInfo.getRunBuiltInFunc()) {
                    if (item.getFuncName().equals("PoliceCheckSealed"))
                    {
                        sealed = true;
                        CheckSealedList(runBuiltInFuncs);
                    }
                }
                for (StateRunBuiltInFunc item : taskInfo.getRunBuiltInFunc()) {
                    // Example: for the list [PoliceChackLastSealedOperation,
                    // PoliceSendValidation], sealed stays false and both checks start now, each
                    // tracked. Each removes its own entry on success, and the second success
                    // empties the list and starts the interactive step.
                    if (!sealed && item.getFuncName().equals("PoliceChackLastSealedOperation"))
                    {
                        CheckLastSealed(taskInfo, true);
                    }
                }
                for (StateRunBuiltInFunc item : taskInfo.getRunBuiltInFunc()) {
                    if (!sealed && item.getFuncName().equals("PoliceSendValidation"))
                    {
                        SendValidation(taskInfo, true);
                    }
                }

            } else {
                GetInteractiveTaskMethod();
            }
        });
        return rootView;
    }
    /**
     * Starts one sealed-list request per PoliceCheckSealed entry, using the process id of the task
     * info. An empty error string means the check passed. Any other error string is shown as is,
     * and the pending list keeps the entry, so this click never reaches the interactive step; a
     * new click rebuilds the list.
     */
    private void CheckSealedList(ArrayList<StateRunBuiltInFunc> runBuiltInFuncs){
        for (StateRunBuiltInFunc item : runBuiltInFuncs) {
            if (item.getFuncName().equals("PoliceCheckSealed")) {
                new GetSealedOperationList_JustSealedAsync(taskInfo.getDtoTask().getNidProc().toString(), cookie, (error) -> {
                    if (error.equals("")) {
                        // Passed: the other checks start as the send button would start them,
                        // each once, and the last one to pass moves on to the interactive step.
                        runBuiltInFuncs.remove(item);
                        for (StateRunBuiltInFunc item2 : taskInfo.getRunBuiltInFunc()) {
                            if (item2.getFuncName().equals("PoliceChackLastSealedOperation"))
                            {
                                CheckLastSealed(taskInfo, true);
                            }
                        }
                        for (StateRunBuiltInFunc item3 : taskInfo.getRunBuiltInFunc()) {
                            if (item3.getFuncName().equals("PoliceSendValidation"))
                            {
                                SendValidation(taskInfo, true);
                            }
                        }
                        // When PoliceCheckSealed was the only pending entry, the list is empty
                        // right after its removal and the interactive step starts here. Otherwise
                        // the checks started above remove the remaining entries as they pass.
                        if (runBuiltInFuncs.size() == 0) {
                            GetInteractiveTaskMethod();
                        }

                    } else {
                        ToastExCallBack.show(getContext(), error, null);
                    }
                }).execute();
            }
        }
    }
    /**
     * flag is true when this is called from the send button or after the sealed-list check passed,
     * where the step is tracked in the pending list. It is false for an untracked follow-up.
     */
    private void CheckLastSealed(ClsTaskInfo info, boolean flag) {
        // The loop runs over the passed info's list, while the request always uses the process id
        // from the taskInfo field.
        if (info.getRunBuiltInFunc().size() > 0) {
            for (StateRunBuiltInFunc item : info.getRunBuiltInFunc()) {
                if (item.getFuncName().equals("PoliceChackLastSealedOperation")) {
                    new CheckIsConfirmLastSealedOrderAsync(taskInfo.getDtoTask().getNidProc().toString(), cookie, (error, clsTaskInfo) -> {
                        // An empty error string means the request succeeded. The response's task
                        // info then decides whether the check passed.
                        if (error.equals("")) {
                            // A response with no task info (a failed request) or no built-in
                            // function list is treated as a failed check.
                            if (clsTaskInfo != null && clsTaskInfo.getRunBuiltInFunc() != null) {
                                // A tracked call removes its own pending entry and starts the
                                // interactive step when that removal empties the list.
                                if(flag){
                                    runBuiltInFuncs.remove(item);
                                    if (runBuiltInFuncs.size() == 0) {
                                        GetInteractiveTaskMethod();
                                    }
                                }
                                else {
                                    // An untracked call drops any PoliceCheckSealed entries from
                                    // the pending list instead. An explicit iterator is used
                                    // because removing through it is the allowed way to delete
                                    // while looping.
                                    for (Iterator<StateRunBuiltInFunc> iterator = runBuiltInFuncs.iterator(); iterator.hasNext(); ) {
                                        StateRunBuiltInFunc item2 = iterator.next();
                                        if (item2.getFuncName().equals("PoliceCheckSealed"))
                                        {
                                            iterator.remove();
                                        }
                                    }

                                }
                                // Both branches then run validation again on the returned task
                                // info, untracked. Those extra requests never change the pending
                                // list, so with flag true the interactive step can start before
                                // they finish.
                                SendValidation(clsTaskInfo, false);
                            } else {
                                ToastExCallBack.show(getContext(), "خطا در آخرین دستور پلمب", null);
                            }
                        } else {
                            ToastExCallBack.show(getContext(), error, null);
                        }
                    }).execute();
                }
            }
        }
    }


    /**
     * For each PoliceSendKartabl_Value or PoliceSendValidation entry in the given info, sends one
     * request built from the taskInfo field. On success it starts ChangeTaskExtendedPropAsync with
     * the returned id, whose result is not handled here. The two branches differ only in the name
     * they match. Nothing is sent when the list is empty.
     */
    private void SendValidation(ClsTaskInfo info, boolean flag) {
        if (info.getRunBuiltInFunc().size() > 0) {
            for (StateRunBuiltInFunc item : info.getRunBuiltInFunc()) {
                if (item.getFuncName().equals("PoliceSendKartabl_Value")) {
                    new SendKartablAsync(taskInfo, cookie, (error, nid) -> {
                        if (error.equals("")) {
                            new ChangeTaskExtendedPropAsync(nid, cookie).execute();
                            // Only tracked calls count toward the pending list. A follow-up
                            // call with flag false never triggers the interactive step.
                            if (flag) {
                                runBuiltInFuncs.remove(item);
                                if (runBuiltInFuncs.size() == 0) {
                                    GetInteractiveTaskMethod();
                                }
                            }
                        } else {
                            // A failed request shows its error string, and its entry stays
                            // pending, so the interactive step does not start from this click.
                            ToastExCallBack.show(getContext(), error, null);

                        }
                    }).execute();
                } else if (item.getFuncName().equals("PoliceSendValidation")) {
                    new SendKartablAsync(taskInfo, cookie, (error, nid) -> {
                        if (error.equals("")) {
                            new ChangeTaskExtendedPropAsync(nid, cookie).execute();
                            if (flag) {
                                runBuiltInFuncs.remove(item);
                                if (runBuiltInFuncs.size() == 0) {
                                    GetInteractiveTaskMethod();
                                }
                            }
                        } else {
                            ToastExCallBack.show(getContext(), error, null);

                        }
                    }).execute();
                }
            }
        }
    }

    /**
     * Requests the interactive message for this task's id and process bookmark, and hands whatever
     * comes back to showTaskDialog.
     */
    private void GetInteractiveTaskMethod() {
        // A null message, or one without its inner message, shows an error toast. showTaskDialog
        // then returns at once because of its own null check.
        new GetInteractiveTask(cookie, getContext(), task.getNidTask().toString(), task.getProcBookmark(), (message) -> {
            if (message == null || message.getMessage() == null) {
                ToastExCallBack.show(getActivity(), "خطا در دریافت مراحل", null);
            }
            showTaskDialog(message);
        }).execute();
    }

    /**
     * Spinner reports its initial selection through onItemSelected. The first call after a
     * question dialog opens only arms this flag, and only the next call, a real user choice, sends
     * an answer.
     */
    private boolean spinnerShouldWork;

    /**
     * Message type 2 is shown as a question dialog, and type 0 as the send dialog that picks a
     * receiver and creates the next task. Any other type gets an error toast. A null context or
     * message returns without showing anything.
     */
    private void showTaskDialog(InteractiveMessage message) {
        if (getContext() == null || message == null || message.getMessage() == null)
            return;
        if (message.getMessage().getMessageType() == 2) {
            // Each question dialog starts disarmed, also after one was closed unanswered or its
            // answer failed.
            spinnerShouldWork = false;
            Dialog dialog = new Dialog(getContext());
            // Not cancelable, so the dialog closes only through btn_close or when an answer's
            // reply arrives.
            dialog.setCancelable(false);
            dialog.setTitle("پرسش");
            dialog.setContentView(R.layout.dialog_ask_question);
            ((TextView) dialog.findViewById(R.id.tv_question)).setText(message.getMessage().getQuestion().getQuestion());
            final Spinner spinner = dialog.findViewById(R.id.spinner_ask);
            // Rows show each answer's backing field. getView reuses convertView when it is given,
            // while every dropdown row is inflated fresh.
            spinner.setAdapter(new ArrayAdapter<QuestionMessage.AnswerList>(getContext(), R.layout.item_spinner_back, message.getMessage().getQuestion().getAnswerList()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_spinner_back, parent, false);
                    QuestionMessage.AnswerList currentItem = getItem(position);
                    if (currentItem != null)
                        ((AppCompatTextView) convertView.findViewById(R.id.line1)).setText(currentItem.getBackingField());
                    return convertView;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_back, parent, false);
                    QuestionMessage.AnswerList currentItem = getItem(position);
                    if (currentItem != null) {
                        ((AppCompatTextView) view.findViewById(R.id.line1)).setText(currentItem.getBackingField());
                    }
                    return view;
                }

            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (spinnerShouldWork) {
                        // Sends the chosen answer with the question's bookmark name. The reply
                        // replaces this dialog: the current one is dismissed, and a valid reply is
                        // rendered by a recursive showTaskDialog call. Questions can therefore
                        // chain until a type 0 send dialog or an error ends them.
                        new GetInteractiveTask(cookie, getContext(), task.getNidTask().toString(), message.getMessage().getQuestion().getBookmarkName(), (QuestionMessage.AnswerList) parent.getSelectedItem(), (newMessage) -> {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            // On a failed reply the question dialog is already closed, so only the
                            // toast remains and the user must press send again.
                            if (newMessage == null || newMessage.getMessage() == null) {
                                ToastExCallBack.show(getActivity(), "خطا در دریافت مراحل", null);
                            } else {
                                spinnerShouldWork = false;
                                showTaskDialog(newMessage);
                            }

                        }).execute();
                    } else {
                        spinnerShouldWork = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            dialog.findViewById(R.id.btn_close).setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        } else if (message.getMessage().getMessageType() == 0) {
            Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.setTitle("پرسش");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_send_request);
            dialog.show();
            // When the assignment model offers no user groups, the send-to label is prefilled with
            // the task creator's name. That prefilled label alone is enough for btn_send to
            // proceed, even with assingTo still null.
            if (message.getMessage().getAssingTaskModel().getSelectUserGroup().size() == 0)
                ((TextView) dialog.findViewById(R.id.txv_send_to)).setText(task.getCreatedByName());
            RecyclerView recyclerView = dialog.findViewById(R.id.rv_users);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
            // Reverse layout places the adapter's first item at the bottom of the list.
            layoutManager.setReverseLayout(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.hasFixedSize();
            // Each selection in the list reports an id and whether it is a group. A user's details
            // are loaded into the dialog, while a group selection clears the send-to label.
            SendToUserAdapter adapter = new SendToUserAdapter(message.getMessage().getAssingTaskModel().getSelectUserGroup(), cookie, (idUser, isUserGroup) -> {
                // Set for a group too; only a user's details are fetched below.
                assingTo = idUser;
                if (!isUserGroup && idUser != null) {
                    new GetUserTask(cookie, getContext(), idUser, (user) -> {
                        if (user != null) {
                            ((TextView) dialog.findViewById(R.id.tv_name)).setText(user.getFirstName());
                            ((TextView) dialog.findViewById(R.id.txv_last_name)).setText(user.getLastName());
                            ((TextView) dialog.findViewById(R.id.txv_user_name)).setText(user.getUserName());
                            // The send-to label shows the last name and user name separated by a
                            // space.
                            String sendTo = user.getLastName() + " " + user.getUserName();
                            ((TextView) dialog.findViewById(R.id.txv_send_to)).setText(sendTo);
                            // Image bytes, when present and non-empty, are decoded and scaled to
                            // the ImageView's current width and height before display.
                            if (user.getUserImage() != null && user.getUserImage().length > 0) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(user.getUserImage(), 0, user.getUserImage().length);
                                ImageView view = dialog.findViewById(R.id.imv_user);
                                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, view.getWidth(), view.getHeight(), false));
                            }
                        } else {
                            ToastExCallBack.show(getContext(), getString(R.string.user_field_warning), null);
                        }
                    }).execute();
                } else {
                    ((TextView) dialog.findViewById(R.id.txv_send_to)).setText("");
                }
            });
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            ((TextView) dialog.findViewById(R.id.txv_next)).setText(message.getMessage().getAssingTaskModel().getTaskTitel());
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            dialog.findViewById(R.id.btn_send).setOnClickListener(v2 -> {
                // Send proceeds when an id has been picked or the send-to label has text. Example:
                // picking a group sets assingTo and clears the label, and that still passes
                // because assingTo is non-null.
                if (assingTo != null || !((TextView) dialog.findViewById(R.id.txv_send_to)).getText().equals("")) {
                    // The create request gets the task, the picked id (null when only the
                    // prefilled creator label allowed sending) and the interactive message.
                    CreateTask createTask = new CreateTask(cookie, getContext(), task, assingTo, message, object -> {
                        // The dialog closes whatever the result. A business error is shown; the
                        // screen pops and the host refreshes its cartable only for a success while
                        // still attached.
                        dialog.dismiss();
                        // The response is a JSON object, and an ErrorTitel member marks a business
                        // error whose text is shown as a toast.
                        if (object != null && object.has("ErrorTitel")) {
                            ToastExCallBack.show(getContext(), object.get("ErrorTitel").getAsString(), null);
                        } else if (object != null && getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                            if (null != callback)
                                callback.onRefreshCartable();
                        }
                    });
                    createTask.execute();
                } else {
                    ToastExCallBack.show(getContext(), "یکی از موارد را برای ارسال انتخاب کنید", null);
                }
            });
        } else {
            ToastExCallBack.show(getContext(), "خطا در دریافت پرسش", null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads only while taskInfo is null. A failed load stores null, so the next resume tries
        // again, while a successful load is not repeated.
        if (taskInfo == null) {
            new TaskInfoLoaderTask(getActivity(), cookie, task) {
                @Override
                protected void OnResult(ClsTaskInfo result) {
                    TaskFragment.this.taskInfo = result;
                    if (result != null) {
                        // Assign appears only when there are possible assignees, and back only
                        // when there are back states. Send appears when states info exists and its
                        // state type is not EndProc.
                        if (result.getTaskAssignment().size() > 0) {
                            rootView.findViewById(R.id.assign).setVisibility(View.VISIBLE);
                        }
                        if (result.getBackStates().size() > 0) {
                            rootView.findViewById(R.id.back).setVisibility(View.VISIBLE);
                        }
                        WorkflowStateDeff statesInfo = result.getStatesInfo();
                        if (null != statesInfo) {
                            if (!statesInfo.getStateType().equals("EndProc")) {
                                rootView.findViewById(R.id.send).setVisibility(View.VISIBLE);
                            }
                        }

                        // The pager's tabs receive the loaded info only after a successful load.
                        pagerAdapter.updateData(result);
                    }
                }
            }.execute();
        }
    }

    /**
     * Implemented by the host to reload its cartable after an assign, a send-back or a task
     * creation succeeds.
     */
    public interface Callback {
        void onRefreshCartable();
    }
}
