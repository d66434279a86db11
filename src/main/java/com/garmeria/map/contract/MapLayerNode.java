/*
 * Holds one node of the layer tree. NodeType tells a group from a layer, and the other fields
 * carry the state the tree shows for it. Alpha starts at 255 and Selected at false, so a new node
 * is fully opaque and unchecked. Layer and LayerHeaders stay null until they are set.
 */
package com.garmeria.map.contract;

import java.util.List;

/**
 * One row of the layer tree: a group (its children are loaded on tap) or a layer with its
 * selection, opacity (0 to 255) and, once loaded, its field headers.
 */
public class MapLayerNode {

    public enum Type {
        Group, Layer
    }

    private int Id;
    private String Title;
    /**
     * The accessors are named getType and setType, while the field itself is NodeType.
     */
    private Type NodeType;
    private boolean BaseMap;
    /**
     * The default of 255 is the opaque end of the 0 to 255 range, so a node whose alpha was never
     * set is fully opaque.
     */
    private int Alpha = 255;
    private boolean Selected;
    private MapService_GetLayerListResult Layer;
    /**
     * Null until the layer's headers have been loaded and set.
     */
    private List<LayerExtendFieldHeader> LayerHeaders;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public Type getType() {
        return NodeType;
    }

    public void setType(Type type) {
        NodeType = type;
    }

    public boolean isBaseMap() {
        return BaseMap;
    }

    public void setBaseMap(boolean baseMap) {
        BaseMap = baseMap;
    }

    public int getAlpha() {
        return Alpha;
    }

    public void setAlpha(int alpha) {
        Alpha = alpha;
    }

    public boolean getSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    public MapService_GetLayerListResult getLayer() {
        return Layer;
    }

    public void setLayer(MapService_GetLayerListResult layer) {
        Layer = layer;
    }

    public List<LayerExtendFieldHeader> getLayerHeaders() {
        return LayerHeaders;
    }

    public void setLayerHeaders(List<LayerExtendFieldHeader> layerHeaders) {
        LayerHeaders = layerHeaders;
    }
}
