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
	
	/** Bit flags */
	public int flagsA;
	
	/** Bit flags */
	public int flagsB;
	
	/** date time-stamp (see global time settings) */
	public DT deviceRef;

	/** Temperature of communication board in °C */
	public double temperature;
	
	/** Battery voltage  in V */
	public double battVoltage;
	
	/** Latitude in degree */
	public double latitude;

	/** Longitude in degree */
	public double longitude;

	/** Update interval */
	public int interval;
	
	public TI tagA;
	
	public TI tagB;

	/** date time-stamp (see global time settings) */
	public DT sensorRef;
	
	/** Device assigned location description */
	public String comment;
	
	/** Optional, written as 0 when not set */
	public Integer status;

	/** Optional, only written when set */
	public Integer extraValue;
	
	public DT getDeviceRef() {
		return deviceRef;
	}


	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		// The field order and widths here must match read exactly, as the body has no field tags.
		writer.write24BitInt(repeaterNo);

		writer.writeByte(flagsA);
		writer.writeByte(flagsB);

		writer.writeInt(dataTime.encode(deviceRef));
		
		// Temperature is stored in one byte on a scaled sensor range: 25 °C gives round((25*4095/3
		// - 2730)*0.1) = 3139 → byte written. Read reverses it with 3*(b*10+2730)/4095.
		writer.writeByte( (int)(Math.round( (temperature *4095/3 - 2730) * 0.1) ) );
		writer.writeShort( (short)Math.round( battVoltage * 10 ) );
		
		// Coordinates are stored as degrees times 10^7 and truncated, not rounded.
		writer.writeInt((int) (latitude * 10000000));
		writer.writeInt((int) (longitude * 10000000));
		writer.writeByte(interval);

		writer.writeShort(dataTime.toMinutes(tagA));
		writer.writeShort(dataTime.toMinutes(tagB));

		writer.writeInt(dataTime.encode(sensorRef));
		writer.writeString(comment);

		// Writing a missing status as 0 also sets the field to 0 as a side effect.
		if (status==null) {
			status = 0;
		}
		writer.writeByte(status);
		
		// extraValue is the last field and is left out when null, which makes the body 2 bytes
		// shorter.
		if (extraValue!=null) {
			writer.writeShort(extraValue.shortValue());
		}
	}
	
	
	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {
		
		repeaterNo = reader.readInt24();
		
		flagsA           = reader.readUnsignedByte();
		flagsB           = reader.readUnsignedByte();

		deviceRef = dataTime.decode(reader.readInt());

		temperature = (3 * (reader.readUnsignedByte() * 10 +   2730) / 4095.0);
		battVoltage = reader.readShort() / 10.0;

		latitude = (double) reader.readInt() / 10000000;
		longitude = (double) reader.readInt() / 10000000;
		interval = reader.readUnsignedByte();

		tagA = dataTime.ofMinutes(reader.readUnsignedShort());
		tagB = dataTime.ofMinutes(reader.readUnsignedShort());

		sensorRef = dataTime.decode(reader.readInt());
		
		comment = reader.readString();
		
		status    = 0;
		extraValue = null;

		// Older, shorter bodies end before status or extraValue; a read failure keeps the defaults
		// set above, status 0 and no extraValue.
		try {
			status = reader.readUnsignedByte();
			extraValue = Integer.valueOf(reader.readShort());
		} catch (IOException ex_) {
			// do nothing -> extraValue is optional
		}

	}
	
	@Override
	public String toString() {
		return super.toString() + " repeaterNo: " + repeaterNo;
	}
	
}
