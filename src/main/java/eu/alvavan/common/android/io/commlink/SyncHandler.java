/*
 * Plans and starts logger syncs: it works out when the loggers should wake, measure and open their
 * radio window, writes that plan into the project's SyncSettings, and drives a CommlinkSyncTask.
 * The planned radio window and measurement start are kept in the default shared preferences,
 * together with a hash of the logger id array. A later SyncHandler restores them in its
 * constructor, and isRadioActiveNow rejects them when the logger set changed. scheduleSync and
 * storeReadoutSettings build the settings; startSync, releaseSync and release manage the task;
 * secondsUntilMeasurement and secondsUntilSyncStart report the resulting timing.
 */
package eu.alvavan.common.android.io.commlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.device.Checksum;

public class SyncHandler {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private CommlinkSyncTask sync;
    private Context context;
    private Date measurementStart;

    /**
     * Bounds of the operation window last set by setMeasurementWindow or restored from
     * preferences. isRadioActiveNow tests against them.
     */
    private Date radioStart;
    private Date radioEnd;
    /**
     * Arrays.hashCode of the logger ids the saved window belongs to. The hash depends on order, so
     * the same ids in a different order count as a different set.
     */
    private int loggerSerialsHash;

    /**
     * Delay in seconds from measurement start to the operation window, taken from the longer of
     * the noise and correlation phases.
     */
    private int offsetSeconds = 0;
    /**
     * When set, scheduleSync and storeReadoutSettings edit this object instead of a new
     * SyncSettings.
     */
    private SyncSettings readoutSettings;
    private boolean fastMode;

    /**
     * A stored window is restored only when all three times are non-zero. The zeros written by
     * resetRadioTimes therefore mean that no window exists.
     */
    public SyncHandler(Context context, CommlinkCommand mode, ServiceListener listener) {
        this.context = context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long radioStart = preferences.getLong("radioStartTime", 0);
        long radioEnd = preferences.getLong("radioEndTime", 0);
        long measStart = preferences.getLong("measurementStartTime", 0);
        loggerSerialsHash = preferences.getInt("loggerSerialsHashCode", 0);

        if (radioStart != 0 && radioEnd != 0 && measStart != 0) {
            this.radioStart = new Date(radioStart);
            this.radioEnd = new Date(radioEnd);
            setMeasurementStart(new Date(measStart));
        }
        sync = new CommlinkSyncTask(mode, context, listener);
        logger.info("Created sync handler instance " + sync.toString());
    }

    public SyncHandler(Context context, ServiceListener listener) {
        this(context, CommlinkCommand.LIST, listener);
    }

    /**
     * Creates no sync task and restores no stored times.
     */
    public SyncHandler(Context context) {
        this.context = context;
    }

    public CommlinkSyncTask getSync() {
        return sync;
    }

    private void setOffset(int secs) {
        offsetSeconds = secs;
    }

    /**
     * With calculatedRadio, wakeup is turned off if the saved window still covers this logger set.
     * A new 20-minute window then starts one minute from now, with the seconds cleared, and is
     * saved. It is saved only if a measurement start is already known.
     */
    public void storeReadoutSettings(int[] loggerIds, boolean calculatedRadio) {
        SyncSettings settings = readoutSettings != null ? readoutSettings : new SyncSettings();
        if (calculatedRadio) {
            applyRadioState(settings, loggerIds);
            setMeasurementWindow(settings, DateUtils.addMinutes(new Date(), 1), 20);
            saveRadioWindow(loggerIds);
        }

        // The EASYSCAN app variant always saves with correlation and noise turned off, whatever
        // was configured before.
        if (AppUtils.matchesAppName(context, AppUtils.ScanMode.EASYSCAN)) {
            settings.setCorrelationActive(false);
            settings.setNoiseEnabled(false);
        }

        settings.save(SelectionModel.getInstance().getProjectId());
        logger.debug("storeReadoutSettingsToDb wakeup " + settings.getWakeupDuration());
    }

