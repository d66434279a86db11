package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * A user the current workflow state can be assigned to.
 */
public class WorkflowStateAssignmentDeff {
    private UUID NidUser;
    private String UserName;
    private int UserRoleType;

    public UUID getNidUser() {
        return NidUser;
    }

    public String getUserName() {
        return UserName;
    }

    public int getUserRoleType() {
        return UserRoleType;
    }
}
