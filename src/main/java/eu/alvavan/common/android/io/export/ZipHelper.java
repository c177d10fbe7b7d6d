package eu.alvavan.common.android.io.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for convenient compression of all files in a sub-directory
 * tree of the given directory.
 *
 */
public class ZipHelper {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Paths build up across calls, so use a new ZipHelper for each archive.
     */
    private List<String> filePaths = new ArrayList<String>();

    public boolean zipFiles(File zipFile, File directory) {

        boolean success = true;
        try {

            // This fails with an IllegalStateException, not an IOException, when the directory
            // cannot be listed.
            collectFiles(directory);

            FileOutputStream outputStream = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
            for(String filePath : filePaths) {
                ZipEntry zipEntry = new ZipEntry(filePath
                        .substring(directory.getAbsolutePath().length() + 1, filePath.length()));
                zipOutputStream.putNextEntry(zipEntry);

                FileInputStream inputStream = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, length);
                }
                zipOutputStream.closeEntry();
                inputStream.close();
            }
            zipOutputStream.close();
            // Streams are left open when an IOException interrupts the loop.
            outputStream.close();
        } catch (IOException e) {
            log.error(e.getMessage());
            success = false;
        } catch (IllegalStateException e) {
            log.error(e.getMessage());
            success = false;
        }
        return success;
    }

    private void collectFiles(File folder) {

        // listFiles returns null for a path that is not a directory or cannot be listed.
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IllegalStateException("Cannot list " + folder.getAbsolutePath());
        }
        for(File file : files) {

            if(file.isFile()) {
                filePaths.add(file.getAbsolutePath());
            } else {
                collectFiles(file);
            }
        }
    }

    /**
     * Inflates all entries of input stream and write them to the directory path
     *
     * @param inputStream inputstream of entries
     * @param targetDirectory a target directory
     * @return Unzipped files
     * @throws IOException when an entry cannot be read or written
     */
    public List<File> unzip(InputStream inputStream, File targetDirectory) throws IOException {

        List<File> entries = new ArrayList<File>();
        if (!targetDirectory.exists()){
            targetDirectory.mkdirs();
        }

        FileOutputStream outputStream;
        byte[] buffer = new byte[1024];
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                File newFile = new File(targetDirectory + File.separator + entryName);
                // skip entries that would be written outside the target directory
                if (!newFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                // Parent directories are created so nested entries can be written. A directory
                // entry is created as a directory and skipped.
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                new File(newFile.getParent()).mkdirs();
                outputStream = new FileOutputStream(newFile);
                int len;
                while ((len = zipInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.close();
                zipInputStream.closeEntry();

                if(newFile.exists()) {
                    entries.add(newFile);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
            inputStream.close();

        } catch (IOException e) {
            // On error the streams may stay open; the caller learns of the failure.
            log.error(e.getMessage());
            throw e;
        }
        return entries;
    }
}
