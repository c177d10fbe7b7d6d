package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.device.AntennaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a device info chunk to the current alpha device and to the existing logger deployments it
 * lists.
 */
public class DeviceConfigImporter<DT, TI> {

	private ImportContext<?, DT, TI> context;

	public DeviceConfigImporter(ImportContext<?, DT, TI> context) {
		this.context = context;
	}

	public void applyDeviceConfig(DeviceInfo<DT, ?> deviceChunk) {
		AlphaDevice<DT> alphaDevice = context.getAlphaDevice();

		if (alphaDevice != null) {
			// Each update is skipped when there is no alpha device, and the logger part below still
			// runs.
			alphaDevice.setTimezoneOffsetMinutes(deviceChunk.kind);
			alphaDevice.handleVersionUpdate(deviceChunk.baseCount);
			alphaDevice.handleTypeUpdate(deviceChunk.baseTotal);
			alphaDevice.handleMinorUpdate(deviceChunk.rateFactor);
		}

		DeviceInfo.LoggerEntry[] loggerEntries = deviceChunk.loggers;
		LoggerDevice<DT> alphaDeployment = context.getAlphaDeployment();

		if (loggerEntries != null && alphaDeployment != null) {
			LoggerAccess<?, ?, DT, TI> loggerAccess = context.getSource().getLoggerAccess();
			List<? extends LoggerDeployment2<DT, TI>> existingLoggers = loggerAccess.findDeploymentsForAlpha(alphaDeployment.getId());
			// Existing deployments are keyed by device serial number. If two share a serial, the
			// later one in the list wins.
			Map<Integer, LoggerDeployment2<DT, TI>> knownLoggers = new HashMap<>();

			if (existingLoggers != null) {
				for (LoggerDeployment2<DT, TI> logger : existingLoggers) {
					if (logger.getDevice() != null) {
						knownLoggers.put(logger.getDevice().getSerialNo(), logger);
					}
				}
			}

			for (DeviceInfo.LoggerEntry entry : loggerEntries) {
				// Entries are matched by serialNo against serial numbers. Unknown entries are
				// ignored, and no new deployments are created.
				LoggerDeployment2<DT, TI> logger = knownLoggers.get(entry.serialNo);

				if (logger != null) {
					logger.setAntennaConnectorType(AntennaType.fromCode(entry.antenna));
					loggerAccess.saveDeployment(logger);
					ExtendedDevice repeaterDeployment = logger.getRepeaterDeployment();

					if (repeaterDeployment != null) {
						// A linked repeater gets the same antenna type as its logger and is saved
						// separately.
						repeaterDeployment.setAntennaConnectorType(AntennaType.fromCode(entry.antenna));
						context.getSource().getTypedRepository().saveDeployment(repeaterDeployment);
					}
				}
			}
		}
	}
}
