package com.garmeria.esupcommon.contracts;

/**
 * Definition of the workflow state a task is in. StateType "EndProc" marks the last state.
 */
public class WorkflowStateDeff {
    private String NidWorkflowDeff;
    private String StateType;
    private String WorkflowStateName;

    public String getNidWorkflowDeff() {
        return NidWorkflowDeff;
    }

    public String getStateType() {
        return StateType;
    }

    public String getWorkflowStateName() {
        return WorkflowStateName;
    }
}
