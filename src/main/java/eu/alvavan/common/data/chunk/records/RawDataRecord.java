/*
 * Carries an opaque chunk body as bytes. The read method copies the whole body length byte by
 * byte, and the write method emits the array back unchanged. It does no interpretation.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Raw data records <br>
 **/
@ChunkName (name = "IM")
public class RawDataRecord<DT, TI> extends Chunk<DT, TI>
{

	public byte[] data;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		if (data != null)
			for (int i = 0; i < data.length; ++i)
			{
				// A null array writes an empty body.
				out.writeByte((int) data[i]);
			}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// The whole body is taken, so the array length equals the chunk length.
		final int dataLen = in.getLength();
		data = new byte[dataLen];
		for (int i = 0; i < dataLen; ++i)
			data[i] = in.readByte();
	}

}
