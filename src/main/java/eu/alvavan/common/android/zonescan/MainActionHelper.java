/*
 * Carries out the main screen's actions on the selected measurements. It opens the calculation,
 * upload, share and email dialogs, mails a screenshot, fetches sample data from a mailbox and
 * starts the recalculation tasks. Most methods read the current project, area, date and device
 * from the shared SelectionModel singleton, so they act on whatever is selected at call time, not
 * at construction. The background tasks report back through the listener methods at the bottom: a
 * finished import either restarts the app or recalculates leak scores for the imported date range,
 * and a period update that changed data restarts the app. The screenshot and restart paths cast
 * the context to Activity, so the owner must be an Activity.
 */
package eu.alvavan.common.android.zonescan;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import eu.alvavan.common.android.io.attachment.MailAttachmentReader;
import eu.alvavan.common.android.io.attachment.MailProtocol;
import eu.alvavan.common.android.io.attachment.SecurityMode;
import eu.alvavan.common.android.io.download.ImportTask;
import eu.alvavan.common.android.io.upload.UploadTask;
import eu.alvavan.common.android.model.calculation.LeakScoreCalculationTask;
import eu.alvavan.common.android.model.calculation.MeasurementPeriodTask;
import eu.alvavan.common.android.model.calculation.ResultCallback;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.support.SupportMail;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.MimeType;
import eu.alvavan.common.android.ui.share.ShareDeviceSetDialog;
import eu.alvavan.common.android.ui.share.ShareMeasurementsDialog;
import eu.alvavan.common.android.ui.upload.UploadMeasurementsDialog;
import eu.alvavan.common.android.ui.upload.UploadWarningDialog;
import eu.alvavan.common.android.zonescan.fragments.CalculateMeasurementsFragment;
import eu.alvavan.common.android.zonescan.controllers.ModelListLoader;
import eu.alvavan.common.android.zonescan.report.EmailReportDialog;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;
import java.util.List;

/**
 * Helper class to handle user actions concerning the imported measurements.
 */
