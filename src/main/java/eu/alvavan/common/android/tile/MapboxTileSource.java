package eu.alvavan.common.android.tile;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

/**
 * Provides access to the Mapbox streets tile provider.
 *
 */
public class MapboxTileSource extends OnlineTileSource {

    private static final int PARALLEL_REQUESTS_LIMIT = 8;
    private static final int PORT_NUMBER = 80;
    private static final byte ZOOM_LEVEL_MAX = 19;
    private static final byte ZOOM_LEVEL_MIN = 0;
    /**
     * This is the default time to live for downloaded tiles, in milliseconds.
     */
    private static final long TILE_TIMEOUT = 8279000L;

    /**
     * Default MapboxTileSource.
     */
    public static final MapboxTileSource DEFAULT = new MapboxTileSource(new String[] { "api.mapbox.com" }, PORT_NUMBER);

    /**
     * @param hostNames
     *            the host names from which the tiles should be downloaded.
     * @param port
     *            the port to use for downloading the tiles.
     */
    public MapboxTileSource(String[] hostNames, int port) {
        super(hostNames, port);
        // This is set after super so that it replaces the default time to live from the base
        // class.
        super.defaultTimeToLive = TILE_TIMEOUT;
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        // The scheme is always https, so the port passed to the constructor is not used in this
        // URL.
        return new URL("https", this.getHostName(),
                "/styles/v1/mapbox/streets-v11/tiles/" + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + "@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN");
    }

    @Override
    public int getParallelRequestsLimit() {
        return PARALLEL_REQUESTS_LIMIT;
    }

    @Override
    public byte getZoomLevelMax() {
        return ZOOM_LEVEL_MAX;
    }

    @Override
    public byte getZoomLevelMin() {
        return ZOOM_LEVEL_MIN;
    }

    @Override
    public boolean hasAlpha() {
        return false;
    }
}
