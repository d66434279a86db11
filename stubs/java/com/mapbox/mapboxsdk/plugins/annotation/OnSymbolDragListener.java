// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolDragListener {
    void onAnnotationDragStarted(Symbol symbol);

    void onAnnotationDrag(Symbol symbol);

    void onAnnotationDragFinished(Symbol symbol);
}
