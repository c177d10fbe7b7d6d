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
	public int channel;
	public int minValue;
	public int maxValue;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		out.writeInt(dateTimeTypeHandler.encode(timestamp));
		out.writeShort(channel);
		out.writeByte(minValue);
		out.writeByte(maxValue);
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		timestamp = dateTimeTypeHandler.decode(in.readInt());
		channel = in.readUnsignedShort();
		minValue = in.readUnsignedByte();
		maxValue = in.readUnsignedByte();
	}

}
