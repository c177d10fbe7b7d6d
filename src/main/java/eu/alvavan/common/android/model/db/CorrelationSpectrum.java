/*
 * Stores the cross spectrum of one Correlation as a byte blob, with its sampling rate. The unique,
 * cascading foreign key allows one such row per correlation and deletes it with the parent. Both
 * the float and double setters encode through ArrayConverter, and getSpectrumData decodes the blob
 * to floats. Correlation.getCorrelationSpectrum then sets the step to samplingRate divided by
 * twice the value count.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.deployment.CorrelationRef;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.util.ArrayConverter;

@DatabaseTable
public class CorrelationSpectrum implements CorrelationRef {

	@DatabaseField(generatedId=true)
    private int id;
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] data;
    /**
     * Read by Correlation.getCorrelationSpectrum to compute the frequency step, so a value of 0
     * gives a step of 0.
     */
    @DatabaseField(canBeNull = false)
	private double samplingRate;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade", foreign=true, unique = true)
	private Correlation correlation;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SignalCorrelation getCorrelation() {
		return correlation;
	}

	@Override
	public void setCorrelation(SignalCorrelation correlation) {
		// Accepts only this package's Correlation; any other implementation throws
		// ClassCastException.
		this.correlation = (Correlation) correlation;
	}

	@Override
	public float[] getSpectrumData() {
		return ArrayConverter.bytesToFloats(data);
	}

	public void setSpectrumData(float[] data) {
		this.data = ArrayConverter.floatsToBytes(data);
	}	

	@Override
	public void setSpectrumData(double[] data) {
		this.data = ArrayConverter.doublesToBytes(data);
	}

	@Override
	public double getSamplingRate() {
		return samplingRate;
	}

	@Override
	public void setSamplingRate(double samplingRate) {
		this.samplingRate = samplingRate;
	}
}
