/*
 * Builds osmdroid tile URLs for several map kinds, chosen by Type. The constructors store the kind
 * along with layer ids, a raster name or a cache mode, and pass the base class a cache name built
 * from the same values. getTileURLString joins getBaseUrl(mType), the tile's x, y and zoom, a
 * mapType value from getMapType, and the fixed key and request id. Zoom is limited to 11 through
 * 22.
 */
package com.garmeria.map.providers;

import com.garmeria.common.Logger;

import org.osmdroid.util.MapTileIndex;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class SafaTileProvider extends OnlineTileSourceBase {
	/**
	 * Sent as the k and requestId query values of every tile URL.
	 */
	protected String REQUEST_KEY = "0";
	protected String REQUEST_ID = "YOUR_REQUEST_ID";

	public enum Type {
		GoogleMap, SqlLayer, RasterLayer, GoogleSatellite, LiveMode
	}

	protected Type mType;
	protected int[] mLayerIds;
	protected String mRasterName;
	protected String mCacheMode;

	/**
	 * Tile size 256 and extension .png are fixed here; the other protected constructor lets
	 * callers choose both.
	 */
	protected SafaTileProvider(Type type, int[] layerIds, String rasterName,
			String cacheMode) {
		super(getName(type, layerIds, rasterName, cacheMode), getZoomMin(),
				getZoomMax(), 256, ".png", new String[] {});
		mType = type;
		mLayerIds = layerIds;
		mRasterName = rasterName;
		mCacheMode = cacheMode;
	}

	protected SafaTileProvider(Type type, int[] layerIds, String rasterName,
			String cacheMode, int sizeTile, String extensionFile) {
		super(getName(type, layerIds, rasterName, cacheMode), getZoomMin(),
				getZoomMax(), sizeTile, extensionFile, new String[] {});
		mType = type;
		mLayerIds = layerIds;
		mRasterName = rasterName;
		mCacheMode = cacheMode;
	}

	public SafaTileProvider(int[] layerIds) {
		this(SafaTileProvider.Type.SqlLayer, layerIds, null, null);
	}

	public SafaTileProvider(int[] layerIds, String cacheMode) {
		this(SafaTileProvider.Type.SqlLayer, layerIds, null, cacheMode);
	}

	public SafaTileProvider(String rasterName) {
		this(SafaTileProvider.Type.RasterLayer, null, rasterName, null);
	}

	public SafaTileProvider(Type type) {
		this(type, null, null, null);
	}

	/**
	 * Static because it runs as an argument to super, before any field is set. For SqlLayer with
	 * ids {3, 7} the name is SafaSqlLayer_3_7.
	 */
	protected static String getName(Type type, int[] layerIds,
			String rasterName, String cacheMode) {
		return type == Type.GoogleMap ? "SafaGoogleMap" : type == Type.GoogleSatellite ? "GoogleSatellite" :
			   type == Type.SqlLayer ? "SafaSqlLayer_"
				+ getLayerIds(layerIds).replace(',', '_') : type == Type.RasterLayer ? "SafaRasterLayer_"
				+ rasterName : type == Type.LiveMode ? "cacheMode" + cacheMode : null;
	}

	/**
	 * For SqlLayer the value carries its own &LayerIds= pair, so ids {3, 7} add a separate
	 * LayerIds=3,7 parameter to the query string.
	 */
	protected String getMapType(Type type, int[] layerIds, String rasterName) {
		return type == Type.SqlLayer ? "SqlLayer&LayerIds="
				+ getLayerIds(layerIds) : type == Type.GoogleMap ? "GoogleMap"
				: type == Type.GoogleSatellite ? "GoogleSatellite"
						: type == Type.RasterLayer ? "Raster_" + rasterName
								: null;
	}

	/**
	 * Appends each id with a trailing comma, then drops the last comma: {3, 7} gives 3,7. The
	 * length check keeps an empty array from calling substring with end -1; null and empty arrays
	 * both give an empty string.
	 */
	protected static String getLayerIds(int[] layerIds) {
		StringBuilder sb = new StringBuilder();
		if (layerIds != null) {
			for (int layerId : layerIds) {
				sb.append(layerId);
				sb.append(",");
			}

			if (layerIds.length > 0) {
				sb = new StringBuilder(sb.substring(0, sb.length() - 1));
			}
		}

		return sb.toString();
	}

	@Override
	public String getBaseUrl() {
		return getBaseUrl(mType);
	}

	/**
	 * Tile x=5, y=9, zoom 12 adds ?x=5&y=9&z=12&mapType=... to the base URL, and the URL is logged
	 * before it is returned.
	 */
	@Override
	public String getTileURLString(long tile) {
		String url = getBaseUrl() + "?x=" + MapTileIndex.getX(tile) + "&y=" + MapTileIndex.getY(tile)
				+ "&z=" + MapTileIndex.getZoom(tile) + "&mapType="
				+ getMapType(mType, mLayerIds, mRasterName) + "&k="
				+ REQUEST_KEY + "&requestId=" + REQUEST_ID;

		Logger.log(url);

		return url;
	}

	protected static int getZoomMax() {
		return 22;
	}

	protected static int getZoomMin() {
		return 11;
	}

	/**
	 * Supplies the prefix used by getBaseUrl(); in this class it returns null for every type.
	 */
	protected String getBaseUrl(Type type) {
		return null;
	}
}
