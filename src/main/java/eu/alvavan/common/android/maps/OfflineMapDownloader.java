/*
 * Downloads a listed offline vector map into the vector map directory and then makes it the
 * selected map. download() checks the file name, remembers any existing file with that name, and
 * starts the transfer. onDownloaded() then puts the new file in place of that earlier file and
 * stores the final file name under the map selection key.
 */
package eu.alvavan.common.android.maps;

import android.content.Context;

import eu.alvavan.common.android.io.download.FileDownloader;
import eu.alvavan.common.android.io.download.FileDownloader.DownloadListener;
import eu.alvavan.common.android.settings.MapPreferenceKeys;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;
import eu.alvavan.common.android.model.selection.SelectionModel;

import java.io.File;

public class OfflineMapDownloader extends FileDownloader {

    /**
     * Set by each download() call and read in onDownloaded, so it refers to the most recent
     * download request.
     */
    private File offlineMapFile;

    public OfflineMapDownloader(Context context, DownloadListener listener) {
        super(context, listener);
    }

    public void download(MapItem mapItem) {
        if (mapItem == null) {
            log.error("Map to download is null");
            return;
        }

        String fileName = mapItem.getName() + MapType.OFFLINE_VECTOR.getSuffix();
        // The name comes from the map list, so anything that could point outside the map
        // directory, such as separators or dot entries, is refused.
        if (!isPlainFileName(fileName)) {
            log.error("Invalid map file name " + fileName);
            return;
        }

        findExistingMapFile(mapItem);

        // The item's path is the source; the map directory plus the suffixed name is the target.
        startDownload(mapItem.getPath(), MapStorage.getVectorMapDirectory(), fileName);
    }

    private boolean isPlainFileName(String fileName) {
        return fileName.length() > 0
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && !fileName.equals(".")
                && !fileName.equals("..")
                && fileName.equals(new File(fileName).getName());
    }

    private void findExistingMapFile(MapItem mapItem) {
        File existingFile = new File(MapStorage.getVectorMapDirectory(), mapItem.getName() + MapType.OFFLINE_VECTOR.getSuffix());
        offlineMapFile = null;
        if (existingFile.exists()) {
            offlineMapFile = existingFile;
        }
    }

    @Override
    protected void onDownloaded(File file) {
        super.onDownloaded(file);

        stripExtension(file.getPath());

    }

    private void stripExtension(String fullPathWithZip) {
        //replace a previous map file and set map selection
        File downloadedMap = new File(fullPathWithZip);
        log.info("downloaded file " + downloadedMap.getName());
        String mapFileName = downloadedMap.getName();

        // If the rename fails, the downloaded file keeps its own name and that name is selected;
        // with no earlier file, the downloaded name is selected directly.
        if (offlineMapFile != null) {
            if (offlineMapFile.delete()) {
                log.info("Deleted previous map " + offlineMapFile.getPath());
            }

            boolean success = downloadedMap.renameTo(offlineMapFile);
            if (success) {
                downloadedMap = offlineMapFile;

                mapFileName = downloadedMap.getName();
                log.info("downloaded file renamed to " + downloadedMap.getName());
            }
        }

        SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey, mapFileName);
    }


}
