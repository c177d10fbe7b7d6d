package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

/**
 * Deployment position and deploy/collect time
 */
public class DeploymentRecord<DT, TI> extends Chunk<DT, TI> {
	
	/** Latitude in degree */
	public double latitude;
	
	/** Longitude in degree */
	public double longitude;
	
	/** service code */
	public int serviceCode;

	/** date time stamp of deployment */
	public DT deployTime;

	/** date time stamp of collection */
	public DT collectTime;
	
	/** reachability count */
	public int reachabilityCount;

	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		// Body layout: lat and lon as degrees times 10^7, service code byte, two 4-byte time
		// stamps, reachability count byte, 14 bytes in all.
		writer.writeInt((int) (latitude * 10000000));
		writer.writeInt((int) (longitude * 10000000));
		writer.writeByte(serviceCode);
		writer.writeInt(dataTime.encode(deployTime));
		writer.writeInt(dataTime.encode(collectTime));

		writer.writeByte(reachabilityCount);
		
	}

	
	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTime) throws IOException {

		latitude     = (double) reader.readInt() / 10000000;
		longitude    = (double) reader.readInt() / 10000000;
		serviceCode = reader.readUnsignedByte();
		
		// Deploy time is read before collect time; write uses the same order.
		deployTime = dateTime.decode(reader.readInt());
		collectTime = dateTime.decode(reader.readInt());
		
		reachabilityCount = reader.readUnsignedByte();

	}
	
	
	@Override
	public String toString() {
		return super.toString() + " deployTime/collectTime: " + deployTime + " - " + collectTime;
	}
}
