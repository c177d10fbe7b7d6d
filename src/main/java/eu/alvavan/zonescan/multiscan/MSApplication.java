package eu.alvavan.zonescan.multiscan;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.ui.exception.ExceptionHandlerActivity;
import eu.alvavan.common.android.ui.exception.LoggingExceptionHandler;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultiScan Android Application, required for initialization tasks
 */
public class MSApplication extends MultiDexApplication {
    /**
     * Instance logger
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate() {
        // The selection model and logging must be ready before any activity starts, so this runs
        // first in onCreate.
        super.onCreate();
        configureLogging();
        AppUtils.logDeviceInfo(this.getApplicationContext());
        initClientModel();

        // logging uncaught exceptions in log file and start ExceptionHandlerActivity
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(log, false) {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Logs the throwable before the handler activity is launched, so the cause is kept
                // even if startup of the activity fails.
                super.uncaughtException(thread, e);

                //going to start the exception handler activity
                Intent intent = new Intent(MSApplication.this, ExceptionHandlerActivity.class);
                //passing the provider authority to the activity
                intent.putExtra("authority.key", "eu.alvavan.zonescan.multiscan.email.provider");
                // Starting an activity from an application context needs a new task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MSApplication.this.startActivity(intent);
                // Ends the crashed process after handing off to the handler activity; returning
                // would leave the app in a broken state.
                System.exit(1);
            }
        });
    }

    /**
     * logback configured itself at the first logger, the field above, before the application's
     * context was in place, so without the files folder (DATA_DIR) for its log file: it is
     * configured again now.
     */
    private void configureLogging() {
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        try {
            new ContextInitializer(logging).autoConfig();
        } catch (JoranException e) {
            log.error("logging not configured", e);
        }
    }

    private void initClientModel() {
        // initialise SelectionModel
        SelectionModel.initialize(this);
        // The stored project, or else the default one, must be selected before an area is selected.
        SelectionModel.getInstance().ensureProject(new DefaultProjectProvider());
        if (SelectionModel.getInstance().getAreaName() == null) {
            try {
                // Falls back to the "Default" area only when no area was selected before.
                SelectionModel.getInstance().selectArea("Default");
            } catch (IllegalArgumentException e) {
                log.warn("STANDARD_AREA {} does not exist", "Default");
            }
        }
        log.info("selected area name : " + SelectionModel.getInstance().getAreaName());
        log.info("Client Model initialized.");
    }
}
