/*
 * Imports a list of attachment files on a background thread while a non-cancelable dialog shows
 * per-file and overall progress. doInBackground picks an importer from the last four lowercase
 * characters of each name: chunk files, device-set files, or KML/KMZ. Overall progress is the file
 * index times 100 plus the current file's percent, against a maximum of file count times 100.
 * Afterwards onPostExecute either shows an alert for a caught error, with the listener told on OK,
 * or calls finishImport. finishImport selects the imported project and an area and passes the
 * earliest and latest imported dates to the listener.
 */
package eu.alvavan.common.android.io.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import eu.alvavan.common.android.io.R2;
import eu.alvavan.common.android.io.attachment.AttachmentSource;
import eu.alvavan.common.android.io.share.DeviceSetImporter;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.chunk.importer.ChunkImporter;
import eu.alvavan.common.kml.KmlImporter;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.datetime.DateTimeInterval;
import eu.alvavan.common.util.io.stream.ProgressInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportTask extends AsyncTask<Void, Integer, Integer> implements ProgressInputStream.ProgressListener {
  /**
   * Sentinel for "no value" in a progress array: onProgressUpdate skips a negative position, and
   * -1 in the second slot switches the dialog to determinate mode.
   */
  private final int noValue = -1;
  private final WeakReference<Context> contextRef;
  private final AttachmentSource fileSource;
  private Logger log = LoggerFactory.getLogger(getClass());
  private ImportListener listener;
  /**
   * Written on the background thread and read in onPostExecute; any Throwable stops the loop, and
   * files handled before it stay imported.
   */
  private Throwable error;
  private ProgressDialog progressDialog;
  /**
   * A field so that onProgress, called back during a read, can offset the file's percent by its
   * position in the list.
   */
  private int currentIndex;
  /**
   * Cleared by onProgressUpdate once shown, so the dialog message changes once per file.
   */
  private String currentFileName;
  /**
   * Min and max of each chunk import, added in pairs; sorted in finishImport.
   */
  private List<Date> dates = new ArrayList<Date>();
  /**
   * Set only by chunk files; when several are imported, the last one's name wins.
   */
  private String importedName;
  private int titleResId;

  public interface ImportListener {
    void onImportFinished(Bundle bundle, Date[] dateBounds);
  }

  public ImportTask(Context context, AttachmentSource fileSource, int titleResId) {
    this.contextRef = new WeakReference<Context>(context);
    this.fileSource = fileSource;
    this.titleResId = titleResId;
  }

  public ImportTask setListener(ImportListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(contextRef.get());
    progressDialog.setTitle(titleResId);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setMax(100);
    // Null hides the "current/max" number text next to the bar.
    progressDialog.setProgressNumberFormat(null);
    progressDialog.show();
  }

  @Override
  protected Integer doInBackground(Void... voids) {
    int importCount = 0;
    List<File> files;
    InputStream inputStream = null;
    File file;
    try {
      files = fileSource.getAttachments();
      // An empty source becomes an exception so that its message reaches the alert in
      // onPostExecute.
      if (files == null || files.size() == 0) {
        throw new IOException("No files to import");
      }
      // Position 0, -1 in the second slot turns off indeterminate mode, and the maximum is for
      // example 300 for three files.
      publishProgress(new Integer[] { 0, noValue, files.size() * 100});

      for (currentIndex = 0; currentIndex < files.size(); currentIndex++) {
        if ((file = files.get(currentIndex)) == null) {
          log.warn("null file");
        } else if (file.exists() && !file.isDirectory()) {

          String fileName = file.getName();
          currentFileName = fileName;
          log.info("Importing " + fileName + " " + AppUtils.formatFileSize(file.length(), true));
          // Both slots hold the sentinel, so position and mode stay unchanged; the call mainly
          // makes the UI thread show currentFileName.
          publishProgress(new Integer[] { noValue, noValue });

          String trimmedName = fileName.trim().toLowerCase();
          // Keeps the last four characters: " Data.ZBN" trims and lowercases to ".zbn". Names
          // shorter than four characters stay whole and reach the default branch.
          String fileExtension = trimmedName.substring(Math.max(0, trimmedName.length() - 4));
          switch (fileExtension) {
            case ".zbn":
              // Passes this task as the stream's ProgressListener, so reading the stream feeds
              // onProgress.
              inputStream = new ProgressInputStream(file, this, 100);
              ChunkImporter importer = new ChunkImporter<>(SelectionModel.getInstance().getDataRepository(), null);
              importer.importStream(inputStream, null);

              // A null interval adds no dates, so this file does not widen the range handed to the
              // listener.
              DateTimeInterval<Date> maxInterval = importer.getResult();
              if (maxInterval != null) {
                dates.add(maxInterval.getMin());
                dates.add(maxInterval.getMax());
              }
              importedName = importer.getProjectName();
              break;
            case ".dst":
              new DeviceSetImporter().importDeviceSets(file);
              break;
            case ".kml":
            case ".kmz":
              Project2 project = SelectionModel.getInstance().getProject();
              SelectionModel.getInstance().
                      getPipeNetworkRepository().
                      deleteImportedPipes(project.getId(), fileName);
              KmlImporter
                      .importFile(SelectionModel.getInstance().getDataRepository(),
                              file, project, this);
              break;
            default:
              log.warn("cannot import " + file.getName());
          }
          // Runs after every branch, including the default one, and the file is counted even when
          // no importer handled it.
          file.delete();
          importCount++;
        } else {
          log.warn("cannot import " + file.getName());
        }
      }
    } catch (Throwable e) {
      error = e;
      log.error("Import failed: " + e.getMessage(), e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          log.error("Error closing stream: " + e.getMessage());
        }
      }
    }
    return importCount;
  }

  @Override
  public void onProgress(int fileProgress) {
    // Example: the second file (index 1) at 40% publishes 140 against a maximum of 300.
    publishProgress(currentIndex * 100 + fileProgress);
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    if (currentFileName != null) {
      progressDialog.setMessage(currentFileName);
      currentFileName = null;
    }
    if (progress.length > 0) {
      // Negative values are sentinels and leave the bar where it is.
      if (progress[0] >= 0) {
        progressDialog.setProgress(progress[0]);
      }
    }
    if (progress.length > 1 && progress[1] == -1) {
      progressDialog.setIndeterminate(false);
    }
    // Only the first publish from doInBackground carries a third element.
    if (progress.length > 2) {
      progressDialog.setMax(progress[2]);
    }
  }

  @Override
  protected void onPostExecute(Integer fileCount) {
    super.onPostExecute(fileCount);
    progressDialog.dismiss();
    // If the Context was collected, an error skips the alert and finishImport runs instead.
    if (error != null && contextRef.get() != null) {
      new AlertDialog.Builder(contextRef.get())
              .setTitle(android.R.string.dialog_alert_title)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(error.getLocalizedMessage())
              .setPositiveButton(android.R.string.ok, (di, which) -> onAlertConfirmed(di, which))
              .create()
              .show();
    } else {
      finishImport();
    }
  }

  private void onAlertConfirmed(DialogInterface dialogInterface, int i) {
    if (this.listener != null) {
      this.listener.onImportFinished(null, null);
    }
  }

  private void finishImport() {
    if (this.importedName != null) {
      SelectionModel.getInstance().selectProject(importedName);
      Area2 area = findAreaByName(importedName);
      if (area != null) {
        SelectionModel.getInstance().selectArea(area.getName());
      }
    }

    if (this.listener != null) {
      // The success toast is shown only when a listener is set.
      Toast.makeText(contextRef.get(), R2.String.Import_Successful, Toast.LENGTH_LONG).show();
      // Sorting makes the first and last entries the earliest and latest dates. Because dates come
      // in pairs, one dated chunk file is enough for a non-null range.
      if (!this.dates.isEmpty()) {
        Collections.sort(this.dates);
      }
      listener.onImportFinished(null,
              dates.size() >= 2
                              ? new Date[] { dates.get(0), dates.get(dates.size() - 1) }
                              : null);
    }
  }

  private Area2 findAreaByName(String projectName) {
    Project2 p = SelectionModel.getInstance().getProjectRepository().findByName(projectName);
    List<? extends Area2> areas = SelectionModel.getInstance().getProjectRepository().listEntries(p.getId());
    // A single area is chosen directly, with no timestamp lookup.
    if (areas.size() == 1) {
      return areas.get(0);
    }

    // none or several areas
    Area2 area = findAreaById(p.getId());
    if (area != null) {
      return area;
    } else {
      // check what area has more loggers
      Area2 maxArea = null;
      Integer maxLoggerCount = null;
      // Falls back to the area with the most logger deployments. Ties keep the earlier area
      // because the test is strictly greater, and an empty list returns null.
      for (Area2 a : areas) {
        List<? extends LoggerDeployment2> deploys = SelectionModel.getInstance().getLoggerDeploymentRepository().findDeploymentsByArea(a.getId());
        if (maxLoggerCount == null || deploys.size() > maxLoggerCount) {
          maxLoggerCount = deploys.size();
          maxArea = a;
        }
      }
      return maxArea;
    }
  }

  /**
   * Area of the deployment behind the project's latest measurement series.
   */
  private Area2 findAreaById(int projectId) {
    // Element 1, the project's latest timestamp, selects which measurement series are looked up.
    Date[] minMax = SelectionModel.getInstance().getProjectRepository().getTimestamps(projectId);
    if (minMax == null || minMax[0] == null || minMax[1] == null) {
      return null;
    }
    Map<Integer, ? extends SoundSignal2<Date, Date>> seriesMap =
            SelectionModel.getInstance().getMeasurementSeriesRepository().findMeasurementMapForProject(
                    projectId,
                    minMax[1]);

    if (!seriesMap.isEmpty()) {
      // Takes whichever series the map yields first; with several entries, the map's iteration
      // order decides.
      SoundSignal2<Date, Date> series =
              seriesMap.values().iterator().next();
      if (series != null) {
        LoggerDeployment2 deployment =
                SelectionModel.getInstance().getLoggerDeploymentRepository().findDeploymentById(
                        series.getDeploymentId());

        if (deployment != null) {
          // Cast to the concrete Area type that the DAO refresh accepts before it is returned.
          Area a = (Area) deployment.getArea();
          SelectionModel.getDatabaseManager().getDb().getAreaDao().refresh(a);
          return a;
        }
      }
    }
    return null;
  }
}
