/*
 * Holds the radio window, noise measurement and correlation recording settings of one project,
 * together with the link-time flag. Every instance starts from fixed defaults. The constructor
 * that takes an operating type then overrides a few of them. load overrides fields with the
 * project attributes that are present, and save writes every field back under the same keys. Time
 * values are Dates that carry only a time of day. They are either built by timeOfDay or taken as
 * given from the attributes and setters.
 */
package eu.alvavan.common.android.io.commlink;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.model.calc.RecordingMode;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.project.attribute.AttributeMap;

public class SyncSettings {

	/**
	 * Used only by save, to log the wakeup duration.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Read by resetDefaults for both the standby interval and the wakeup duration, so a change
	 * here affects only objects built afterwards.
	 */
	public static int defaultInterval = 30;

	private boolean windowEnabled;
	/**
	 * When built by timeOfDay, these Dates fall on 1 January 1970 and only their hour and minute
	 * matter; load and the Date setters can store any Date.
	 */
	private Date operationStart;
	private Date operationEnd;
	private int activeInterval;
	private int standbyInterval;
	private int wakeupDuration;
	private int loggerLockMinutes;
	private boolean noiseEnabled;
	private Date noiseStart;
	private Date noiseEnd;
	private int noiseInterval;
	private boolean correlationActive;
	private Date correlationStart;
	private int correlationSampleFactor;
	private int correlationTypes;
	private int correlationPause;
	private int correlationDuration;
	private int correlationSignalType;
	private boolean linkTime;

	/**
	 * Plain defaults with no operating-type adjustment, the same as the DEFAULT branch of the
	 * other constructor.
	 */
	public SyncSettings() {
		resetDefaults();
	}

