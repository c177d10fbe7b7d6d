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
	public int channel;
	public DT sampleTime;
	public double battVoltage;
	public double temperature;
	public double latitude;
	public double longitude;
	public int satelliteCount;
	public TI valueA;
	public TI valueB;
	public DT referenceValue;
	public String comment;
	public Integer extraNumber;
	public Integer extraShort;

	public DT getSampleTime() 
	{
		return sampleTime;
	}

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		out.write24BitInt(decodeSerial(loggerType, loggerNo));
		out.writeByte(loggerType);
		out.writeByte(channel);
		out.writeInt(dateTimeTypeHandler.encode(sampleTime));
		out.writeByte((int)Math.round((battVoltage * 4095.0 / 3.0 - 2730.0) * 0.1)); 
		out.writeShort((short)Math.round(temperature * 10));
		// The +0.5 then truncation rounds only positive values correctly; negative coordinates
		// round toward zero.
		out.writeInt((int) (latitude * 10000000 + 0.5));
		out.writeInt((int) (longitude * 10000000 + 0.5));
		out.writeByte(satelliteCount);
		out.writeShort(dateTimeTypeHandler.toMinutes(valueA));
		out.writeShort(dateTimeTypeHandler.toMinutes(valueB));
		out.writeInt(dateTimeTypeHandler.encode(referenceValue));
		out.writeString(comment);
		// A null extraNumber is written as 0, and the field is set to 0 as a side effect.
		// extraShort is written only when it is non-null.
		if (extraNumber == null)
		{
			extraNumber = 0;
		}
		out.writeByte(extraNumber);
		if (this.extraShort != null)
		{
			out.writeShort(this.extraShort.shortValue());
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		int sn = in.readInt24();
		loggerType = in.readUnsignedByte();
		
		this.loggerNo = encodeSerial(loggerType, sn);
		channel = in.readUnsignedByte();
		sampleTime = dateTimeTypeHandler.decode(in.readInt());
		battVoltage = (2730.0 + 10.0 * (double) in.readUnsignedByte()) * 3.0 / 4095.0;
		temperature = (double) in.readShort() / 10.0;
		latitude = (double) in.readInt() / 10000000.0;
		longitude = (double) in.readInt() / 10000000.0;;
		satelliteCount = in.readUnsignedByte();
		valueA = dateTimeTypeHandler.ofMinutes(in.readUnsignedShort());
		valueB = dateTimeTypeHandler.ofMinutes(in.readUnsignedShort());
		referenceValue = dateTimeTypeHandler.decode(in.readInt());
		comment = in.readString();
		extraNumber = 0;
		extraShort = null;
		// The two trailing fields are optional. A shorter body leaves extraNumber at 0 and
		// extraShort null; if only the byte is present, extraNumber keeps the value read.
		try
		{
			extraNumber = in.readUnsignedByte();
			extraShort = (int) in.readShort();
		} catch (IOException e1)
		{
		}
	}

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder(super.toString());
		res.append(" loggerNo: ").append(loggerNo);

		return res.toString();
	}
}
