/*
 * Stores the lag curve of one Correlation as a byte blob; the unique, cascading foreign key allows
 * one curve per correlation and deletes it with the parent. setCurveData encodes doubles into
 * bytes and getCurveData decodes the bytes as floats, which Correlation.getCorrelationCurve turns
 * into a series centred on zero lag.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.util.ArrayConverter;

@DatabaseTable
public class CorrelationCurve implements CorrelationCurveHolder {

	@DatabaseField(generatedId=true)
    private int id;
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] data;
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
		// Throws ClassCastException for any implementation other than this package's Correlation.
		this.correlation = (Correlation) correlation;
	}

	public float[] getCurveData() {
		return ArrayConverter.bytesToFloats(data);	
	}

	@Override
	public void setCurveData(double[] data) {
		this.data = ArrayConverter.doublesToBytes(data);
	}
}
