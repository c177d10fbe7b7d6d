/*
 * Serves raster tiles stored under the raster map directory. A tile is looked up in a memory cache
 * sized for the map view and then in a ZipTileCache for the named map file, and a TileStoreLayer
 * draws the result. Zoom limits come from MapType.OFFLINE_RASTER_ZL_19 instead of the base
 * defaults.
 */
package eu.alvavan.common.android.ui.gps.map.source;

import android.content.Context;

import eu.alvavan.common.android.tile.ZipTileCache;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;

import java.io.File;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;

/**
 * Map source for offline raster tiles.
 */
public class OfflineRasterMapSource extends MapSource {

	@Override
	public TileLayer createLayer(Context context, MapView mapView,
			String mapFileName) {
		
		// Reads ".png" tiles of mapFileName under the raster directory; it is the second level of
		// the cache built below.
		TileCache fileSystemTileCache = new ZipTileCache(new File(MapStorage.getRasterMapDirectory()), mapFileName, ".png", AndroidGraphicFactory.INSTANCE);
		// Size comes from AndroidUtil.getMinimumCacheSize, using the tile size, the frame buffer's
		// overdraw factor and this source's overdraw factor (1 unless overridden).
		InMemoryTileCache inMemoryTileCache = new InMemoryTileCache(
				AndroidUtil.getMinimumCacheSize(context, mapView.getModel().displayModel.getTileSize(),
						mapView.getModel().frameBufferModel.getOverdrawFactor(), getOverdrawFactor())
		);

		// The in-memory cache is placed first, so the zip-backed cache is only reached for tiles
		// not already held in memory.
		TwoLevelTileCache twoLevelTileCache = new TwoLevelTileCache(inMemoryTileCache, fileSystemTileCache);
		return new TileStoreLayer(twoLevelTileCache, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE, false);
	}

	@Override
	public byte getDefaultZoom() {
		return (byte) MapType.OFFLINE_RASTER_ZL_19.getDefaultZoom();
	}

	@Override
	public byte getMinZoom() {
		return (byte) MapType.OFFLINE_RASTER_ZL_19.getMinZoom();
	}

	@Override
	public byte getMaxZoom() {
		return (byte) MapType.OFFLINE_RASTER_ZL_19.getMaxZoom();
	}

}
