/*
 * Imports a repeater record into a device entry and a repeater deployment for the current project.
 * The device is found or created by repeater number and refreshed from the record. The deployment
 * is matched by exact deploy time when a statistics record is given; otherwise the project's
 * current one is used, and a new one is created if neither exists. The stored per-day counts of an
 * existing deployment, or null for a new one, go into the context. The deployment is then filled,
 * saved and published as the repeater deployment that the logger and measurement imports link to.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.data.repository.SeriesRepository;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.data.device.DeviceFamily;

import java.util.Map;

public class RepeaterDeploymentImporter<DT, TI> extends DeploymentImporter<ExtendedDevice<DT, TI>, DT> {
    private ImportContext<?, DT, TI> importContext;

    private DefaultAreaResolver<DT> chunkHelper;

    public RepeaterDeploymentImporter(ImportContext<?, DT, TI> context) {
        super(DeviceType.REPEATER, context);
        importContext = context;
        chunkHelper = new DefaultAreaResolver<DT>(context);
    }

    public void importRepeaterDeployment(RepeaterRecord<DT, TI> chunk,
                                         RepeaterRecord2<DT, TI> statsChunk) {
        // Must come before getAreaOrThrow below, which a new deployment needs.
        chunkHelper.assignDefaultArea();

        DataFactory<?, DT, TI> dao = importContext.getSource();
        SeriesRepository<DT, TI> deviceConfig = dao.getSeriesRepository();
        TypedRepository<?, ?, DT, TI> deviceService = dao.getTypedRepository();
        CountRepository<?, DT> counting = dao.getCountRepository();

        DeviceInfo info = deviceConfig.findBySerialNo(chunk.repeaterNo);
        if (info == null) {
            info = deviceConfig.create(chunk.repeaterNo);
        }
        applyRepeaterMeasurementFields(chunk, info);
        deviceConfig.store(info);
        importContext.setDeviceInfo(info);

        int projId = importContext.getProject().getId();
        ExtendedDevice<DT, TI> deployment;
        boolean newDepl = false;
        if (statsChunk == null) {
            deployment = deviceService.findCurrentDeploymentForProjectAndSerialNo(projId, chunk.repeaterNo);
        }
        else {
            deployment = deviceService.findDeploymentAtExactDeployTime(projId, chunk.repeaterNo, statsChunk.deployTime);
        }
        if (deployment == null) {
            // A new deployment starts at the coordinate origin; its deploy time comes from
            // resolveDeployTime given the statistics record and the record's device reference.
            deployment = deviceService.createDeployment(importContext.getAreaOrThrow(), info, GeoCoord.ORIGIN,
                resolveDeployTime(statsChunk, chunk::getDeviceRef)
            );
            newDepl = true;
            // A new deployment has no stored counts, so any earlier map in the context is replaced
            // by null.
            importContext.setEndIndexMap(null);
        }
        else {
            Map<DT, Integer> indexMap = counting.getCounts(deployment.getId());
            importContext.setEndIndexMap(indexMap);
        }

        applyRepeaterDeploymentFields(chunk, statsChunk, deployment);
        LoggerDevice<DT> alphaDeployment = importContext.getAlphaDeployment();
        if (alphaDeployment != null) {
            deployment.setAlphaDeployment(alphaDeployment);
        }

        // Runs after the coordinates are applied, so the area follows the record's position unless
        // the deployment was moved manually.
        deployment.updateAreaByCoordinates(importContext.getProject());

        if (newDepl) {
            writeDeploymentArea(deployment);
        }
        // The base-class import runs before the save, and the deployment reaches the context only
        // after it is saved.
        importDeployments(deployment);
        deviceService.saveDeployment(deployment);
        importContext.setRepeaterDeployment(deployment);
        importContext.setDeployment(deployment);
    }

    @Override
    protected DeploymentAccess<? extends ExtendedDevice<DT, TI>, ?, DT> getDeploymentService() {
        return importContext.getSource().getTypedRepository();
    }

    private void applyRepeaterMeasurementFields(RepeaterRecord<DT, TI> chunk, DeviceInfo<DT, TI> info) {
        info.setType(DeviceFamily.fromCode(chunk.typeCode));
        info.setVersion(chunk.version);
        info.setDeviceTime(chunk.deviceRef);
        info.setMinorVersion(chunk.minorVersion);
        info.setRssi(chunk.rssi);
    }

    private void applyRepeaterDeploymentFields(RepeaterRecord<DT, TI> chunk,
                                               RepeaterRecord2<DT, TI> statsChunk,
                                               ExtendedDevice<DT, TI> deployment) {
        // Coordinates are taken when at least one is non-zero, so (0, 5.2) is applied but (0, 0)
        // is ignored, and they are never taken for a manually moved deployment.
        if ((chunk.latitude != 0 || chunk.longitude != 0) && !deployment.wasMovedManually()) {
            deployment.setLat(chunk.latitude);
            deployment.setLon(chunk.longitude);
        }
        deployment.setGpsQuality(chunk.gpsQuality);
        deployment.setReadOperateStartTime(chunk.operateStartTime);
        deployment.setReadOperateStopTime(chunk.operateStopTime);
        deployment.setPosition(chunk.comment);

        // A null RSSI leaves the deployment's value as it was, though the device entry above
        // receives the value as is.
        if (chunk.rssi != null) {
            deployment.setRssi(chunk.rssi);
        }

        // Deploy time, collect time and reachability change only with a statistics record, while
        // the GPS quality always comes from the repeater record.
        if (statsChunk != null) {
            deployment.setDeployTime(statsChunk.deployTime);
            deployment.setCollectTime(statsChunk.collectTime);
            deployment.setReachabilityCount(statsChunk.reachabilityCount);
        }
    }
}
