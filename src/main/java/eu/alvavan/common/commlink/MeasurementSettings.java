/*
 * Captures one measurement's parameters: selected channels, sampling, offsets, gain, threshold,
 * window, delay, mode, filter and range, plus a private copy of a channel configuration. Most
 * fields are final. delayCode stays writable so the second constructor can rebuild it after
 * delegating. ready, busy and the channel list can change later through setters.
 */
package eu.alvavan.common.commlink;

import java.util.ArrayList;
import java.util.Collection;

public class MeasurementSettings {
    public final int sampleCount;
    public int delayCode;
    public final int mode;
    public final int startOffset;
    public final int stopOffset;
    public final ChannelConfig channelConfig;
    public final int threshold;
    public final int channelLow;
    public final int channelHigh;
    public final boolean autoStart;
    public final boolean repeat;
    public final boolean inverted;
    public final boolean enabled;
    public final int windowSize;
    public final int windowStep;
    public final int gain;
    public final int filter;
    public final int range;
    private ArrayList<Integer> selectedChannels = new ArrayList<>();
    private boolean ready;
    private boolean busy;

    public MeasurementSettings(ArrayList<Integer> channels,
                               int sampleCount, boolean autoStart, boolean repeat,
                               int startOffset, int stopOffset, int gain, int threshold, ChannelConfig channelConfig,
                               boolean enabled, boolean inverted, int windowSize, int windowStep,
                               int delayCode, int mode, int filter,  int range) {
        // Copies the caller's list, so later changes to it do not affect these settings.
        selectedChannels.addAll(channels);
        this.sampleCount = sampleCount;
        this.autoStart = autoStart;
        this.repeat = repeat;
        this.startOffset = startOffset;
        this.stopOffset = stopOffset;
        this.gain = gain;
        this.threshold = threshold;
        // channelLow and channelHigh come from channel 0 of the caller's config, read before the
        // copy is made; getChannel(0) is in range, so it does not return null.
        ChannelSetting channel = channelConfig.getChannel(0);
        channelLow = channel.getLow();
        channelHigh = channel.getHigh();
        this.inverted = inverted;
        this.enabled = enabled;
        this.windowSize = windowSize;
        this.windowStep = windowStep;
        this.delayCode = delayCode;
        this.mode = mode;
        this.filter = filter;
        this.range = range;
        // A copy made through the copy constructor, so edits to the caller's ChannelConfig after
        // construction are not seen here.
        this.channelConfig = new ChannelConfig(channelConfig);
    }

    public MeasurementSettings(ArrayList<Integer> channels,
                               int sampleCount, boolean autoStart, boolean repeat,
                               int startOffset, int stopOffset, int gain, int threshold, ChannelConfig channelConfig,
                               boolean enabled, boolean inverted, int windowSize, int windowStep, int delayLow,
                               int mode, int filter, int delayHigh, int range) {
        this(channels, sampleCount, autoStart, repeat, startOffset, stopOffset, gain, threshold, channelConfig,
                enabled, inverted, windowSize, windowStep, delayLow, mode, filter, range);
        // The delegated constructor stored delayLow as delayCode; this line overwrites it with
        // delayLow's low nibble plus delayHigh's low nibble shifted into bits 4 to 7. For example,
        // delayLow 3 and delayHigh 2 give 0x23, which is 35.
        delayCode = (delayLow  & 0xF) + (delayHigh << 4 & 0xF0);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public ArrayList<Integer> getSelectedChannels() {
        // Returns a copy, so callers cannot change the stored selection except through
        // setSelectedChannels.
        return new ArrayList<>(selectedChannels);
    }

    public void setSelectedChannels(Collection<Integer> selectedChannels) {
        // Clears and refills the existing list, so the stored list object stays the same.
        this.selectedChannels.clear();
        this.selectedChannels.addAll(selectedChannels);
    }
}
