/*
 * Keeps a list of LoggerEventListener objects and broadcasts device and link events to them. Every
 * fire method follows the same steps: it copies the listener list into an array while holding the
 * list's lock, returns at once if nobody is registered, and otherwise builds at most one event
 * object and calls one callback on each listener in turn. Callbacks run synchronously on the
 * thread that called the fire method, in registration order. Callback names differ from the fire
 * method names, so each method's comment states which callback it reaches.
 */
package eu.alvavan.common.commlink;

import java.util.Vector;

/**
 * Dispatcher for common logger events.
 */
public class LinkEventDispatcher {

    /**
     * Also serves as the lock object for every add, remove and snapshot block, so membership
     * changes and copies never interleave.
     */
    private Vector<LoggerEventListener> listeners = new Vector<LoggerEventListener>();

    /**
     * Add listeners for device events.
     * 
     * @param listener
     *            to receive events.
     */
    public void addListener(LoggerEventListener listener) {
        // Holding the lock across the contains check and the add keeps two threads from both
        // passing the check and adding the same listener twice.
        synchronized (listeners) {
            // A null listener is ignored and a duplicate is not added again, so each listener
            // receives every event at most once.
            if ((listener != null) && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Remove a listener from the list of logger event receivers.
     * 
     * @param listener
     *            to remove.
     */
    public void removeListener(LoggerEventListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added changes nothing and raises no error.
            listeners.remove(listener);
        }
    }

    /**
     * Wraps the state and link name in a LinkStateEvent and delivers it to each listener's onTime;
     * the event turns a null name into an empty string.
     */
    public void fireLinkState(Object source, ConnectionState state, String name) {
        LinkStateEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        // Only the copy is made under the lock: a listener added or removed during the callback
        // loop affects only later events, and other threads are not blocked while callbacks run.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        // With no listeners the array stays null, so the method returns without building an event.
        if (listenerList == null) {
            return;
        }

        ev = new LinkStateEvent(source, state, name);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            // All listeners receive the same event instance; an exception thrown by one listener
            // propagates to the caller and the remaining listeners are skipped.
            listenerList[i].onTime(ev);
        }
    }

    /**
     * Wraps the reading in a ReadingEvent and delivers it to each listener's onFound.
     */
    public void fireReading(Object source, SensorReading reading) {
        ReadingEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        ev = new ReadingEvent(source, reading);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onFound(ev);
        }
    }

