/*
 * Holds the parsed reply of a search service: a list of hits, each with a keyword, an application
 * title, a WKT shape and an optional point.
 */
package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * Search service reply: the hits, each with its WKT shape and optional point.
 */
public class ClsElastic {
    private List<ClsA> Result;

    public List<ClsA> getResult() {
        return Result;
    }

    public static class ClsA {
        private String MainKeyword;
        private String ApplicationTitle;
        private String WKT;
        private Coordinates P;

        public String getMainKeyword() {
            return MainKeyword;
        }

        public String getApplicationTitle() {
            return ApplicationTitle;
        }

        public String getWKT() {
            return WKT;
        }

        /**
         * Null when the hit has no point; callers must check before reading coordinates.
         */
        public Coordinates getP() {
            return P;
        }
    }

    public static class Coordinates {
        /**
         * A missing key leaves the primitive at 0.0 rather than null.
         */
        private double Lat;
        private double Lon;

        public double getLat() {
            return Lat;
        }

        public double getLon() {
            return Lon;
        }
    }
}
