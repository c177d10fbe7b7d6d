/*
 * Holds the RD start time and one DayValues entry per day, converting each entry between doubles
 * and single bytes. read derives the day count from the body length, and write emits the entries
 * in array order after the encoded time.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

/**
 * Chunk tagged "RD": a 4-byte measurement start time followed by three bytes per day.
 */
@ChunkName(name = "RD")
public class RepeaterDayRecord<DT, TI> extends Chunk<DT, TI> {

    public DT measStartTime;
    public DayValues[] dayValues;


    public static class DayValues {

        public double batteryVoltage;
        public double minTemperature;
        public double maxTemperature;

        /**
         * Used by read, which fills the fields one byte at a time.
         */
        protected DayValues() {
        }

        public DayValues(double battVoltage, double minTemperature, double maxTemperature) {
            super();
            this.batteryVoltage = battVoltage;
            this.minTemperature = minTemperature;
            this.maxTemperature = maxTemperature;
        }

        @Override
        public String toString() {
            return "RepeaterDayValues [battVoltage=" + this.batteryVoltage + ", minTemperature=" + this.minTemperature + ", maxTemperature=" + this.maxTemperature + "]";
        }
    }

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        writer.writeInt(dateTimeType.encode(this.measStartTime));

        if (dayValues != null) {
            for (int d = 0; d < dayValues.length; d++) {
                DayValues dv = dayValues[d];
                // Inverse of the read formula: byte b means (10 * b + 2730) * 3 / 4095 volts, so 0
                // is 2.0 V and 255 is about 3.87 V, in steps of about 0.0073 V.
                writer.writeByte((int) Math.round((dv.batteryVoltage * 4095.0 / 3.0 - 2730.0) * 0.1));
                // Half-degree steps from -30: 20.25 gives 100.5, rounded to 101, which reads back
                // as 20.5; byte 255 is 97.5.
                writer.writeByte((int) Math.round((dv.minTemperature + 30.0) * 2.0));
                writer.writeByte((int) Math.round((dv.maxTemperature + 30.0) * 2.0));

            }
        }

    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        this.measStartTime = dateTimeType.decode(reader.readInt());

        // Bytes left after the last whole three-byte day are not read, so a 14-byte body gives 3
        // days; a record written with null dayValues reads back as an empty array.
        int dayCount = (reader.getLength() - 4) / 3;
        dayValues = new DayValues[dayCount];
        for (int d = 0; d < dayCount; d++) {
            DayValues dv = new DayValues();
            dv.batteryVoltage = ((reader.readUnsignedByte() * 10) + 2730.0) * 3.0 / 4095.0;
            dv.minTemperature = (((double) reader.readUnsignedByte() / 2.0) - 30.0);
            dv.maxTemperature = (((double) reader.readUnsignedByte() / 2.0) - 30.0);

            dayValues[d] = dv;
        }

    }

}
