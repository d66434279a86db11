package com.garmeria.map;

import org.osmdroid.views.overlay.Overlay;

/**
 * Map settings of a screen: the tile overlay it has put on the map.
 */
public class MapConfig {
    public Overlay tileOverlay;
}
