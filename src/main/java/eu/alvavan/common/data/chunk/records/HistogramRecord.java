/*
 * Encodes and decodes a chunk of equal-sized histogram buckets. A single leading byte gives the
 * number of bins per bucket. Each bucket then follows as a 2-byte maximum value and one byte per
 * bin. The read method derives the bucket count from the body length. The write method relies on
 * each bucket's values array matching valueCount.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;
import java.util.Arrays;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Histogram data <br>
 **/
@ChunkName (name = "LA")
public class HistogramRecord<DT, TI> extends Chunk<DT, TI>
{

	// One bucket: a maximum value plus one count per bin.
	public static class HistogramBucket
	{
		public int maxValue;
		public int[] values;
		
		protected HistogramBucket()
		{}

		public HistogramBucket(int maxValue, int[] values)
		{
			this.maxValue = maxValue;
			this.values = values;
		}

		@Override
		public String toString()
		{
			return "LoggerHistogram [histMaxValue=" + maxValue + ", histValues=" + Arrays.toString(values) + "]";
		}
	}

	// Number of bins in every bucket, written as the first body byte.
	public int valueCount;
	public HistogramBucket[] histograms;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		out.writeByte(valueCount);
		if (histograms != null)
			for (int i = 0; i < histograms.length; ++i)
			{
				HistogramBucket hist = histograms[i];

				out.writeShort(hist.maxValue);
				// Writes values.length bytes. If that differs from valueCount, read will split the
				// body into buckets at different boundaries.
				for (int j = 0; j < hist.values.length; ++j)
					out.writeByte(hist.values[j]);
			}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		valueCount = in.readUnsignedByte();

		// Each bucket takes 2 + valueCount bytes after the leading byte. For example, valueCount
		// 10 and length 37 give 36 / 12 = 3 buckets.
		final int numberOfHistogramsInCurrentPacket = (in.getLength() - 1) / (valueCount + 2);
		histograms = new HistogramBucket[numberOfHistogramsInCurrentPacket];

		for (int h = 0; h < numberOfHistogramsInCurrentPacket; ++h)
		{
			HistogramBucket hist = new HistogramBucket();

			hist.maxValue = in.readUnsignedShort();
			hist.values = new int[valueCount];
			for (int i = 0; i < valueCount; ++i)
			{
				hist.values[i] = in.readUnsignedByte();
			}
			histograms[h] = hist;
		}

	}
}
