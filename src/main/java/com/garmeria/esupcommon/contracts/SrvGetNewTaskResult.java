/*
 * Stores one task row as a Room entity keyed by the task's UUID, with task, process, workflow and
 * assignment details as plain columns. Room maps each private field to a column through its getter
 * and setter, so field names double as column names. The string constants repeat several of those
 * names exactly, so other code can refer to columns without literal text. No accessor validates or
 * converts anything: dates, times and colors stay strings, and several codes are single bytes.
 */
package com.garmeria.esupcommon.contracts;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

@Entity
public class SrvGetNewTaskResult {

    /**
     * Each value equals its field's name character for character, misspellings included, which
     * matches Room's default column naming; renaming a field without updating its constant breaks
     * that match.
     */
    public final static String NID_WORK_ITEM = "NidWorkItem",
                                TASK_TITEL = "TaskTitel",
                                PROC_INITIATOR_NAME = "ProcInitiatorName",
                                WORKFLOW_TITEL = "WorkflowTitel",
                                BIZ_CODE = "BizCode",
                                TASK_START_DATE = "TaskStartDate";

    /**
     * Two more column names, declared separately but under the same rule: each must equal the
     * field it names.
     */
    public final static String CREATED_BY_NAME = "CreatedByName";
    public final static String PROC_REQUESTER = "ProcRequester";

    /**
     * AssingTo and AssingToUserName are set separately, so nothing keeps the UUID and the name in
     * step.
     */
    private UUID AssingTo;
    private String AssingToUserName;
    private String BackgroundColor;
    private String BizCode;
    private String ColorTitel;
    /**
     * A byte holds -128 to 127, so a percentage from 0 to 100 fits, but casting a value like 200
     * into it wraps to -56.
     */
    private byte CompleatPercent;
    private UUID CreatedBy;
    private String CreatedByName;
    /**
     * These two codes are single bytes whose meanings are not defined here, and their setters
     * accept any byte.
     */
    private byte EumAssingType;
    private byte EumTaskStatus;
    private String IconUrl;
    private boolean IsOpen;
    private String LastStatusComments;
    private UUID NidProc;
    @PrimaryKey
    @NonNull
    private UUID NidTask;
    private UUID NidTaskRef;
    /**
     * NidWorkItem is a long, unlike the UUID identifiers around it, and NID_WORK_ITEM names it as
     * a column.
     */
    private long NidWorkItem;
    private String ProcBookmark;
    private UUID ProcInitiator;
    private String ProcInitiatorName;
    private String ProcRequester;
    private long RowNumber;
    /**
     * StartDate, Starttime and TaskStartDate are three unrelated strings; nothing ties them
     * together or parses them, and only TaskStartDate has a name constant.
     */
    private String StartDate;
    private String Starttime;
    private String TaskArea;
    private String TaskDesc;
    private String TaskStartDate;
    private String TaskTitel;
    private int TotalRow;
    private String URSPolicy;
    private String WorkflowTitel;
    /**
     * Unlike the other fields this one starts in lowercase, so its column name, taken from the
     * field, is taskSide.
     */
    private byte taskSide;

    public UUID getAssingTo() {
        return AssingTo;
    }

    public void setAssingTo(UUID assingTo) {
        AssingTo = assingTo;
    }

    public String getAssingToUserName() {
        return AssingToUserName;
    }

