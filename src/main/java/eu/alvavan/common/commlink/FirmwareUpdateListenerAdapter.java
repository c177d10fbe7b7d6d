/*
 * Gives every LoggerEventListener callback an empty body, so a subclass can override only the
 * events it handles and inherit no-ops for the rest. Nothing here keeps state or forwards calls,
 * so an instance used directly ignores each event it receives.
 */
package eu.alvavan.common.commlink;

public class FirmwareUpdateListenerAdapter implements LoggerEventListener {

    @Override
    public void onStarted() {}

    @Override
    public void onHistogram(HistogramEvent e) {}

    @Override
    public void onInfo(LoggerInfoEvent event) {}

    @Override
    public void onAlarm(AlarmEvent alarmEvent) {

    }

    @Override
    public void onSoundData(SoundDataEvent event) {}

    @Override
    public void onSoundFrame(SoundFrameEvent event) {}

    @Override
    public void onLevel(LevelEvent levelEvent) {}

    @Override
    public void onMeasurement(MeasurementEvent alphaEvent) {}

    /**
     * Progress arrives through two callbacks with different event types, onProgress and onPercent;
     * a subclass following progress may need to override both.
     */
    @Override
    public void onProgress(ProgressEvent p) {

    }

    @Override
    public void onPercent(PercentEvent p) {
    }

    @Override
    public void onMeasurementInfo(CommandEvent infoEvent) {}

    @Override
    public void onError(DeviceSettingsEvent errorEvent) {}

    @Override
    public void onSettings(AlphaStateEvent alphaStateEvent) {}

    @Override
    public void onTime(LinkStateEvent timeEvent) {}

    @Override
    public void onFound(ReadingEvent searchResult) {}

    @Override
    public void onReading(TimedFrameEvent timedFrameEvent) {}

    @Override
    public void onSearch(WarningEvent warningEvent) {}

    @Override
    public void onLoggerState(ConnectionTestEvent sourceLastOp) {}

    @Override
    public void onUpdate(DeviceEvent deviceEvent) {}

    @Override
    public void onTransfer(DeviceInfoEvent deviceInfoEvent) {}

    /**
     * This callback and the three after it carry no event object, so an override gets neither a
     * source nor a payload.
     */
    @Override
    public void onWakeup() {}

    @Override
    public void onSearchDone() {}

    @Override
    public void onParameterSet() {}

    @Override
    public void onTimeout() {}
}
