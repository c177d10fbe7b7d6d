/*
 * Encodes and decodes histogram buckets that each store only a window of bins: a start index and a
 * run length, followed by that many bin bytes. The inherited valueCount field holds the number of
 * buckets here, and binCount holds the full bin array size. The read method expands each window
 * into a zero-filled array of binCount bins.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Extended histogram data <br>
 **/
@ChunkName (name = "LX")
public class ExtendedHistogramRecord<DT, TI> extends HistogramRecord<DT, TI>
{
	// Adds the window start and length to a bucket, so only bins from startIndex to startIndex +
	// rangeLength - 1 are stored.
	public static class ExtendedHistogramBucket extends HistogramRecord.HistogramBucket
	{
		private int startIndex;
		private int rangeLength;

		protected ExtendedHistogramBucket()
		{}
	}

	// Full length of each bucket's values array after read.
	private int binCount;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// A null histogram array produces an empty body, with no count bytes written.
		if (histograms == null)
			return;

		// Every element must be an ExtendedHistogramBucket; window bins past the end of values
		// are written as 0.
		out.writeByte(histograms.length);
		out.writeByte(binCount);
		for (int i = 0; i < histograms.length; ++i)
		{
			ExtendedHistogramBucket hist = (ExtendedHistogramBucket) histograms[i];
			out.writeShort(hist.maxValue);
			out.writeByte(hist.startIndex);
			out.writeByte(hist.rangeLength);
			// Window bins past the end of values are written as 0.
			for (int j = hist.startIndex; j < hist.startIndex + hist.rangeLength; ++j)
				out.writeByte(j < hist.values.length ? hist.values[j] : 0);
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// Unlike the parent, this first byte is the bucket count, not the bins per bucket.
		valueCount = in.readUnsignedByte();
		binCount = in.readUnsignedByte();

		// sanity check
		if (valueCount < 1 || valueCount > 10)
			return;

		histograms = new HistogramRecord.HistogramBucket[valueCount];

		for (int h = 0; h < valueCount; ++h)
		{
			ExtendedHistogramBucket hist = new ExtendedHistogramBucket();

			hist.maxValue = in.readUnsignedShort();
			hist.startIndex = in.readUnsignedByte();
			hist.rangeLength = in.readUnsignedByte();

			// Bins outside the window stay 0.
			hist.values = new int[binCount];
			for (int i = hist.startIndex; i < hist.startIndex + hist.rangeLength; ++i)
			{
				int value = in.readUnsignedByte();
				// Every window byte is consumed to keep the stream aligned, but only indices below
				// binCount are stored. With binCount 8, start 6 and length 4, four bytes are read
				// and only bins 6 and 7 are kept.
				if (i < binCount)
					hist.values[i] = value;
			}
			histograms[h] = hist;
		}
	}
}
