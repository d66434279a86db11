// Stand-in for com.mapbox.mapboxsdk.maps.Style from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// It keeps the images, sources and layers that are added, in order.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final Map<String, Bitmap> images = new HashMap<>();
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    Style() {
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void addImage(String id, Bitmap image) {
        images.put(id, image);
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public void addSource(Source source) {
        sources.add(source);
    }

    public boolean removeSource(String id) {
        return sources.removeIf(source -> source.getId().equals(id));
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public boolean removeLayer(String id) {
        return layers.removeIf(layer -> layer.getId().equals(id));
    }

    public static class Builder {
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
