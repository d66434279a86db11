package com.garmeria.map.contract;

import java.util.UUID;

/**
 * One change session of a layer in the sessions list. TotalRow is the total count of sessions
 * (the same on every row of a page).
 */
public class MapService_SrvGetSessionResult {
    private UUID NidSession;
    private Integer NidLayer;
    private String LayerCaption;
    private Integer Status;
    private String StatusCaption;
    private String ActionUserName;
    private String ActionDate;
    private String ActionTime;
    private Integer TotalRow;

    public UUID getNidSession() {
        return NidSession;
    }

    public Integer getNidLayer() {
        return NidLayer;
    }

    public String getLayerCaption() {
        return LayerCaption;
    }

    public Integer getStatus() {
        return Status;
    }

    public String getStatusCaption() {
        return StatusCaption;
    }

    public String getActionUserName() {
        return ActionUserName;
    }

    public String getActionDate() {
        return ActionDate;
    }

    public String getActionTime() {
        return ActionTime;
    }

    public Integer getTotalRow() {
        return TotalRow;
    }
}
