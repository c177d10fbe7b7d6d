/*
 * Serializes named device sets, each with the serial numbers of its loggers, into one JSON
 * document and writes it to devicesets.dst in the app's cache directory. writeDstFile builds the
 * text through toDstString, which reads each set's loggers from the repository held by
 * SelectionModel. Failures are logged rather than thrown, so callers always get a File back and
 * must check whether it exists.
 */
package eu.alvavan.common.android.io.share;

import android.content.Context;

import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.sensor.logger.Logger2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DeviceSetExporter {

	private org.slf4j.Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Writes device sets to a DST file.
	 */
	public File writeDstFile(Context context, List<String> names) {
		AppUtils.clearCache(context);
		File dstFile = new File(context.getCacheDir(), "devicesets.dst");
		FileWriter dstWriter = null;
		try {
			// FileWriter truncates any earlier devicesets.dst, so each export replaces the
			// previous file.
			dstWriter = new FileWriter(dstFile);
			dstWriter.write(toDstString(names));
			dstWriter.flush();
		} catch (IOException e) {
			log.error("Error writing DST string to file:"
					+ ExceptionUtils.getStackTrace(e));
		} finally {
			try {
				if (dstWriter != null) {
					dstWriter.close();
				}
			} catch (IOException ex) {
				log.error("Error closing DST file writer:"
						+ ExceptionUtils.getStackTrace(ex));
			}
		}

		// The file is returned even when writing failed, so it may be missing or incomplete; only
		// the log tells these cases apart.
		if (dstFile.exists()) {
			log.info("Successfully created " + dstFile.getName());
		}
		return dstFile;
	}

	/**
	 * Example: names "A" and "B", where A holds loggers 1001 and 1002 and B holds none, give
	 * {"devicesets":[{"name":"A","loggers":[1001,1002]},{"name":"B"}]}. A set without loggers has
	 * no "loggers" key at all. A JSONException stops the loop before "devicesets" is attached, so
	 * the output is {}.
	 */
	private String toDstString(List<String> names) {
		ConfigAccess<Date, Date> areaRepo = SelectionModel.getInstance()
				.getLoggerRepository();
		JSONObject json = new JSONObject();
		JSONArray sets = new JSONArray();
		try {
			for (String name : names) {
				List<? extends Logger2<Date, Date>> loggers = areaRepo.findLoggersForDeviceSet(name);
				JSONObject set = new JSONObject();
				set.put("name", name);
				if (!loggers.isEmpty()) {
					JSONArray loggerNos = new JSONArray();
					for (Logger2<Date, Date> logger : loggers) {
						loggerNos.put(logger.getSerialNo());
					}
					set.put("loggers", loggerNos);
				}
				sets.put(set);
			}
			json.put("devicesets", sets);
		} catch (JSONException e) {
			log.error("Error converting device set array to DST:"
					+ ExceptionUtils.getStackTrace(e));
		}
		return json.toString();
	}
}
