package eu.alvavan.common.android.tile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

/**
 * A read-only tile cache that reads its tiles from a zip file.
 *
 */
public class ZipTileCache implements TileCache {
    /**
     * The logger is named after TileStore, so messages from this class are filed under that logger
     * name.
     */
    private static final Logger logger = Logger.getLogger(TileStore.class.getName());
    private final File rootDirectory;
    private final GraphicFactory graphicFactory;
    private final String suffix;
    private final String zipFileName;
    private ZipFile zipFile;

    /**
     * Constructor.
     *
     * @param rootDirectory
     *            the root directory from which the tiles should be read.
     * @param zipFileName
     *            the name of the zip file inside the root directory.
     * @param suffix
     *            the file name suffix of the tile entries.
     * @param graphicFactory
     *            the graphic factory which should be used to create bitmaps.
     */
    public ZipTileCache(File rootDirectory, String zipFileName, String suffix, GraphicFactory graphicFactory) {
        this.rootDirectory = rootDirectory;
        this.graphicFactory = graphicFactory;
        this.suffix = suffix;
        this.zipFileName = zipFileName;
        if (this.rootDirectory == null || !this.rootDirectory.isDirectory() || !this.rootDirectory.canRead()) {
            throw new IllegalArgumentException("Root directory must be readable");
        }

        // The field is still null at this point in a constructor, so the zip file is always opened
        // here exactly once.
        if(zipFile == null) {
            zipFile = openZipFile();
        }
    }

    /**
     * Returns null when the zip cannot be opened; every lookup then yields no tile instead of
     * failing.
     */
    private ZipFile openZipFile() {
        ZipFile zipFile = null;
        try {
            zipFile =  new ZipFile(new File(rootDirectory, zipFileName));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error creating zip file " + ex.getMessage());
        }
        return zipFile;
    }


    @Override
    public synchronized boolean containsKey(Job key) {
        // Opens a stream only to test for existence and closes it again.
        InputStream inputStream = this.getTileStream(key);
        IOUtils.closeQuietly(inputStream);
        return inputStream != null;
    }

    @Override
    public synchronized void destroy() {
        // nothing to do
    }

    @Override
    public synchronized TileBitmap get(Job key) {
        InputStream inputStream = this.getTileStream(key);
        if (inputStream == null) {
            return null;
        }
        try {
            // A corrupted or unreadable entry is treated as a missing tile, so callers only ever
            // see null.
            return this.graphicFactory.createTileBitmap(inputStream, key.tile.tileSize, key.hasAlpha);
        } catch (CorruptedInputStreamException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including when the bitmap cannot be created.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public synchronized int getCapacity() {
        // Nothing is ever evicted, so the capacity is reported as unbounded.
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized int getCapacityFirstLevel() {
        return this.getCapacity();
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        // This method is not synchronized, but it only delegates to the synchronized get.
        return this.get(key);
    }

    @Override
    public synchronized void purge() {
        // not needed because we do not back up any bitmaps or anything else
    }

    @Override
    public synchronized void put(Job key, TileBitmap bitmap) {
        // not needed because we do not write anything to the tile cache
    }

    /**
     * Entry names have the form "MapTiles/zoom/x/y" plus the suffix, e.g. zoom 12, x 2200, y 1343
     * and ".png" give "MapTiles/12/2200/1343.png".
     */
    protected InputStream getTileStream(Job key) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MapTiles");
        stringBuilder.append('/');
        stringBuilder.append(Byte.toString(key.tile.zoomLevel));
        stringBuilder.append('/');
        stringBuilder.append(Long.toString(key.tile.tileX));
        stringBuilder.append('/');
        stringBuilder.append(Long.toString(key.tile.tileY));
        stringBuilder.append(this.suffix);


        try {
            if(zipFile != null)
            {
                // Zip entry names are matched exactly, so the suffix must carry its own dot and
                // the case must match.
                ZipEntry entry = zipFile.getEntry(stringBuilder.toString());
                if (entry != null) {
                    return zipFile.getInputStream(entry);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error getting zip stream: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void addObserver(Observer observer) {
        // not needed - the cache contents never change, so there is nothing to notify
    }


    @Override
    public void removeObserver(Observer observer) {
        // not needed - the cache contents never change, so there is nothing to notify
    }

    @Override
    public void setWorkingSet(Set<Job> set) {
        // not needed - the working set is ignored
    }
}
