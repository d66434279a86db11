// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.support.v4.util.LongSparseArray;

public abstract class AnnotationManager<T extends Annotation<?>> {
    private final LongSparseArray<T> annotations = new LongSparseArray<>();
    private long currentId;

    T add(T annotation) {
        annotation.id = currentId++;
        annotations.put(annotation.id, annotation);
        return annotation;
    }

    public void delete(T annotation) {
        annotations.remove(annotation.getId());
    }

    /**
     * The live annotations by id, in creation order.
     */
    public LongSparseArray<T> getAnnotations() {
        return annotations;
    }

    public void onDestroy() {
        annotations.clear();
    }
}
