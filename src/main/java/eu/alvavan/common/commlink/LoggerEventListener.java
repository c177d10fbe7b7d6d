/*
 * Receives every kind of logger event: typed event objects for histograms, info, levels,
 * measurements, progress, percent and more, plus argument-less notifications for wakeup, search
 * done, parameter set and timeout. Implementers must provide every method, since the interface
 * declares no defaults.
 */
package eu.alvavan.common.commlink;

import java.util.EventListener;

public interface LoggerEventListener extends EventListener {
    void onStarted();
    void onHistogram(HistogramEvent evt);
    void onInfo(LoggerInfoEvent evt);
    void onAlarm(AlarmEvent evt);
    void onSoundData(SoundDataEvent evt);
    void onSoundFrame(SoundFrameEvent evt);
    void onLevel(LevelEvent evt);
    void onMeasurement(MeasurementEvent evt);
    void onProgress(ProgressEvent evt);
    void onPercent(PercentEvent evt);
    void onMeasurementInfo(CommandEvent evt);
    void onError(DeviceSettingsEvent evt);
    void onSettings(AlphaStateEvent evt);
    void onTime(LinkStateEvent evt);
    void onFound(ReadingEvent evt);
    void onReading(TimedFrameEvent evt);
    void onSearch(WarningEvent evt);
    void onLoggerState(ConnectionTestEvent evt);
    void onUpdate(DeviceEvent evt);
    void onTransfer(DeviceInfoEvent evt);
    void onWakeup();
    void onSearchDone();
    void onParameterSet();
    void onTimeout();
}
