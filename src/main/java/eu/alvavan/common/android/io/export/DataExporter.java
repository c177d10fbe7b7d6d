/*
 * Builds an export for one project, and optionally one area, in a folder under the app cache
 * directory, then zips that folder into a ".zbz" archive. The folder holds one ".zbn" measurement
 * file per given date, a filter-band JSON file, an optional pipes KML file and an events KML file.
 * setProjectId and setAreaId look up display names through the shared SelectionModel repository,
 * and buildFileName later uses those names, so call the setters before export. All steps report to
 * the optional ProgressListener through one shared counter.
 */
package eu.alvavan.common.android.io.export;

import android.content.Context;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.chunk.importer.ProjectExporter;
import eu.alvavan.common.filterband.json.FilterBandJsonBuilder;
import eu.alvavan.common.kml.KmlExporter;
import eu.alvavan.common.kml.KmlExporter2;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for convenient export of zbn, kml and json/filterbands data of a project + area for a specific date,
 * or for a range of dates. All exported files of the specific project/area - date(s) combination are added
 * to a zip archive.
 *
 */
public class DataExporter {

    private Context context;
    private ProgressListener progressListener;
    /**
     * The app name with every whitespace run turned into one underscore, for example "Field Scan
     * App" becomes "Field_Scan_App". It is set once in the constructor and starts every file name.
     */
    private String linkName;
    /**
     * Filled only when setProjectId gets a non-null id and the repository returns the project.
     * Otherwise it keeps its earlier value.
     */
    private String projectName;
    private Integer projectId;
    private String areaName;
    private Integer areaId;
    private boolean includePipes = true;

    /**
     * Shared by every export step and never reset, so a second export on the same instance
     * continues counting from where the first one stopped.
     */
    private int progressCount = 0;
    private Logger log = LoggerFactory.getLogger(getClass());

