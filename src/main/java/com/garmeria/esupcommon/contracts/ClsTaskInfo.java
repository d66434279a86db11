/*
 * Holds one GetTaskInfo reply: the task, its process, its state definition, the users it can be
 * assigned to, the steps it can go back to and the built-in checks to run.
 */
package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * Full info of one task, as returned by the task service's GetTaskInfo.
 */
public class ClsTaskInfo {
    private List<Task> BackStates;
    private Task DtoTask;
    private List<StateRunBuiltInFunc> RunBuiltInFunc;
    private WorkflowStateDeff StatesInfo;
    private List<WorkflowStateAssignmentDeff> TaskAssignment;
    private WorkflowInstance WorkflowInstance;

    /**
     * List getters return the parsed lists themselves, and each is null when the reply omits it.
     */
    public List<Task> getBackStates() {
        return BackStates;
    }

    public Task getDtoTask() {
        return DtoTask;
    }

    public List<StateRunBuiltInFunc> getRunBuiltInFunc() {
        return RunBuiltInFunc;
    }

    public WorkflowStateDeff getStatesInfo() {
        return StatesInfo;
    }

    public List<WorkflowStateAssignmentDeff> getTaskAssignment() {
        return TaskAssignment;
    }

    public WorkflowInstance getWorkflowInstance() {
        return WorkflowInstance;
    }
}
