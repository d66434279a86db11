/*
 * Feeds two PageFragment pages to a ViewPager and pushes the task data into them. The adapter
 * keeps the cookie, user, task and the later-loaded ClsTaskInfo and hands them to each page when
 * getItem creates it. It also keeps each page in pages so updateData can refresh pages already
 * built. Each page chooses its content from its ARG_PAGE argument, and both build one text block
 * that skips empty values.
 */
package com.garmeria.esup.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esup.fragments.BaseTaskFragment;
import com.garmeria.esupcommon.contracts.ClsTaskInfo;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.contracts.Task;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.WorkflowStateAssignmentDeff;

import org.apache.http.cookie.Cookie;

/**
 * The task screen's two pages. Page 1, shown first (right-hand in the RTL layout), holds the task's
 * details; page 0 its process: current step, assignees and earlier steps, once the info is loaded.
 */
public class TaskPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page numbers match ViewPager positions; only PAGE_DETAILS is tested, so any other position
     * shows the process.
     */
    private static final int PAGE_PROCESS = 0;
    private static final int PAGE_DETAILS = 1;

    private Cookie cookie;
    private User user;
    private SrvGetNewTaskResult task;
    private ClsTaskInfo taskInfo;
    /**
     * One slot per position; getCount returns this array's length, so adding a page means growing
     * the array.
     */
    private PageFragment[] pages = new PageFragment[2];

    public TaskPagerAdapter(FragmentManager fm, Cookie cookie, User user, SrvGetNewTaskResult task) {
        super(fm);
        this.cookie = cookie;
        this.user = user;
        this.task = task;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(PageFragment.ARG_PAGE, position);
        page.setArguments(args);
        // taskInfo may still be null here, and the process page then shows only its header until
        // updateData.
        page.setData(cookie, user, task, taskInfo);
        // Replaces any earlier page at this position, since FragmentStatePagerAdapter may call
        // getItem again after a page was destroyed.
        pages[position] = page;
        return page;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    /**
     * Stores the info for pages made later and refreshes those made so far; a page whose view does
     * not exist yet only keeps the data and shows it in onCreateView.
     */
    public void updateData(ClsTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
        for (PageFragment page : pages)
            if (page != null)
                page.setData(cookie, user, task, taskInfo);
    }

    public static class PageFragment extends BaseTaskFragment {
        static final String ARG_PAGE = "arg.page";
        private TextView text;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_task_page, container, false);
            text = root.findViewById(R.id.page_text);
            // Shows whatever data setData delivered before the view existed.
            show();
            return root;
        }

        void setData(Cookie cookie, User user, SrvGetNewTaskResult task, ClsTaskInfo taskInfo) {
            this.cookie = cookie;
            this.user = user;
            this.task = task;
            this.taskInfo = taskInfo;
            // text is null until onCreateView, so calling setData earlier only stores the data.
            if (text != null)
                show();
        }

        private void show() {
            StringBuilder sb = new StringBuilder();
            // With no arguments the page falls to the process branch.
            if (getArguments() != null && getArguments().getInt(ARG_PAGE) == PAGE_DETAILS) {
                sb.append("مشخصات کار\n");
                if (task != null) {
                    line(sb, "شرح", task.getTaskDesc());
                    line(sb, "آخرین توضیحات", task.getLastStatusComments());
                    line(sb, "ایجاد کننده", task.getCreatedByName());
                    line(sb, "درخواست کننده", task.getProcRequester());
                    line(sb, "گیرنده", task.getAssingToUserName());
                    line(sb, "تاریخ شروع", task.getStartDate());
                    line(sb, "ساعت شروع", task.getStarttime());
                    // String.valueOf never gives empty text, so this line is always present when
                    // task is set.
                    line(sb, "درصد پیشرفت", String.valueOf(task.getCompleatPercent()));
                }
            } else {
                sb.append("مراحل فرآیند\n");
                if (taskInfo != null) {
                    if (taskInfo.getStatesInfo() != null)
                        line(sb, "مرحله جاری", taskInfo.getStatesInfo().getWorkflowStateName());
                    if (taskInfo.getTaskAssignment() != null)
                        for (WorkflowStateAssignmentDeff person : taskInfo.getTaskAssignment())
                            line(sb, "قابل ارجاع به", person.getUserName());
                    if (taskInfo.getBackStates() != null)
                        for (Task state : taskInfo.getBackStates())
                            line(sb, state.getTaskCloseDate() + " " + state.getTaskCloseTime(),
                                    state.getTaskTitel() + " - " + state.getAssingToUserName());
                }
            }
            // text is set here: show runs from onCreateView after text is assigned, or from
            // setData only when text exists.
            text.setText(sb.toString());
        }

        private static void line(StringBuilder sb, String label, String value) {
            // A null or empty value drops the whole line, label included.
            if (!TextUtils.isEmpty(value))
                sb.append(label).append(": ").append(value).append('\n');
        }
    }
}