    /**
     * Wraps the LoggerInfo in a LoggerInfoEvent and delivers it to each listener's onInfo.
     */
    public void fireResponseFrame(Object source, LoggerInfo info) {
        LoggerInfoEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        ev = new LoggerInfoEvent(source, info);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onInfo(ev);
        }
    }

    /**
     * Wraps the frame in a TimedFrameEvent and delivers it to each listener's onReading.
     */
    public void fireTimedFrame(Object source, TimedFrame frame) {
        TimedFrameEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        ev = new TimedFrameEvent(source, frame);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onReading(ev);
        }
    }

    /**
     * Wraps the DeviceInfo in a DeviceInfoEvent and delivers it to each listener's onTransfer.
     */
    public void fireNotice(Object source, DeviceInfo info) {
        DeviceInfoEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        ev = new DeviceInfoEvent(source, info);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onTransfer(ev);
        }
    }

    /**
     * Inform about operation progress.
     * 
     * @param source
     *            of the event.
     * @param type
     *            of progress event.
     * @param min
     *            progress value.
     * @param max
     *            progress of the operation.
     * @param stepSize
     *            of a minor event.
     */
    public void fireOperation(Object source, LoggerEventType type, int min, int max, int stepSize) {
        // Shorthand for fireOperationStatus with an IN_PROGRESS result, for progress updates of an
        // operation that has not finished.
        fireOperationStatus(source, type, min, max, stepSize, ProgressEvent.SyncResult.IN_PROGRESS);
    }

    /**
     * Builds a ProgressEvent from the range, step size and result status and delivers it to each
     * listener's onProgress; callers pass a status other than IN_PROGRESS to report how an
     * operation ended.
     */
    public void fireOperationStatus(Object source, LoggerEventType type, int min, int max, int stepSize,
            ProgressEvent.SyncResult status) {
        ProgressEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        ev = new ProgressEvent(source, type, min, max, stepSize, status);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onProgress(ev);
        }
    }

    /**
     * Inform about received histograms.
     * 
     * @param source
     *            of the event.
     * @param code
     *            type of histograms.
     * @param days
     *            received histograms.
     * @param calibration
     *            block header of the readings.
     * @param info
     *            logger info of the readings.
     */
    public void fireDayHistograms(Object source, int code, DayHistogram[] days, SignalBlockHeader calibration,
            LoggerInfo info) {
        MeasurementEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // The days array reference, code, calibration header and logger info are handed to one
        // MeasurementEvent, which each listener receives through onMeasurement.
        ev = new MeasurementEvent(source, code, days, calibration, info);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onMeasurement(ev);
        }
    }

    /**
     * Firmware update status.
     * 
     * @param source
     *            of the event.
     * @param download
     *            download state.
     * @param percent
     *            completed.
     */
    public void fireResult(Object source, FirmwareUpdateStatus download, int percent) {
        PercentEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Combines the firmware update status with the completed percentage in a PercentEvent
        // delivered to each listener's onPercent.
        ev = new PercentEvent(source, download, percent);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onPercent(ev);
        }
    }

    /**
     * Inform about an alarm.
     * 
     * @param source
     *            of the event.
     * @param samples
     *            of the alarm.
     * @param value
     *            of the alarm.
     * @param channel
     *            of the measurement.
     * @param options
     *            of the alarm.
     * @param recall
     *            of the alarm.
     * @param updateType
     *            of the alarm.
     */
    public void fireSignal(Object source, int samples, int value, int channel, int options, int recall, int updateType) {
        AlarmEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // The six alarm values are passed to AlarmEvent in the same order as this method's
        // parameters; each listener receives it through onAlarm.
        ev = new AlarmEvent(source, samples, value, channel, options, recall, updateType);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onAlarm(ev);
        }
    }

    /**
     * Sound data received.
     * 
     * @param source
     *            of the event.
     * @param samples
     *            sound samples.
     */
    public void fireDataArray(Object source, int[] samples) {
        SoundDataEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // The sample array is handed to a SoundDataEvent that each listener receives through
        // onSoundData.
        ev = new SoundDataEvent(source, samples);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onSoundData(ev);
        }
    }

    /**
     * Update histograms.
     * 
     * @param source
     *            of the event.
     * @param channel
     *            channel information.
     * @param updates
     *            list of block update numbers.
     * @param remaining
     *            number of updates.
     */
    public void fireDataEvent(Object source, int channel, int[] updates, int remaining) {
        HistogramEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Carries the channel, the block update numbers and the remaining count in a
        // HistogramEvent delivered to each listener's onHistogram.
        ev = new HistogramEvent(source, channel, updates, remaining);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onHistogram(ev);
        }
    }

    /**
     * Sound frame data received.
     * 
     * @param source
     *            of the event.
     * @param processed
     *            number of received data bytes.
     * @param remaining
     *            number of data bytes.
     * @param data
     *            available in this sound update.
     */
    public void fireCodeData(Object source, int processed, int remaining, int[] data) {
        SoundFrameEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Carries the processed and remaining byte counts together with the data in a
        // SoundFrameEvent delivered to each listener's onSoundFrame.
        ev = new SoundFrameEvent(source, processed, remaining, data);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onSoundFrame(ev);
        }
    }

    /**
     * Level data received.
     * 
     * @param source
     *            of the event.
     * @param channel
     *            of the level.
     * @param levelValue
     *            the level value.
     */
    public void fireCode(Object source, int channel, int levelValue) {
        LevelEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Pairs the channel with its level value in a LevelEvent delivered to each listener's
        // onLevel.
        ev = new LevelEvent(source, channel, levelValue);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onLevel(ev);
        }
    }

    /**
     * Fire a warning.
     * 
     * @param source
     *            of the event.
     * @param command
     *            of the warning.
     */
    public void fireWarning(Object source, int command) {
        WarningEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Wraps the integer command in a WarningEvent, which exposes it as its code, and delivers
        // it to each listener's onSearch.
        ev = new WarningEvent(source, command);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onSearch(ev);
        }
    }

    /**
     * Fire an update started event.
     */
    public void fireUpdate() {
        // Takes no source and builds no event; each listener's onStarted is called with no
        // arguments.
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onStarted();
        }
    }

    /**
     * Inform about a device update.
     * 
     * @param source
     *            of the event.
     * @param mode
     *            operation mode.
     * @param timeToCall
     *            until the next device poll.
     * @param pollInterval
     *            poll interval.
     * @param flag
     *            device flag.
     * @param number
     *            device number value.
     */
    public void fireTransfer(Object source, int mode, long timeToCall, long pollInterval, int flag, int number) {
        DeviceEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // The time to the next poll and the poll interval are passed as longs, along with mode,
        // flag and number, in a DeviceEvent delivered to each listener's onUpdate.
        ev = new DeviceEvent(source, mode, timeToCall, pollInterval, flag, number);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onUpdate(ev);
        }
    }

    /**
     * Connection test state changed.
     * 
     * @param source
     *            of the event.
     * @param test
     *            current data and test state.
     */
    public void fireConnectionTest(Object source, ConnectionTest test) {
        ConnectionTestEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // The event holds the same ConnectionTest object the caller passed in, so later changes to
        // that test are visible through events already delivered; listeners receive it through
        // onLoggerState.
        ev = new ConnectionTestEvent(source, test);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onLoggerState(ev);
        }
    }

    /**
     * Notify listeners of a timeout.
     */
    public void fireTestFinished() {
        // Builds no event; each listener's onTimeout is called with no arguments, after the same
        // snapshot as the other fire methods.
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onTimeout();
        }
    }

    /**
     * Measurement state changed.
     * 
     * @param source
     *            of the event.
     * @param alphaState
     *            new state.
     */
    public void fireMeasurement(Object source, AlphaState alphaState) {
        AlphaStateEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Wraps the new state in an AlphaStateEvent and delivers it to each listener's onSettings.
        ev = new AlphaStateEvent(source, alphaState);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onSettings(ev);
        }
    }

    /**
     * Inform about device settings.
     * 
     * @param source
     *            of the event.
     * @param mode
     *            the current settings.
     */
    public void fireCommand(Object source, DeviceSettings mode) {
        DeviceSettingsEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Wraps the settings in a DeviceSettingsEvent and delivers it to each listener's onError.
        ev = new DeviceSettingsEvent(source, mode);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onError(ev);
        }
    }

    /**
     * Notify listeners via onWakeup.
     */
    public void fireReady(Object source) {
        LoggerEventListener[] listenerList = null;
        int i, len;

        // Passes nothing to the callback, yet still takes a snapshot, so listeners may unregister
        // from inside onWakeup without disturbing this loop.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onWakeup();
        }
    }

    /**
     * Notify listeners via onSearchDone.
     */
    public void fireBusy(Object source) {
        LoggerEventListener[] listenerList = null;
        int i, len;

        // As in fireReady, no event is built and the copied array protects the loop from
        // registration changes made inside onSearchDone.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onSearchDone();
        }
    }

    /**
     * Notify listeners via onParameterSet.
     */
    public void fireError(Object source) {
        LoggerEventListener[] listenerList = null;
        int i, len;

        // As in fireReady, no event is built and the copied array protects the loop from
        // registration changes made inside onParameterSet.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onParameterSet();
        }
    }

    /**
     * Inform about a received response buffer.
     */
    public void fireMode(Object source, ResponseBuffer device) {
        CommandEvent ev;
        LoggerEventListener[] listenerList = null;
        int i, len;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                len = listeners.size();
                listenerList = new LoggerEventListener[len];
                listeners.toArray(listenerList);
            }
        }

        if (listenerList == null) {
            return;
        }

        // Wraps the response buffer in a CommandEvent and delivers it to each listener's
        // onMeasurementInfo.
        ev = new CommandEvent(source, device);
        len = listenerList.length;
        for (i = 0; i < len; i++) {
            listenerList[i].onMeasurementInfo(ev);
        }
    }
}
