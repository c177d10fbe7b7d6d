/*
 * Carries a chunk body as an array of unsigned byte values, one int per byte. The read method
 * sizes the array from the body length, and the write method emits each value back as a byte.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Value array <br>
 **/
@ChunkName (name = "LL")
public class ValueArrayRecord<DT, TI> extends Chunk<DT, TI>
{

	public int[] values;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		if (values != null)
			for (int i = 0; i < values.length; ++i)
			{
				// A null array writes an empty body.
				out.writeByte(values[i]);
			}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// Every body byte becomes one value from 0 to 255.
		final int arrLen = in.getLength();
		values = new int[arrLen];
		for (int i = 0; i < arrLen; ++i)
			values[i] = in.readUnsignedByte();
	}

}
