/*
 * Stores one chunk of a sound signal's samples as a raw byte array, linked to its SoundSignal and
 * ordered by a block number. Each chunk also carries its start time, delay and an optional peak
 * level. Integer samples can be packed into the byte array through setSignalDataPcm16Bit. That
 * method checks the parent signal's codec first, so the sound signal must be set before it is
 * called.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sound.SoundCodec;

import java.util.Date;

/**
 * Represents a block of measured signal data.
 * A Sound signal can be read in multiple chunks of data.
 */
@DatabaseTable
public class SignalMeasBlock implements SignalBlock<Date> {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column definition asks the database to delete blocks together with their sound signal.
     */
    @DatabaseField(canBeNull = false, foreign = true,
                   columnDefinition = "integer references soundsignal(id) on delete cascade")
    private SoundSignal soundSignal;

    @DatabaseField(canBeNull = false)
    private int measDelay;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date measStartTime;

    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    @DatabaseField
    private boolean isDirectSuccessor;

    /**
     * Sequence number of the block within its signal.
     */
    @DatabaseField
    private int measBlockNum;

    /**
     * Nullable, unlike the other numeric fields, so a block can be stored without a peak value.
     */
    @DatabaseField
    private Double dbMax;

    public SignalMeasBlock() {
    }

    public SignalMeasBlock(int measBlockNum, Date measStartTime, int measDelay,
                           byte[] data, SoundSignal soundSignal) {
        setMeasBlockNum(measBlockNum);
        setMeasStartTime(measStartTime);
        setMeasDelay(measDelay);
        setData(data);
        setSoundSignal(soundSignal);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMeasBlockNum() {
        return measBlockNum;
    }

    public void setMeasBlockNum(int measBlockNum) {
        this.measBlockNum = measBlockNum;
    }

    @Override
    public Date getMeasStartTime() {
        return measStartTime;
    }

    @Override
    public void setMeasStartTime(Date measStartTime) {
        this.measStartTime = measStartTime;
    }

    @Override
    public int getMeasDelay() {
        return measDelay;
    }

    @Override
    public void setMeasDelay(int measDelay) {
        this.measDelay = measDelay;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        // Keeps the given array reference as is.
        this.data = data;
    }

    /**
     * Stores the samples as 16 bit little-endian PCM data.
     */
    public void setSignalDataPcm16Bit(int[] signalData) {
        // Needs soundSignal to be set, or this throws NullPointerException. Any codec other than
        // PCM_16BIT throws IllegalStateException before the data is touched.
        if (soundSignal.getSoundSignalType() != SoundCodec.PCM_16BIT) {
            throw new IllegalStateException("sound signal type must be PCM_16BIT");
        }
        byte[] bytes = new byte[2 * signalData.length];

        int i = 0;
        for (int sample : signalData) {
            // Clamping to the 16-bit range keeps large samples from wrapping. For example, 40000
            // becomes 32767 and is written as 0xFF then 0x7F, while -40000 becomes -32768 and is
            // written as 0x00 then 0x80.
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            }
            if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            // First byte is LSB (low order)
            bytes[i] = (byte) (sample & 0xFF);
            // Second byte is MSB (high order)
            bytes[i + 1] = (byte) ((sample >> 8) & 0xFF);
            // Each sample takes two bytes, so n samples fill exactly 2n bytes, and an empty input
            // stores an empty array.
            i += 2;
        }
        setData(bytes);
    }

    public SoundSignal getSoundSignal() {
        return soundSignal;
    }

    public void setSoundSignal(SoundSignal soundSignal) {
        this.soundSignal = soundSignal;
    }

    /**
     * Delegates to the parent signal, so it throws NullPointerException when no sound signal is
     * set.
     */
    @Override
    public SoundCodec getSoundSignalType() {
        return this.soundSignal.getSoundSignalType();
    }

    @Deprecated
    public boolean isDirectSuccessor() {
        return isDirectSuccessor;
    }

    @Deprecated
    public void setDirectSuccessor(boolean directSuccessor) {
        isDirectSuccessor = directSuccessor;
    }

    public Double getDbMax() {
        return dbMax;
    }

    public void setDbMax(Double dbMax) {
        this.dbMax = dbMax;
    }
}
