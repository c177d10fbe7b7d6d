/*
 * Base for map sources: subclasses build the tile layer, while this class derives an initial map
 * position from a map file's start data or a fixed default. It also supplies zoom bounds, an
 * overdraw factor and a cache name, all of which subclasses may override.
 */
package eu.alvavan.common.android.ui.gps.map.source;

import android.content.Context;

import eu.alvavan.common.android.map.util.MapStorage;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.reader.MapFile;

/**
 * Map source abstraction for accessing offline or online map data. 
 */
public abstract class MapSource {

	private String mapName;

	public abstract TileLayer createLayer(Context context, MapView mapView,
			String mapFileName);

	public MapPosition createPosition(MapFile mapFile) {
		MapPosition mapPosition = null;
		if (mapFile != null && mapFile.startPosition() != null) {
			Byte zoomLevel = mapFile.startZoomLevel();
			// A start zoom below the default is raised to it. For example, a file zoom of 12 with
			// a default of 16 gives 16, while a file zoom of 18 is kept.
			if (zoomLevel == null || zoomLevel < getDefaultZoom()) {
				zoomLevel = getDefaultZoom();
			}
			mapPosition = new MapPosition(mapFile.startPosition(), zoomLevel);
		}
		// Still null when mapFile is null or has no start position, so the fixed default position
		// is used.
		if (mapPosition == null) {
			mapPosition = getDefaultPosition();
		}
		return mapPosition;
	}

	public MapFile openMapFile(String mapFileName){
		return new MapFile(new File(MapStorage.getVectorMapDirectory(), mapFileName));
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public byte getDefaultZoom() {
		return 16;
	}

	public byte getMinZoom() {
		return 0;
	}

	public byte getMaxZoom() {
		return 19;
	}

	public MapPosition getDefaultPosition() {
		return new MapPosition(new LatLong(52.517037, 13.38886), getDefaultZoom());
	}

	float getOverdrawFactor() {
		return 1;
	}

	/**
	 * The name differs for each concrete subclass, e.g. "OnlineMapSource", so sources of different
	 * types do not share a cache name.
	 */
	String getCacheName() {
		return this.getClass().getSimpleName();
	}
}
