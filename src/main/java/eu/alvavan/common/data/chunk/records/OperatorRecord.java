/*
 * Reads and writes the OU chunk body in the same order both ways: two type codes, a sequence
 * number, an entry limit, an encoded reference time, the operator name and two status bytes. While
 * reading, the type codes and the sequence number can switch the passed date-time decoder to a
 * rollover-correcting strategy before the reference time is decoded, so read must consume the
 * fields in this order.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.GpsWeekRolloverCorrector;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.sound.DeviceType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

@ChunkName(name = "OU")
public class OperatorRecord<DT, TI> extends Chunk<DT, TI> {

    public int operatingTypeCode, deviceTypeCode, sequenceNumber, maxEntries, accessLevel, statusCode;
    public DT operatorReference;
    public String operatorName;

    /**
     * Records built in code start with an entry limit of 20; read replaces it with the stored
     * value.
     */
    public OperatorRecord() {
        this.maxEntries = 20;
    }

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        writer.writeByte(this.operatingTypeCode);
        writer.writeByte(this.deviceTypeCode);
        writer.writeInt(this.sequenceNumber);
        writer.writeShort(this.maxEntries);
        writer.writeInt(dateTimeType.encode(this.operatorReference));
        writer.writeString(this.operatorName);
        writer.writeByte(this.accessLevel);
        writer.writeByte(this.statusCode);
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        this.operatingTypeCode = reader.readUnsignedByte();
        this.deviceTypeCode = reader.readUnsignedByte();
        this.sequenceNumber = reader.readInt();
        // Read unsigned, giving 0 to 65535.
        this.maxEntries = reader.readUnsignedShort();

        // Only when both codes match the ALPHA entries and the sequence number is listed does read
        // install a GpsWeekRolloverCorrector on the passed dateTimeType; write never changes the
        // strategy.
        if (OperatingType.ALPHA.getCode() == this.operatingTypeCode && DeviceType.ALPHA.getCode() == this.deviceTypeCode) {
            if (isKnownCode(this.sequenceNumber)) {
                dateTimeType.setStrategy(new GpsWeekRolloverCorrector(this.sequenceNumber));
            }
        }

        // Decoded after the strategy check, so it uses the corrected strategy when one was set.
        this.operatorReference = dateTimeType.decode(reader.readInt());
        this.operatorName = reader.readString();

        this.accessLevel = reader.readUnsignedByte();
        this.statusCode = reader.readUnsignedByte();
    }

    /**
     * Only the listed sequence numbers enable the rollover correction; any other value leaves the
     * strategy unchanged.
     */
    private static boolean isKnownCode(int value) {
        switch (value) {
            case 40762:
            case 40775:
            case 40777:
            case 40778:
            case 40780:
            case 40790:
            case 40792:
            case 40793:
            case 40794:
            case 40796:
            case 40797:
            case 40798:
            case 40799:
            case 40934:
            case 40935:
            case 40936:
            case 40937:
            case 40938:
            case 40939:
            case 40941:
                return true;
        }
        return false;
    }
}
