package com.garmeria.map.contract;

/**
 * The user's saved map view: the layer ids that are on (separated by ',', '#' or '-'), the zoom
 * (MapScale) and the centre (CenterX longitude, CenterY latitude).
 */
public class MapUserProfile {
    private String SetLayerOn;
    private int MapScale;
    private double CenterX;
    private double CenterY;

    public String getSetLayerOn() {
        return SetLayerOn;
    }

    public int getMapScale() {
        return MapScale;
    }

    public double getCenterX() {
        return CenterX;
    }

    public double getCenterY() {
        return CenterY;
    }
}
