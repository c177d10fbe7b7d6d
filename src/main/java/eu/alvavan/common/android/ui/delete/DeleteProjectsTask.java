/*
 * Deletes projects by id on a background thread while a non-cancelable, indeterminate progress
 * dialog blocks the screen. onPreExecute shows the dialog, doInBackground hands each id to the
 * project repository, and onPostExecute dismisses the dialog, shows an alert if any delete threw,
 * then notifies the callback. The error field is written in the background phase and read
 * afterwards.
 */
package eu.alvavan.common.android.ui.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import eu.alvavan.common.android.model.calculation.ResultCallback;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteProjectsTask extends AsyncTask<Void, Integer, Void> {

    private final Logger log = LoggerFactory.getLogger(DeleteProjectsTask.class);
    /**
     * Held weakly so a running task does not keep its screen alive.
     */
    private WeakReference<Context> context;
    private ProgressDialog progressDialog;
    private Integer[] projectIds;
    /**
     * Keeps only the last failure, because a later throw overwrites an earlier one.
     */
    private Throwable error;
    private ResultCallback listener;

    public DeleteProjectsTask(Context context, ResultCallback listener, Integer... projectIds) {
        this.context = new WeakReference<>(context);
        this.projectIds = projectIds;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        log.info("deleting projects " + projectIds.length);

        progressDialog = new ProgressDialog(context.get());
        progressDialog.setTitle(UiResources.StringIds.Delete_Project);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return deleteProjects(params);
    }

    protected Void deleteProjects(Void... params) {
        // A failure does not stop the loop. For ids 3, 4 and 5 where 4 throws, 3 and 5 are still
        // deleted and error holds the throwable from 4.
        for (Integer id : projectIds) {
            try {
                SelectionModel.getInstance().getProjectRepository().delete(id);
            } catch (Throwable t) {
                t.printStackTrace();
                error = t;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    protected void showResult(Void result) {
        super.onPostExecute(result);

        progressDialog.dismiss();

        if (error != null) {
            new AlertDialog.Builder(context.get())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(error.getLocalizedMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }

        if (listener != null) {
            // Called whether or not a delete failed, always with a null result.
            listener.onResult(null);
        }
    }
}
