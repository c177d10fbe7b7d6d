package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

@ChunkName(name="RH")
public class RepeaterRecord<DT, TI> extends Chunk <DT, TI> {

	/** Unique serial number */
	public int repeaterNo;
	
	/** Device family code */
	public int typeCode;
	
	/** Firmware version */
	public int version;
	
	/** date time-stamp (see global time settings) */
	public DT deviceRef;

	/** Battery voltage in V */
	public double battVoltage;
	
	/** Temperature of communication board in °C */
	public double temperature;
	
	/** Latitude in degree */
	public double latitude;

	/** Longitude in degree */
	public double longitude;

	/** GPS quality */
	public int gpsQuality;
	
	public TI operateStartTime;
	
	public TI operateStopTime;

	/** time the last data was received (see global time settings) */
	public DT lastDataReceived;
	
	/** Device assigned location description */
	public String comment;
	
	/** Optional, written as 0 when not set */
	public Integer minorVersion;

	/** Optional, only written when set */
	public Integer rssi;
	
	public DT getDeviceRef() {
		return deviceRef;
	}


	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		// The field order and widths here must match read exactly, as the body has no field tags.
		writer.write24BitInt(repeaterNo);

		writer.writeByte(typeCode);
		writer.writeByte(version);

		writer.writeInt(dataTime.encode(deviceRef));
		
		// The battery voltage is stored in one byte on a scaled sensor range: 3.0 V gives
		// round((3.0*4095/3 - 2730)*0.1) = 137. Read reverses it with 3*(b*10+2730)/4095.
		writer.writeByte( (int)(Math.round( (battVoltage *4095/3 - 2730) * 0.1) ) );
		writer.writeShort( (short)Math.round( temperature * 10 ) );
		
		// Coordinates are stored as degrees times 10^7 and truncated, not rounded.
		writer.writeInt((int) (latitude * 10000000));
		writer.writeInt((int) (longitude * 10000000));
		writer.writeByte(gpsQuality);

		writer.writeShort(dataTime.toMinutes(operateStartTime));
		writer.writeShort(dataTime.toMinutes(operateStopTime));

		writer.writeInt(dataTime.encode(lastDataReceived));
		writer.writeString(comment);

		// Writing a missing minor version as 0 also sets the field to 0 as a side effect.
		if (minorVersion==null) {
			minorVersion = 0;
		}
		writer.writeByte(minorVersion);
		
		// rssi is the last field and is left out when null, which makes the body 2 bytes
		// shorter.
		if (rssi!=null) {
			writer.writeShort(rssi.shortValue());
		}
	}
	
	
	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {
		
		repeaterNo = reader.readInt24();
		
		typeCode = reader.readUnsignedByte();
		version  = reader.readUnsignedByte();

		deviceRef = dataTime.decode(reader.readInt());

		battVoltage = (3 * (reader.readUnsignedByte() * 10 +   2730) / 4095.0);
		temperature = reader.readShort() / 10.0;

		latitude = (double) reader.readInt() / 10000000;
		longitude = (double) reader.readInt() / 10000000;
		gpsQuality = reader.readUnsignedByte();

		operateStartTime = dataTime.ofMinutes(reader.readUnsignedShort());
		operateStopTime = dataTime.ofMinutes(reader.readUnsignedShort());

		lastDataReceived = dataTime.decode(reader.readInt());
		
		comment = reader.readString();
		
		minorVersion = 0;
		rssi         = null;

		// Older, shorter bodies end before minorVersion or rssi; a read failure keeps the defaults
		// set above, minorVersion 0 and no rssi.
		try {
			minorVersion = reader.readUnsignedByte();
			rssi = Integer.valueOf(reader.readShort());
		} catch (IOException ex_) {
			// do nothing -> rssi is optional
		}

	}
	
	@Override
	public String toString() {
		return super.toString() + " repeaterNo: " + repeaterNo;
	}
	
}
