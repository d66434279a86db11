/*
 * Holds a GeoJSON feature as plain fields, with the geometry kept as a JSON string and the
 * properties as an org.json object, and serialises it back with toJson. Instances come only from
 * the two factories, which copy a Mapbox feature or build a point feature; the type starts as
 * "Feature".
 */
package com.garmeria.map2.contracts;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;

import org.json.JSONObject;

public class Feature {

    private String type;
    private String geometry;
    private JSONObject properties;
    private String id;

    private Feature() {
        this.type = "Feature";
    }

    public static Feature convert(com.mapbox.geojson.Feature feature){
        Feature f = new Feature();
        f.setId(feature.id());
        Geometry geometry = feature.geometry();
        if(geometry != null)
            f.setGeometry(geometry.toJson());
        try {
            // Properties move from Gson to org.json by reparsing their text; a parse failure is
            // printed and leaves properties null while the id and geometry are kept.
            JsonObject jsonProperties = feature.properties();
            if (jsonProperties != null)
                f.setProperties( new JSONObject(jsonProperties.toString()));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return f;
    }

    public static Feature fromPoint(double lng, double lat, JSONObject properties){
        Feature feature = new Feature();
        // Point.fromLngLat takes longitude first, matching this method's parameter order.
        feature.setGeometry(Point.fromLngLat(lng, lat).toJson());
        feature.setProperties(properties);
        return feature;
    }

    public String getGeometry() {
        return geometry;
    }

    private void setGeometry(String geometryJson) {
        this.geometry = geometryJson;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String toJson(){
        try {
            JSONObject jo = new JSONObject();
            // A feature without geometry makes this parse throw, so toJson returns null; org.json
            // drops a key whose value is null, so a missing id or properties is omitted.
            JSONObject geo = new JSONObject(geometry);
            jo.put("geometry", geo);
            jo.put("properties", properties);
            jo.put("type", type);
            jo.put("id", id);
            return jo.toString(0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
