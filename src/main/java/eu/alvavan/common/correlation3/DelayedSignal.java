/*
 * Wraps a signal block so that its decoded values are replaced by mapped values, while the
 * measurement start time, delay and codec still come from the wrapped block. wrapAll wraps every
 * block of an array, and writing methods or raw byte data throw UnsupportedOperationException.
 */
package eu.alvavan.common.correlation3;

import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.util.function.Mapper;

import java.util.ArrayList;
import java.util.List;

public class DelayedSignal<DT> implements SignalBlock<DT> {
    private SignalBlock<DT> signal;
    private int[] delayPoints;

    public static <DT> DelayedSignal<DT>[] wrapAll(SignalBlock<DT>[] in, Mapper<int[], int[]> mapper) {
        List<DelayedSignal<DT>> signalBlocks = new ArrayList<>();
        for (SignalBlock<DT> block : in) {
            // Null entries stay null in the result, so the output array keeps the input's length
            // and positions.
            signalBlocks.add(block == null ? null : new DelayedSignal<>(block, mapper));
        }

        return signalBlocks.toArray(new DelayedSignal[0]);
    }

    public DelayedSignal(SignalBlock<DT> signal, Mapper<int[], int[]> mapper) {
        this.signal = signal;
        // The mapper runs once, here; decodeValues then returns this same array, and getValueCount
        // reports the mapped length, which may differ from the wrapped block's count.
        this.delayPoints = mapper.apply(signal.decodeValues());
    }

    @Override
    public int[] decodeValues() {
        return delayPoints;
    }

    @Override
    public int getValueCount() {
        return delayPoints.length;
    }

    @Override
    public DT getMeasStartTime() {
        return signal.getMeasStartTime();
    }

    @Override
    public void setMeasStartTime(DT measTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMeasDelay() {
        return signal.getMeasDelay();
    }

    @Override
    public void setMeasDelay(int measDelay) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setData(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SoundCodec getSoundSignalType() {
        return signal.getSoundSignalType();
    }
}
