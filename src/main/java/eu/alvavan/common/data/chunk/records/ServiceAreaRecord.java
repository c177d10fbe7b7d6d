/*
 * Carries a service area number and its name as an SP chunk body: one unsigned byte, then a string
 * in the form the chunk writer and reader use for strings.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

/**
 * Service area data.
 */
@ChunkName(name="SP")
public class ServiceAreaRecord<DT, TI> extends Chunk<DT, TI> {
	
	/** area number */
	public int areaNo;
	
	/** Name of service area */
	public String area;


	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTime_) throws IOException {

		writer.writeByte(areaNo);
		writer.writeString(area);
		
	}

	
	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTime_) throws IOException {

		// Must keep the order of write, byte first and string second, since the string's extent
		// follows it.
		areaNo = reader.readUnsignedByte();
		area = reader.readString();

	}
	
	
	@Override
	public String toString() {
		return super.toString() + " area: " + area;
	}
}
