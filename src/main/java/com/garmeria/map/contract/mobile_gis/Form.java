package com.garmeria.map.contract.mobile_gis;

/**
 * The mobile-GIS form of a layer: Fields is JSON object text whose keys are the field names the
 * form shows.
 */
public class Form {
    private int LayerId;
    private String Fields;

    public void setLayerId(int layerId) {
        LayerId = layerId;
    }

    public String getFields() {
        return Fields;
    }

    public void setFields(String fields) {
        Fields = fields;
    }
}
