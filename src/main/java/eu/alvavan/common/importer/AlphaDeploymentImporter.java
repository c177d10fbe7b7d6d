/*
 * Imports an alpha record, with an optional position record, into the stored alpha device and its
 * deployment, then publishes both to the import context for the chunks that follow. The device is
 * found or created by serial number and updated from the record. The deployment is looked up
 * either as the current one for the project or by exact deploy time, and is created at the origin
 * coordinate if absent. For an existing deployment, a map of its measurements by date is put into
 * the context so that measurement importers update rows instead of duplicating them. Overlaps with
 * other deployments are resolved by the inherited importDeployments before saving.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.data.repository.DataAccess;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.data.device.DeviceModel;

import java.util.Map;

public class AlphaDeploymentImporter<DT> extends DeploymentImporter<LoggerDevice<DT>, DT> {

	private ImportContext<?, DT, ?> context2;
	private DefaultAreaResolver<DT> defaultArea;

	public AlphaDeploymentImporter(ImportContext<?, DT, ?> context) {
		super(DeviceType.ALPHA, context);
		this.context2 = context;
		this.defaultArea = new DefaultAreaResolver<>(context);
	}

	public void importAlphaDeployment(AlphaRecord<DT, ?> aRec, AlphaPositionRecord<DT, ?> pRec) {
		// Runs first so that getAreaOrThrow below has an area even when no area chunk came before
		// this record.
		defaultArea.assignDefaultArea();
		DataFactory<?, DT, ?> source = context2.getSource();
		DataAccess<DT> ds = source.getDataAccess();
		AlphaDataAccess<?, ?, DT> as = source.getAlphaDataAccess();
		MapDataAccess<?, DT> mapDataAccess = source.getMapDataAccess();
		AlphaDevice alpha = ds.findBySerialNo(aRec.alphaNo);
		
		if (alpha == null) {
			alpha = ds.create(aRec.alphaNo);
		}

		applyAlphaDevice(aRec, alpha);
		ds.store(alpha);
		// The device becomes the alpha device for the chunks that follow.
		context2.setAlphaDevice(alpha);
		Integer projId = context2.getProjectOrNull().getId();
		LoggerDevice<DT> alphaDeployment;

		// AlphaPositionRecord is an optional chunk and may be null
		boolean newDeployment;
		if (pRec == null) {
			alphaDeployment = as.findCurrentDeploymentForProjectAndSerialNo(projId, aRec.alphaNo);
		} else {
			alphaDeployment = as.findDeploymentAtExactDeployTime(projId, aRec.alphaNo, pRec.deployTime);
		}
		
		if (alphaDeployment == null) {
			// A new deployment starts at GeoCoord.ORIGIN. Its deploy time comes from the position
			// record if that has one, otherwise from the device reference time, with the fallbacks
			// in resolveTime.
			alphaDeployment = as.createDeployment(context2.getAreaOrThrow(), alpha, GeoCoord.ORIGIN, resolveDeployTime(pRec, aRec::getDeviceRef));
			// Null tells the measurement importers that there are no earlier rows to match.
			context2.setStartIndexMap(null);
			newDeployment = true;
		} else {
			Map<DT, Integer> startIndexMap = mapDataAccess.countMeasurementsByDate(alphaDeployment.getId());
			context2.setStartIndexMap(startIndexMap);
			newDeployment = false;
		}
		
		applyDeploymentFields(aRec, pRec, alphaDeployment);
		alphaDeployment.updateAreaByCoordinates(context2.getProjectOrNull());
		
		// only new deployments are checked for missing coordinates
		if (newDeployment) {
			writeDeploymentArea(alphaDeployment);
		}
		importDeployments(alphaDeployment);
		as.saveDeployment(alphaDeployment);
		context2.setAlphaDeployment(alphaDeployment);
		context2.setCurrentDeployment(alphaDeployment);
		context2.setRepeaterInfo(null);
		context2.setRepeaterDeployment(null); // reset this if an alpha deployment is imported
	}

	@Override
	protected DeploymentAccess<? extends LoggerDevice<DT>, ?, DT> getDeploymentService() {
		return context2.getSource().getAlphaDataAccess();
	}

	private void applyAlphaDevice(AlphaRecord<DT, ?> aRec, AlphaDevice<DT> alpha) {
		DeviceModel modelFromFile = DeviceModel.fromCode(aRec.modelCode);
		DeviceModel deployedModel = alpha.getType();

		// The model from the file replaces the stored one unless the stored model isUpgradeOf it,
		// so a stored upgrade is kept.
		if (deployedModel == null || !deployedModel.isUpgradeOf(modelFromFile)) {
			alpha.setType(modelFromFile);
		}

		alpha.setVersion(aRec.version);
		alpha.setDeviceTime(aRec.deviceRef);
	}
	
	private void applyDeploymentFields(AlphaRecord<DT, ?> aRec, AlphaPositionRecord<DT, ?> pRec, LoggerDevice<DT> alpha) {
		// A record position of exactly 0/0 counts as absent, and a deployment moved manually keeps
		// its position.
		if ((aRec.latitude != 0 || aRec.longitude != 0) && !alpha.wasMovedManually()) {
			alpha.setLat(aRec.latitude);
			alpha.setLon(aRec.longitude);
		}

		alpha.setGpsQuality(aRec.gpsQuality);

		if (pRec != null) {
			alpha.setDeployTime(pRec.deployTime);
			alpha.setCollectTime(pRec.collectTime);
			alpha.setReachabilityCount(pRec.reachabilityCount);
		}
	}
}
