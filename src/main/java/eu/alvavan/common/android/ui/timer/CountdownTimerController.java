/*
 * Wraps an Android CountDownTimer. arm stores the duration and interval, and start builds a fresh
 * timer from them. Each tick passes the remaining milliseconds and a mm:ss text to every listener.
 * arm must come before start, since start only reads the stored values; a second start cancels the
 * earlier timer first. The listener list is copied before each dispatch, so a listener may add or
 * remove listeners during its callback.
 */
package eu.alvavan.common.android.ui.timer;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Counts down an armed number of seconds and tells its listeners the remaining time at each
 * interval and the end. The timer keeps running while no listener is registered.
 */
public class CountdownTimerController {

    /**
     * addListener refuses duplicates, so each listener gets each tick only once.
     */
    private final List<TimerListener> listeners = new ArrayList<>();
    /**
     * Null when no countdown is active; cancel drops the reference after stopping it.
     */
    private CountDownTimer timer;
    private long totalMillis;
    private long intervalMillis;
    /**
     * True from start until onFinish, or until arm or start cancels the countdown.
     */
    private boolean running;

    public boolean isRunning() {
        return running;
    }

    public void addListener(TimerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the countdown; a running one is stopped.
     *
     * @param totalSeconds seconds to count down, less than one ends at the first tick
     * @param intervalSeconds seconds between ticks
     */
    public void arm(int totalSeconds, int intervalSeconds) {
        // Stops any countdown in progress before the new values take effect.
        cancel();
        // Negative seconds become 0, e.g. arm(-5, 1) gives 0 ms. Multiplying by the long 1000L
        // avoids int overflow for large second counts.
        totalMillis = Math.max(0, totalSeconds) * 1000L;
        intervalMillis = intervalSeconds * 1000L;
    }

    public void start() {
        // Cancels any earlier timer, so two timers never tick the same listeners.
        cancel();
        running = true;
        timer = new CountDownTimer(totalMillis, intervalMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                String text = format(millisUntilFinished);
                // Each listener gets onTick before onTimeText, with the remaining milliseconds
                // unrounded.
                for (TimerListener listener : new ArrayList<>(listeners)) {
                    listener.onTick(millisUntilFinished);
                    listener.onTimeText(text);
                }
            }

            @Override
            public void onFinish() {
                // Cleared before the listeners run, so isRunning is already false inside their
                // onFinish.
                running = false;
                for (TimerListener listener : new ArrayList<>(listeners)) {
                    // Each listener first receives "00:00", then onFinish.
                    listener.onTimeText(format(0));
                    listener.onFinish();
                }
            }
        }.start();
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        running = false;
    }

    /** Minutes and seconds, rounded up to the second, e.g. 299400 ms gives "05:00". */
    private static String format(long millis) {
        // Rounding up keeps 00:00 from showing while time remains: 500 ms gives (500 + 999) / 1000
        // = 1, shown as "00:01". Minutes are not capped, so 6000 s shows "100:00"; Locale.US keeps
        // the digits ASCII.
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
