package com.garmeria.map2.contracts;

/**
 * A layer of the map service drawn as raster tiles on the Mapbox map, named by its layer ID.
 */
public class RasterLayer {

    private int id;

    public RasterLayer(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
