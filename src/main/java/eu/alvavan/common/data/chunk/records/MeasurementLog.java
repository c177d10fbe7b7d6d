/*
 * Encodes and decodes a measurement log chunk. It has a fixed 64-byte header: a timestamp, device
 * and status shorts, four calibration shorts, a start and end date, and four 8-byte channel
 * configurations. A list of 15-byte entries follows, each with a 3-byte index and three 4-byte
 * times. The read method derives the entry count from the body length. The write method expects
 * exactly four calibration values and four channels to be set.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Measurement Log <br>
 **/
@ChunkName (name = "D1")
public class MeasurementLog<DT, TI> extends Chunk<DT, TI>
{

	// One 8-byte channel block: two shorts and four bytes.
	public static class ChannelConfig
	{
		protected ChannelConfig()
		{
		}

		public int typeCode;
		public int channelNo;
		public int rangeLow;
		public int rangeHigh;
		public int offset;
		public int scale;
	}

	// One entry's index and its three times. A time that the handler could not decode stays null.
	public static class PrepEntry<DT>
	{
		protected PrepEntry()
		{
		}

		public int index;
		public DT prepValue;
		public DT soundValue;
		public DT readValue;

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			// A null time prints as a row of dashes, so the entry columns stay aligned.
			sb.append("\r\n").append(index + "  Prep: ").append(prepValue == null ? "-------------------" : prepValue) //
				.append(" Sound: ").append(soundValue == null ? "-------------------" : soundValue) //
				.append(" Read: ").append(readValue == null ? "-------------------" : readValue);
			return sb.toString();
		}
	}

	public DT timestamp;
	public int serialNo;
	public int hardwareVersion;
	public int firmwareVersion;
	public int batteryLevel;
	public int sampleRate;
	public int gainLevel;
	public int status;
	public int[] calibration;
	public DT startDate;
	public DT endDate;
	public ChannelConfig[] channels;
	public List<PrepEntry<DT>> entries;

	// Set only by read, from the body length.
	private int entryCount = 0;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		out.writeInt(dateTimeTypeHandler.encode(timestamp));
		out.writeShort(serialNo);
		out.writeShort(hardwareVersion);
		out.writeShort(firmwareVersion);
		out.writeShort(batteryLevel);
		out.writeByte(sampleRate);
		out.writeByte(gainLevel);
		out.writeShort(status);

		// Only the first four calibration values and channels are written, so both arrays need at
		// least four elements.
		for (int i = 0; i < 4; ++i)
			out.writeShort(calibration[i]);
		out.writeInt(dateTimeTypeHandler.encode(startDate));
		out.writeInt(dateTimeTypeHandler.encode(endDate));

		for (int i = 0; i < 4; ++i)
		{
			out.writeShort(channels[i].typeCode);
			out.writeShort(channels[i].channelNo);
			out.writeByte(channels[i].rangeLow);
			out.writeByte(channels[i].rangeHigh);
			out.writeByte(channels[i].offset);
			out.writeByte(channels[i].scale);
		}
		// A null entry list writes just the 64-byte header.
		if (entries != null)
		{
			for (int i = 0; i < entries.size(); ++i)
			{
				// Each entry is 3 + 4 + 4 + 4 = 15 bytes, matching the divisor in read.
				out.write24BitInt(entries.get(i).index);

				out.writeInt(dateTimeTypeHandler.encode(entries.get(i).prepValue));
				out.writeInt(dateTimeTypeHandler.encode(entries.get(i).soundValue));
				out.writeInt(dateTimeTypeHandler.encode(entries.get(i).readValue));
			}
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		timestamp = dateTimeTypeHandler.decode(in.readInt());
		serialNo = in.readUnsignedShort();
		hardwareVersion = in.readUnsignedShort();
		firmwareVersion = in.readUnsignedShort();
		batteryLevel = in.readUnsignedShort();
		sampleRate = in.readUnsignedByte();
		gainLevel = in.readUnsignedByte();
		status = in.readUnsignedShort();

		calibration = new int[4];
		for (int i = 0; i < 4; ++i)
			calibration[i] = in.readUnsignedShort();
		this.startDate = dateTimeTypeHandler.decode(in.readInt());
		this.endDate = dateTimeTypeHandler.decode(in.readInt());

		channels = new ChannelConfig[4];
		for (int i = 0; i < 4; ++i)
		{
			channels[i] = new ChannelConfig();
			channels[i].typeCode = in.readUnsignedShort();
			channels[i].channelNo = in.readUnsignedShort();
			channels[i].rangeLow = in.readUnsignedByte();
			channels[i].rangeHigh = in.readUnsignedByte();
			channels[i].offset = in.readUnsignedByte();
			channels[i].scale = in.readUnsignedByte();
		}
		
		// The header takes 16 bytes of fields, 8 of calibration, 8 of dates and 32 of channels, 64
		// in all. A 94-byte body therefore holds (94 - 64) / 15 = 2 entries.
		entryCount = (in.getLength() - 64) / 15;
		entries = new ArrayList<PrepEntry<DT>>(entryCount);
		for (int i = 0; i < entryCount; ++i)
		{
			PrepEntry<DT> item = new PrepEntry<DT>();
			item.index = in.readInt24();
			// The int is read before decode runs, so a RuntimeException from decode leaves this
			// time null without misaligning the stream.
			try
			{
				item.prepValue = dateTimeTypeHandler.decode(in.readInt());
			} catch (RuntimeException ex)
			{

			}
			try
			{
				item.soundValue = dateTimeTypeHandler.decode(in.readInt());
			} catch (RuntimeException ex)
			{

			}
			try
			{
				item.readValue = dateTimeTypeHandler.decode(in.readInt());
			} catch (RuntimeException ex)
			{

			}

			this.entries.add(item);
		}
	}
}
