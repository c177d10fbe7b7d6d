/*
 * Builds a JSON string that lists the filter bands of all signal correlations in a date range.
 * Callers set IDs through the chained setters, then call buildFilterBandsJson, which picks the
 * correlation query, looks up each correlation's first sound signal and the filter bands of its
 * two deployments at that signal's start time, and turns each band into an object through
 * filterBandToJson and loggerDeploymentToJson. The project ID must be set first, since it is
 * checked in validation and selects the DataFactory index for every lookup. A failed lookup ends
 * the build with a NullPointerException, while JSON errors are only logged.
 */
package eu.alvavan.common.filterband.json;

import eu.alvavan.common.data.device.LedColor;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter bands are looked up for each signal correlation. This class builds
 * a JSON document with the filter bands of the correlations in a date range.
 */
public class FilterBandJsonBuilder  {
	
	/**
	 * Required; it is also the project searched when neither a deployment nor an area ID is set.
	 */
	private Integer projectId;
	/**
	 * Optional; when set it takes priority over areaId.
	 */
	private Integer loggerDeploymentId;
	private Integer areaId;
	private Logger log = LoggerFactory.getLogger(getClass());


	public FilterBandJsonBuilder setProjectId(Integer projectId) {
		this.projectId = projectId;
		return this;
	}

	public FilterBandJsonBuilder setLoggerDeploymentId(
			Integer loggerDeploymentId) {
		this.loggerDeploymentId = loggerDeploymentId;
		return this;
	}

	public FilterBandJsonBuilder setAreaId(Integer areaId) {
		this.areaId = areaId;
		return this;
	}

	/**
	 * Only the first and last dates form the range, and any dates in between are ignored; a single
	 * date gives a range that starts and ends on that date.
	 */
	public String buildFilterBandsJson(Date... dates) {
		validateDates(dates);
		
		Date startDate = dates[0];
		Date endDate = dates[dates.length - 1];
		if (endDate == null) throw new NullPointerException("\"dates\" parameter contains null as last element");
		// Moves the end one day later; for dates 1 Mar and 3 Mar, the queries get 4 Mar as their
		// end.
		endDate = DateUtils.addDays(endDate, 1);
		
		List<? extends SignalCorrelation> corrs;
		// A set deployment ID narrows the search to that deployment, else a set area ID to that
		// area; otherwise the whole project is searched.
		if (loggerDeploymentId != null) {
			corrs = DataFactory.forIndex(projectId)
				.getMeasurementAccess()
				.findByLoggerDeployment(loggerDeploymentId, startDate, endDate);
		} else if (areaId != null) {
			corrs = DataFactory.forIndex(projectId)
				.getMeasurementAccess()
				.findCorrelationsForAreaInPeriodGeneric(areaId, startDate, endDate);
		} else {
			corrs = DataFactory.forIndex(projectId)
				.getMeasurementAccess()
				.findCorrelationsForProjectInPeriodGeneric(projectId, startDate, endDate);
		}
		log.info("Building JSON file for all the filter bands between " + startDate.toString() + " - " + endDate.toString());		
		
		JSONObject result = new JSONObject();
		JSONArray resultBandArray = new JSONArray();
		
		// Each correlation's bands are looked up by its deployment pair and by the measurement
		// start time of its first sound signal.
		for (SignalCorrelation corr : corrs) {
			Integer soundSignal1Id = corr.getSoundSignal1().getId();
			if (soundSignal1Id == null) throw new NullPointerException("Correlation returned null sould signal 1: " + corr);
			SignalRecording sndSgnl = DataFactory.forIndex(projectId)
					.getStreamAccess()
					.findSoundSignalById(soundSignal1Id);

			if (sndSgnl == null) throw new NullPointerException("No sound signal found for id=" + soundSignal1Id);
			
			List<? extends SpectrumFilter<?>> filterBands = DataFactory.forIndex(projectId)
					.getMeasurementAccess()
					.findFilterBandsGeneric(corr.getLoggerDeploymentId1(), corr.getLoggerDeploymentId2(), sndSgnl.getMeasStartTime());

			// Every band becomes one array entry, so a correlation can add several entries or
			// none.
			for (SpectrumFilter<?> filterBand : filterBands) {
				JSONObject filterBandJson = filterBandToJson(filterBand, corr);
				resultBandArray.put(filterBandJson);
			}
		}
		
		try {
			result.put("filterbands",resultBandArray);
		} catch (JSONException e) {
			log.error("Error converting filter band array to JSON :" + ExceptionUtils.getStackTrace(e));
		}
		return result.toString();
	}


