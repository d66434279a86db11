/*
 * Holds one workflow step of a change session as a mutable bean with default construction. Most
 * fields have both a getter and a setter. NidLog, NidUser, Action, SideFollow and
 * NextActionCaption have setters only, so this class can take them in but gives no way to read
 * them back.
 */
package com.garmeria.map.contract;

import java.util.UUID;

/**
 * One step of a change session's workflow. NextAction is "Checkout" or "Confirm<n>". The grid of
 * logs binds Comments, UserName, StrTime, StrDate, ActionTitel, DeleteCount, UpdateCount,
 * AddCount and Id through their getters and setters.
 */
public class MapService_SessionWorkflowLog {
    private int Id;
    private UUID NidLog;
    private UUID NidSession;
    /**
     * The user id is kept as text, unlike the log and session ids, which are UUIDs.
     */
    private String NidUser;
    private String UserName;
    private String Comments;
    private String Action;
    private String SideFollow;
    private String ActionTitel;
    /**
     * Nothing here checks the value against the "Checkout" / "Confirm<n>" forms; any string is
     * stored as given.
     */
    private String NextAction;
    private String NextActionCaption;
    /**
     * The date and time stay as preformatted text. Nothing in this class parses, validates or
     * orders them.
     */
    private String StrDate;
    private String StrTime;
    /**
     * The three counts are ints, so a step whose counts were never set reads 0 for each.
     */
    private int AddCount;
    private int UpdateCount;
    private int DeleteCount;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setNidLog(UUID nidLog) {
        NidLog = nidLog;
    }

    public UUID getNidSession() {
        return NidSession;
    }

    public void setNidSession(UUID nidSession) {
        NidSession = nidSession;
    }

    public void setNidUser(String nidUser) {
        NidUser = nidUser;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getComments() {
        return Comments;
    }

    public void setComments(String comments) {
        Comments = comments;
    }

    public void setAction(String action) {
        Action = action;
    }

    public void setSideFollow(String sideFollow) {
        SideFollow = sideFollow;
    }

    public String getActionTitel() {
        return ActionTitel;
    }

    public void setActionTitel(String actionTitel) {
        ActionTitel = actionTitel;
    }

    public String getNextAction() {
        return NextAction;
    }

    public void setNextAction(String nextAction) {
        NextAction = nextAction;
    }

    public void setNextActionCaption(String nextActionCaption) {
        NextActionCaption = nextActionCaption;
    }

    public String getStrDate() {
        return StrDate;
    }

    public void setStrDate(String strDate) {
        StrDate = strDate;
    }

    public String getStrTime() {
        return StrTime;
    }

    public void setStrTime(String strTime) {
        StrTime = strTime;
    }

    public int getAddCount() {
        return AddCount;
    }

    public void setAddCount(int addCount) {
        AddCount = addCount;
    }

    public int getUpdateCount() {
        return UpdateCount;
    }

    public void setUpdateCount(int updateCount) {
        UpdateCount = updateCount;
    }

    public int getDeleteCount() {
        return DeleteCount;
    }

    public void setDeleteCount(int deleteCount) {
        DeleteCount = deleteCount;
    }
}
