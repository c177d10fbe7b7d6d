/*
 * Records that a unit of a given type was swapped from one serial number to another, as an RU
 * chunk body of a type byte and two 24-bit serials, 7 bytes in all.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

/**
 * Unit replacement: unit type and old and new serial number
 */
@ChunkName(name="RU")
public class UnitReference<DT, TI> extends Chunk<DT, TI> {
	
	/**
	 * DeviceReplacer treats 0 as logger, 1 as repeater and 2 as alpha.
	 */
	public int unitType;
	public int oldSerial;
	public int newSerial;
	
	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		writer.writeByte(unitType);
		writer.write24BitInt(oldSerial);
		writer.write24BitInt(newSerial);

	}

	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {

		unitType  = reader.readUnsignedByte(); 
		oldSerial = reader.readInt24();
		newSerial = reader.readInt24();
		
	}
	
}
