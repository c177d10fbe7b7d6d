/*
 * Serializes a device time stamp followed by a run of per-day battery voltage and min/max
 * temperature values as an AD chunk body. write and read mirror each other: voltage travels as an
 * unsigned short in millivolts and each temperature as a signed short in tenths, so 3.5 V and 21.5
 * °C become 3500 and 215.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;

/**
 * Alpha Day data.
 */
@ChunkName(name="AD")
public class AlphaDayRecord<DT, TI> extends Chunk <DT, TI> {
	
	/**
	 * Converted to and from the 4-byte wire stamp by the DateTimeType passed to write and read.
	 */
	public DT deviceRef;
	
	public AlphaDayValue[] values;
	

	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		writer.writeInt(dataTime.encode(deviceRef));
		
		// A null array writes only the 4-byte stamp, which read turns back into an empty array.
		if (values != null) {
			for (int i=0; i<values.length; ++i) {
				AlphaDayValue dayValue = values[i];
				
				writer.writeShort( (int) (dayValue.battVoltage*1000) );
				writer.writeShort( (short) (dayValue.minTemperature*10) );
				writer.writeShort( (short) (dayValue.maxTemperature*10) );
			}
		}		
	}
	

	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) throws IOException {
		
		deviceRef = dataTime.decode(reader.readInt());
		
		// 4 bytes time stamp, then 6 bytes per day value
		int valueCount = (reader.getLength() - 4) / 6;
		
		// The count is not stored: a 22-byte body gives (22 - 4) / 6 = 3 values, and bytes that do
		// not fill a whole 6-byte value are left unread.
		values = new AlphaDayValue[valueCount];
		
		for (int s=0; s<values.length; ++s) {
			
			AlphaDayValue sample = new AlphaDayValue();
			
			sample.battVoltage = reader.readUnsignedShort() / 1000.0;
			
			sample.minTemperature = reader.readShort() / 10.0;
			sample.maxTemperature = reader.readShort() / 10.0;
			
			values[s] = sample;
		}
		
	}


	/*
	 * define class to hold result
	 */
	public static class AlphaDayValue {

		public double battVoltage;
		public double minTemperature;
		public double maxTemperature;
		
		@SuppressWarnings("unused")
		protected AlphaDayValue() {}
		
		public AlphaDayValue(double battVoltage, double minTemperature, double maxTemperature) {

			this.battVoltage = battVoltage;
			this.minTemperature = minTemperature;
			this.maxTemperature = maxTemperature;
		}

		@Override
		public String toString() {
			return "AlphaDayValues [battVoltage=" + this.battVoltage + ", minTemperature=" + this.minTemperature + ", maxTemperature=" + this.maxTemperature + "]";
		}

	}

}