    public void setAssingToUserName(String assingToUserName) {
        AssingToUserName = assingToUserName;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getBizCode() {
        return BizCode;
    }

    public void setBizCode(String bizCode) {
        BizCode = bizCode;
    }

    public String getColorTitel() {
        return ColorTitel;
    }

    public void setColorTitel(String colorTitel) {
        ColorTitel = colorTitel;
    }

    public byte getCompleatPercent() {
        return CompleatPercent;
    }

    public void setCompleatPercent(byte compleatPercent) {
        CompleatPercent = compleatPercent;
    }

    public UUID getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(UUID createdBy) {
        CreatedBy = createdBy;
    }

    public String getCreatedByName() {
        return CreatedByName;
    }

    public void setCreatedByName(String createdByName) {
        CreatedByName = createdByName;
    }

    public byte getEumAssingType() {
        return EumAssingType;
    }

    public void setEumAssingType(byte eumAssingType) {
        EumAssingType = eumAssingType;
    }

    public byte getEumTaskStatus() {
        return EumTaskStatus;
    }

    public void setEumTaskStatus(byte eumTaskStatus) {
        EumTaskStatus = eumTaskStatus;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public boolean getIsOpen() {
        return IsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        IsOpen = isOpen;
    }

    public String getLastStatusComments() {
        return LastStatusComments;
    }

    public void setLastStatusComments(String lastStatusComments) {
        LastStatusComments = lastStatusComments;
    }

    public UUID getNidProc() {
        return NidProc;
    }

    public void setNidProc(UUID nidProc) {
        NidProc = nidProc;
    }

    public UUID getNidTask() {
        return NidTask;
    }

    public void setNidTask(UUID nidTask) {
        NidTask = nidTask;
    }

    public UUID getNidTaskRef() {
        return NidTaskRef;
    }

    public void setNidTaskRef(UUID nidTaskRef) {
        NidTaskRef = nidTaskRef;
    }

    public long getNidWorkItem() {
        return NidWorkItem;
    }

    public void setNidWorkItem(long nidWorkItem) {
        NidWorkItem = nidWorkItem;
    }

    public String getProcBookmark() {
        return ProcBookmark;
    }

    public void setProcBookmark(String procBookmark) {
        ProcBookmark = procBookmark;
    }

    public UUID getProcInitiator() {
        return ProcInitiator;
    }

    public void setProcInitiator(UUID procInitiator) {
        ProcInitiator = procInitiator;
    }

    public String getProcInitiatorName() {
        return ProcInitiatorName;
    }

    public void setProcInitiatorName(String procInitiatorName) {
        ProcInitiatorName = procInitiatorName;
    }

    public String getProcRequester() {
        return ProcRequester;
    }

    public void setProcRequester(String procRequester) {
        ProcRequester = procRequester;
    }

    public long getRowNumber() {
        return RowNumber;
    }

    public void setRowNumber(long rowNumber) {
        RowNumber = rowNumber;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getStarttime() {
        return Starttime;
    }

    public void setStarttime(String starttime) {
        Starttime = starttime;
    }

    public String getTaskArea() {
        return TaskArea;
    }

    public void setTaskArea(String taskArea) {
        TaskArea = taskArea;
    }

    public String getTaskDesc() {
        return TaskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        TaskDesc = taskDesc;
    }

    public String getTaskStartDate() {
        return TaskStartDate;
    }

    public void setTaskStartDate(String taskStartDate) {
        TaskStartDate = taskStartDate;
    }

    public String getTaskTitel() {
        return TaskTitel;
    }

    public void setTaskTitel(String taskTitel) {
        TaskTitel = taskTitel;
    }

    public int getTotalRow() {
        return TotalRow;
    }

    public void setTotalRow(int totalRow) {
        TotalRow = totalRow;
    }

    public String getURSPolicy() {
        return URSPolicy;
    }

    /**
     * The parameter shares the field's name, so this is needed; without it the parameter would be
     * assigned to itself and the field would stay unchanged.
     */
    public void setURSPolicy(String URSPolicy) {
        this.URSPolicy = URSPolicy;
    }

    public String getWorkflowTitel() {
        return WorkflowTitel;
    }

    public void setWorkflowTitel(String workflowTitel) {
        WorkflowTitel = workflowTitel;
    }

    public byte getTaskSide() {
        return taskSide;
    }

    public void setTaskSide(byte taskSide) {
        this.taskSide = taskSide;
    }
}
