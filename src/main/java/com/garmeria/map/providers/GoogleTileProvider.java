package com.garmeria.map.providers;

import com.garmeria.esupcommon.EsupFactory;

/**
 * Base-map tile source of the map screen: the map type (for example GoogleMap) is served by the
 * tile service configured in setting.root.map.tile.
 */
public class GoogleTileProvider extends SafaTileProvider {

    public GoogleTileProvider(Type type) {
        super(type);
    }

    @Override
    protected String getBaseUrl(Type type) {
        return EsupFactory.getConfigString("setting.root.map.tile");
    }
}
