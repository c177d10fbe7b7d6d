/*
 * Stores one recorded sound signal as an ORMLite table row, linked one-to-one to a Measurement
 * through a unique, non-null foreign key that cascades on delete. The row holds the prepare and
 * read timestamps with their clock differences, the codec, purpose, sampling rate and minimum
 * amplitude. The samples themselves live in SignalMeasBlock rows, which ORMLite places in
 * measBlocks ordered by measBlockNum. The data accessors walk that collection in order, either
 * decoding and joining every block into one flat array or returning one entry per block. They
 * therefore depend on the object having been loaded through its DAO so that measBlocks is
 * populated.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sound.SoundPurpose;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table that stores all recorded signals.
 */
@DatabaseTable
public class
SoundSignal implements SignalRecording<Date> {

    /**
     * Signal's id in table
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Signal's Measurement ID
     */
    @DatabaseField(canBeNull = false, foreign = true, columnDefinition = "integer references measurement(id) on delete cascade", unique = true)
    private Measurement measurement;

    /**
     * Time stamp when measurement (decoding and preparation for transfer had started
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date prepareTime;

    /**
     * Time stamp for synchronized (between App and LGR) logger clock when prepare command of the measurement
     * was issued
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date prepareClockSyncTime;

    /**
     * Time diff between Logger and App at prepare time
     */
    @DatabaseField
    private int prepareTimeDiff;

    /**
     * Time at which the transfer has begun.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date readTime;

    /**
     * Time stamp for synchronized (between App and LGR) logger clock when the measurement
     * was read out / analyzed
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date readClockSyncTime;

    /**
     * Time diff between Logger and App at read time
     */
    @DatabaseField
    private int readTimeDiff;

    /**
     * Signal's start time
     */
    @DatabaseField(dataType = DataType.DATE_STRING, indexName="idx_signal_start_time", canBeNull = false)
    private Date measStartTime;

    /**
     * Signal's measurement duration
     */
    @DatabaseField
    private int measDuration;

    /**
     * Signal's codec type
     */
    @DatabaseField(defaultValue = "HIGH_COMPR")
    private SoundCodec soundSignalType;

    /**
     * The sound signal purpose
     */
    @DatabaseField(defaultValue = "CORRELATION")
    private SoundPurpose soundSignalPurpose;

    /**
     * Signal's measurement blocks
     */
    @ForeignCollectionField(orderColumnName = "measBlockNum")
    private ForeignCollection<SignalMeasBlock> measBlocks;

    /**
     * Sampling rate
     */
    @DatabaseField(canBeNull = false)
    private double samplingRate;

    /**
     * The Minimal amplitude level
     */
    @DatabaseField
    private double minAmpLvl;

    /**
     * Has no DatabaseField annotation, so ORMLite does not map it to a column. It only reports
     * missing blocks in getNumSignalValues and getSignalBlocks.
     */
    private org.slf4j.Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Because id is a primitive int, the boxed result is never null. It stays 0 until ORMLite
     * assigns the generated id on insert.
     */
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
    public Date getPrepareClockSyncTime() {
        return prepareClockSyncTime;
    }

    @Override
    public void setPrepareClockSyncTime(Date prepareClockSyncTime) {
        this.prepareClockSyncTime = prepareClockSyncTime;
    }

    @Override
    public Date getPrepareTime() {
        return prepareTime;
    }

    @Override
    public void setPrepareTime(Date prepareTime) {
        this.prepareTime = prepareTime;
    }

    /**
     * The stored value is a primitive int, so the boxed result is never null and defaults to 0.
     */
    @Override
    public Integer getPrepareTimeDiff() {
        return prepareTimeDiff;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    @Override
    public void setPrepareTimeDiff(Integer prepareTimeDiff) {
        this.prepareTimeDiff = prepareTimeDiff;
    }

    @Override
    public Date getReadClockSyncTime() {
        return readClockSyncTime;
    }

    @Override
    public void setReadClockSyncTime(Date readClockSyncTime) {
        this.readClockSyncTime = readClockSyncTime;
    }

    @Override
    public Date getReadTime() {
        return readTime;
    }

    @Override
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    @Override
    public Integer getReadTimeDiff() {
        return readTimeDiff;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    @Override
    public void setReadTimeDiff(Integer readTimeDiff) {
        this.readTimeDiff = readTimeDiff;
    }

    @Override
    public double getSamplingRate() {
        return samplingRate;
    }

    @Override
    public void setSamplingRate(double samplingRate) {
        this.samplingRate = samplingRate;
    }

    @Override
    public int getMeasDuration() {
        return measDuration;
    }

    @Override
    public void setMeasDuration(int measDuration) {
        this.measDuration = measDuration;
    }

    @Override
    public SoundCodec getSoundSignalType() {
        return soundSignalType;
    }

    @Override
    public void setSoundSignalType(SoundCodec soundSignalType) {
        this.soundSignalType = soundSignalType;
    }

    @Override
    public Measurement getMeasurement() {
        return measurement;
    }

    /**
     * Casts the given signal to Measurement, so any other SoundSignal2 implementation throws
     * ClassCastException. A null argument is stored as null, although the column is declared
     * not-nullable.
     */
    @Override
    public void setMeasurement(SoundSignal2<Date, ?> signal) {
        this.measurement = (Measurement) signal;
    }

    public ForeignCollection<SignalMeasBlock> getMeasBlocks() {
        return measBlocks;
    }

    /**
     * Adds up getValueCount over all blocks without decoding them; for example, blocks of 512, 512
     * and 100 values give 1124. If the collection refuses to open an iterator with
     * IllegalStateException, the error is logged and 0 is returned.
     */
    public int getNumSignalValues(){
        int numValues = 0;
        CloseableIterator<SignalMeasBlock> closeableIterator = null;
        try {
            closeableIterator = measBlocks.closeableIterator();
        } catch (IllegalStateException e) {
            log.error("No sound signal blocks found for the sound signal id "+getId());
        }
        if(closeableIterator != null) {
            try {
                // The finally block closes the iterator even if next or getValueCount throws,
                // which releases the database cursor behind the collection.
                while (closeableIterator.hasNext()) {
                    SignalMeasBlock next = closeableIterator.next();
                    numValues += next.getValueCount();
                }
            } finally {
                if(closeableIterator !=null) {
                    try {
                        closeableIterator.close();
                    } catch (IOException e) {
                        // A failed close is only logged, and the count gathered so far is still
                        // returned.
                        log.error(e.getMessage());
                    }
                }
            }
        }
        return numValues;

    }

    /**
     * Sizes the result from getNumSignalValues, then decodes each block in collection order and
     * copies its values in sequence. The decoded lengths must add up to no more than that total,
     * or the copy throws ArrayIndexOutOfBoundsException. Any shortfall leaves trailing zeros.
     */
    public int[] getSignalData(){
        int[] data = new int[getNumSignalValues()];
        int pos = 0;
        for(SignalMeasBlock block: measBlocks){
            int[] readData = block.decodeValues();
            for(int dat: readData){
                data [pos] = dat;
                pos++;
            }
        }
        return data;
    }

    /**
     * Works like getSignalData but widens each decoded int to float. Values beyond about 16.7
     * million in magnitude cannot all be represented exactly as float.
     */
    public float[] getSignalDataAsFloat() {
        float[] data = new float[getNumSignalValues()];
        int pos = 0;
        for (SignalMeasBlock block: measBlocks) {
            int[] readData = block.decodeValues();
            for (int dat: readData) {
                data[pos] = dat;
                pos++;
            }
        }
        return data;
    }

    /**
     * Returns null only when measBlocks was never populated. An empty collection yields a
     * zero-length outer array; otherwise there is one decoded int array per block, in measBlockNum
     * order.
     */
    @Override
    public int[][] getSignalBlockData() {
        if(measBlocks == null) {
            return null;
        }
        // The outer length is fixed from size() before iterating, so each block lands at its
        // position in the iteration order.
        int[][] blockData = new int[measBlocks.size()][];
        int pos = 0;
        for(SignalMeasBlock block : measBlocks) {
            blockData[pos] = block.decodeValues();
            pos++;
        }
        return blockData;
    }

    /**
     * Unlike getSignalBlockData, this also returns null and logs an error for an empty collection.
     * It hands back the block objects themselves without decoding them.
     */
    @Override
    public SignalMeasBlock[] getSignalBlocks() {
        if(measBlocks == null || measBlocks.isEmpty()){
            log.error("No sound signal blocks found for the sound signal id "+getId());
            return null;
        }
        SignalMeasBlock[] blocks = new SignalMeasBlock[measBlocks.size()];
        int pos = 0;
        for(SignalMeasBlock block : measBlocks) {
            blocks[pos] = block;
            pos++;
        }
        return blocks;
    }

    /**
     * Blocks remain in measBlocks and in their table, so later calls to the data accessors still
     * return them.
     */
    @Override
    public void clearSignalBlocks(){
        // intentionally empty
    }

    @Override
    public double getMinAmpLvl() {
        return minAmpLvl;
    }

    @Override
    public void setMinAmpLvl(double minAmpLvl) {
        this.minAmpLvl = minAmpLvl;
    }

    @Override
    public SoundPurpose getSoundSignalPurpose() {
        return soundSignalPurpose;
    }

    @Override
    public void setSoundSignalPurpose(SoundPurpose soundSignalPurpose) {
        this.soundSignalPurpose = soundSignalPurpose;
    }

    /**
     * Returns null when no measurement is attached, otherwise that measurement's id.
     */
    @Override
    public Integer getMeasurementId() {
        return measurement == null ? null : measurement.getId();
    }
}
