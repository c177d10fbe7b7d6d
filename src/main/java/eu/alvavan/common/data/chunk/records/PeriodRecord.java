/*
 * Encodes and decodes a start time and an end time as two 4-byte values converted by the date-time
 * handler, start first.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Start/End date <br>
 **/
@ChunkName (name = "LI")
public class PeriodRecord<DT, TI> extends Chunk<DT, TI>
{

	public DT startTime;
	public DT endTime;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// The order here must match read: start, then end.
		out.writeInt(dateTimeTypeHandler.encode(startTime));
		out.writeInt(dateTimeTypeHandler.encode(endTime));
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		startTime = dateTimeTypeHandler.decode(in.readInt());
		endTime = dateTimeTypeHandler.decode(in.readInt());
	}

}
