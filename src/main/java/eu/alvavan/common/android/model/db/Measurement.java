/*
 * Persists one logger measurement as an ORMLite row linked to its logger deployment, and exposes
 * it through the SoundSignal2 interface. Timing, level, temperature, battery and position values
 * are plain columns filled through setters, while measDate has no setter of its own and is derived
 * whenever setMeasStartTime runs. The histogram and the sound signal live in child tables reached
 * through foreign collections. getHistogram and getSoundSignal each read only the first child row
 * and then close the cursor. Several interface setters take boxed values but store primitives, and
 * two setters discard their argument.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;

@DatabaseTable
public class Measurement implements SoundSignal2<Date, Date> {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The column holds the deployment id, and the SQL cascade removes this measurement's row when
	 * its deployment row is deleted, where the database enforces foreign keys.
	 */
	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references loggerdeployment(id) on delete cascade", foreign = true)
	private LoggerDeployment loggerDeployment;

	/**
	 * This indexed date column is kept in step with measStartTime by setMeasStartTime and nothing
	 * else writes it, so it stays unset until a start time is given.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd",
			indexName = "idx_meas_date")
	private Date measDate;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_meas_start_time")
	private Date measStartTime;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date measStopTime;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date readTime;

	@DatabaseField(canBeNull = false)
	private int samplingTime;

	@DatabaseField
	private int leakValue;

	@DatabaseField
	private double ampLevel;

	/**
	 * Boxed, unlike the other measures, so a missing score can be stored as SQL NULL rather than
	 * as 0.
	 */
	@DatabaseField(canBeNull = true)
	private Double leakScore;

	@DatabaseField
	private double dbMin;

	@DatabaseField
	private double dbMax;

	@DatabaseField
	private double tempMin;

	@DatabaseField
	private double tempMax;

	@DatabaseField
	private double battVoltage;

	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	@DatabaseField
	private int gpsQuality;

	@DatabaseField
	private int sensitivity;

	/**
	 * Holds the child rows whose measurement column points here; getHistogram reads only the
	 * first, which fits the unique constraint on that column in MeasurementHistogram.
	 */
	@ForeignCollectionField
	private ForeignCollection<MeasurementHistogram> histogram;

	@ForeignCollectionField
	private ForeignCollection<SoundSignal> soundSignal;

	/** Untyped accessor; delegates to {@link #getReadTimeDate()} */
	public Object getReadTime() {
		return getReadTimeDate();
	}


	/**
	 * necessary for {@link DatabaseTable}
	 */
	public Measurement() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public Date getMeasDate() {
		return measDate;
	}

	@Override
	public Date getMeasStartTime() {
		return measStartTime;
	}

	@Override
	public void setMeasStartTime(final Date measStartTime) {
		this.measStartTime = measStartTime;

		this.measDate = DateUtils.startOfDay(measStartTime);
	}

	@Override
	public Date getMeasStopTime() {
		return measStopTime;
	}

	@Override
	public void setMeasStopTime(final Date measStopTime) {
		this.measStopTime = measStopTime;
	}

	public Date getReadTimeDate() {
		return readTime;
	}

	@Override
	public void setReadTime(final Date readTime) {
		this.readTime = readTime;
	}

	@Override
	public int getSamplingTime() {
		return samplingTime;
	}

	@Override
	public void setSamplingTime(final int samplingTime) {
		this.samplingTime = samplingTime;
	}

	@Override
	public int getLeakValue() {
		return leakValue;
	}

	@Override
	public void setLeakValue(final int leakValue) {
		this.leakValue = leakValue;
	}

	/**
	 * Boxes a primitive field, so this never returns null, and an unset value reads as 0.0.
	 */
	@Override
	public Double getAmpLevel() {
		return ampLevel;
	}

	/**
	 * The Double is unboxed into a primitive field, so a null argument throws
	 * NullPointerException; the same holds for every other Double, Integer and Float setter here
	 * that writes a primitive.
	 */
	@Override
	public void setAmpLevel(final Double ampLevel) {
		this.ampLevel = ampLevel;
	}

	@Override
	public Double getBattVoltage() {
		return battVoltage;
	}

	@Override
	public void setBattVoltage(final Double battVoltage) {
		this.battVoltage = battVoltage;
	}

	@Override
	public Double getTempMin() {
		return tempMin;
	}

	@Override
	public void setTempMin(final Double tempMin) {
		this.tempMin = tempMin;
	}

	@Override
	public Double getTempMax() {
		return tempMax;
	}

	@Override
	public void setTempMax(final Double tempMax) {
		this.tempMax = tempMax;
	}

	@Override
	public LoggerDeployment getDeployment() {
		return loggerDeployment;
	}

	/**
	 * Casts to LoggerDeployment, so any other Deployment implementation throws ClassCastException;
	 * null passes the cast and clears the link.
	 */
	@Override
	public void setDeployment(final Deployment<?, ?> deployment) {
		loggerDeployment = (LoggerDeployment) deployment;
	}

	@Override
	public Double getDbMin() {
		return dbMin;
	}

	public void setDbMin(final Double dbMin) {
		this.dbMin = dbMin;
	}

	public Double getDbMax() {
		return dbMax;
	}

	public void setDbMax(final Double dbMax) {
		this.dbMax = dbMax;
	}

	public Integer getGpsQuality() {
		return gpsQuality;
	}

	@Override
	public void setGpsQuality(final Integer gpsQuality) {
		this.gpsQuality = gpsQuality;
	}

	/**
	 * Takes at most one row from the child table and closes the iterator in finally, so the
	 * database cursor is released even when next() throws; returns null when no histogram row
	 * exists.
	 */
	public MeasurementHistogram getHistogram() {
		MeasurementHistogram h = null;
		final CloseableIterator<MeasurementHistogram> it = histogram.closeableIterator();
		try {
			if (it.hasNext()) {
				h = it.next();
			}
		} finally {
			it.closeQuietly();
		}

		return h;
	}

	/**
	 * Uses the same first-row-and-close pattern as getHistogram, for the sound signal child table.
	 */
	@Override
	public SoundSignal getSoundSignal() {
		SoundSignal h = null;
		final CloseableIterator<SoundSignal> it = soundSignal.closeableIterator();
		try {
			if (it.hasNext()) {
				h = it.next();
			}
		} finally {
			it.closeQuietly();
		}

		return h;
	}

	@Override
	public Integer getDeploymentId() {
		// Returns null when no deployment is linked instead of failing on the dereference.
		return loggerDeployment == null ? null : loggerDeployment.getId();
	}

	/**
	 * Shares the dbMax column with setDbMax, as setLowestDecibel does with dbMin.
	 */
	public Float getPeakDecibel() {
		// Narrows the stored double to float, so a value written through setDbMax can read back
		// here with less precision.
		return (float) dbMax;
	}

	@Override
	public void setPeakDecibel(Float peakDecibel) {
		dbMax = peakDecibel;
	}

	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	// not stored
	@Override
	public void setBandwidth(Double dBandwidth) {
	}

	// not stored
	@Override
	public void setRssi(Integer rssi) {
	}

	@Override
	public Double getLeakScore() {
		return leakScore;
	}

	@Override
	public void setLeakScore(final Double leakScore) {
		this.leakScore = leakScore;
	}

	@Override
	// not stored; always null
	public Double getBandwidth() {
		return null;
	}

	@Override
	public void setLowestDecibel(Float lowestDecibel) {
		dbMin = lowestDecibel;
	}

	@Override
	public byte[] getHistogramData() {
		// Delegates to getHistogram, so it returns null when no histogram row exists and otherwise
		// returns the packed two-bytes-per-bin array rather than decoded ints.
		final MeasurementHistogram mh = getHistogram();

		if (mh != null) {
			return mh.getRawData();
		} else {
			return null;
		}
	}

}
