/*
 * Downloads tiles from a Mapbox tile source into a tile cache and shows them through a
 * TileDownloadLayer. The tile host is read from the "online.map.tile.host" shared preference. Zoom
 * limits come from MapType.ONLINE.
 */
package eu.alvavan.common.android.ui.gps.map.source;

import android.content.Context;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.tile.MapboxTileSource;
import eu.alvavan.common.android.map.util.MapType;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;

/**
 * Map source for tiles downloaded online.
 */
public class OnlineMapSource extends MapSource {

	@Override
	public TileLayer createLayer(Context context, MapView mapView,
			String mapFileName) {

		// Same cache setup as the vector source, keyed by this class's simple name and
		// non-persistent.
		TileCache tileCache = AndroidUtil.createTileCache(context,
				getCacheName(),
				mapView.getModel().displayModel.getTileSize(),
				this.getOverdrawFactor(), mapView.getModel().frameBufferModel.getOverdrawFactor(), false);

		// The tile server is a setting; without it the provider's serves the tiles (over https).
		String tileHost = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("online.map.tile.host", null);
		// A stored host becomes the only server, on port 443; if the preference is absent,
		// MapboxTileSource.DEFAULT is used.
		return new TileDownloadLayer(tileCache,
				mapView.getModel().mapViewPosition,
				tileHost == null ? MapboxTileSource.DEFAULT : new MapboxTileSource(new String[] {tileHost}, 443),
				AndroidGraphicFactory.INSTANCE);
	}

	@Override
	public byte getDefaultZoom() {
		return (byte) MapType.ONLINE.getDefaultZoom();
	}

	@Override
	public byte getMinZoom() {
		return (byte) MapType.ONLINE.getMinZoom();
	}

	@Override
	public byte getMaxZoom() {
		return (byte) MapType.ONLINE.getMaxZoom();
	}

}
