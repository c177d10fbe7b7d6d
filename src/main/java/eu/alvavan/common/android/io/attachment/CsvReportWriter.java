/*
 * Builds a CSV report of logger deployments and their sound signals for one site, or for one
 * device of that site, over a date range. loadData must run first: it fills the rows map from the
 * repositories held by SelectionModel, and writeReport later writes out that map. createReportFile
 * only picks the target file in the cache directory and clears it. Each row holds the logger
 * serial number, position, deploy time and collect time. When leak scores or dB values are
 * requested, the row then has one cell per signal entry. The column separator and the number
 * format follow the default locale.
 */
package eu.alvavan.common.android.io.attachment;

import android.annotation.SuppressLint;
import android.content.Context;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvReportWriter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Keeps insertion order, so rows are written in the order loadData put them in. Each list
	 * holds one signal per measurement id, with null where the id was null.
	 */
	private Map<LoggerDeployment2<Date,?>, List<SoundSignal2<Date,Date>>> rows = new LinkedHashMap<LoggerDeployment2<Date,?>, List<SoundSignal2<Date,Date>>>();

	private Context context;

	private Integer siteId;

	private Integer deviceNumber;

	private char separator;

	private NumberFormat numberFormat;

	public CsvReportWriter(final Context context, final Integer siteId, final Integer deviceNumber) {
		this.context = context;
		this.siteId = siteId;
		this.deviceNumber = deviceNumber;

		// set separator for CSV according to locale
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		// Where the locale writes decimals with a comma, as in 1,5, fields are split by semicolons
		// so each number stays in one cell; otherwise a comma is used.
		separator = ',' == dfs.getDecimalSeparator() ? ';' : ',';

		// init number format
		numberFormat = NumberFormat.getInstance(Locale.getDefault());
		// With grouping off, 1234.5 prints without thousands separators that could clash with the
		// field separator; at most six fractional digits are kept.
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(6);
	}

	public void loadData(Date start, Date end) {
		LoggerAccess<?, Date, Date, Date> loggerRepo = SelectionModel.getInstance().getLoggerDeploymentRepository();
		StreamAccess streamRepo = SelectionModel.getInstance().getMeasurementSeriesRepository();
		Map<Integer, List<Integer>> selection;
		// A device number narrows the query to that area; without one, the whole site is queried.
		// Keys of the result are deployment ids and values are the measurement ids in range.
		if (deviceNumber != null) {
			selection = loggerRepo.findMeasurementIdsForAreaInRange(deviceNumber, start, end);
		} else {
			selection = loggerRepo.findMeasurementIdsForProjectInRange(siteId, start, end);
		}
		for (Entry<Integer, List<Integer>> pair : selection.entrySet()) {
			LoggerDeployment2<Date, ?> deployment = (LoggerDeployment2<Date, ?>) loggerRepo.findDeploymentById(pair.getKey());
			// reload the deployment from the database
			SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh((LoggerDeployment) deployment);

			List<Integer> signalIds = pair.getValue();
			List<SoundSignal2<Date,Date>> signals = new ArrayList<SoundSignal2<Date, Date>>(signalIds.size());
			for (Integer signalId : signalIds) {
				// Null ids are kept as null entries so each list keeps its positions; writeReport
				// turns them into empty cells.
				signals.add(signalId != null ? (SoundSignal2) streamRepo.lookupMeasurementById(signalId): null);
			}
			rows.put(deployment, signals);
		}
		logger.info("loaded " + rows.size() + " rows of data to fill the CSV report");
	}
	
	public File createReportFile(String title, Date start, Date end) {
		Project2 site = SelectionModel.getInstance().getProjectRepository().getEntity(siteId);
		if (site != null) {
			title += "_" + site.getName();
		}
		if (deviceNumber != null) {
			Area2 device = SelectionModel.getInstance().getProjectRepository().find(siteId, deviceNumber);
			if (device != null) {
				title += "_" + device.getName();
			}
		}
		// For title Report, a site named North and a device named Pump, the name becomes
		// Report_North_Pump_<start>_<end>.csv, with both dates in yyyy-MM-dd.
		title += "_" + formatDate(start) + "_" + formatDate(end) + ".csv";
		final File reportFile = new File(context.getCacheDir() + File.separator + title);
		// An older report with the same name is deleted here, so the caller gets a fresh path.
		if (reportFile.exists()) reportFile.delete();
		return reportFile;
	}
	
	public void writeReport(File reportFile, Date start, Date end, boolean leakScore, boolean dbInfo) {
		if (rows.isEmpty()) {
			logger.error("Generating CSV report unsuccessful. No data to export for dates " + formatDate(start)
				+ " - " + formatDate(end));
		}

		logger.info("Generating CSV report: " + reportFile.getName());
		Set<Entry<LoggerDeployment2<Date,?>, List<SoundSignal2<Date,Date>>>> entries = rows.entrySet();
		FileWriter writer = null;
		try {
			writer = new FileWriter(reportFile);

			// add header lines
			writer.append("Logger No.").append(separator);
			writer.append("Latitude").append(separator);
			writer.append("Longitude").append(separator);
			writer.append("Deployed Time").append(separator);
			writer.append("Collected Time").append(separator);
			// Day headers come from DateUtils.daysBetween, one per day, and appear only when
			// either flag is set; the data cells below are written one per signal list entry.
			if (leakScore || dbInfo) {
				for (Date day : DateUtils.daysBetween(start, end)) {
					writer.append(formatDate(day)).append(separator);
				}
			}
			writer.append('\n');

			// write data
			for (Entry<LoggerDeployment2<Date, ?>, List<SoundSignal2<Date,Date>>> row : entries) {
				LoggerDeployment2<Date, ?> deployment = row.getKey();
				writer.append(Integer.toString(deployment.getDevice().getSerialNo())).append(separator);
				writer.append(formatNumber(Double.valueOf(deployment.getLat()))).append(separator);
				writer.append(formatNumber(Double.valueOf(deployment.getLon()))).append(separator);
				writer.append(formatDateTime(deployment.getDeployTime())).append(separator);
				Date collectTime = deployment.getCollectTime();
				if (collectTime != null) { // just in case the time is not set
					writer.append(formatDateTime(collectTime));
				}
				// The separator is written even when the collect time is missing, so later columns
				// stay aligned.
				writer.append(separator);
				// add signals
				if (leakScore || dbInfo) {
					for (SoundSignal2<Date,Date> signal : row.getValue()) {
						// A null signal, or a null leak score, leaves the cell empty but still
						// ends it with a separator.
						if (signal != null) {
							if (leakScore) {
								if (signal.getLeakScore() != null) {
									writer.append(formatNumber(signal.getLeakScore()));
								}
							}
							if (dbInfo) {
								writer.append(formatNumber(signal.getDbMin()));
							}
						}
						writer.append(separator);
					}
				}
				writer.append('\n');
			}
		} catch (IOException e) {
			// I/O errors are logged and swallowed; the method returns normally either way.
			logger.error("Error creating csv file" + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					logger.error("Error closing file writer" + e.getMessage());
				}
			}
		}
	}

	
	@SuppressLint("SimpleDateFormat")
	private String formatDate(Date date) {
		// A fresh SimpleDateFormat is built on each call, so no instance of that non-thread-safe
		// class is shared; a null date prints as an empty string.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@SuppressLint("SimpleDateFormat")
	private String formatDateTime(Date date) {
		// Local time with milliseconds, using the default time zone; null gives an empty string.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date);
	}

	private String formatNumber(Number n) {
		return n == null ? "" : numberFormat.format(n);
	}
}
