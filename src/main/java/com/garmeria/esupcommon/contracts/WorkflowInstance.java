package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * The process a task belongs to. BizCode is the 7-part nosazi code "d-r-b-h-b-a-s".
 */
public class WorkflowInstance {
    private String BizCode;
    private UUID NidWorkflowDeff;

    public String getBizCode() {
        return BizCode;
    }

    public UUID getNidWorkflowDeff() {
        return NidWorkflowDeff;
    }
}
