/*
 * Test fixture that creates a project named by the caller, with one area "North", in the database
 * from DatabaseManager. It adds deployed loggers and stores 1-bit recordings as a Measurement, a
 * SoundSignal and a single SignalMeasBlock. The constructor starts a FreshSelectionModel and
 * selects the project, so every user must call FreshSelectionModel.stop() afterwards. The static
 * helpers drive the Robolectric main looper, so that async tasks and the app launch finish inside
 * a test.
 */
package eu.alvavan.common.android.model.calculation;

import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.Random;
import java.util.function.BooleanSupplier;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

/** A project with loggers whose 1-bit sound signals are stored through the DAOs. */
public class Recordings {
    /**
     * Samples per second; SAMPLES = 8 * 4096 = 32768, which is eight seconds at this rate.
     */
    public static final double RATE = 4096;
    public static final int SAMPLES = 8 * 4096;

    public final DatabaseHelper db;
    public final Project project;
    public final Area area;

    public Recordings(String projectName) throws ReflectiveOperationException {
        // Starts the selection model before the database is fetched, and selectProject below needs
        // the project row to exist already.
        FreshSelectionModel.start();
        db = DatabaseManager.getInstance().getDb();
        project = new Project(projectName, OperatingType.LIFT_AND_SHIFT);
        db.getProjectDao().create(project);
        area = new Area("North", project);
        db.getAreaDao().create(area);
        SelectionModel.getInstance().selectProject(projectName);
    }

    public LoggerDeployment deploy(int serialNo, double lat, double lon) {
        Logger logger = new Logger(serialNo);
        db.getLoggerDao().create(logger);
        // Every deployment gets the same fixed deployment date, whatever the dates of the
        // measurements recorded on it.
        LoggerDeployment deployment = new LoggerDeployment(area, logger, new GeoCoord(lat, lon), new Date(1700000000000L));
        db.getLoggerDeploymentDao().create(deployment);
        return deployment;
    }

    /** White noise of the seed, each sample the sign of the source 'delay' samples earlier. */
    public static int[] noise(long seed, int delay) {
        // A fixed seed gives the same source for every call, so calls with the same seed and
        // different delays return shifted copies of one signal.
        Random random = new Random(seed);
        int[] source = new int[SAMPLES + 3000];
        for (int i = 0; i < source.length; i++) source[i] = random.nextBoolean() ? 1 : 0;
        int[] bits = new int[SAMPLES];
        // The source has 1500 spare samples on each side, so delays from -1500 to 1500 fit. With
        // delay 10 the copy starts at 1490, so sample i equals sample i - 10 of the delay-0
        // signal; a larger delay makes arraycopy throw.
        System.arraycopy(source, 1500 - delay, bits, 0, SAMPLES);
        return bits;
    }

    public Measurement record(LoggerDeployment deployment, Date start, int[] bits) {
        Measurement m = new Measurement();
        m.setDeployment(deployment);
        m.setMeasStartTime(start);
        // The stop time is 8000 ms after the start, matching SAMPLES / RATE = 8 seconds.
        m.setMeasStopTime(new Date(start.getTime() + 8000));
        m.setReadTime(start);
        db.getMeasurementDao().create(m);
        SoundSignal s = new SoundSignal();
        s.setMeasurement(m);
        s.setMeasStartTime(start);
        // The signal counts as prepared one hour before the start and read one hour after it.
        s.setPrepareTime(new Date(start.getTime() - 3600000));
        s.setReadTime(new Date(start.getTime() + 3600000));
        s.setSoundSignalType(SoundCodec.HIGH_COMPR);
        s.setSamplingRate(RATE);
        s.setMeasDuration(SAMPLES / (int) RATE);
        db.getSoundSignalDao().create(s);
        // Packs eight bits per byte, most significant first: bit i goes to byte i / 8 at position
        // 7 - i % 8. For example, bits 1,0,0,0,0,0,0,1 make 0x81. SAMPLES is a multiple of 8, so
        // every bit has a byte.
        byte[] data = new byte[bits.length / 8];
        for (int i = 0; i < bits.length; i++) data[i / 8] |= bits[i] << (7 - i % 8);
        // Block number 0 holds the whole packed signal.
        db.getSignalMeasBlockDao().create(new SignalMeasBlock(0, start, 0, data, s));
        return m;
    }

    /** Runs the main looper until the task has finished. */
    public static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls for at most a minute, idling the looper every 20 ms. On timeout it returns without
        // failing, and the assertions that follow report the problem.
        long end = System.currentTimeMillis() + 60000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after FINISHED runs work the task posted as it ended, such as its result
        // callback.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app from the launcher, the online map's tiles from this machine. */
    public static MSNavigationActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        // get() waits for the launcher to hand over the activity, then the looper is idled so that
        // its start-up work runs.
        MSNavigationActivity activity = Launcher.startSetUp().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (or a minute has passed). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Same loop as finish(), but it stops on any condition; the condition is checked before
        // each idle.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
