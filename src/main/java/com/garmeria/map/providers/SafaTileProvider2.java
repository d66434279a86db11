/*
 * Builds osmdroid tile URLs for numeric layer ids. The base class gets an optional single base URL
 * and a cache name made from the app package and the ids. Ids can arrive as an array, a single int
 * or a comma-separated string, and each form is turned into an int[] before the main constructor
 * runs. getTileURLString then adds x, y, zoom, the ids as Key, and an MD5 check value r.
 */
package com.garmeria.map.providers;

import android.content.Context;
import android.text.TextUtils;

import com.garmeria.common.CryptoUtil;
import com.garmeria.common.Logger;

import org.osmdroid.util.MapTileIndex;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class SafaTileProvider2 extends OnlineTileSourceBase {
	
	protected int[] layerIds;

	public SafaTileProvider2(Context context, int[] layerIds, String baseUrl,
			int zoomMin, int zoomMax, int size) {
		// An empty or null baseUrl gives the base class an empty URL array instead of an array
		// holding one empty entry.
		super(getName(context, layerIds), zoomMin, zoomMax, size, "",
				TextUtils.isEmpty(baseUrl) ? new String[] {} : new String[] { baseUrl });
		
		this.layerIds = layerIds;
	}

	public SafaTileProvider2(Context context, int[] layerIds) {
		this(context, layerIds, null, 11, 22, 256);
	}

	public SafaTileProvider2(Context context, int layerId) {
		this(context, new int[] { layerId });
	}

	public SafaTileProvider2(Context context, String layerIds) {
		this(context, getLayerIds(layerIds));
	}

	/**
	 * Package a.b.c with ids {3, 7} gives a_b_c_3_7.
	 */
	protected static String getName(Context context, int[] layerIds) {
		return context.getPackageName().replace('.', '_') + "_"
				+ getLayerIds(layerIds).replace(',', '_');
	}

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
	
	/**
	 * Only outer whitespace is trimmed, so " 3,7 " parses, but "3, 7" or an empty string throws
	 * NumberFormatException.
	 */
	protected static int[] getLayerIds(String layerIds) {
		String[] lids = layerIds.trim().split(",");
		int[] result = new int[lids.length];
		
		for (int i = 0; i < lids.length; i++) {
			result[i] = Integer.parseInt(lids[i]);
		}
		
		return result;
	}

	/**
	 * With zoom 12, x 5 and y 9, the hashed text is 26 followed by the suffix.
	 */
	@Override
	public String getTileURLString(long tile) {
		// "r" is an MD5 check value over the numeric sum of zoom, x and y followed by a fixed suffix
		String url = getBaseUrl() + "?x=" + MapTileIndex.getX(tile) + "&y=" + MapTileIndex.getY(tile)
				+ "&z=" + MapTileIndex.getZoom(tile) + "&Key=" + getLayerIds(layerIds) 
				+ "&r=" + CryptoUtil.md5(MapTileIndex.getZoom(tile) + MapTileIndex.getX(tile) + MapTileIndex.getY(tile) + "0123456789abcdef");

		Logger.log(url);

		return url;
	}
}
