/*
 * Reads a file in the format DeviceSetExporter writes and recreates each named set in the
 * repository, linking the loggers listed under it. A null or missing file returns without changes.
 * Malformed JSON, or a missing "devicesets" or "name" key, throws JSONException partway through
 * and keeps the sets already imported.
 */
package eu.alvavan.common.android.io.share;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.sensor.logger.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DeviceSetImporter {

	private org.slf4j.Logger log = LoggerFactory.getLogger(getClass());

	public void importDeviceSets(File dstFile) throws IOException, JSONException {
		if (dstFile == null || !dstFile.exists()) {
			return;
		}

		ConfigAccess<Date, Date> areaRepo = SelectionModel.getInstance()
				.getLoggerRepository();
		// Reads the whole file into memory with the single-argument FileUtils overload, which
		// decodes using the platform default charset.
		JSONObject json = new JSONObject(FileUtils.readFileToString(dstFile));
		JSONArray sets = json.getJSONArray("devicesets");
		for (int i = 0; i < sets.length(); i++) {
			JSONObject set = sets.getJSONObject(i);
			String areaName = set.getString("name");

			// Runs before the loggers are read, so a set with no "loggers" key is still created
			// empty; an existing set of the same name is reused, so imports merge into current
			// data.
			areaRepo.getOrCreateDeviceSetByName(areaName);
			// optJSONArray returns null for an absent key, which makes "loggers" optional, unlike
			// "name".
			JSONArray loggers = set.optJSONArray("loggers");
			if (loggers != null) {
				for (int j = 0; j < loggers.length(); j++) {
					// Each entry is read as an int serial number and passed to getOrCreate, which
					// stores a logger missing here.
					Logger2<Date, Date> logger = areaRepo.getOrCreate(loggers.getInt(j));
					// Links by the repository id of the logger, not by the serial number read from
					// the file.
					areaRepo.addLoggerToDeviceSet(areaName, logger.getId());
				}
			}
		}
	}
}
