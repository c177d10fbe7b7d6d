/*
 * Stores a measurement's histogram as one byte-array column, packing each int bin into two
 * little-endian bytes on write and unpacking them on read. The unique foreign key allows at most
 * one histogram per measurement, and deleting the measurement row cascades to it.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.signal.HistogramData;

@DatabaseTable
public class MeasurementHistogram implements HistogramData {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references measurement(id) on delete cascade",
			foreign = true, unique = true)
	private Measurement measurement;

	@DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] histogramData;


	public MeasurementHistogram() {
	}

	public MeasurementHistogram(final int[] histogramData) {
		// Encodes at once, so a null array throws NullPointerException here.
		setHistogramData(histogramData);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public byte[] getRawData() {
		return histogramData;
	}

	public void setRawData(final byte[] histogramData) {
		this.histogramData = histogramData;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	public void setMeasurement(final Measurement measurement) {
		this.measurement = measurement;
	}

	public void setHistogramData(final int[] histogramData) {
		// Keeps only the low 16 bits of each value: 300 (0x012C) becomes bytes 0x2C then 0x01,
		// while 70000 wraps to 4464 and -1 reads back as 65535.
		final int size = histogramData.length;
		this.histogramData = new byte[size * 2];

		for (int i = 0; i < size; i++) {
			final byte lsb = (byte) (histogramData[i] & 0x000000ff);
			final byte msb = (byte) ((histogramData[i] & 0x0000ff00) >> 8);
			this.histogramData[2 * i] = lsb;
			this.histogramData[2 * i + 1] = msb;
		}
	}

	@Override
	public int[] getHistogramData() {
		// Integer division drops a trailing odd byte, and masking each byte with 0xff stops sign
		// extension, so bytes 0xFF, 0xFF give 65535 rather than -1.
		final int[] h = new int[histogramData.length / 2];
		for (int i = 0; i < h.length; i++) {
			final byte msb = histogramData[2 * i + 1];
			final byte lsb = histogramData[2 * i];

			h[i] = (msb & 0x000000ff) << 8 | lsb & 0x000000ff;
		}

		return h;
	}

}
