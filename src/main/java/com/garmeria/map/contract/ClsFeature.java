/*
 * Holds one map feature in the form the map service exchanges, with its fields in the service's
 * casing. copy makes a deep copy by writing the feature to JSON with a plain Gson and reading it
 * back. As a result, the copy shares no header list or header objects with the source. Because
 * Gson uses the field names as JSON keys by default, renaming a field changes the JSON that copy
 * round-trips.
 */
package com.garmeria.map.contract;

import com.google.gson.Gson;
import com.garmeria.esupcommon.contracts.ClsErrorResult;

import java.util.List;
import java.util.UUID;

/**
 * A feature sent to the map service to be saved: its layer, the user, the shape (projected in
 * GeomWKT or WGS84 in GeogWKT) and the attribute values in LayerExtendFields.
 */
public class ClsFeature {
    /**
     * Gson writes a UUID in its string form and reads it back, so copy preserves it.
     */
    private UUID GUID;
    private String LayerName;
    private int LayerID;
    private int SubLayerID;
    private String NidUser;
    private String UserName;
    /**
     * Its spelling is part of the JSON key, so it must stay exactly as written.
     */
    private String NidUserGroupPerimeision;
    /**
     * Has a getter but no setter, so it is filled only through JSON, for example by copy.
     */
    private String GeomWKT;
    private String GeogWKT;
    private List<LayerExtendFieldHeader> LayerExtendFields;
    /**
     * Has no setter, so it is filled only by deserialization.
     */
    private ClsErrorResult ErrorResult;

    /**
     * A null feature gives null, because Gson writes "null" and reads it back as null. Transient
     * or static fields, if any were added, would not survive the round trip.
     */
    public static ClsFeature copy(ClsFeature feature) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(feature), ClsFeature.class);
    }

    public UUID getGUID() {
        return GUID;
    }

    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }

    public void setLayerName(String layerName) {
        LayerName = layerName;
    }

    public void setLayerID(int layerID) {
        LayerID = layerID;
    }

    public void setSubLayerID(int subLayerID) {
        SubLayerID = subLayerID;
    }

    public String getNidUser() {
        return NidUser;
    }

    public void setNidUser(String nidUser) {
        NidUser = nidUser;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setNidUserGroupPerimeision(String nidUserGroupPerimeision) {
        NidUserGroupPerimeision = nidUserGroupPerimeision;
    }

    public String getGeomWKT() {
        return GeomWKT;
    }

    public String getGeogWKT() {
        return GeogWKT;
    }

    public void setGeogWKT(String geogWKT) {
        GeogWKT = geogWKT;
    }

    public List<LayerExtendFieldHeader> getLayerExtendFields() {
        return LayerExtendFields;
    }

    public void setLayerExtendFields(List<LayerExtendFieldHeader> layerExtendFields) {
        LayerExtendFields = layerExtendFields;
    }

    public ClsErrorResult getErrorResult() {
        return ErrorResult;
    }
}
