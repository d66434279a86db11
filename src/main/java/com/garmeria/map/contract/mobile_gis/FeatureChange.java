package com.garmeria.map.contract.mobile_gis;

import java.util.UUID;

/**
 * A change request for a feature: the shape before and after (with its EPSG code when it is
 * WGS84), SourceData (JSON text: layer, user, codes) and ChangeData (JSON text: the changed
 * values).
 */
public class FeatureChange {

    public enum Action {
        Create, Update
    }

    private UUID Id;
    private UUID UserId;
    private UUID FeatureId;
    private Action Action;
    private Integer SourceEPSG;
    private String SourceShape;
    private Integer ChangeEPSG;
    private String ChangeShape;
    private String SourceData;
    private String ChangeData;

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public void setUserId(UUID userId) {
        UserId = userId;
    }

    public void setFeatureId(UUID featureId) {
        FeatureId = featureId;
    }

    public void setAction(Action action) {
        Action = action;
    }

    public void setSourceEPSG(Integer sourceEPSG) {
        SourceEPSG = sourceEPSG;
    }

    public void setSourceShape(String sourceShape) {
        SourceShape = sourceShape;
    }

    public void setChangeEPSG(Integer changeEPSG) {
        ChangeEPSG = changeEPSG;
    }

    public void setChangeShape(String changeShape) {
        ChangeShape = changeShape;
    }

    public String getSourceData() {
        return SourceData;
    }

    public void setSourceData(String sourceData) {
        SourceData = sourceData;
    }

    public void setChangeData(String changeData) {
        ChangeData = changeData;
    }
}
