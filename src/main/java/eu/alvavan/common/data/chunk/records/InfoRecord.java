/*
 * Decodes and encodes the fixed-layout IT chunk body, turning packed bytes into scaled numeric
 * fields and back. read and write walk the same 41 fixed bytes in the same order, and each write
 * step applies the inverse of the matching read conversion. The body may then carry a high byte
 * for extendedValue and a marker character; read decides from the length and status fields whether
 * they are present, and records this in shortBody and markerChar so that write emits the same
 * optional bytes.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

@ChunkName(name = "IT")
public class InfoRecord<DT, TI> extends Chunk<DT, TI> {

    public int deviceSeries, serialNo, statusFlags, protocolLevel;
    public double supplyVoltage, batteryLevel, internalTemperature;
    public int offsetValue, gainSetting, codingBits;
    public DT serialLabel;
    public int intervalCount;
    public double elapsedHours;
    public int errorCount, lastTimestamp;
    public DT ownerLabel;
    public int rawCounter, thresholdValue, windowLength, cycleCount, checksumWord, scaledValue;
    public int trailerByte;
    public char markerChar = ' ';
    public int extendedValue;
    private int rawStatus;
    /**
     * Set by read when the body is 41 bytes or shorter, so write leaves out the high byte again.
     */
    private boolean shortBody;

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        writer.writeByte(deviceSeries);
        writer.write24BitInt(decodeSerial(deviceSeries, this.serialNo));
        // Status flags fill the low six bits and codingBits the top two, the split that read
        // undoes; codingBits 2 with statusFlags 10 gives 0x8A.
        writer.writeByte(statusFlags | (codingBits << 6));
        writer.writeByte(protocolLevel);
        // Inverse of the read mapping, where byte 0 is 2.73 and byte 255 is 4.20; a supply voltage
        // of 3.0 gives 46.8, rounded to 47.
        writer.writeByte((int) Math.round(255 * (supplyVoltage - 2.73) / 1.47));
        writer.writeShort((short) Math.round(batteryLevel * 10));
        writer.writeByte(offsetValue * -1);
        writer.writeByte(gainSetting);
        writer.writeInt(dateTimeType.encode(this.serialLabel));
        writer.writeByte(intervalCount);
        writer.write24BitInt((int) Math.round(elapsedHours * 100));
        writer.writeByte(errorCount);
        // Stored in units of 15 with integer division, so 40 is written as 2 and reads back as 30.
        writer.writeByte(scaledValue / 15);
        writer.writeInt(lastTimestamp);
        writer.writeInt(dateTimeType.encode(this.ownerLabel));
        writer.writeShort((short) rawCounter);
        writer.writeShort(thresholdValue);
        // The raw status byte is written unchanged; the decoded extendedValue is not re-encoded,
        // and only its high byte follows below.
        writer.writeByte(rawStatus);
        writer.writeByte(windowLength);
        writer.writeByte(cycleCount);
        writer.writeShort((short) Math.round(internalTemperature * 10));
        writer.writeShort(checksumWord);
        writer.writeByte((byte) trailerByte);

        // This extra byte is skipped under the same status, protocol and short body conditions
        // that read uses to decode from rawStatus instead.
        if (!(statusFlags == 10 && protocolLevel < 4) && !shortBody) {
            writer.writeByte((byte) (extendedValue >> 8));
        }

        if (markerChar != ' ') {
            writer.writeByte((byte)markerChar);
        }
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        deviceSeries = reader.readUnsignedByte();

        int temp_SN = reader.readInt24();
        this.serialNo = encodeSerial(deviceSeries, temp_SN);

        int flags = reader.readUnsignedByte();

        this.codingBits = (flags & 0xC0) >> 6;
        this.statusFlags = flags & 0x3F;

        this.protocolLevel = reader.readUnsignedByte();
        this.supplyVoltage = 2.73 + reader.readUnsignedByte() * 1.47 / 255.0;
        this.batteryLevel = reader.readShort() / 10.0D;
        this.offsetValue = reader.readUnsignedByte() * -1;
        this.gainSetting = reader.readUnsignedByte();

        this.serialLabel = dateTimeType.decode(reader.readInt());
        this.intervalCount = reader.readUnsignedByte();
        this.elapsedHours = reader.readInt24() / 100.0D;
        this.errorCount = reader.readUnsignedByte();
        // Signed byte, so the value ranges from -1920 to 1905.
        this.scaledValue = reader.readByte() * 15;
        this.lastTimestamp = reader.readInt();
        this.ownerLabel = dateTimeType.decode(reader.readInt());
        this.rawCounter = reader.readShort();
        this.thresholdValue = reader.readUnsignedShort();
        this.rawStatus = reader.readUnsignedByte();
        this.windowLength = reader.readUnsignedByte();
        this.cycleCount = reader.readUnsignedByte();
        this.internalTemperature = reader.readShort() / 10.0D;
        this.checksumWord = reader.readUnsignedShort();
        // Read signed, so bytes of 0x80 and above give a negative trailerByte.
        this.trailerByte = reader.readByte();

/* Extended value:
 * - decoded from the raw status byte for status flags 10 with protocol level below 4, or for short records
 * - otherwise an extra high byte is read and combined with the raw status byte
 */
        this.shortBody = reader.getLength() <= 41;
        // The fixed fields end at byte 41, so a 42nd byte holds the high byte and a 43rd byte
        // holds the marker.
        if (statusFlags == 10 && this.protocolLevel < 4 || reader.getLength() <= 41) {
            this.extendedValue = this.decodeStatus();
        } else {
// Combine both status fields
            this.extendedValue = ((reader.readByte() & 0xFF) << 8) | this.rawStatus;
        }

        if (reader.getLength() >= 43) {
// Optional marker character
            this.markerChar = (char) reader.readByte();
        }

    }

    /**
     * The top two bits choose a range and the low six bits a step within it: 0x00 to 0x3F give 0
     * or 2 to 64, 0x40 covers 65 to 191 in steps of 2, 0x80 covers 194 to 824 in steps of 10, and
     * 0xC0 covers 835 to 4615 in steps of 60; for example, 0x45 gives 65 + 5 * 2 = 75.
     */
    private int decodeStatus() {
        int decodedValue = 0;

        int b1 = this.rawStatus & 0xC0;
        int b2 = this.rawStatus & 0x3F;

        switch (b1) {
            case 0x00:
                if (b2 == 0) {
                    decodedValue = 0;
                } else {
                    decodedValue = b2 + 1;
                }
                break;

            case 0x40:
                decodedValue = 65 + b2 * 2;
                break;

            case 0x80:
                decodedValue = 194 + b2 * 10;
                break;

            case 0xC0:
                decodedValue = 835 + b2 * 60;
                break;
        }

        return decodedValue;
    }
}
