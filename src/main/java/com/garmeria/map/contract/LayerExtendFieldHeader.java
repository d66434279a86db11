package com.garmeria.map.contract;

import java.util.UUID;

/**
 * Describes one attribute field of a layer: the clsF property that holds it (FeildName), its
 * name in the layer (OrginalFeildName), its label and, for a coded field, its domain. When a
 * feature is saved, Status carries the entered value.
 */
public class LayerExtendFieldHeader {
    private String FeildName;
    private String OrginalFeildName;
    private String FeildHeader;
    private String Status;
    private UUID NidDomain;

    public static LayerExtendFieldHeader copy(LayerExtendFieldHeader header) {
        LayerExtendFieldHeader result = new LayerExtendFieldHeader();
        result.FeildName = header.FeildName;
        result.OrginalFeildName = header.OrginalFeildName;
        result.FeildHeader = header.FeildHeader;
        result.Status = header.Status;
        result.NidDomain = header.NidDomain;
        return result;
    }

    public String getFeildName() {
        return FeildName;
    }

    public void setFeildName(String feildName) {
        FeildName = feildName;
    }

    public String getOrginalFeildName() {
        return OrginalFeildName;
    }

    public String getFeildHeader() {
        return FeildHeader;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public UUID getNidDomain() {
        return NidDomain;
    }
}
