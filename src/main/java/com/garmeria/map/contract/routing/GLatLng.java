/*
 * Holds an immutable route point whose constructor takes latitude before longitude; getters read
 * both back unchanged.
 */
package com.garmeria.map.contract.routing;

/**
 * A route end point in degrees.
 */
public class GLatLng {
    private double Lat;
    private double Lng;

    public GLatLng(double lat, double lng) {
        Lat = lat;
        Lng = lng;
    }

    public double getLat() {
        return Lat;
    }

    public double getLng() {
        return Lng;
    }
}
