/*
 * Stores one alpha status record as a humidity measurement of the current alpha deployment.
 * Records with no time, or with a time more than two days after now, are logged and skipped.
 * Otherwise the context's start-index map, keyed by start time, picks a stored measurement to
 * update. If none matches, a new measurement is created for the project and linked to the
 * deployment, which the deployment importer must already have put into the context.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.HumidityDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.DateTimeType.ExtendedArithmetic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaMeasurementImporter<DT, TI> {

	private final static Logger log = LoggerFactory.getLogger(AlphaMeasurementImporter.class);

	private ImportContext<?, DT, TI> context;

	public AlphaMeasurementImporter(ImportContext<?, DT, TI> context) {
		this.context = context;
	}

	public void importMeasurement(AlphaStatusRecord<DT, TI> msrmnt) {
		DateTimeType<?, DT, TI> timeHelper = context.getTimeSource();
		ExtendedArithmetic<DT> extendedArithmetic = timeHelper.getExtendedArithmetic();
		MapDataAccess<?, DT> dataAccess = context.getSource().getMapDataAccess();
		LoggerDevice<DT> alphaDeployment = context.getAlphaDeployment();
		Project2<DT> project = context.getProject();

		// prevent big time offsets
		DT cutoffTime = extendedArithmetic.addDays(timeHelper.now(), 2);
		AlphaDevice<DT> alphaDevice = context.getAlphaDevice();
		// The serial number is only used in log messages and is null when no alpha device is in
		// the context.
		Integer alphaSerialNo = (alphaDevice == null) ? null : alphaDevice.getSerialNo();
		HumidityDevice<DT> humidityMsrmnt = null;
		DT measTime = msrmnt.deviceRef;
		if (measTime == null) {
			log.warn("Measurement time in AS chunk was null - .. ignoring import of this measurement for alpha #{}.", alphaSerialNo);
		} else if (extendedArithmetic.isAfter(measTime, cutoffTime)) {
			log.warn("Measurement time {} is in the future... ignoring import of this measurement for alpha #{}.", measTime, alphaSerialNo);
		} else {
			// The map is only filled when an existing deployment was loaded and is null for a new
			// one, so in that case every record becomes a new measurement.
			if (alphaDeployment.getId() != null && context.getStartIndexMap() != null) {
				Integer timestampId = context.getStartIndexMap().get(measTime);

				if (timestampId != null) {
					humidityMsrmnt = dataAccess.lookupMeasurementById(timestampId);
				}
			}

			boolean isNew = false;

			if (humidityMsrmnt == null) {
				humidityMsrmnt = dataAccess.createMeasurement(project);
				isNew = true;
			}

			humidityMsrmnt.setMeasStartTime(measTime);

			// The read time is the time of the import, not a time taken from the record.
			humidityMsrmnt.setReadTime(timeHelper.now());
			humidityMsrmnt.setBattVoltage(msrmnt.minTemp);
			humidityMsrmnt.setTempMin(msrmnt.maxTemp);
			humidityMsrmnt.setTempMax(msrmnt.avgTemp);
			humidityMsrmnt.setMinHumidity(msrmnt.sensorCount);
			humidityMsrmnt.setMinHumidityTemp(msrmnt.humidity);
			humidityMsrmnt.setMaxHumidity(msrmnt.state);
			humidityMsrmnt.setMaxHumidityTemp(msrmnt.pressure);
			humidityMsrmnt.setBatteryLevel((int) msrmnt.weight);

			// An updated measurement keeps its current deployment link.
			if (isNew) {
				humidityMsrmnt.setDeployment(alphaDeployment);
			}

			dataAccess.saveMeasurement(humidityMsrmnt);
		}
	}
}
