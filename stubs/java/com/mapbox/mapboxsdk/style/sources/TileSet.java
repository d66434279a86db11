// Stand-in for com.mapbox.mapboxsdk.style.sources.TileSet from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// Tile URL templates with {z}, {x} and {y}, and the zoom range they serve.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String[] tiles;
    private float minZoom;
    private float maxZoom = 22;

    public TileSet(String tilejson, String... tiles) {
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
