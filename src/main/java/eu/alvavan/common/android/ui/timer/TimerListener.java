/*
 * Callbacks of a countdown: onTick then onTimeText on every tick, and at the end onTimeText with
 * "00:00" followed by onFinish.
 */
package eu.alvavan.common.android.ui.timer;

/**
 * Receives the ticks of a {@link CountdownTimerController}.
 */
public interface TimerListener {

    /** The remaining time as text, e.g. "04:59". */
    void onTimeText(String timeText);

    void onTick(long millisUntilFinished);

    /** The countdown has ended. */
    void onFinish();
}
