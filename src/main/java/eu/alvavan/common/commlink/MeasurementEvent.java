/*
 * Event reporting a measurement result: a code, per-channel day histograms, a signal block header
 * and optional logger info. The histogram getters return null or zero when the array is missing
 * instead of throwing.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class MeasurementEvent extends EventObject {
    private int code;
    private DayHistogram[] histograms;
    private SignalBlockHeader session;
    private LoggerInfo info;

    public MeasurementEvent(Object source, int code, DayHistogram[] histograms, SignalBlockHeader session, LoggerInfo loggerInfo) {
        super(source);
        this.code = code;
        this.histograms = histograms;
        this.session = session;
        this.info = loggerInfo;
    }

    public LoggerInfo getInfo() {
        return info;
    }

    public int getCode() {
        return code;
    }

    public DayHistogram getHistogram(int channel) {
        // A null array or an index outside 0 to length minus 1 yields null rather than an
        // exception, so callers must check for null.
        if (histograms == null || channel < 0 || channel >= histograms.length) {
            return null;
        }
        return histograms[channel];
    }

    public int getHistogramCount() {
        if (histograms == null) {
            return 0;
        }
        return histograms.length;
    }

    public SignalBlockHeader getSession() {
        return session;
    }

    @Override
    public String toString() {
        String text;
        if (info != null) {
            text = info.toString();
        } else {
            text = "" + code;
        }
        return text;
    }
}
