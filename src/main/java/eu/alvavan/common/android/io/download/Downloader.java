/*
 * Downloads one URL into the app's cache directory on a background thread and reports the outcome
 * through overridable callbacks. A Downloader wraps a single DownloadTask. start hands it the URL
 * and the target file name. onPreExecute can show a horizontal progress dialog, doInBackground
 * streams the bytes and publishes percent strings, and onPostExecute dismisses the dialog. It then
 * calls onDownloadComplete with the local path, or shows a toast and calls onDownloadFailed.
 * Success is carried by the task's downloadedPath field, not by its return value.
 */
package eu.alvavan.common.android.io.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {

  /**
   * One AsyncTask instance can be executed only once, so a second start on the same Downloader is
   * rejected by AsyncTask.
   */
  private DownloadTask task;

  private static Logger log = LoggerFactory.getLogger(Downloader.class);

  public Downloader(Context context, String progressMessage, String failureMessage) {
    this(context, progressMessage, failureMessage, true);
  }

  public Downloader(Context context, String progressMessage, String failureMessage, boolean showProgress) {
    task = new DownloadTask(context, this, progressMessage, failureMessage, showProgress);
  }

  /**
   * params[0] is the URL and params[1] the file name inside the cache directory; later entries are
   * ignored.
   */
  public void start(String... params) {
    task.execute(params);
  }

  /**
   * Empty hooks: a subclass overrides them to react, and they run on the UI thread from
   * onPostExecute.
   */
  public void onDownloadFailed() {
  }

  public void onDownloadComplete(String localFileName) {
  }

  public static class DownloadTask extends AsyncTask<String, String, String> {
    private String downloadedPath;
    private ProgressDialog progressDialog;
    private boolean showProgress = true;
    /**
     * Weak so the task does not keep an Activity alive; once collected, get() returns null.
     */
    private WeakReference<Context> contextRef;
    private String progressMessage;
    private String failureMessage;
    private Downloader owner;

    DownloadTask(Context context, Downloader owner, String progressMessage, String failureMessage, boolean showProgress) {
      this.contextRef = new WeakReference<Context>(context);
      this.progressMessage = progressMessage;
      this.failureMessage = failureMessage;
      this.owner = owner;
      this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (showProgress) {
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.show();
      }
    }

    @Override
    protected String doInBackground(String... files) {
      int count;
      try {
        // The first parameter is the source URL; a malformed one ends up in the catch block as a
        // failure.
        URL url = new URL(files[0]);
        URLConnection conection = url.openConnection();
        conection.connect();
        // this will be useful so that you can show a tipical 0-100% progress bar
        int lengthOfFile = conection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream(), 8192);

        // Output stream
        downloadedPath = contextRef.get().getCacheDir() + File.separator + files[1];
        // delete file if exists

        File f = new File(downloadedPath);
        // The log line appears only when an existing file was actually deleted.
        if (f.exists() && f.delete())
          log.info("deleted " + downloadedPath
                  + " before downloading the latest!");

        OutputStream output = new FileOutputStream(downloadedPath);

        byte data[] = new byte[1024];

        long total = 0;
        while ((count = input.read(data)) != -1) {
          total += count;
          // publishing the progress....
          publishProgress("" + (int) ((total * 100) / lengthOfFile));
          // writing data to file
          output.write(data, 0, count);
        }
        // flushing output
        output.flush();
        // closing streams
        output.close();
        input.close();
      } catch (Exception e) {
        log.error("could not download " + downloadedPath + ": " + e.getMessage());
        // Null is the failure signal that onPostExecute checks.
        downloadedPath = null;
      }
      // The return value is unused; onPostExecute reads downloadedPath instead.
      return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      // updating progress bar
      if (this.progressDialog != null) {
        // The percent string from doInBackground is parsed back to an int.
        progressDialog.setProgress(Integer.parseInt(progress[0]));
      }
    }

    @Override
    protected void onPostExecute(String file_url) {
      super.onPostExecute(file_url);
      // dismiss the progress dialog after the file was downloaded
      if (this.progressDialog != null) {
        progressDialog.dismiss();
      }
      // A null path after doInBackground means either the catch block ran or the path was never
      // assigned.
      if (downloadedPath == null) {
        Toast.makeText(contextRef.get(), failureMessage, Toast.LENGTH_LONG)
                .show();
        owner.onDownloadFailed();
      } else
        owner.onDownloadComplete(downloadedPath);
    }
  }
}
