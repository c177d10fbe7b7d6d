/*
 * Encodes and decodes a fixed 8-byte logger data header: a 4-byte timestamp converted through the
 * date-time handler, a 2-byte sample count, then a sampling-time byte and a maximum-value byte.
 * The write and read methods use the same field order.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Logger data values <br>
 **/
@ChunkName (name = "LD")
public class LoggerDataRecord<DT, TI> extends Chunk<DT, TI>
{
	public DT timestamp;
	public int sampleCount;
	public int samplingTime;
	public int maxValue;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// The timestamp is turned into its 4-byte form by the handler passed in, so read must use
		// a compatible handler to recover it.
		out.writeInt(dateTimeTypeHandler.encode(timestamp));
		out.writeShort(sampleCount);
		out.writeByte(samplingTime);
		out.writeByte(maxValue);
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		timestamp = dateTimeTypeHandler.decode(in.readInt());
		sampleCount = in.readUnsignedShort();
		samplingTime = in.readUnsignedByte();
		maxValue = in.readUnsignedByte();
	}

}