    public DataExporter(Context context) {

        this.context = context;
        this.linkName = AppUtils.getAppName(this.context).replaceAll("\\s+","_");
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Returns this so that calls can be chained, for example new
     * DataExporter(ctx).setProjectId(p).setAreaId(a).export(d).
     */
    public DataExporter setProjectId(Integer projectId) {
        this.projectId = projectId;
        if(this.projectId != null) {
            Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(this.projectId);
            if(project != null) {
                projectName = project.getName().replaceAll("\\s+", "_");
            }
        }
        return this;
    }

    public DataExporter setAreaId(Integer areaId) {
        this.areaId = areaId;
        if(this.areaId != null) {
            Area2 area = SelectionModel.getInstance().getProjectRepository().getEntry(this.areaId);
            if(area != null) {
                areaName = area.getName().replaceAll("\\s+", "_");
            }
        }
        return this;
    }

    public DataExporter setIncludePipes(boolean includePipes) {
        this.includePipes = includePipes;
        return this;
    }

    /**
     * Export data for one or multiple dates into one Zip archive.
     * The source file is a temporary folder in cache directory
     * with a composite name:
     * APP NAME + "_" + PROJECT + "_" + AREA + "_" + DATES + ".zbz"
     *
     * @param dates one or two dates, start and optional end date
     * @return the archive
     */
    public File export(Date ... dates) {

        // With a single date, first and last are the same element and the check passes. An empty
        // array fails earlier, with ArrayIndexOutOfBoundsException on dates[0].
        validateDates(dates);
        AppUtils.clearCache(this.context);

        log.info("Building data for project {}, area {}, from {} - until {} ",
                this.projectName, this.areaName, dates[0], dates[dates.length - 1]);

        // An empty extension gives the base name shared by the folder and the zip, such as
        // "App_Proj_Area_<start>_<end>", with each date written as yyyy-MM-dd.
        String name = buildFileName("", dates);
        File outputDir = new File(this.context.getCacheDir() + File.separator + name);

        // The order sets the progress sequence: one step per date, then filter bands, then pipes
        // if included, then events.
        exportMeasurements(outputDir, dates);
        exportFilterBands(outputDir, dates);
        if(includePipes) {
            exportPipes(outputDir);
        }
        exportEvents(outputDir, dates);

        String zipFileName = name + ".zbz";
        File zipFile = new File(this.context.getCacheDir() + File.separator + zipFileName);
        // ZipHelper collects every file below outputDir, recursively, and names each entry by its
        // path relative to outputDir. On failure this method returns null.
        boolean result = new ZipHelper().zipFiles(zipFile, outputDir);
        if(result) {
            outputDir.delete();
            log.info("Successfully created " + zipFile.getName() + "(" + AppUtils.formatFileSize(zipFile.length(), true) + ")");
            return zipFile;
        }

        return null;
    }

    /**
     * Only the first and last elements are compared; elements in between are not checked.
     */
    private void validateDates(Date ... dates) {

        if(dates[0].after(dates[dates.length - 1])) {
            String error = "start date cannot be after end date";
            log.error(error);
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Writes one file per element of dates, not per day in the range. A start/end pair gives
     * exactly two .zbn files, each named after its own single date.
     */
    private void exportMeasurements(File outputDir, Date... dates){

        if(!outputDir.exists()) {
            outputDir.mkdir();
        }
        for(Date date : dates) {
            exportZbn(date, outputDir);
            if(progressListener != null) {
                progressListener.onProgress(progressCount++);
            }
        }
    }

    /**
     * Progress is reported before any work, whatever the outcome. Failures here are only logged
     * and are not passed to onError.
     */
    private void exportEvents(File outputDir, Date ... dates) {
        if(progressListener != null) {
            progressListener.onProgress(progressCount++);
        }

        Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(this.projectId);
        Area2 deployment = null;
        // With no area set, deployment stays null and the events cover the whole project.
        if(this.areaId != null) {
            deployment = SelectionModel.getInstance().getProjectRepository().getEntry(this.areaId);
        }

        String zipFileName = buildFileName("_EVENTS.kml", dates);
        File output = new File(outputDir, zipFileName);
        FileOutputStream outputStream = null;
        // success becomes true only after the stream opens, and drops back to false if KmlExporter
        // throws an IOException. Only the success log line depends on it.
        boolean success = false;
        try {
            outputStream = new FileOutputStream(output);
            success = true;
        } catch (FileNotFoundException e) {
            log.error("Error creating output stream for the file :" + ExceptionUtils.getStackTrace(e));
        }
        if(outputStream != null) {
            try {

                KmlExporter.export(project, deployment, outputStream, false, dates);
            } catch (IOException e) {
                log.error("Error creating KML file:" + ExceptionUtils.getStackTrace(e));
                success = false;
            }
        }
        if(success) {
            log.info("Successfully created " + output.getName());
        }
    }

    private void exportPipes(File outputDir) {

        if(progressListener != null) {
            progressListener.onProgress(progressCount++);
        }
        Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(this.projectId);

        // Unlike the other files, this name has no area or dates and is not passed through
        // sanitizeFileName. For example, it gives "App_Proj_PIPES.kml".
        String fileName = this.linkName + "_" + this.projectName + "_PIPES.kml";
        File output = new File(outputDir, fileName);
        FileOutputStream outputStream = null;
        boolean success = false;
        try {
            outputStream = new FileOutputStream(output);
            success = true;
        } catch (FileNotFoundException e) {
            log.error("Error creating output stream for the file :" + ExceptionUtils.getStackTrace(e));
        }
        if(outputStream != null) {
            try {
                KmlExporter2.export(project, outputStream, false);
            } catch (IOException e) {
                log.error("Error creating KML file:" + ExceptionUtils.getStackTrace(e));
                success = false;
            }
        }
        if(success) {
            log.info("Successfully created " + output.getName());
        }
    }

    /**
     * The directory check repeats the one in exportMeasurements, so this step also works when it
     * runs on its own.
     */
    private void exportFilterBands(File outputDir, Date ... dates) {

        if(!outputDir.exists()) {
            outputDir.mkdir();
        }
        FilterBandJsonBuilder builder = new FilterBandJsonBuilder();
        builder.setProjectId(this.projectId);
        if(this.areaId != null) {
            builder.setAreaId(this.areaId);
        }
        String json = builder.buildFilterBandsJson(dates);
        String fileName = buildFileName("_FILTER_BANDS.json", dates);
        File output = new File(outputDir, fileName);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(output);
            fileWriter.write(json);
            fileWriter.flush();
        } catch (IOException e) {
            log.error("Error writing JSON string to file:" + ExceptionUtils.getStackTrace(e));
            if(progressListener != null) {
                progressListener.onError(e);
            }
        } finally {
            if(fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    log.error("Error closing JSON file writer:" + ExceptionUtils.getStackTrace(e));
                    if(progressListener != null) {
                        progressListener.onError(e);
                    }
                }
            }
        }
        // Progress counts only when the file exists after writing. A file left behind by a failed
        // write still counts, while IOExceptions go to onError.
        if(output.exists()) {
            if(progressListener != null) {
                progressListener.onProgress(progressCount++);
            }
            log.info("Successfully created " + output.getName());
        }

    }

    /**
     * ProjectExporter reads from the data repository, filtered by project, area and this single
     * date. A null areaId is passed on as it is.
     */
    private File exportZbn(Date date, File outputDir) {

        String name = buildFileName(".zbn", date);
        File output = new File(outputDir, name);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);
            ProjectExporter exporter = new ProjectExporter(SelectionModel.getInstance().getDataRepository());
            exporter.setProjectId(projectId);
            exporter.setDeploymentId(areaId);
            exporter.setDate(date);
            exporter.export(outputStream);
        } catch (IOException e) {
            log.error("Error creating ZBN file, unable to write to file:" + ExceptionUtils.getStackTrace(e));
            if(progressListener != null) {
                progressListener.onError(e);
            }
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.error("Error closing ZBN file:" + ExceptionUtils.getStackTrace(e));
                    if(progressListener != null) {
                        progressListener.onError(e);
                    }
                }
            }
        }
        // The file is returned whenever it exists, even if the write failed after the stream was
        // opened. It is null only when the stream could not be created.
        if(output.exists()) {
            return output;
        } else {
            return null;
        }
    }

    /**
     * Only the first and last dates are used. For example, link "App", project "P", no area and
     * one date gives "App_P_yyyy-MM-dd" plus ext. The file is sanitized before ext is appended, so
     * ext keeps its own characters.
     */
    private String buildFileName(String ext, Date ... dates) {

        //{LINK-NAME}_{PROJECT-NAME}_{AREA-NAME}_{START_YEAR-MONTH-DAY}_{END_YEAR-MONTH-DAY}{EXTENSION-HERE}

        StringBuilder fileName = new StringBuilder().append(linkName).append("_");
        // The area segment is left out when areaName is null.
        fileName.append(areaName != null ? projectName + "_" + areaName + "_" : projectName + "_");

        StringBuilder dateStr = new StringBuilder();
        if(dates.length == 1){
            dateStr.append(formatDate(dates[0]));
        } else {
            dateStr.append(formatDate(dates[0])).append("_").append(formatDate(dates[dates.length - 1]));
        }
        fileName.append(dateStr.toString());
        return sanitizeFileName(fileName.toString()) + ext;

    }

    /**
     * The first regex matches one literal backslash. For example, "A\B/C D" becomes "A_B_C_D".
     */
    public static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("\\\\","_")
                .replaceAll("/","_")
                .replaceAll("\\s","_");
    }

    /**
     * A new formatter on each call, using the device's default time zone. So the day in a name
     * follows local time, not UTC.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * onProgress gets the running counter value. onError gets IOExceptions from the ZBN and JSON
     * steps only.
     */
    public interface ProgressListener {

        void onProgress(int progress);

        void onError(Exception e);
    }
}