public class MainActionHelper implements ImportTask.ImportListener, ResultCallback,
        UploadMeasurementsDialog.UploadResultListener {

    /**
     * Used as a plain Context for tasks and dialogs, and cast to Activity for the screenshot, the
     * restart and the finish call.
     */
    private Context context;
    /**
     * Kept only for the upload warning dialog, because that callback arrives without a
     * FragmentManager; the other dialog methods take theirs as a parameter.
     */
    private FragmentManager fragmentManager;

    MainActionHelper(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Nothing is shown when newInstance returns null; otherwise the class name serves as the
     * fragment tag.
     */
    void showSampleDialog(FragmentManager fm) {
        CalculateMeasurementsFragment sampleDialog = CalculateMeasurementsFragment.newInstance();
        if (sampleDialog != null)
            sampleDialog.show(fm, CalculateMeasurementsFragment.class.getName());
    }

    /**
     * The task reports to this helper, so its outcome arrives in onResult. doForce is passed on as
     * the task's force-update flag, and the options menu's recalculate-periods entry always passes
     * true.
     */
    public void startRecalculation(Integer projectId, boolean doForce) {
        new MeasurementPeriodTask(projectId, context)
            .setForceUpdate(doForce)
            .setListener(this)
            .execute();
    }

    /**
     * Builds a file name from the selection, saves the window as an image under that name and
     * opens an email with the image attached. For example, area 'North Zone' and logger 1234 give
     * 'North_Zone_1234', then '_' and the date as yyyy-MM-dd, then '.jpg'.
     */
    void emailScreenshot(String deviceSet) {
        SelectionModel selectedItems = SelectionModel.getInstance();
        // The project name is only the fallback and is used as it is. A non-null area name
        // replaces it rather than extending it, with every character other than letters, digits,
        // dot and hyphen turned into '_'.
        String emailName = selectedItems.getProjectName();
        // add area name
        if (selectedItems.getAreaName() != null)
            emailName = selectedItems.getAreaName().replaceAll("[^a-zA-Z0-9.-]", "_");
        // A selected single device takes precedence. The correlation pair is only looked up when
        // no device serial is selected.
        if (selectedItems.getSelectedDeviceSerial() != null) {
            // add logger serial for logger screenshot
            emailName += "_" + selectedItems.getSelectedDeviceSerial();
        } else {
            // try to add correlation logger numbers
            SignalCorrelation correlation = selectedItems.getCorrelation();
            if(correlation != null) {
                // Both deployment ids of the correlation are mapped to logger serial numbers,
                // giving a suffix such as '_12-34'.
                Integer lid1 = selectedItems.getLoggerDeploymentRepository()
                        .findSerialNoForDeployment(correlation.getLoggerDeploymentId1());
                Integer lid2 = selectedItems.getLoggerDeploymentRepository()
                        .findSerialNoForDeployment(correlation.getLoggerDeploymentId2());
                emailName += "_" + lid1 + "-" + lid2;
            }
        }
        // add date
        if (selectedItems.getDate() != null)
            emailName += "_" + DateFormat.format("yyyy-MM-dd", selectedItems.getDate());
        emailName += ".jpg";

        // save the image
        View screen = ((Activity) context).findViewById(android.R.id.content);
        if (screen != null) {
            // The email is only opened when saving returns a non-null result. The file name goes
            // in twice, together with deviceSet and the JPEG type.
            if(AppUtils.saveViewAsImage(screen.getRootView(), emailName, context) != null) {
                Intent intent = SupportMail.buildSingleAttachmentEmail("",
                        emailName, "", emailName, deviceSet, MimeType.IMG_JPG);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The sample is only fetched while no special project exists. Otherwise a long toast shows the
     * Delete_sample_project message and nothing is imported.
     */
    void downloadSample() {
        if (!PrefsHelper.hasSpecialProject()) {
            receiveMeasurements();
        } else {
            Toast.makeText(context, ZonescanResources.StringIds.Delete_sample_project,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The POP3 host comes from the 'sample.mail.host' preference, with a fixed fallback. Only
     * mails matching the subject and measurement patterns are read, and the import task reports to
     * onImportFinished.
     */
    private void receiveMeasurements() {
        MailAttachmentReader mailReader = new MailAttachmentReader(context)
                .setProtocol(MailProtocol.POP3)
                .setHost(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("sample.mail.host", "mail.demo.example"))
                .setUser("demo@demo.example")
                .setPassword("<password>")
                .setSecurity(SecurityMode.NONE)
                .setSubjectPattern("ZS-Net Init")
                .addMeasurementPattern("ZS-Net");

        new ImportTask(context, mailReader, ZonescanResources.StringIds.Receive_Measurements)
            .setListener(this)
            .execute();
    }

    /**
     * Loads the model list in mode 1 first, and opens the upload dialog only after loading
     * succeeds; on failure nothing is shown. The dialog reports warnings back through
     * onWarningsReceived.
     */
    void showUploadDialog(FragmentManager fm) {
        new ModelListLoader(context).setMode(1)
                .setListener(new UploadTask.Listener() {
                    @Override
                    public void onSuccess() {
                        // Project and area are read when loading finishes, not when the dialog was
                        // requested.
                        UploadMeasurementsDialog resultDialog = UploadMeasurementsDialog.newInstance(
                                context, SelectionModel.getInstance().getProjectId(),
                                SelectionModel.getInstance().getAreaId());
                        if (resultDialog != null) {
                            resultDialog.setResultListener(MainActionHelper.this);
                            resultDialog.show(fm, UploadMeasurementsDialog.class.getName());
                        }
                    }
                    @Override
                    public void onFailure(String message) {}
                }).execute();
    }

    /**
     * Same load-then-show sequence as the upload dialog, but with mode 2, the deviceSet argument
     * and no result listener.
     */
    void showShareDialog(FragmentManager fm, String deviceSet) {
        new ModelListLoader(context).setMode(2)
                .setListener(new UploadTask.Listener() {
                    @Override
                    public void onSuccess() {
                        ShareMeasurementsDialog resultDialog = ShareMeasurementsDialog.newInstance(
                                context, deviceSet, SelectionModel.getInstance().getProjectId(),
                                SelectionModel.getInstance().getAreaId());
                        if (resultDialog != null) {
                            resultDialog.show(fm, ShareMeasurementsDialog.class.getName());
                        }
                    }
                    @Override
                    public void onFailure(String message) {}
                }).execute();
    }

    void showEmailDialog(FragmentManager fm, String deviceSet) {
        ShareDeviceSetDialog eDialog = ShareDeviceSetDialog.newInstance(context, deviceSet);
        if (eDialog != null)
            eDialog.show(fm, ShareDeviceSetDialog.class.getName());
    }

    void showEmailMeasurementsDialog(FragmentManager fm, String deviceSet) {
        EmailReportDialog eDialog = EmailReportDialog.newInstance(context, deviceSet,
                SelectionModel.getInstance().getProjectId(),
                SelectionModel.getInstance().getAreaId());
        if (eDialog != null)
            eDialog.show(fm, EmailReportDialog.class.getName());
    }

    /**
     * Recalculates leak scores for the imported range of the selected project. setSkipLeakScores
     * receives true for every app whose name does not match the ZONESCAN_SMART scan mode. Null
     * dates start nothing.
     */
    private void recalculateMeasurementPeriods(Date[] dates) {
        if (dates != null) {
            LeakScoreCalculationTask calculator = new LeakScoreCalculationTask(
                    SelectionModel.getInstance().getProjectId(), context, true);
            calculator.setSkipLeakScores(!AppUtils.matchesAppName(context, new AppUtils.ScanMode[] {
                    AppUtils.ScanMode.ZONESCAN_SMART
            }));
            calculator.execute(dates);
        }
    }

    /**
     * Relaunches the package's own launch activity in a fresh task and finishes the current one,
     * so every screen is rebuilt from the stored selection. The two flags are distinct bits, so
     * adding them gives the same value as or-ing them. Nothing happens when the package has no
     * launch intent.
     */
    private void restartApp() {
        Intent i = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if(i != null) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK +
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            ((Activity)context).finish();
        }
    }

    /**
     * dates holds the imported start and end. When there are no dates, or the start is later than
     * the end, there is no range to recalculate and the app restarts instead. For example, a start
     * of day 10 and an end of day 1 restarts, while day 1 to day 10 triggers the recalculation.
     */
    @Override
    public void onImportFinished(Bundle result, Date[] dates) {
        if (dates == null || dates[0].after(dates[1]))
            restartApp();
        else
            recalculateMeasurementPeriods(dates);
    }

    /**
     * Restarts only when the period task sets its UPDATED_KEY flag to true. A null bundle or a
     * false flag leaves the screen as it is.
     */
    @Override
    public void onResult(Bundle result) {
        if (result != null && result.getBoolean(MeasurementPeriodTask.UPDATED_KEY))
            restartApp();
    }

    @Override
    public void onWarningsReceived(List<String> warnings) {
        UploadWarningDialog wDialog = new UploadWarningDialog();
        wDialog.setWarnings(warnings);
        wDialog.show(fragmentManager, UploadWarningDialog.class.getName());
    }
}
