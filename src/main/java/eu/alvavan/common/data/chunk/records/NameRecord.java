package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

/**
 * Chunk tagged "NR"; the header is laid out like the one in InfoRecord, with the series byte
 * followed by a 24-bit serial.
 */
@ChunkName(name = "NR")
public class NameRecord<DT, TI> extends Chunk<DT, TI> {

    public int deviceSeries, serialNo, channelIndex, offsetValue, flagValue;
    public DT ownerReference;
    public String name;
    public int intervalMinutes;

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        writer.writeByte(deviceSeries);
        writer.write24BitInt(decodeSerial(deviceSeries, this.serialNo));
        writer.writeInt(dateTimeType.encode(this.ownerReference));
        writer.writeByte(this.channelIndex);
        writer.writeByte(this.offsetValue * -1);
        writer.writeByte(this.flagValue);
        writer.writeString(name);
        writer.writeByte(this.intervalMinutes / 15);
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        // Unlike InfoRecord, the series byte is read signed here, so values of 128 and above come
        // out negative.
        deviceSeries = reader.readByte();

        int serial_Temp = reader.readInt24();
        this.serialNo = encodeSerial(deviceSeries, serial_Temp);

        this.ownerReference = dateTimeType.decode(reader.readInt());
        this.channelIndex = reader.readUnsignedByte();
        this.offsetValue = reader.readUnsignedByte() * -1;
        this.flagValue = reader.readUnsignedByte();
        this.name = reader.readString();
        // Stored in units of 15 minutes as a signed byte, e.g. byte 4 gives 60.
        this.intervalMinutes = reader.readByte() * 15;
    }
}