    public void resetRadioTimes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("radioStartTime", 0);
        editor.putLong("radioEndTime", 0);
        editor.putLong("measurementStartTime", 0);
        editor.putInt("loggerSerialsHashCode", 0);
        editor.apply();
        logger.info("Reset Radio / Correlation (start / end) times to 0");
    }

    /**
     * The saved window is valid only for the same id array. It also has to have begun already and
     * last at least 40 s per logger plus 10 s beyond now, for example 130 s for 3 loggers.
     */
    private boolean isRadioActiveNow(int[] loggerIds) {
        int hash = Arrays.hashCode(loggerIds);
        if (hash != loggerSerialsHash) {   // loggers changed -> config invalid
            logger.debug("isRadioActiveNow: loggers changed");
            return false;
        }
        Date now = new Date();
        Date offsetEnd = DateUtils.addSeconds(now, (loggerIds.length * 40 + 10));
        boolean radioActive = (radioStart != null && radioStart.before(now))
                && (radioEnd != null && radioEnd.after(offsetEnd));
        logger.debug("isRadioActiveNow: " + radioActive + " at " + DateUtils.formatTime(now) + " until " + DateUtils.formatTime(offsetEnd) + " radio " + radioStart + " - " + radioEnd);
        return radioActive;
    }

    private void saveRadioWindow(int[] loggerIds) {
        // Writes nothing unless the window and the measurement start are all known. The stored
        // hash ties the window to this exact id array.
        if (radioStart != null && radioEnd != null && measurementStart != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("radioStartTime", radioStart.getTime());
            editor.putLong("radioEndTime", radioEnd.getTime());
            editor.putLong("measurementStartTime", measurementStart.getTime());
            editor.putInt("loggerSerialsHashCode", Arrays.hashCode(loggerIds));
            editor.apply();

            logger.info("Saved radio win " + DateUtils.formatDateTime(radioStart) + "-" + DateUtils.formatDateTime(radioEnd) + " meas: " + DateUtils.formatDateTime(measurementStart));
        }
    }

    /**
     * Returns true when loggers must be woken: the wakeup duration is set to the default interval.
     * Inside an active window the duration is 0 and the result is false.
     */
    private boolean applyRadioState(SyncSettings settings, int[] loggerIds) {
        if (isRadioActiveNow(loggerIds)) {  // during active window no wakeup active
            settings.setWakeupDuration(0);
            return false;
        } else {   // outside window wakeup config
            settings.setWakeupDuration(SyncSettings.defaultInterval);
            return true;
        }
    }

    /**
     * Clears the previous measurement start and window before planning a new one.
     */
    public void scheduleSync(int offsetMinutes, boolean fastMode, int[] loggerIds, boolean calculatedRadio) {

        SyncSettings settings = readoutSettings != null ? readoutSettings : new SyncSettings();
        this.fastMode = fastMode;
        setMeasurementStart(null);
        radioStart = null;
        radioEnd = null;
        boolean wakeup = applyRadioState(settings, loggerIds); // default wakeup config active
        if (calculatedRadio) {
            // Allows the current second plus 8 s plus 5 s per logger, plus the wakeup duration
            // when wakeup is needed, then rounds up to whole minutes and adds the caller's offset.
            // For example, second 30, 4 loggers and no wakeup give 58 s, which is 1 minute. With
            // offsetMinutes 2, that gives a start 3 minutes from now, at second 0.
            final int initialSeconds = Calendar.getInstance().get(Calendar.SECOND) + 8 + (5 * loggerIds.length);
            double time = (wakeup) ? initialSeconds + settings.getWakeupDuration() : initialSeconds;
            setMeasurementStart(calcWakeupTime((int) Math.ceil(time / 60) + offsetMinutes));

            // Without preset readout settings, noise and correlation are configured from scratch.
            // With preset settings, their existing phases are only moved to the new start.
            if (readoutSettings == null) {
                if (fastMode) configureRadio(settings, measurementStart, calculatedRadio);
                configureWakeup(settings, measurementStart);
            } else adjustWindow(settings, measurementStart);

            int noiseS = 0;
            if (settings.isNoiseEnabled()) {
                double noiseT = settings.getNoiseEnd().getTime() - settings.getNoiseStart().getTime();
                noiseS = (int) Math.ceil(noiseT / 1000);
            }

            int correlationS = 0;
            if (settings.isCorrelationActive()) {
                // Correlation takes the duration times the number of types, plus a pause between
                // each pair of types. With configureWakeup's values that is 10 s in fast mode and
                // 20 s otherwise.
                correlationS = settings.getCorrelationDuration() * settings.getCorrelationTypes() +
                        settings.getCorrelationPause() * (settings.getCorrelationTypes() - 1);
            }

            // For example, fast mode with new settings gives 60 s of noise and 10 s of
            // correlation, so the offset is 60 s. The window then opens one minute after
            // measurement start.
            setOffset(Math.max(noiseS, correlationS));

            setMeasurementWindow(settings, DateUtils.addSeconds(measurementStart, offsetSeconds), 20);
            settings.setLinkTime(true);
            settings.save(SelectionModel.getInstance().getProjectId());
            saveRadioWindow(loggerIds);

        } else { // no calculated radio interval programmed
            if (readoutSettings == null) {
                setMeasurementStart(calcWakeupTime(offsetMinutes));

                if (fastMode) configureRadio(settings, measurementStart, false);
                configureWakeup(settings, measurementStart);
            }

            settings.save(SelectionModel.getInstance().getProjectId());
            resetRadioTimes();
        }
    }

    /**
     * Loads the saved settings of the selected project, turns off noise, the operation window and
     * correlation, and saves them back. Other fields keep their stored values.
     */
    public void clearSettings() {
        SyncSettings settings = new SyncSettings();
        settings.load(SelectionModel.getInstance().getProjectId());
        settings.setNoiseEnabled(false);
        settings.setWindowEnabled(false);
        settings.setCorrelationActive(false);
        settings.save(SelectionModel.getInstance().getProjectId());
    }

    /**
     * Keeps the noise phase's length, rounded up to whole minutes, and moves it to start. For
     * example, a 90 s phase becomes 2 minutes from start. Correlation, when active, also begins at
     * start.
     */
    private void adjustWindow(SyncSettings settings, Date start) {
        if (settings.isNoiseEnabled()) {
            double noiseTime = settings.getNoiseEnd().getTime() - settings.getNoiseStart().getTime();
            int noiseMins = (int) Math.ceil(noiseTime / (1000 * 60));

            settings.setNoiseStart(start);
            Calendar endNoise = Calendar.getInstance();
            endNoise.setTime(start);
            endNoise.add(Calendar.MINUTE, noiseMins);
            settings.setNoiseEnd(endNoise.getTime());
        }

        if (settings.isCorrelationActive()) {
            settings.setCorrelationStart(start);
        }

        if (settings.isCorrelationActive() && settings.isNoiseEnabled()) {
            if (settings.getNoiseStart().equals(settings.getCorrelationStart()))
                settings.setCorrelationStart(settings.getNoiseStart()); // no gap between
        }
    }

    private Date calcWakeupTime(int offset) {
        // Gives now plus offset minutes, with seconds and milliseconds cleared. An offset of 0 can
        // therefore lie up to a minute in the past.
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MINUTE, offset);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        return startTime.getTime();
    }

    /**
     * Uses the field fastMode, which holds the fastMode parameter last passed to scheduleSync.
     */
    private void configureWakeup(SyncSettings settings, Date startTime) {
        // Always uses one correlation type with a pause of 2. Fast mode selects signal type 0 for
        // 10 s, and otherwise type 2 runs for 20 s.
        settings.setCorrelationActive(true);
        settings.setCorrelationStart(startTime);

        if (fastMode) {
            settings.setCorrelationSignalType(0);
            settings.setCorrelationDuration(10);
        } else {
            settings.setCorrelationSignalType(2);
            settings.setCorrelationDuration(20);
        }

        settings.setCorrelationTypes(1);
        settings.setCorrelationSampleFactor(12);

        settings.setCorrelationPause(2);
    }

    private void configureRadio(SyncSettings settings, Date startTime, boolean calculate) {
        settings.setNoiseEnabled(true);
        settings.setNoiseStart(startTime);
        long diff = startTime.getTime() - (new Date()).getTime();
        // A calculated plan always gets 60 s of noise. Otherwise a start under 10 minutes away
        // gets 120 s, and a later start gets a full hour.
        int seconds = (calculate) ? 60 : ((diff < 10 * 60 * 1000) ? 120 : 60 * 60);
        Date endTime = DateUtils.addSeconds(startTime, seconds);
        settings.setNoiseInterval(LoggerUtils.calculateNoiseInterval(startTime, endTime));
        settings.setNoiseEnd(endTime);
    }

    // enables the operation window from startTime (seconds cleared) for the given number of minutes
    private void setMeasurementWindow(SyncSettings settings, Date startTime, int minutes) {
        settings.setWindowEnabled(true);
        Calendar s = Calendar.getInstance();
        s.setTime(startTime);
        s.set(Calendar.SECOND, 0);
        s.set(Calendar.MILLISECOND, 0);
        radioStart = s.getTime();
        settings.setOperationStart(radioStart);
        radioEnd = DateUtils.addMinutes(radioStart, minutes);
        settings.setOperationEnd(radioEnd);
    }

    public void releaseSync() {
        // Stops a running sync before the link is disconnected and the service unbound.
        if (sync != null) {
            if (sync.canStopSync()) {
                sync.stopSynchronization();
            }
            sync.disconnectLink();
            sync.unbind();
        }
    }

    /**
     * An empty or null id list only logs an error.
     */
    public void startSync(boolean programOnly, boolean searchOnly, int[] loggers) {
        if (loggers == null || loggers.length == 0) {
            logger.error("No loggers to synchronize");
            return;
        }
        // When the service is not bound yet, the ids and flags are stored, and
        // handleServiceConnected starts the sync once binding completes.
        if (!sync.isConnected()) {
            sync.setLoggerIds(loggers);
            sync.setProgramming(programOnly);
            sync.setSearchOnly(searchOnly);
            sync.startCommlink();
        } else {
            if (!sync.canStopSync()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // In this path the link pattern is built from the "Link_Pref_Key" preference,
                // while the connection callback loads it with LoggerUtils.loadLinkPattern.
                String keyName = preferences.getString("Link_Pref_Key", null);
                String pattern = LoggerUtils.buildLinkPattern(context, keyName);
                sync.startSyncOverCommlink(SelectionModel.getInstance().getProjectId(), sync.getMode(), loggers, pattern, programOnly, searchOnly);
            } else {
                logger.info("Sync in progress");
            }
        }
    }

    private void setMeasurementStart(Date measurementStart) {
        this.measurementStart = measurementStart;
    }

    /**
     * Truncates toward zero and goes negative once the start has passed. It throws until
     * scheduleSync or the constructor has set a measurement start.
     */
    public int secondsUntilMeasurement() {
        Date currentTime = new Date();
        if (measurementStart != null) {
            logger.info("StartSync Meas time " + Checksum.format(DateUtils.toTimestamp(measurementStart)));
            return (int) ((measurementStart.getTime() - currentTime.getTime()) / 1000);
        } else {
            throw new IllegalStateException("no correlation programmed");
        }
    }

    public int secondsUntilSyncStart() {
        // Adds the noise or correlation offset, so this counts to the opening of the operation
        // window rather than to measurement start.
        return secondsUntilMeasurement() + offsetSeconds;
    }

    public void release() {
        // Detaches the listener from the task and drops the context. Methods that read preferences
        // use that context.
        if (sync != null) {
            sync.clearListener();
        }
        context = null;
    }

    /** The loggers the last sync reached. */
    public Set<Integer> getSyncedLoggerIds() {
        // The requested ids minus those still pending, so before any sync runs it is empty.
        Set<Integer> synced = new HashSet<>();
        if (sync.getLoggerIds() != null) {
            for (int id : sync.getLoggerIds()) {
                if (!sync.getPendingLoggerIds().contains(id)) {
                    synced.add(id);
                }
            }
        }
        return synced;
    }

    /** The loggers the last sync left unreached, as its end reported them. */
    public Set<Integer> getDeployedLoggerIds() {
        // Returns a copy, so callers can change it without touching the task's pending set.
        return new HashSet<>(sync.getPendingLoggerIds());
    }

    public void setReadoutSettings(SyncSettings settings) {
        this.readoutSettings = settings;
    }
}