	private void validateDates(Date... dates) {
		// Rejects a missing project or an empty date list; the range check below compares only the
		// first and last elements.
		if (projectId == null || dates == null || dates.length == 0) {
			String error = "project or start or end date cannot be null";
			log.error(error);
			throw new IllegalArgumentException(error);
		}
		
		

		// Equal first and last dates pass this check.
		if (dates[0].after(dates[dates.length - 1])) {
			String error = "start date cannot be after end date";
			log.error(error);
			throw new IllegalArgumentException(error);
		}
	}

	private JSONObject filterBandToJson(SpectrumFilter<?> filterBand, SignalCorrelation<?> corr) {
		JSONObject result = new JSONObject();
		
		try {
			result.put("loggerDeployment1", loggerDeploymentToJson(corr.getLoggerDeploymentId1()));
			result.put("loggerDeployment2", loggerDeploymentToJson(corr.getLoggerDeploymentId2()));
			
			
			// The sound signal is looked up again here to get the start time, repeating the lookup
			// made in buildFilterBandsJson.
			Integer soundSignal1Id = corr.getSoundSignal1().getId();
			if (soundSignal1Id == null) throw new NullPointerException("Correlation returned null sould signal 1: " + corr);
			SignalRecording sndSgnl = DataFactory.forIndex(projectId)
					.getStreamAccess()
					.findSoundSignalById(soundSignal1Id);
			if (sndSgnl == null) throw new NullPointerException("No sound signal found for id=" + soundSignal1Id);
			
			result.put("correlationStartTime", DateUtils.getFormatter().format(sndSgnl.getMeasStartTime()));
			
			result.put("filter type", filterBand.getFilterType().name());
			result.put("minFreq_Hz", filterBand.getMinBoundary_Hz());
			result.put("maxFreq_Hz", filterBand.getMaxBoundary_Hz());
			result.put("spectrumIndex", filterBand.getSpectrumIndex());
			// The active state is written as 1 or 0 rather than as a JSON boolean.
			result.put("isActive", filterBand.isActive() ? 1 : 0);
		} catch (JSONException e) {
			log.error("Error converting filter band to JSON :" + ExceptionUtils.getStackTrace(e));
		}

		return result;
	}

	private JSONObject loggerDeploymentToJson(int loggerDeoploymentId) {
		LoggerDeployment2<?, ?> deployment = (LoggerDeployment2<?, ?>) DataFactory.forIndex(projectId).getLoggerAccess().findDeploymentById(loggerDeoploymentId);
		
		if (deployment == null) throw new NullPointerException("logger deployment not found, id=" + loggerDeoploymentId);
		
		JSONObject result = new JSONObject();
		
		try {
			Logger2<?, ?> md = deployment.getDevice();
			
			result.put("serialno", md.getSerialNo());

			// A device without a color is reported as UNDEFINED, so the field is always present.
			LedColor color = (md.getDeviceColor() != null ? md.getDeviceColor() : LedColor.UNDEFINED);
			result.put("color", color.toString());
			
			result.put("deployTime", DateUtils.getFormatter().format(deployment.getDeployTime()));
		} catch (JSONException e) {
			log.error("Error converting logger deployment to JSON :" + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

}
