/*
 * Stores one frequency band applied to a Correlation: lower and upper bounds in hertz, whether the
 * band is active, whether it is a stop band, the index of the spectrum it belongs to, and a filter
 * type and normalization. Rows are deleted with their correlation. The logger-deployment and
 * start-time members of SpectrumFilter are not kept here: their setters discard the argument and
 * their getters return null. Setters typed with the SignalCorrelation interface cast to this
 * package's Correlation.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.correlation.SpectrumType;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.project.filter.SpectrumFilter;

import java.util.Date;

@DatabaseTable
public class FilterBand implements SpectrumFilter<Date> {

	@DatabaseField(generatedId=true)
	private int id;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade", foreign=true)
    private Correlation correlation;
	/**
	 * The bounds are stored as given; nothing in this class enforces any order between the minimum
	 * and the maximum.
	 */
	@DatabaseField(canBeNull = false)
	private double minBoundary_Hz;
	@DatabaseField(canBeNull = false)
	private double maxBoundary_Hz;
	@DatabaseField(canBeNull = false)
	private boolean isActive;
	@DatabaseField(canBeNull = false)
	private boolean isStopBand;
	@DatabaseField(canBeNull = false)
	private int spectrumIndex;
	/**
	 * Both column defaults name the NONE constants as text, because ORMLite stores enums by name.
	 */
	@DatabaseField(defaultValue="NONE")
	private CorrelationMode filterType; 
	@DatabaseField(defaultValue="NONE")
	private SpectrumType filterNormalization; 
	
	/**
	 * Always null; setCorrStartTime discards its argument, so no start time is kept.
	 */
	public Date getCorrStartTime() {
		return null;
	}
	
	/**
	 * No-argument constructor that ORMLite uses when reading rows.
	 */
	public FilterBand() {
	}

	/**
	 * Leaves filterType and filterNormalization null in the object until their setters are called.
	 */
	public FilterBand(double minBoundary_Hz, double maxBoundary_Hz, boolean isActive, boolean isStopBand, int spectrumIndex, Correlation correlation) {
		this.minBoundary_Hz = minBoundary_Hz;
		this.maxBoundary_Hz = maxBoundary_Hz;
		this.isActive = isActive;
		this.isStopBand = isStopBand;
		this.spectrumIndex = spectrumIndex;
		this.correlation = correlation;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public double getMinBoundary_Hz() {
		return minBoundary_Hz;
	}

	@Override
	public void setMinBoundary_Hz(double minBoundary_Hz) {
		this.minBoundary_Hz = minBoundary_Hz;
	}

	@Override
	public double getMaxBoundary_Hz() {
		return maxBoundary_Hz;
	}

	@Override
	public void setMaxBoundary_Hz(double maxBoundary_Hz) {
		this.maxBoundary_Hz = maxBoundary_Hz;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isStopBand() {
		return isStopBand;
	}

	@Override
	public void setStopBand(boolean isStopBand) {
		this.isStopBand = isStopBand;
	}

	@Override
	public int getSpectrumIndex() {
		return spectrumIndex;
	}

	@Override
	public void setSpectrumIndex(int spectrumIndex) {
		this.spectrumIndex = spectrumIndex;
	}

	@Override
	public CorrelationMode getFilterType() {
		return this.filterType;
	}

	/**
	 * @param filterType the filterType to set
	 */
	@Override
	public void setFilterType(CorrelationMode filterType) {
		this.filterType = filterType;
	}
	
	/**
	 * @return the filterNormalization
	 */
	public SpectrumType getFilterNormalization() {
		return this.filterNormalization;
	}

	/**
	 * @param filterNormalization the filterNormalization to set
	 */
	@Override
	public void setFilterNormalization(SpectrumType filterNormalization) {
		this.filterNormalization = filterNormalization;
	}

	public SignalCorrelation<Date> getCorrelation() {
		return this.correlation;
	}

	/**
	 * Takes the raw interface type and casts it, so any implementation other than this package's
	 * Correlation throws ClassCastException; null clears the link.
	 */
	public void setCorrelation(SignalCorrelation filterFor) {
		this.correlation = (Correlation) filterFor;
	}
	
	@Override
	public void setLoggerDeployment1(LoggerDeployment2 loggerDeployment1) {
	}

	@Override
	public void setLoggerDeployment2(LoggerDeployment2 loggerDeployment2) {
	}

	/**
	 * Always null, in line with setLoggerDeployment1 and setLoggerDeployment2 above, which keep
	 * nothing.
	 */
	public LoggerDeployment2 getLoggerDeployment1() {
		return null;
	}

	public LoggerDeployment2 getLoggerDeployment2() {
		return null;
	}

	@Override
	public void setCorrStartTime(Date started1) {
	}

}
