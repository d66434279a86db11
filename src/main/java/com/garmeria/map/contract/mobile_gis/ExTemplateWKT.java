package com.garmeria.map.contract.mobile_gis;

/**
 * A template region a change request can be filed under, with its codes and two group names.
 */
public class ExTemplateWKT {
    private String Guid;
    private String Code_r;
    private String Code_RD;
    private String Group1;
    private String Group2;

    public String getGuid() {
        return Guid;
    }

    public String getCode_r() {
        return Code_r;
    }

    public String getCode_RD() {
        return Code_RD;
    }

    public String getGroup1() {
        return Group1;
    }

    public String getGroup2() {
        return Group2;
    }
}
