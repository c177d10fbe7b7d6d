/*
 * parseHeader reads a signal header from a ReceiveCommand, sizes the sample storage from the
 * compression mode, block count and channel count, and allocates signalBytes. readBlock then fills
 * that buffer 256 bytes at a time, and getBlockData cuts it back into per-block copies.
 * parseHeader must run before readBlock or getBlockData, because signalBytes is null until then.
 * Raw logger times are turned into Dates through Checksum.
 */
package eu.alvavan.common.commlink;

import java.util.Date;

import eu.alvavan.common.device.Checksum;
import eu.alvavan.common.device.ReceiveCommand;
import eu.alvavan.common.sound.SoundCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data class holding logger signal data.
 * */
public class SignalBlockHeader {
    private int serialNo;
    private int startTimeRaw;
    private Date creationDate;  // only approximate

    private int recordingCount;
    private int endTimeRaw;
    private int stopTimeRaw;
    private int timestampRaw0;
    private int length0;
    private int timestampRaw1;
    private int length1;
    private int timestampRaw2;
    private int length2;
    private int timestampRaw3;
    private int length3;
    private int sampleRateCode;
    private int blockCount;
    private int reserved;
    private int channelCount;
    private int signsPerBlock;
    private int bytesPerBlock;
    private int compressionMode;
    private int bytesPerSampleSize;
    private int totalBytes;

    private byte[] signalBytes;
    private Logger log = LoggerFactory.getLogger(getClass());

    public void parseHeader(ReceiveCommand rc) {
        serialNo = rc.getInt(0);
        startTimeRaw = rc.getInt(4);
        recordingCount = rc.getInt(8);
        endTimeRaw = rc.getInt(12);
        stopTimeRaw = rc.getInt(16);
        timestampRaw0 = rc.getInt(20);
        length0 = rc.getUnsignedShort(24);
        timestampRaw1 = rc.getInt(26);
        length1 = rc.getUnsignedShort(30);
        timestampRaw2 = rc.getInt(32);
        length2 = rc.getUnsignedShort(36);
        timestampRaw3 = rc.getInt(38);
        length3 = rc.getUnsignedShort(42);
        sampleRateCode = rc.getByte(44);
        blockCount = rc.getByte(45); // number of blocks
        reserved = rc.getUnsignedShort(46);
        channelCount = rc.getByte(48);
        // The compression byte is read only for command 0x51; otherwise mode 0 applies, giving 128
        // bytes per sample size and HIGH_COMPR.
        if (rc.command == 0x51)
            compressionMode = rc.getByte(49);
        else
            compressionMode = 0;
        switch (compressionMode) {
            case 1:
            case 2:
                bytesPerSampleSize = 1024;
                break;
            case 5:
                bytesPerSampleSize = 512;
                break;
            case 4:
                bytesPerSampleSize = 1024;
                break;
            case 3:
                bytesPerSampleSize = 1536;
                break;
            default:
                bytesPerSampleSize = 128;
        }

        // Example: 4 blocks, 2 channels and mode 5 give bytesPerBlock = 2 * 512 = 1024 and
        // totalBytes = 4096, which is sixteen 256-byte chunks.
        signsPerBlock = blockCount * channelCount;
        bytesPerBlock = channelCount * bytesPerSampleSize;
        totalBytes = blockCount * bytesPerSampleSize * channelCount;
        signalBytes = new byte[totalBytes];

        creationDate = new Date(); //approximate date
    }

    /**
     * @param rc the latest received ReceiveCommand
     * @param block the number of the 256 byte chunk carried by this ReceiveCommand
     */
    public void readBlock(ReceiveCommand rc, int block) {
        // Chunk n covers bytes n*256 to n*256+255, so chunks may arrive in any order. Bytes beyond
        // the buffer are logged one by one and dropped; for example, a 128-byte total makes chunk
        // 0 log 128 errors.
        for (int i = 0; i < 256; i++) {
            int idx = block * 256 + i;   //index in the signalBytes array
            if (idx < 0 || idx >=  signalBytes.length ) {   //this would be an error in the received frames
                log.error("received more data than the initialized signalSignsBytes, block no " + block);
                continue;
            }
            signalBytes[idx] = (byte) rc.getByte(i);        }
    }

