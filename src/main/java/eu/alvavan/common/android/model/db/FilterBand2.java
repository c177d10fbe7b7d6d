/*
 * Persists one frequency band filter for a pair of logger deployments as an ORMLite table row, and
 * exposes it through the SpectrumFilter interface with Date as the time type. Each row holds the
 * band limits in hertz, the active and stop-band flags, an index into a spectrum, the correlation
 * mode and spectrum type, a correlation start time, and two foreign keys to LoggerDeployment rows.
 * The interface setters accept LoggerDeployment2 and narrow it to LoggerDeployment before storing,
 * so only that concrete class can be attached. Deleting either referenced deployment removes the
 * band through the cascading column definition.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.correlation.SpectrumType;

import java.util.Date;

@DatabaseTable
public class FilterBand2 implements SpectrumFilter<Date> {

    @DatabaseField(generatedId = true)
    private int id;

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
     * The column default is NONE, but the full constructor never assigns this field, so an object
     * built with it holds null here until setFilterType is called; the same holds for
     * filterNormalization.
     */
    @DatabaseField(defaultValue = "NONE")
    private CorrelationMode filterType;

    @DatabaseField(defaultValue = "NONE")
    private SpectrumType filterNormalization;

    /**
     * DATE_STRING stores the date as formatted text rather than as a number; the column is
     * non-null, so corrStartTime must be set before the row is created.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date corrStartTime;

    /**
     * A foreign field without auto-refresh, so a loaded FilterBand2 carries a LoggerDeployment
     * holding only its id until the caller refreshes it through a DAO; the raw column definition
     * adds the cascading delete.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerdeployment(id) on delete cascade", foreign = true)
    private LoggerDeployment loggerDeployment1;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerdeployment(id) on delete cascade", foreign = true)
    private LoggerDeployment loggerDeployment2;

    // Not implemented, always returns null
    public Correlation getCorrelation() {
        return null;
    }

    // Not implemented
    public void setCorrelation(SignalCorrelation correlation) {
    }

    /**
     * No-argument constructor that ORMLite uses to build instances when reading rows.
     */
    public FilterBand2() {
    }

    public FilterBand2(double minBoundary_Hz, double maxBoundary_Hz,
                      boolean isActive, boolean isStopBand, int spectrumIndex, Date corrStartTime,
                      LoggerDeployment2 loggerDeployment1, LoggerDeployment2 loggerDeployment2) {
        this.minBoundary_Hz = minBoundary_Hz;
        this.maxBoundary_Hz = maxBoundary_Hz;
        this.isActive = isActive;
        this.isStopBand = isStopBand;
        this.spectrumIndex = spectrumIndex;
        this.corrStartTime = corrStartTime;
        // The casts narrow the interface type to the stored entity class; any other
        // LoggerDeployment2 implementation throws ClassCastException here, and a null passes the
        // cast but is rejected by the non-null column when the row is saved.
        this.loggerDeployment1 = (LoggerDeployment) loggerDeployment1;
        this.loggerDeployment2 = (LoggerDeployment) loggerDeployment2;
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
        return filterType;
    }

    @Override
    public void setFilterType(CorrelationMode filterType) {
        this.filterType = filterType;
    }

    public SpectrumType getFilterNormalization() {
        return filterNormalization;
    }

    @Override
    public void setFilterNormalization(SpectrumType filterNormalization) {
        this.filterNormalization = filterNormalization;
    }

    public Date getCorrStartTime() {
        return corrStartTime;
    }

    @Override
    public void setCorrStartTime(Date corrStartTime) {
        this.corrStartTime = corrStartTime;
    }

    /**
     * Returns the stored LoggerDeployment widened to the interface type; on a freshly loaded row
     * only its id is filled, as described on the field.
     */
    public LoggerDeployment2 getLoggerDeployment1() {
        return loggerDeployment1;
    }

    @Override
    public void setLoggerDeployment1(LoggerDeployment2 loggerDeployment1) {
        // Same narrowing cast as in the constructor, with the same ClassCastException for any
        // other implementation.
        this.loggerDeployment1 = (LoggerDeployment) loggerDeployment1;
    }

    public LoggerDeployment2 getLoggerDeployment2() {
        return loggerDeployment2;
    }

    @Override
    public void setLoggerDeployment2(LoggerDeployment2 loggerDeployment2) {
        this.loggerDeployment2 = (LoggerDeployment) loggerDeployment2;
    }
}
