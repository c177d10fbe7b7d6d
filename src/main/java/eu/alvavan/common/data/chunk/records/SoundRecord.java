/*
 * Reads and writes the LS chunk body: four encoded times with two time differences, a rate code, a
 * signal type, a purpose word pair, the sampling rate in thousandths and an optional list of sound
 * blocks. read fills the fields in stream order and keeps the rate code so that write can emit it
 * back. frequencyOf maps that code to a nominal rate, which holds only until the stored rate is
 * read.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChunkName(name = "LS")
public class SoundRecord<DT, TI> extends Chunk<DT, TI> {

    private static final Logger logger = LoggerFactory.getLogger(SoundRecord.class);
    public DT prepareClockSyncTime;
    public DT prepareTime;
    public int prepareTimeDiff;
    public DT readClockSyncTime;
    public DT readTime;
    public int readTimeDiff;
    public double samplingRate;

    public int signalTypeCode;
    public int purposeCode;
    public int minAmpLevel;
    public int soundBlockCount;
    public int[] soundBlocks = null;
    /**
     * Assigned only in read, so a record built in code writes a rate code of 0.
     */
    private byte rateCode;

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {

        writer.writeInt(dateTimeType.encode(this.prepareClockSyncTime));
        writer.writeInt(dateTimeType.encode(this.prepareTime));
        writer.writeInt(this.prepareTimeDiff);
        writer.writeInt(dateTimeType.encode(this.readClockSyncTime));
        writer.writeInt(dateTimeType.encode(this.readTime));
        writer.writeInt(this.readTimeDiff);
        // Sample rate code
        writer.writeByte(rateCode);
        writer.writeShort(this.signalTypeCode);

// Write purpose code and minimum amplitude level
        if (this.purposeCode == 1) {
            writer.writeShort(1);
            writer.writeShort(this.minAmpLevel);
        } else {
            writer.writeShort(0);
            writer.writeShort(0);
        }

        // The rate is stored in thousandths as an int, so 0.5 becomes 500 and anything below
        // 0.001 is truncated to 0.
        writer.writeInt((int) (this.samplingRate * 1000));

        // The fixed fields take 35 bytes; with three blocks, the count byte and 2 bytes per block
        // bring the body to 42.
        if (this.soundBlockCount > 0 && this.soundBlocks != null) {
            writer.writeByte(this.soundBlockCount);

            for (int s = 0; s < this.soundBlockCount; s++) {
                writer.writeShort(this.soundBlocks[s]);
            }
        }
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        this.prepareClockSyncTime = dateTimeType.decode(reader.readInt());
        this.prepareTime = dateTimeType.decode(reader.readInt());
        this.prepareTimeDiff = reader.readInt();
        this.readClockSyncTime = dateTimeType.decode(reader.readInt());
        this.readTime = dateTimeType.decode(reader.readInt());
        this.readTimeDiff = reader.readInt();
        rateCode = (byte) reader.readUnsignedByte();
        // This value is overwritten further down by the stored rate, so the rate code only
        // affects the field until then.
        this.samplingRate = frequencyOf(rateCode);
        this.signalTypeCode = reader.readUnsignedShort();

        // Purpose code and minimum amplitude level.
        int purposeCode = reader.readUnsignedShort();
        int minAmpLevel = reader.readUnsignedShort();
        // Both words are always consumed to keep the stream aligned; the fields are only set when
        // the purpose code is exactly 1.
        if (purposeCode == 1) {
            this.purposeCode = purposeCode;
            this.minAmpLevel = minAmpLevel;
        }

        // Sampling rate
        this.samplingRate = ((double) reader.readInt()) / 1000;

        // Sound block(s)
        if (reader.getLength() > 35) {
            // Any byte after the 35 fixed bytes starts the block list with its count.
            this.soundBlockCount = reader.readUnsignedByte();

            // A count of 0 or above 128 is kept in soundBlockCount, but no block words are read
            // and soundBlocks is left as before.
            if (this.soundBlockCount < 1 || this.soundBlockCount > 128) {
                logger.debug("Inappropriate sound block count");
            } else {
                this.soundBlocks = new int[this.soundBlockCount];

                for (int s = 0; s < this.soundBlockCount; s++) {
                    this.soundBlocks[s] = reader.readUnsignedShort();
                }
            }
        }
    }

    /**
     * The byte is signed, so codes 0x80 to 0xFF arrive negative and give 0.
     */
    public double frequencyOf(byte code) {
        switch (code) {
            // Checked before the general formula, which would give 1928 for this code.
            case 0x11:
                return 1953;
        }
        // 32768 is divided by the code, then 0.5 is added and the result truncated to round it: 4
        // gives 8192, 3 gives 10923 and 0x20 gives 1024.
        if (code > 0 && code <= 0x20) {
            return (int) (32768 / (double) code + .5D);
        }
        switch (code) {
            case 0x41:
                return 1000;
            case 0x42:
                return 2000;
            case 0x43:
                return 4000;
            case 0x44:
                return 8000;
            case 0x45:
                return 7813;
            case 0x46:
                return 3906;
            case 0x47:
                return 977;
        }
        // Code 0 and any unlisted code give 0.
        return 0;
    }
}
