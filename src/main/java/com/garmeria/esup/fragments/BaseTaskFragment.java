package com.garmeria.esup.fragments;

import android.support.v4.app.Fragment;

import com.garmeria.esupcommon.contracts.ClsTaskInfo;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;
import com.garmeria.esupcommon.contracts.User;

import org.apache.http.cookie.Cookie;

/**
 * Base of the task screen and of its pages: the session, the task shown and its info once loaded.
 */
public abstract class BaseTaskFragment extends Fragment {
    protected Cookie cookie;
    protected User user;
    protected SrvGetNewTaskResult task;
    protected ClsTaskInfo taskInfo;
}
