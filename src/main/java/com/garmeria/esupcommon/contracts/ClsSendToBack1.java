package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * Request to send a task back to an earlier state, sent to and returned by SendToBack.
 */
public class ClsSendToBack1 {
    private String Comments;
    private UUID NidTask;
    private UUID NidUser;
    private Task StateToBack;
    private String UserName;

    public void setComments(String comments) {
        Comments = comments;
    }

    public UUID getNidTask() {
        return NidTask;
    }

    public void setNidTask(UUID nidTask) {
        NidTask = nidTask;
    }

    public void setNidUser(UUID nidUser) {
        NidUser = nidUser;
    }

    public void setStateToBack(Task stateToBack) {
        StateToBack = stateToBack;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
