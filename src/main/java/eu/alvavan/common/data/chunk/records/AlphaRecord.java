package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

/**
 * Alpha unit data.
 */
@ChunkName(name="AH")
public class AlphaRecord<DT, TI> extends Chunk<DT, TI> {
	
	/** unique serial number */
	public int alphaNo;

	/** alpha model code */
	public int modelCode;
	
	/** firmware version */
	public int version;

	/** date time-stamp (see global time settings) */
	public DT deviceRef;
	
	/** Battery voltage in V */
	public double voltage;
	
	/** Alpha board temperature  in °C */
	public double temperature;
	
	/** Latitude in degree */
	public double latitude;
	
	/** Longitude in degree */
	public double longitude;
	
	/** GPS quality */
	public int gpsQuality;

	public DT getDeviceRef() {
		return deviceRef;
	}

	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {
		// Field order and widths must match read: 3-byte serial, model byte, 2-byte version.
		writer.write24BitInt(alphaNo);

		writer.writeByte(modelCode);
		writer.writeShort(version);

		writer.writeInt(dataTime.encode(deviceRef));

		// Voltage in mV and temperature in 0.1 °C, both rounded; 3.6 V gives 3600, 21.34 °C gives
		// 213.
		writer.writeShort( (int) (Math.round(voltage*1000)) );
		writer.writeShort( (short) (Math.round(temperature*10)) );
		writer.writeInt((int) (latitude * 10000000));
		writer.writeInt((int) (longitude * 10000000));

		writer.writeByte(gpsQuality);
	}
	

	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {

		alphaNo = reader.readInt24();

		modelCode = reader.readUnsignedByte();
		version   = reader.readUnsignedShort();

		deviceRef = dataTime.decode(reader.readInt());

		voltage = reader.readUnsignedShort() / 1000.0;
		temperature = reader.readShort() / 10.0;
		latitude  = (double) reader.readInt() / 10000000;
		longitude = (double) reader.readInt() / 10000000;
		gpsQuality = reader.readUnsignedByte();

	}
	
	@Override
	public String toString() {
		return super.toString() + " alphaNo: " + alphaNo;
	}
	
	
}