	/**
	 * Fill sync settings with the defaults, adjusted for the given operating type
	 */
	public SyncSettings(OperatingType operatingType) {
		// Defaults come first so the type-specific methods only need to override the fields that
		// differ; a null operatingType makes the switch throw NullPointerException.
		resetDefaults();
		switch (operatingType) {
		case LIFT_AND_SHIFT:
			applyLiftAndShift();
			break;
		case DRIVEBY:
			applyDriveBy();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets every field, so any constructor leaves no field at its Java default.
	 */
	private void resetDefaults() {
		windowEnabled = false;
		operationStart = timeOfDay(18, 0);
		// The default window is 18:00 to 18:01, one minute long, and is disabled.
		operationEnd = timeOfDay(18, 1);

		activeInterval = 5;
		loggerLockMinutes = 3;

		standbyInterval = defaultInterval;
		// Wakeup follows the standby interval, 30 with the default value of defaultInterval.
		wakeupDuration = standbyInterval;
		linkTime = false;

		noiseEnabled = false;
		noiseStart = timeOfDay(2, 0);
		noiseEnd = timeOfDay(4, 0);
		noiseInterval = 30;

		correlationActive = false;
		correlationStart = timeOfDay(3, 0);
		correlationSampleFactor = 32;
		correlationTypes = 1;
		correlationDuration = 16;
		// The pause is derived only here: 60 - 16 = 44. Later changes to the duration, through the
		// setter or applyRecordingMode, leave the pause as it is.
		correlationPause = 60 - correlationDuration;
		correlationSignalType = 0;
	}

	private void applyLiftAndShift() {
		// Only switches noise measurement on; its 02:00 to 04:00 window and interval of 30 stay at
		// the defaults.
		noiseEnabled = true;
	}

	private void applyDriveBy() {
		// Drive-by enables an 08:00 to 12:00 window, raises the active interval from 5 to 6 and
		// enables noise measurement with interval 20 instead of 30.
		windowEnabled = true;
		operationStart = timeOfDay(8, 0);
		operationEnd = timeOfDay(12, 0);
		activeInterval = 6;
		noiseEnabled = true;
		noiseInterval = 20;
	}

	/**
	 * Calendar.getInstance works in the default time zone, so the epoch millis depend on the zone.
	 * For example, timeOfDay(18, 0) in UTC is 64,800,000 ms. Seconds and milliseconds are zeroed
	 * so that equal arguments give equal Dates.
	 */
	private Date timeOfDay(int hour, int min) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Each attribute overrides its field only when present, so missing keys keep the current
	 * values, whether those are defaults or come from an earlier load; a stored value of another
	 * type makes its cast throw ClassCastException.
	 */
	public void load(int projectId) {
		SelectionModel sm = SelectionModel.getInstance();
		AttributeMap attrs = sm.getProjectRepository().findDescriptor(projectId);

		Boolean winEn = (Boolean) attrs.getValue("radio_window_enable");
		if (winEn != null)
			this.windowEnabled = winEn;

		Date startTime = (Date) attrs.getValue("radio_operation_starttime");
		if (startTime != null)
			this.operationStart = startTime;
		Date endTime = (Date) attrs.getValue("radio_operation_endtime");
		if (endTime != null)
			this.operationEnd = endTime;
		Integer actInt = (Integer) attrs.getValue("sync.loggerlock.minutes");
		if (actInt != null)
			this.loggerLockMinutes = actInt;

		Boolean noiseEn = (Boolean) attrs.getValue("noise_measurement_enable");
		if (noiseEn != null)
			this.noiseEnabled = noiseEn;
		Date noiseStartTme = (Date) attrs.getValue("noise_measurement_starttime");
		if (noiseStartTme != null)
			this.noiseStart = noiseStartTme;
		Date noiseEndTime = (Date) attrs.getValue("noise_measurement_endtime");
		if (noiseEndTime != null)
			this.noiseEnd = noiseEndTime;
		Integer noiseInt = (Integer) attrs.getValue("noise_measurement_interval");
		if (noiseInt != null)
			this.noiseInterval = noiseInt;

		Integer standbyInt = (Integer) attrs
				.getValue("sync.radiowindow.interval.standby");
		if (standbyInt != null)
			this.standbyInterval = standbyInt;
		Integer activeInt = (Integer) attrs
				.getValue("sync.radiowindow.interval.active");
		if (activeInt != null)
			this.activeInterval = activeInt;
		Integer wakeupInt = (Integer) attrs.getValue("sync.wakeup.duration");
		if (wakeupInt != null)
			this.wakeupDuration = wakeupInt;

		Boolean correlationAct = (Boolean) attrs
				.getValue("sync.correlation.recordingactive");
		if (correlationAct != null)
			this.correlationActive = correlationAct;
		Date correlationStartTime = (Date) attrs.getValue("correlation_start");
		if (correlationStartTime != null)
			this.correlationStart = correlationStartTime;
		Integer correlationInt = (Integer) attrs
				.getValue("sync.correlation.recordingduration");
		if (correlationInt != null)
			this.correlationDuration = correlationInt;
		Integer correlSampFactor = (Integer) attrs.getValue("sync.correlation.sampfact");
		if (correlSampFactor != null)
			this.correlationSampleFactor = correlSampFactor;
		Integer correlTypes = (Integer) attrs.getValue("correlation_types");
		if (correlTypes != null)
			this.correlationTypes = correlTypes;
		Integer correlPause = (Integer) attrs.getValue("correlation_pause");
		if (correlPause != null)
			this.correlationPause = correlPause;
		Integer correlSignalType = (Integer) attrs
				.getValue("sync.correlation.signal.type");
		if (correlSignalType != null)
			this.correlationSignalType = correlSignalType;
		
		// The local variable shadows the field, which is why the assignment needs this.
		Boolean linkTime = (Boolean)attrs.getValue("sync.set.link.time");
		if(linkTime != null) this.linkTime = linkTime;
	}

	/**
	 * Builds a new map holding all nineteen fields under the keys load reads, so save followed by
	 * load restores every field.
	 */
	public void save(int projectId) {
		AttributeMap map = new AttributeMap();
		map.set("radio_window_enable", windowEnabled);
		map.set("radio_operation_starttime", operationStart);
		map.set("radio_operation_endtime", operationEnd);
		map.set("sync.loggerlock.minutes", loggerLockMinutes);

		map.set("noise_measurement_enable", noiseEnabled);
		map.set("noise_measurement_starttime", noiseStart);
		map.set("noise_measurement_endtime", noiseEnd);
		map.set("noise_measurement_interval", noiseInterval);

		map.set("sync.radiowindow.interval.active", activeInterval);
		map.set("sync.radiowindow.interval.standby", standbyInterval);

		map.set("sync.correlation.recordingactive", correlationActive);
		map.set("correlation_start", correlationStart);
		map.set("sync.correlation.recordingduration", correlationDuration);
		map.set("sync.correlation.sampfact", correlationSampleFactor);
		map.set("correlation_types", correlationTypes);
		map.set("correlation_pause", correlationPause);
		map.set("sync.correlation.signal.type", correlationSignalType);
		
		map.set("sync.wakeup.duration", wakeupDuration);
		map.set("sync.set.link.time", linkTime);
		logger.debug("SyncSettings save wakeup="+wakeupDuration);

		SelectionModel sm = SelectionModel.getInstance();
		sm.getProjectRepository().store(projectId, map);
	}

	/** The correlation recordings of the mode: filter type, channels, block size and recording time. */
	public void applyRecordingMode(RecordingMode mode) {
		// Only these four correlation fields change; correlationPause and correlationActive keep
		// their values.
		correlationSignalType = mode.getFilterType();
		correlationTypes = mode.getChannelCount();
		correlationSampleFactor = mode.getBlockSize();
		correlationDuration = mode.getRecordingTime();
	}

	public boolean isWindowEnabled() {
		return windowEnabled;
	}

	public void setWindowEnabled(boolean windowEnabled) {
		this.windowEnabled = windowEnabled;
	}

	public Date getOperationStart() {
		return operationStart;
	}

	/**
	 * Goes through timeOfDay, so the result is anchored on 1 January 1970.
	 */
	public void setOperationStart(int hours, int mins) {
		this.operationStart = timeOfDay(hours, mins);
	}

	/**
	 * Stores the caller's Date itself, and the getter returns that same object, so changing it
	 * later changes these settings.
	 */
	public void setOperationStart(Date start) {
		this.operationStart = start;
	}

	public Date getOperationEnd() {
		return operationEnd;
	}

	public void setOperationEnd(int hours, int mins) {
		this.operationEnd = timeOfDay(hours, mins);
	}

	public void setOperationEnd(Date end) {
		this.operationEnd = end;
	}

	public int getLoggerLockMinutes() {
		return loggerLockMinutes;
	}

	public void setLoggerLockMinutes(int loggerLockMinutes) {
		this.loggerLockMinutes = loggerLockMinutes;
	}

	public boolean isNoiseEnabled() {
		return noiseEnabled;
	}

	public void setNoiseEnabled(boolean noiseEnabled) {
		this.noiseEnabled = noiseEnabled;
	}

	public Date getNoiseStart() {
		return noiseStart;
	}

	public void setNoiseStart(Date noiseStart) {
		this.noiseStart = noiseStart;
	}

	public Date getNoiseEnd() {
		return noiseEnd;
	}

	public void setNoiseEnd(Date noiseEnd) {
		this.noiseEnd = noiseEnd;
	}

	public int getNoiseInterval() {
		return noiseInterval;
	}

	public void setNoiseInterval(int noiseInterval) {
		this.noiseInterval = noiseInterval;
	}

	public int getStandbyInterval() {
		return standbyInterval;
	}

	public void setStandbyInterval(int standbyInterval) {
		this.standbyInterval = standbyInterval;
	}

	public int getActiveInterval() {
		return activeInterval;
	}

	public void setActiveInterval(int activeInterval) {
		this.activeInterval = activeInterval;
	}

	public boolean isCorrelationActive() {
		return correlationActive;
	}

	public void setCorrelationActive(boolean correlationActive) {
		this.correlationActive = correlationActive;
	}

	public Date getCorrelationStart() {
		return correlationStart;
	}

	public void setCorrelationStart(Date correlationStart) {
		this.correlationStart = correlationStart;
	}

	public void setCorrelationDuration(int correlationDuration) {
		this.correlationDuration = correlationDuration;
	}

	public int getCorrelationDuration() {
		return correlationDuration;
	}

	public int getCorrelationSampleFactor() {
		return correlationSampleFactor;
	}

	public void setCorrelationSampleFactor(int correlationSampleFactor) {
		this.correlationSampleFactor = correlationSampleFactor;
	}

	public int getCorrelationTypes() {
		return correlationTypes;
	}

	public void setCorrelationTypes(int correlationTypes) {
		this.correlationTypes = correlationTypes;
	}

	public int getCorrelationPause() {
		return correlationPause;
	}

	public void setCorrelationPause(int correlationPause) {
		this.correlationPause = correlationPause;
	}

	public int getWakeupDuration() {
		return wakeupDuration;
	}

	public void setWakeupDuration(int wakeupDuration) {
		this.wakeupDuration = wakeupDuration;
	}

	public int getCorrelationSignalType() {
		return correlationSignalType;
	}

	public void setCorrelationSignalType(int correlationSignalType) {
		this.correlationSignalType = correlationSignalType;
	}

	public boolean isLinkTime() {
		return linkTime;
	}

	public void setLinkTime(boolean linkTime) {
		this.linkTime = linkTime;
	}


}
