package com.garmeria.map.contract;

import com.garmeria.common.Logger;

/**
 * A feature row as the map service lists it: its GUID, its WGS84 shape and the generic attribute
 * columns FF1 to FF10. The layer's LayerExtendFieldHeader rows name the column that holds each
 * field; the form reads the columns through their getters.
 */
public class clsF {
    private String GUID;
    private String Wkt;
    private String FF1;
    private String FF2;
    private String FF3;
    private String FF4;
    private String FF5;
    private String FF6;
    private String FF7;
    private String FF8;
    private String FF9;
    private String FF10;

    /**
     * Reads a column by name through its getter; an unknown name gives null.
     */
    public Object getValue(String fieldName) {
        try {
            return getClass().getMethod("get" + fieldName).invoke(this);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    public String getGUID() { return GUID; }
    public String getWkt() { return Wkt; }
    public String getFF1() { return FF1; }
    public String getFF2() { return FF2; }
    public String getFF3() { return FF3; }
    public String getFF4() { return FF4; }
    public String getFF5() { return FF5; }
    public String getFF6() { return FF6; }
    public String getFF7() { return FF7; }
    public String getFF8() { return FF8; }
    public String getFF9() { return FF9; }
    public String getFF10() { return FF10; }
}
