/*
 * Turns each per-day value of an alpha day record into a humidity measurement for the current
 * alpha deployment held in the shared import context. For each entry a fresh measurement is filled
 * first so that its start time can be checked. Entries dated too far ahead are logged and dropped.
 * Otherwise the context's start-index map, keyed by start time, is used to find a stored
 * measurement, which is updated in place instead of saving the fresh one.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.HumidityDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.DateTimeType.ExtendedArithmetic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaBatchImporter<DT, TI> {

	private final static Logger log = LoggerFactory.getLogger(AlphaBatchImporter.class);

	private ImportContext<?, DT, TI> context;

	public AlphaBatchImporter(ImportContext<?, DT, TI> context) {
		this.context = context;
	}

	public void importAlphaBatch(AlphaDayRecord<DT, TI> alphaDayRec) {
		final LoggerDevice<DT> alphaDeployment = context.getAlphaDeployment();

		if (alphaDayRec.values != null) {
			MapDataAccess<?, DT> dataAccess = context.getSource().getMapDataAccess();

			for (int i = 0; i < alphaDayRec.values.length; i++) {
				HumidityDevice<DT> humidityDevice;
				humidityDevice = dataAccess.createMeasurement(context.getProject());
				applyBatchEntry(i, alphaDayRec, humidityDevice);
				DateTimeType<?, DT, ?> timeHelper = context.getTimeSource();
				ExtendedArithmetic<DT> extendedArithmetic = timeHelper.getExtendedArithmetic();
				// Entries whose start time lies after now plus two days are logged as being in the
				// future and are not saved.
				DT cutoffTime = extendedArithmetic.addDays(timeHelper.now(), 2);
				boolean badTiming = extendedArithmetic.isAfter(humidityDevice.getMeasStartTime(), cutoffTime);
				HumidityDevice<DT> existingMsrmnt = null;

				if (badTiming) {
					AlphaDevice<DT> alphaDevice = context.getAlphaDevice();
					DT measTime = humidityDevice.getMeasStartTime();
					Integer serialNo = (alphaDevice == null) ? null : alphaDevice.getSerialNo();
					log.warn("Measurement time {} is in the future... ignoring import of this measurement for alpha #{}.", measTime, serialNo);
				} else {

					// A lookup only happens when the deployment is already persisted and the map
					// is set. For a newly created deployment the deployment importer sets the map
					// to null, so every entry is saved as new.
					if (alphaDeployment.getId() != null && context.getStartIndexMap() != null) {
						Integer timestampId = context.getStartIndexMap().get(humidityDevice.getMeasStartTime());

						if (timestampId != null) {
							existingMsrmnt = dataAccess.lookupMeasurementById(timestampId);
						}
					}

					// Only a new measurement is linked to the deployment. An existing one keeps
					// its link and just gets its values rewritten.
					if (existingMsrmnt == null) {
						humidityDevice.setDeployment(alphaDeployment);
						dataAccess.saveMeasurement(humidityDevice);
					} else {
						applyBatchEntry(i, alphaDayRec, existingMsrmnt);
						dataAccess.saveMeasurement(existingMsrmnt);
					}
				}
			}
		}
	}

	private void applyBatchEntry(int i, AlphaDayRecord<DT, TI> alphaDayRec, HumidityDevice<DT> humidityDevice) {
		AlphaDayRecord.AlphaDayValue val = alphaDayRec.values[i];
		DateTimeType<?, DT, ?> timeHelper = context.getTimeSource();
		// Entry i is dated i days before the record's deviceRef, so index 0 is the reference day
		// itself and index 3 is three days earlier.
		DT dayTimestamp = timeHelper.getExtendedArithmetic().subtractDays(alphaDayRec.deviceRef, i);

		humidityDevice.setMeasStartTime(dayTimestamp);
		humidityDevice.setReadTime(timeHelper.now());
		humidityDevice.setBattVoltage(val.battVoltage);
		humidityDevice.setTempMin(val.minTemperature);
		humidityDevice.setTempMax(val.maxTemperature);
	}
}
