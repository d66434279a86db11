package com.garmeria.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.RectL;
import org.osmdroid.util.TileLooper;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay that exposes its tile provider and draws in two steps that subclasses can
 * override: drawTiles(Canvas, Projection, int, int, Rect) walks the tiles of the viewport and
 * hands each loaded one to onTileReadyToDraw with its rect in Mercator pixels; onTileReadyToDraw
 * moves the rect to screen pixels and draws the tile. Tiles not loaded yet are skipped, so the
 * layers below show through.
 */
public class CustomTilesOverlay extends TilesOverlay {

    private Projection projection;
    private Canvas canvas;

    private final TileDrawer tileDrawer = new TileDrawer();

    private class TileDrawer extends TileLooper {
        @Override
        public void initialiseLoop() {
            super.initialiseLoop();
            mTileProvider.ensureCapacity((mTiles.width() + 2) * (mTiles.height() + 2));
        }

        @Override
        public void handleTile(long pMapTileIndex, int pX, int pY) {
            Drawable tile = mTileProvider.getMapTile(pMapTileIndex);
            if (tile != null) {
                Rect tileRect = new Rect((int) projection.getMercatorFromTile(pX), (int) projection.getMercatorFromTile(pY),
                        (int) projection.getMercatorFromTile(pX + 1), (int) projection.getMercatorFromTile(pY + 1));
                onTileReadyToDraw(canvas, tile, tileRect);
            }
        }

        void draw(double zoomLevel, RectL viewPort) {
            loop(zoomLevel, viewPort);
        }
    }

    public CustomTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
        super(aTileProvider, aContext);
    }

    public MapTileProviderBase getTileProvider() {
        return mTileProvider;
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, double zoomLevel, RectL viewPort) {
        drawTiles(c, projection, TileSystem.getInputTileZoomLevel(zoomLevel), TileSystem.getTileSize(),
                new Rect((int) viewPort.left, (int) viewPort.top, (int) viewPort.right, (int) viewPort.bottom));
    }

    /**
     * @param screenRect the viewport in Mercator pixels
     */
    public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect screenRect) {
        this.projection = projection;
        this.canvas = c;
        tileDrawer.draw(projection.getZoomLevel(), new RectL(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
    }

    @Override
    protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
        Point point = projection.toPixelsFromMercator(tileRect.left, tileRect.top, null);
        tileRect.offsetTo(point.x, point.y);
        currentMapTile.setBounds(tileRect);
        currentMapTile.draw(c);
    }
}
