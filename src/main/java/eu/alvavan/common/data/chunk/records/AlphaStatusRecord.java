/*
 * Encodes a status snapshot as an AS chunk body: a 4-byte time stamp, seven 2-byte readings, then
 * weight and two flag words, 24 bytes in all. Temperatures, humidity, pressure and weight travel
 * as tenths, except minTemp, which is written and read in thousandths as an unsigned short.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

@ChunkName(name="AS")
public class AlphaStatusRecord<DT, TI> extends Chunk <DT, TI> {
	
	/** date time-stamp (see global time settings) */
	public DT deviceRef;
	
	public double minTemp;

	public double maxTemp;
	
	public double avgTemp;
	
	/** sensor count */
	public int sensorCount;

	public double humidity;

	public int state;

	public double pressure;
	
	public float weight;
	
	/** flags */
	public int flagA;
	
	/** flags */
	public int flagB;
	
	
	/**
	 * write always emits the full 24 bytes, while read also accepts the 18-byte form that stops
	 * after pressure.
	 */
	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		writer.writeInt(dataTime.encode(deviceRef));

		writer.writeShort( (int) (Math.round(minTemp * 1000)) );
		writer.writeShort( (short) (maxTemp * 10) );
		writer.writeShort( (short) (avgTemp * 10) );
		writer.writeShort( (short) sensorCount );
		writer.writeShort( (short) (humidity * 10) );
		writer.writeShort( (short) state );
		writer.writeShort( (short) (pressure * 10) );
		writer.writeShort( (int) (weight * 10) );
		writer.writeShort( (short) flagA );
		writer.writeShort( (short) flagB );

	}
	

	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {

		deviceRef = dataTime.decode(reader.readInt());

		// The unsigned read covers 0 to 65.535, so a minTemp of 21.5 goes out as 21500 and comes
		// back as 21.5.
		minTemp = reader.readUnsignedShort() / 1000.0;
		maxTemp = reader.readShort() / 10.0;
		avgTemp = reader.readShort() / 10.0;
		
		sensorCount = reader.readShort();
		
		humidity = reader.readShort() / 10.0;
		
		state = reader.readShort();
		pressure = reader.readShort() / 10.0;
		
		// weight and flags are only present in longer chunks
		if (reader.getLength() >= 24) {
			// 24 is 4 stamp bytes plus ten 2-byte fields; an 18-byte body leaves weight and both
			// flags unchanged.
			weight = reader.readUnsignedShort() / 10.0f;
			flagA = reader.readUnsignedShort();
			flagB = reader.readUnsignedShort();
		}

	}

}
