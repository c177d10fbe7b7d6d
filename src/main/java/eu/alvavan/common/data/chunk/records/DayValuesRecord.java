/*
 * Encodes and decodes a chunk body made of fixed five-byte day entries, each holding one byte each
 * for amplitude level, battery voltage, minimum temperature, maximum temperature and bandwidth.
 * The write method turns each double into its scaled byte, and the read method reverses the
 * scaling. The entry count is not stored in the body; read derives it from the body length.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Logger day values <br>
 **/
@ChunkName (name = "LE")
public class DayValuesRecord<DT, TI> extends Chunk<DT, TI>
{

	// One decoded day entry. Its fields hold physical values, and the byte scaling happens only in
	// write and read.
	public static class DayValue
	{
		public double ampLevel;
		public double battVoltage;
		public double minTemperature;
		public double maxTemperature;
		public double bandWidth;
		
		protected DayValue() {
		}

		public DayValue(double ampLevel, double battVoltage, double minTemperature, double maxTemperature, double bandWidth)
		{
			this.ampLevel = ampLevel;
			this.battVoltage = battVoltage;
			this.minTemperature = minTemperature;
			this.maxTemperature = maxTemperature;
			this.bandWidth = bandWidth;
		}

		@Override
		public String toString()
		{
			return "LoggerDayValues [ampLevel=" + ampLevel + ", battVoltage=" + battVoltage + ", minTemperature=" + minTemperature + ", maxTemperature="
					+ maxTemperature + ", bandWidth=" + bandWidth + "]";
		}

	}

	public DayValue[] dayValues;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		if (dayValues != null) {
			for (int i = 0; i < dayValues.length; ++i)
			{
				DayValue values = dayValues[i];
				// Amplitude is stored in half-steps and truncated, so 3.7 is written as 7 and read
				// back as 3.5.
				out.writeByte((int) (values.ampLevel * 2));
				// Voltage maps to one byte in steps of 10 ADC counts above 2730 on a 4095-count,
				// 3.0 V scale. For example, 2.0 V gives 2730 counts, which is stored as 0.
				out.writeByte((int) Math.round((values.battVoltage * 4095.0 / 3.0 - 2730.0) * 0.1)); 
				// Temperature is offset by 30 and stored in half degrees, so 20.5 becomes 101.
				// Byte values 0 to 255 cover -30 to 97.5.
				out.writeByte((int) Math.round((values.minTemperature + 30) * 2)); 
				out.writeByte((int) Math.round((values.maxTemperature + 30) * 2)); 
				out.writeByte((int) values.bandWidth); 
			}
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// Each entry is 5 bytes, so a 23-byte body gives 4 entries, and the 3 spare bytes are
		// never read.
		final int numberOfEntries = in.getLength() / 5;

		dayValues = new DayValue[numberOfEntries];
		for (int i = 0; i < numberOfEntries; ++i)
		{
			dayValues[i] = new DayValue();

			dayValues[i].ampLevel = ((double) in.readUnsignedByte()) / 2.0;
			dayValues[i].battVoltage = (2730.0 + 10.0 * ((double) in.readUnsignedByte())) * 3.0 / 4095.0;; 
			dayValues[i].minTemperature = ((double) in.readUnsignedByte()) / 2.0 - 30;
			dayValues[i].maxTemperature = ((double) in.readUnsignedByte()) / 2.0 - 30;
			dayValues[i].bandWidth = in.readUnsignedByte();
		}
	}

}
