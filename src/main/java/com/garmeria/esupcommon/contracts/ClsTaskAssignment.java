package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * Assignment of a task to a user, sent to and returned by the task service's AssignTask.
 */
public class ClsTaskAssignment {
    private String Comments;
    private UUID NidTask;
    private UUID NidUserRole;
    private String UserName;
    private int UserRoleGroupType;

    public void setComments(String comments) {
        Comments = comments;
    }

    public UUID getNidTask() {
        return NidTask;
    }

    public void setNidTask(UUID nidTask) {
        NidTask = nidTask;
    }

    public void setNidUserRole(UUID nidUserRole) {
        NidUserRole = nidUserRole;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setUserRoleGroupType(int userRoleGroupType) {
        UserRoleGroupType = userRoleGroupType;
    }
}
