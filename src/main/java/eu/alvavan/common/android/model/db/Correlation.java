/*
 * Holds, as one ORMLite table row, the result of correlating two sound signals recorded by two
 * logger deployments: a quality value, the peak value and its time, two distances, a position, a
 * measurement date, and optional peak-suppression limits. The lag curve, the cross spectrum and
 * the coherence spectrum live in separate child tables that point back to this row. Private
 * helpers read the single child row through a closeable iterator, and the public getters turn its
 * floats into an ArraySeries with a start and a step. Setters typed with shared interfaces cast to
 * this package's concrete classes, so any other implementation throws ClassCastException.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.project.deployment.SpectrumRecording;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.CorrelationHolder;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.util.ArrayConverter;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.datetime.DateUtils;

import java.util.Date;

@DatabaseTable
public class Correlation implements SignalCorrelation<Date> {

	@DatabaseField(generatedId=true)
    private int id;
    /**
     * Required link to the first signal; the column definition makes the database delete this
     * correlation when that signal row is deleted. As an ORMLite foreign field read without
     * refresh, the object holds only its id, which is all getSoundSignalId1 reads.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references soundSignal(id) on delete cascade", foreign=true)
    @ForeignCollectionField(orderColumnName = "minBoundary_Hz")
    private SoundSignal soundSignal1;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references soundSignal(id) on delete cascade", foreign=true)
    private SoundSignal soundSignal2;
    @DatabaseField(canBeNull = false)
    private double samplingRate;
    /**
     * The only optional link: deleting the connection sets this column to null instead of removing
     * the correlation, which is why getLoggerConnectionId checks for null.
     */
    @DatabaseField(columnDefinition = "integer references loggerConnection(id) on delete set null", foreign=true)
    private LoggerConnection loggerConnection;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade", foreign=true)
    private LoggerDeployment loggerDeployment1;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade", foreign=true)
    private LoggerDeployment loggerDeployment2;
    @DatabaseField(canBeNull = false)
    private double quality;
    @DatabaseField(canBeNull = false)
    private double maxVal;
    @DatabaseField(canBeNull = false)
    private double maxTime;
    @DatabaseField(canBeNull = false)
    private double distA;
    @DatabaseField(canBeNull = false)
    private double distB;
    @DatabaseField(canBeNull = false)
    private double latitude;
    @DatabaseField(canBeNull = false)
    private double longitude;
    /**
     * This and the next two values are kept as Double so that an unset value stays null in the
     * column instead of becoming 0.
     */
    @DatabaseField
    private Double dbMax;
    @DatabaseField
    private Double peakSupprMinDt_s;
    @DatabaseField
    private Double peakSupprMaxDt_s;
    /**
     * Stored as a date-only string with an index, so no time of day is kept; setMeasStartTime
     * passes every value through DateUtils.normalizeDate first.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd", indexName="idx_corr_date")
	private Date measDate;

    /**
     * Child rows are found through their correlation column; ORMLite fills these collections when
     * the row is read through a DAO, and the private helpers below expect them to be set.
     */
    @ForeignCollectionField
    private ForeignCollection<CorrelationCurve> curve;
    @ForeignCollectionField
    private ForeignCollection<CorrelationCoherenceSpectrum> coherenceSpectrum;
    @ForeignCollectionField
    private ForeignCollection<CorrelationSpectrum> spectrum;
    
    public Date getMeasStartTime() {
    	return measDate;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    @Override
    public void setSamplingRate(double samplingRate) {
        this.samplingRate = samplingRate;
    }

    @Override
    public double getQuality() {
        return quality;
    }

    @Override
    public void setQuality(double quality) {
        this.quality = quality;
    }

    public double getMaxVal() {
        return maxVal;
    }

    @Override
    public void setMaxVal(double maxVal) {
        this.maxVal = maxVal;
    }

    @Override
    public double getMaxTime() {
        return maxTime;
    }

    @Override
    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public double getDistA() {
        return distA;
    }

    @Override
    public void setDistA(double distA) {
        this.distA = distA;
    }

    @Override
    public double getDistB() {
        return distB;
    }

    @Override
    public void setDistB(double distB) {
        this.distB = distB;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new GeoCoord on every call, so changing the result does not change this row; use
     * setCoord to write.
     */
    @Override
    public GeoCoord getCoord() {
    	return new GeoCoord(this.latitude, this.longitude);
    }

    /**
     * Copies latitude and longitude out of the coordinate, and a null coord throws
     * NullPointerException; the GeoPoint overload below does the same.
     */
    @Override
    public void setCoord(GeoCoord coord) {
    	this.setLatitude(coord.getLat());
    	this.setLongitude(coord.getLon());
    }
    public void setCoord(GeoPoint coord) {
    	this.setLatitude(coord.getLat());
    	this.setLongitude(coord.getLon());
    }

	public Double getDbMax() {
		return dbMax;
	}
	
	public void setDbMax(Double dbMax) {
		this.dbMax = dbMax;
	}
	public Double getPeakSupprMinDt_s() {
		return peakSupprMinDt_s;
	}
	
	public void setPeakSupprMinDt_s(Double peakSupprMinDt_s) {
		this.peakSupprMinDt_s = peakSupprMinDt_s;
	}
	
	public Double getPeakSupprMaxDt_s() {
		return peakSupprMaxDt_s;
	}
	
	public void setPeakSupprMaxDt_s(Double peakSupprMaxDt_s) {
		this.peakSupprMaxDt_s = peakSupprMaxDt_s;
	}

	@Override
	public SoundSignal getSoundSignal1() {
		return soundSignal1;
	}

	/**
	 * The cast throws ClassCastException unless the recording is this package's SoundSignal; a
	 * null passes the cast and clears the link.
	 */
	@Override
	public void setSoundSignal1(SignalRecording soundSignal1) {
		this.soundSignal1 = (SoundSignal) soundSignal1;
	}

	@Override
	public SoundSignal getSoundSignal2() {
		return soundSignal2;
	}

	@Override
	public void setSoundSignal2(SignalRecording soundSignal2) {
		this.soundSignal2 = (SoundSignal) soundSignal2;
	}

	@Override
	public LoggerDeployment getLoggerDeployment1() {
		return loggerDeployment1;
	}

	@Override
	public void setLoggerDeployment1(LoggerDeployment2 loggerDeployment1) {
		this.loggerDeployment1 = (LoggerDeployment) loggerDeployment1;
	}

	@Override
	public LoggerDeployment getLoggerDeployment2() {
		return loggerDeployment2;
	}

	@Override
	public void setLoggerDeployment2(LoggerDeployment2 loggerDeployment2) {
		this.loggerDeployment2 = (LoggerDeployment) loggerDeployment2;
	}

	@Override
	public LoggerConnection getLoggerConnection() {
		return loggerConnection;
	}

	@Override
	public void setLoggerConnection(PipeInfo loggerConnection) {
		this.loggerConnection = (LoggerConnection) loggerConnection;
	}

	@Override
	public void setMeasStartTime(Date measDate) {
		this.measDate = DateUtils.normalizeDate(measDate);
	}
	
	/**
	 * Returns the first curve row, or null when there is none; the unique constraint on the
	 * child's correlation column allows at most one. The finally block closes the iterator even on
	 * the early return, so the database cursor is released.
	 */
	private CorrelationCurve getCurve() {
		CloseableIterator<CorrelationCurve> it = curve.closeableIterator();
		try {
			if (it.hasNext()) return it.next();
		} finally {			
			it.closeQuietly();
		}
		return null;
	}

	/**
	 * Returns null both when no curve row exists and when its stored data decodes to null.
	 */
	@Override
	public DataCurve getCorrelationCurve() {
		CorrelationCurve curve = getCurve();
		if (curve == null) return null;
		
		// The start is minus half the sample count, using integer division, and the step is one
		// sample period. For example, 1001 samples at 1000 Hz give a start of -500 and a step of
		// 0.001.
		float[] curveData = curve.getCurveData();
		if (curveData == null) return null;
		
		// the curve is centered around zero lag
		return new ArraySeries(ArrayConverter.floatsToDoubles(curveData), -curveData.length/2, 1d/getSamplingRate());
	}

	private CorrelationCoherenceSpectrum getCoherenceSpectrum() {
		CloseableIterator<CorrelationCoherenceSpectrum> it = coherenceSpectrum.closeableIterator();
		try {
			if (it.hasNext()) return it.next();
		} finally {			
			it.closeQuietly();
		}
		return null;
	}

	private CorrelationSpectrum getSpectrum() {
		CloseableIterator<CorrelationSpectrum> it = spectrum.closeableIterator();
		try {
			if (it.hasNext()) return it.next();
		} finally {			
			it.closeQuietly();
		}
		return null;
	}
	
	/**
	 * Returns null when there is no spectrum row or no data. The step uses the spectrum row's own
	 * sampling rate, not this correlation's. For example, 1024 values at 8000 Hz give a step of
	 * 8000 / 2048 = 3.90625, so the values span half the rate.
	 */
	public DataCurve getCorrelationSpectrum() {
		SpectrumRecording spectrum = getSpectrum();
		if (spectrum == null) return null;
		float[] spectrumData = spectrum.getSpectrumData();
		if (spectrumData == null) return null;
		return new ArraySeries(ArrayConverter.floatsToDoubles(spectrumData), 0, spectrum.getSamplingRate()/(2d*spectrumData.length));
	}

	/**
	 * Uses the same axis rule as getCorrelationSpectrum, applied to the coherence row and that
	 * row's own sampling rate.
	 */
	public DataCurve getCorrelationCoherenceSpectrum() {
		CorrelationHolder spectrum = getCoherenceSpectrum();
		if (spectrum == null) return null;
		float[] spectrumData = spectrum.getSpectrumData();
		if (spectrumData == null) return null;
		return new ArraySeries(ArrayConverter.floatsToDoubles(spectrumData), 0, spectrum.getSamplingRate()/(2d*spectrumData.length) );
	}
	
	/**
	 * Reads the id of the linked signal without a null check, so it throws NullPointerException if
	 * no signal was set. Rows read from the table have a signal, because the column is not null.
	 */
	@Override
	public Integer getSoundSignalId1() {
		return this.soundSignal1.getId();
	}
	
	@Override
	public Integer getSoundSignalId2() {
		return this.soundSignal2.getId();
	}
	
	@Override
	public Integer getLoggerDeploymentId1() {
		return this.loggerDeployment1.getId();
	}
	
	@Override
	public Integer getLoggerDeploymentId2() {
		return this.loggerDeployment2.getId();
	}
	
	@Override
	public Integer getLoggerConnectionId() {
		return (this.loggerConnection ==  null ? null : this.loggerConnection.getId());
	}

	/**
	 * Constant false; setPipeProvided below discards its argument, so the flag is not stored for a
	 * correlation.
	 */
	public boolean isPipeProvided() {
		return false;
	}

	@Override
	public void setPipeProvided(boolean pipeProvided) {
		
	}
	
	/**
	 * Returns null rather than an empty array, so callers must handle null.
	 */
	public SpectrumFilter[] getFilterBands() {
		return null;
	}

}
