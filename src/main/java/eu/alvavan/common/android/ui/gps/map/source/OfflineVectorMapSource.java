/*
 * Renders mapsforge vector map files from the vector map directory. createLayer builds a tile
 * cache, opens the map file and loads an XML render theme from the app's assets, then joins them
 * in a tile renderer layer. isMapFileValid lets callers test a file by opening and closing it.
 * Zoom limits come from MapType.OFFLINE_VECTOR.
 */
package eu.alvavan.common.android.ui.gps.map.source;

import android.content.Context;

import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map source for offline vector map files.
 */
public class OfflineVectorMapSource extends MapSource {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public TileLayer createLayer(Context context, MapView mapView,
			String mapFileName) {

		// The cache is keyed by getCacheName(); the final false asks for a non-persistent cache.
		TileCache tileCache = AndroidUtil.createTileCache(context,
				getCacheName(),
				mapView.getModel().displayModel.getTileSize(),
				this.getOverdrawFactor(), mapView.getModel().frameBufferModel.getOverdrawFactor(), false);

		// The theme passed here is null when loadRenderTheme caught an IOException. The flags turn
		// alpha off, label rendering on and label caching off.
		return AndroidUtil.createTileRendererLayer(
				tileCache, 
				mapView.getModel().mapViewPosition, 
				openMapFile(mapFileName), 
				loadRenderTheme(context), 
				false, true,
				false); 
	}

	@Override
	public byte getDefaultZoom() {
		return (byte) MapType.OFFLINE_VECTOR.getDefaultZoom();
	}

	@Override
	public byte getMinZoom() {
		return (byte) MapType.OFFLINE_VECTOR.getMinZoom();
	}

	@Override
	public byte getMaxZoom() {
		return (byte) MapType.OFFLINE_VECTOR.getMaxZoom();
	}

	@Override
	public MapFile openMapFile(String mapFileName){
		return new MapFile(new File(MapStorage.getVectorMapDirectory(), mapFileName));
	}

	/**
	 * A file counts as valid when constructing MapFile raises no MapFileException; the file is
	 * then closed straight away. Exceptions of other types are not caught here.
	 */
	public boolean isMapFileValid(String mapFileName){
		try{
		MapFile mapFile = new MapFile(new File(MapStorage.getVectorMapDirectory(), mapFileName));
		mapFile.close();
		}catch(MapFileException ex){
			log.error("Map file "+mapFileName+" is corrupted "+ex.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Loads the render theme from the assets; returns <code>null</code> if it cannot be read.
	 */
	private XmlRenderTheme loadRenderTheme(Context context) {
		AssetsRenderTheme rendertheme = null;
		try {
			XmlRenderThemeMenuCallback cb = new ThemeMenuCallback();
			rendertheme = new AssetsRenderTheme(context, 
					getThemeFolder(),
					getThemeFile(), cb);

		} catch (IOException ex) {
			log.error(OfflineVectorMapSource.class.getName()
					+ "Render theme failure " + ex.toString());
		}
		return rendertheme;
	}

	/**
	 * The empty folder means the theme path is resolved from the assets root as
	 * "renderthemes/rendertheme-v4-new.xml".
	 */
	private String getThemeFolder(){
		return "";
	}

	private String getThemeFile(){
		return  "renderthemes/rendertheme-v4-new.xml";
	}

	private class ThemeMenuCallback implements XmlRenderThemeMenuCallback {
		@Override
		public Set<String> getCategories(
				XmlRenderThemeStyleMenu arg0) {
			return null;
		}
	}
}
