package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * One workflow task (a step of a process): the task info's DtoTask and the earlier steps a task
 * can be sent back to.
 */
public class Task {
    private String AssingToUserName;
    private UUID NidProc;
    private UUID NidTask;
    private String TaskCloseDate;
    private String TaskCloseTime;
    private String TaskTitel;

    public String getAssingToUserName() {
        return AssingToUserName;
    }

    public UUID getNidProc() {
        return NidProc;
    }

    public String getTaskCloseDate() {
        return TaskCloseDate;
    }

    public String getTaskCloseTime() {
        return TaskCloseTime;
    }

    public String getTaskTitel() {
        return TaskTitel;
    }
}
