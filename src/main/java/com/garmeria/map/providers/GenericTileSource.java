package com.garmeria.map.providers;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Tile source of one map-service layer: 256 px PNG tiles from the layer's own server URL, which
 * gets the tile coordinates and the layer id as Key.
 */
public class GenericTileSource extends OnlineTileSourceBase {

    private final int layerId;

    public GenericTileSource(String name, int zoomMin, int zoomMax, String serverUrl, int layerId) {
        super(name, zoomMin, zoomMax, 256, ".png", new String[]{serverUrl});
        this.layerId = layerId;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getBaseUrl() + "?x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex) + "&Key=" + layerId;
    }
}
