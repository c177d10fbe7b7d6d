/*
 * Names the phases reported by ProgressEvent, from wakeup and search through reading and parameter
 * setting to finishing and sync.
 */
package eu.alvavan.common.commlink;

public enum LoggerEventType {
    WAKEUP,
    SEARCHREACHABLE,
    FOUND,
    READING_HISTOGRAM,
    SEARCHSPECIFIC,
    TIMESET,
    PARAMETERSET,
    READINGSOUNDSIGNAL,
    CORRELATIONPREPARED,
    LOGGER_FINISHED,
    MEASUREMENT_SKIPPED,
    DATA_AVAILABLE,
    SYNC_FINISHED,
    WAITING_FOR_PREVIOUS_SYNC_TO_END,
}
