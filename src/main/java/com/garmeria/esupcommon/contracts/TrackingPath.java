package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * One recorded path of a tracked device: its UTC date text and [lng, lat] points.
 */
public class TrackingPath {
    private String Date;
    private List<List<Double>> Coordinates;

    public String getDate() {
        return Date;
    }

    public List<List<Double>> getCoordinates() {
        return Coordinates;
    }
}
