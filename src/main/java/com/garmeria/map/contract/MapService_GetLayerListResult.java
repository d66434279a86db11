/*
 * Carries one layer entry of the map service's layer list as read-only values. The class has
 * getters but no setters or constructor, so its private fields can only be filled from outside, by
 * direct field access.
 */
package com.garmeria.map.contract;

import java.util.UUID;

/**
 * One layer of the map service's layer list. GeomType: 0 any, 1 line, 2 polygon, 3 point.
 * Colours are "#rrggbb" text.
 */
public class MapService_GetLayerListResult {
    private int ID;
    private UUID LayerGuid;
    private int MainLayerId;
    private String FarsiName;
    private int GeomType;
    private boolean AllowEdit;
    private boolean AllowSearch;
    /**
     * The tile zoom bounds are Java bytes, so any value stored here must fit in the range -128 to
     * 127.
     */
    private byte MinTileZoom;
    private byte MaxTileZoom;
    private String ServerUrl;
    private String Color;
    private String LineColor;
    private String ImageUrl;

    public int getID() {
        return ID;
    }

    public UUID getLayerGuid() {
        return LayerGuid;
    }

    public int getMainLayerId() {
        return MainLayerId;
    }

    public String getFarsiName() {
        return FarsiName;
    }

    public int getGeomType() {
        return GeomType;
    }

    public boolean isAllowEdit() {
        return AllowEdit;
    }

    public boolean isAllowSearch() {
        return AllowSearch;
    }

    public byte getMinTileZoom() {
        return MinTileZoom;
    }

    public byte getMaxTileZoom() {
        return MaxTileZoom;
    }

    public String getServerUrl() {
        return ServerUrl;
    }

    public String getColor() {
        return Color;
    }

    public String getLineColor() {
        return LineColor;
    }

    public String getImageUrl() {
        return ImageUrl;
    }
}