    public int getSerialNo() {
        return serialNo;
    }

    /**
     * approximate time at which the header was parsed
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public int getRecordingCount() {
        return recordingCount;
    }

    public Date getStartTime() {
        return Checksum.convertLoggerTimeStampToDate(startTimeRaw);
    }

    public Date getEndTime() {
        return Checksum.convertLoggerTimeStampToDate(endTimeRaw);
    }

    public Date getStopTime() {
        return Checksum.convertLoggerTimeStampToDate(stopTimeRaw);
    }

    /**
     * Used only by getSampleCount as the divisor per sample.
     */
    private int bytesPerSample() {
        switch (compressionMode) {
            case 0:
                return 1;
            case 1:
                return 4;
            case 2:
                return 4;
            case 3:
                return 4 * 6;
            case 4:
                return 16;
            case 5:
                return 6;
            default:
                return 1;
        }
    }

    public int getBlockCount() {
        return blockCount;
    }

    /**
     * Only indexes 0 to 3 exist; any other index yields 0.
     */
    public int getRawTimestamp(int index) {
        switch (index) {
            case 0:  return timestampRaw0;
            case 1:  return timestampRaw1;
            case 2:  return timestampRaw2;
            case 3:  return timestampRaw3;
        }
        return 0;
    }

    public Date getTimestamp(int index) {
        return Checksum.convertLoggerTimeStampToDate(getRawTimestamp(index));
    }

    public int getLengthAt(int index) {
        switch (index) {
            case 0:  return length0;
            case 1:  return length1;
            case 2:  return length2;
            case 3:  return length3;
        }
        return 0;
    }

    /**
     * Block idx starts at idx * bytesPerBlock. The result is a fresh copy, and indexes outside 0
     * to blockCount-1 give null.
     */
    public byte[] getBlockData(int idx) {
        if (idx < 0 || idx >= blockCount )
            return null;
        byte[] block = new byte[bytesPerBlock];
        System.arraycopy(signalBytes,idx*bytesPerBlock,block,0,bytesPerBlock);

        return block;
    }
    //complete data from all blocks
    public int getTotalBytes() {
        return totalBytes;
    }

    /**
     * @return sample rate in Hz
     */
    public double getSampleRate() {
        return sampleRateFor(sampleRateCode);
    }

    /**
     * Codes 0x41 to 0x47 map to fixed rates. Any other positive code gives 32768 / code, for
     * example 64 gives 512 Hz, and zero or negative codes give 0.
     */
    public static double sampleRateFor(int sampleRateCode) {
        switch (sampleRateCode) {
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
            default:
                return sampleRateCode >0 ? (double)32768 /sampleRateCode : 0;
        }
    }

    //complete samples from all blocks
    public int getSampleCount() {
        // The count is totalBytes * 8 / (bytesPerSample * rate). With 4096 bytes, mode 5 (6) and
        // code 0x41 (1000), that is 32768 / 6000, truncated to 5. A zero rate returns 0 before
        // dividing.
        double sampleRate = sampleRateFor(sampleRateCode);
        if (sampleRate == 0)
            return 0;

        int bits = totalBytes * 8;
        int bps = bytesPerSample();
        return (int) ((double)bits/(bps * sampleRate));
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public SoundCodec getCompressionType() {
        // Modes 1 and 2 share ADPCM_4BIT; mode 4 and unknown modes fall to HIGH_COMPR.
        switch (compressionMode) {
            case 0:
                return SoundCodec.HIGH_COMPR;
            case 1:
            case 2:
                return SoundCodec.ADPCM_4BIT;
            case 3:
                return SoundCodec.PCM_24BIT;
            case 5:
                return SoundCodec.ADPCM_6BIT;
            default:
                return SoundCodec.HIGH_COMPR;
        }
    }

    /**
     * Codes 1, 2 and 4 map to 2 channels, 3 to 3, and 5 or any other code to 1. parseHeader stores
     * the raw channel byte without this mapping.
     */
    public static int channelsFor(int channelCode) {
        switch (channelCode) {
            case 1:
                return 2;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 1;
        }
        return 1;
    }
}
