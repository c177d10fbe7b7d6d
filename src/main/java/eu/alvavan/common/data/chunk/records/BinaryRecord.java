/*
 * Holds one LB chunk body and converts it both ways: write emits the encoded start time, the delay
 * and the payload bytes in that order, and read consumes the same sequence, sizing the payload
 * from the chunk length the reader reports.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

/**
 * Chunk tagged "LB": a 4-byte time, a 2-byte measurement delay, then raw payload bytes.
 */
@ChunkName(name = "LB")
public class BinaryRecord<DT, TI> extends Chunk<DT, TI> {

    public DT measStartTime;
    public int measDelay;
    public byte[] payload;
    private boolean crcChecked = false;
    private boolean crcValid = false;

    @Override
    public String toString() {
        if (this.crcChecked) {
            return super.toString() + " CRC is " + (crcValid ? "valid" : "invalid");
        } else {
            return super.toString();
        }
    }

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {

        writer.writeInt(dateTimeType.encode(this.measStartTime));
        writer.writeShort(this.measDelay);
        if (payload != null) {
            for (int c = 0; c < this.payload.length; c++) {
                writer.writeByte(this.payload[c]);
            }
        }
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {

        this.measStartTime = dateTimeType.decode(reader.readInt());
        this.measDelay = reader.readUnsignedShort();

        // The 6 covers the 4-byte time and the 2-byte delay, so a 10-byte body yields a 4-byte
        // payload; a 6-byte body, such as one written with a null payload, reads back as an empty
        // array rather than null.
        int length = reader.getLength() - 6;

        this.payload = new byte[length];

        for (int c = 0; c < length; c++) {
            this.payload[c] = reader.readByte();
        }
    }
}
