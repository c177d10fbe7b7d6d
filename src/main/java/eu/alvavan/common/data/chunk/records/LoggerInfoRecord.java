/*
 * Encodes and decodes a logger status chunk. The chunk holds a serial, type and version, then
 * device time, battery voltage, temperature, position, operating window, last-data time and a
 * comment string, followed by an optional minor version byte and RSSI short. The write and read
 * methods walk the same field order. Time values go through the date-time handler, and the serial
 * is transformed with the logger type in both directions.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Logger info <br>
 **/
@ChunkName (name = "LH")
public class LoggerInfoRecord<DT, TI> extends Chunk<DT, TI>
{
	public int loggerNo;
	public int loggerType;
	public int version;
	public DT deviceTime;
	public double battVoltage;
	public double temperature;
	public double latitude;
	public double longitude;
	public int gpsQuality;
	public TI operateStartTime;
	public TI operateStopTime;
	public DT lastDataReceived;
	public String comment;
	// These are Integer rather than int so that a missing trailing field can be represented; rssi
	// is null when the body ends early.
	public Integer minorVersion;
	public Integer rssi;

	public DT getDeviceTime() 
	{
		return deviceTime;
	}

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// The serial is transformed with the logger type, the counterpart of the encodeSerial call
		// in read.
		out.write24BitInt(decodeSerial(loggerType, loggerNo));
		out.writeByte(loggerType);
		out.writeByte(version);
		out.writeInt(dateTimeTypeHandler.encode(deviceTime));
		// Uses the same 10-count voltage byte scale as the day values chunk, so 2.0 V is stored as
		// 0.
		out.writeByte((int)Math.round((battVoltage * 4095.0 / 3.0 - 2730.0) * 0.1)); 
		// Temperature is stored in tenths of a degree, so 21.37 is written as 214 and read as
		// 21.4.
		out.writeShort((short)Math.round(temperature * 10));
		// Coordinates are stored in units of 1e-7 degrees, so 48.1234567 is written as 481234567.
		out.writeInt((int) (latitude * 10000000 + 0.5));
		out.writeInt((int) (longitude * 10000000 + 0.5));
		out.writeByte(gpsQuality);
		// The operating window times are stored as 2-byte minute counts produced by the handler.
		out.writeShort(dateTimeTypeHandler.toMinutes(operateStartTime));
		out.writeShort(dateTimeTypeHandler.toMinutes(operateStopTime));
		out.writeInt(dateTimeTypeHandler.encode(lastDataReceived));
		out.writeString(comment);
		// A null minorVersion is written as 0, and the field is set to 0 as a side effect.
		// rssi is written only when it is non-null.
		if (minorVersion == null)
		{
			minorVersion = 0;
		}
		out.writeByte(minorVersion);
		if (this.rssi != null)
		{
			out.writeShort(this.rssi.shortValue());
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		int sn = in.readInt24();
		loggerType = in.readUnsignedByte();
		
		this.loggerNo = encodeSerial(loggerType, sn);
		version = in.readUnsignedByte();
		deviceTime = dateTimeTypeHandler.decode(in.readInt());
		battVoltage = (2730.0 + 10.0 * (double) in.readUnsignedByte()) * 3.0 / 4095.0;
		temperature = (double) in.readShort() / 10.0;
		latitude = (double) in.readInt() / 10000000.0;
		longitude = (double) in.readInt() / 10000000.0;;
		gpsQuality = in.readUnsignedByte();
		operateStartTime = dateTimeTypeHandler.ofMinutes(in.readUnsignedShort());
		operateStopTime = dateTimeTypeHandler.ofMinutes(in.readUnsignedShort());
		lastDataReceived = dateTimeTypeHandler.decode(in.readInt());
		comment = in.readString();
		// These are reset first so that a body ending before the optional fields never keeps
		// values from an earlier read.
		minorVersion = 0;
		rssi = null;
		// The two trailing fields are optional. A shorter body leaves minorVersion at 0 and
		// rssi null; if only the byte is present, minorVersion keeps the value read.
		try
		{
			minorVersion = in.readUnsignedByte();
			rssi = (int) in.readShort();
		} catch (IOException e1)
		{
		}
	}

	@Override
	public String toString()
	{
		// Adds the logger number to the parent's text.
		StringBuilder res = new StringBuilder(super.toString());
		res.append(" loggerNo: ").append(loggerNo);

		return res.toString();
	}
}
