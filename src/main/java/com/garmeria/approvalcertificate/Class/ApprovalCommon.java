/*
 * Static helpers that parse text from the server. One picks an address for a district from a
 * space-separated table. One takes the bounding-box center of a WKT polygon, and one cuts a
 * hyphenated code down to its first four parts. They rely on plain string splitting, and input
 * that doesn't fit the expected shape throws.
 */
package com.garmeria.approvalcertificate.Class;

import java.util.HashMap;

public class ApprovalCommon {


    /**
     * Each space-separated entry is split on "#", with the district number at index 1 and the
     * address at index 2. The first match wins, and null means no entry matched. For example,
     * "x#3#a x#5#b" with district 5 gives "b".
     */
    public static String getDistrictAddress(String addressesString, int districtID) {
        String[] addresses = addressesString.split(" ");
        if (addresses.length > 0) {
            for (String address : addresses) {
                String[] districtAddress = address.split("#");
                if (Integer.valueOf(districtAddress[1]) == districtID) {
                    return districtAddress[2];
                }
            }
        }
        return null;
    }

    /**
     * Returns the midpoint of the bounding box, not the area centroid. Points are read as "lng
     * lat". For a shape spanning lng 0..2 and lat 0..4, centerLng is 1 and centerLat is 2.
     */
    public static HashMap<String, Double> getCenterPolygon(String polygon) {
        String p1 = polygon.split("POLYGON \\(\\(")[1];
        String p2 = p1.split("\\)\\)")[0];
        String[] p = p2.split(",");
        HashMap<String, Double> MaxMin = getMaxMin(p);
        double maxLat = MaxMin.get("maxLat");
        double minLat = MaxMin.get("minLat");

        double maxLng = MaxMin.get("maxLng");
        double minLng = MaxMin.get("minLng");
        HashMap<String, Double> center = new HashMap<>();
        center.put("centerLat", (maxLat + minLat) / 2);
        center.put("centerLng", (maxLng + minLng) / 2);
        return center;
    }

    /**
     * The bounds start from the first point, which has no leading space, so its lng is token 0 and
     * its lat is token 1.
     */
    private static HashMap<String, Double> getMaxMin(String[] p) {
        double maxLat, minLat, maxLng, minLng;
        maxLat = Double.parseDouble(p[0].split(" ")[1]);
        minLat = Double.parseDouble(p[0].split(" ")[1]);
        maxLng = Double.parseDouble(p[0].split(" ")[0]);
        minLng = Double.parseDouble(p[0].split(" ")[0]);
        for (int i = 1; i < p.length; i++) {
            // points after the first start with a space, so the indexes are shifted by one
            double lat = Double.parseDouble(p[i].split(" ")[2]);
            double lng = Double.parseDouble(p[i].split(" ")[1]);
            if (maxLat < lat) {
                maxLat = lat;
            }
            if (minLat > lat) {
                minLat = lat;
            }
            if (maxLng < lng) {
                maxLng = lng;
            }
            if (minLng > lng) {
                minLng = lng;
            }
        }
        HashMap<String, Double> maxMin = new HashMap<>();
        maxMin.put("maxLat", maxLat);
        maxMin.put("minLat", minLat);
        maxMin.put("maxLng", maxLng);
        maxMin.put("minLng", minLng);
        return maxMin;
    }

    /**
     * Only input with exactly seven hyphen-separated parts gets a code: "1-2-3-4-5-6-7" becomes
     * "1-2-3-4-0-0-0". Anything else returns an empty string.
     */
    public static String nosaziCode(String s) {
        String code = "";
        try {
            if (s.contains("-")) {
                if (s.split("-").length == 7) {
                    code = s.split("-")[0] + "-" + s.split("-")[1] + "-" + s.split("-")[2] + "-" + s.split("-")[3] + "-0-0-0";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return code;
    }
}
