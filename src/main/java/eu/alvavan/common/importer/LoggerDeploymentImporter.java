package eu.alvavan.common.importer;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.data.device.DeviceSeries;
import eu.alvavan.common.data.device.LedColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports one logger and its deployment from the current import context, reusing stored rows where
 * they exist and creating them otherwise.
 */
public class LoggerDeploymentImporter<DT, TI> extends DeploymentImporter<LoggerDeployment2<DT, TI>, DT> {
    private static final Logger log = LoggerFactory.getLogger(LoggerDeploymentImporter.class);

    private ImportContext<?, DT, TI> importContext;

    private DefaultAreaResolver<DT> chunkHelper;

    public LoggerDeploymentImporter(ImportContext<?, DT, TI> context) {
        super(DeviceType.LOGGER, context);
        importContext = context;
        chunkHelper = new DefaultAreaResolver<DT>(context);
    }

    public void importDeployment() {
        // The logger serial number is read here and again in findOrCreateDeployment, so both
        // lookups use the same key.
        int ser_no = importContext.getLoggerSerialNo();
        // The default area has to be assigned before a new deployment is created, because creation
        // calls getAreaOrThrow.
        chunkHelper.assignDefaultArea();

        DataFactory<?, DT, TI> dao = importContext.getSource();
        ConfigAccess<DT, TI> configDao = dao.getConfigAccess();
        LoggerAccess<?, ?, DT, TI> loggerDao = dao.getLoggerAccess();

        // get a logger
        Logger2<DT, TI> logger = configDao.findBySerialNo(ser_no);
        if (logger == null) {
            logger = configDao.create(ser_no);
        }
        // Measurement fields are written on every import, so a logger found in storage is
        // overwritten with the current context values.
        applyMeasurementFields(logger);
        configDao.store(logger);
        // Later steps in the import read the logger from the context, for example when copying
        // its RSSI onto each measurement.
        importContext.setLogger(logger);
        importContext.incrementLoggers();

        // get a logger deployment
        LoggerDeployment2<DT, TI> deployment = findOrCreateDeployment(loggerDao, logger);

        applyDeploymentFields(deployment);
        // A repeater or logger link is set only when the context holds one, so an existing link is
        // never cleared by a null.
        ExtendedDevice<DT, TI> repeaterDeployment = importContext.getRepeaterDeployment();
        if (repeaterDeployment != null) {
            deployment.setRepeaterDeployment(repeaterDeployment);
        }
        LoggerDevice<DT> alphaDeployment = importContext.getAlphaDeployment();
        if (alphaDeployment != null) {
            deployment.setAlphaDeployment(alphaDeployment);
        }
        // importDeployments from the base class runs before the data-access save, and the deployment
        // is only published to the consumer and the context after both saves.
        importDeployments(deployment);
        loggerDao.saveDeployment(deployment);
        importContext.getChunkConsumer().logPositionChanged(deployment);
        // MeasurementImporter reads this deployment as the current logger deployment and throws
        // if it is null, so this method must run before measurements are imported.
        importContext.setCurrentDeployment(deployment);
        importContext.setDeployment(deployment);
    }

    @Override
    protected DeploymentAccess<? extends LoggerDeployment2<DT, TI>, ?, DT> getDeploymentService() {
        return importContext.getSource().getLoggerAccess();
    }

    /**
     * With a deployment chunk, the lookup is keyed on its deploy time and the coordinates come
     * from the chunk. Without one, it uses the plain lookup and the context coordinates.
     */
    private LoggerDeployment2<DT, TI> findOrCreateDeployment(LoggerAccess<?, ?, DT, TI> loggerDao, Logger2<DT, TI> logger) {
        LoggerDeployment2<DT, TI> deployment;
        int projId = importContext.getProject().getId();
        int serialNo = importContext.getLoggerSerialNo();
        LoggerPrepRecord<DT, TI> depl_chunk = importContext.getDeploymentChunk();
        double latitude;
        double longitude;
        boolean deploymentCreated = false;
        if (depl_chunk == null) {
            log.debug("depl chunk is NULL for logger ser# " + serialNo);
            latitude = importContext.getLatitude();
            longitude = importContext.getLongitude();
            deployment = loggerDao.findCurrentDeploymentForProjectAndSerialNo(projId, serialNo);
        } else {
            log.debug("depl chunk is not NULL for logger ser# " + serialNo);
            latitude = depl_chunk.latitude;
            longitude = depl_chunk.longitude;
            DT d_time = depl_chunk.deployTime;
            deployment = loggerDao.findDeploymentAtExactDeployTime(projId, serialNo, d_time);
        }
        if (deployment == null) {
            log.debug("depl not found in DB for logger ser# " + serialNo);
            // A new deployment starts at GeoCoord.ORIGIN. The real coordinates are applied below
            // only when they are non-zero and the deployment was not moved by hand.
            deployment = loggerDao.createDeployment(importContext.getAreaOrThrow(), logger, GeoCoord.ORIGIN,
                resolveDeployTime(depl_chunk, importContext::getLoggerDeviceTime)
            );
            importContext.incrementLoggerDeployments();
            deploymentCreated = true;
        }
        // A latitude and longitude that are both exactly 0 mean no position was given, so the
        // stored position is kept.
        if (latitude == 0 && longitude == 0) {
            log.debug("not setting coords in depl for logger ser# " + serialNo + ": coords from chunk are 0");
        }
        else if (deployment.wasMovedManually()) {
            log.debug("not setting coords in depl for logger ser# " + serialNo + ": it was manually moved");
        } else {
            log.debug("setting coords in depl for logger ser# " + serialNo);
            deployment.setLat(latitude);
            deployment.setLon(longitude);
        }
        // The area is recomputed on every run, but it is written back only for a deployment
        // created in this call.
        deployment.updateAreaByCoordinates(importContext.getProject());
        if (deploymentCreated) {
            writeDeploymentArea(deployment);
        }
        return deployment;
    }

    private void applyMeasurementFields(Logger2<DT, TI> logger) {
        // The series comes from the logger type through DeviceSeries.fromOrdinal.
        logger.setType(DeviceSeries.fromOrdinal(importContext.getLoggerType()));
        logger.setVersion(importContext.getLoggerVersion());
        logger.setMinorVersion(importContext.getLoggerMinorVersion());
        logger.setDeviceTime(importContext.getLoggerDeviceTime());
        // applyDeploymentFields copies the same RSSI onto the deployment, but only when it is
        // non-null.
        logger.setRssi(importContext.getLoggerRssi());

        // The LED colour is reset to UNDEFINED on every import.
        logger.setDeviceColor(LedColor.UNDEFINED);
    }

    private void applyDeploymentFields(LoggerDeployment2<DT, TI> deployment) {
        LoggerPrepRecord<DT, TI> depl_chunk = importContext.getDeploymentChunk();
        // Deploy time, collect time and reachability are set only from a deployment chunk. Without
        // one, only the GPS quality is filled, from the logger record.
        if (depl_chunk != null) {
            deployment.setDeployTime(depl_chunk.deployTime);
            deployment.setCollectTime(depl_chunk.collectTime);
            deployment.setGpsQuality(depl_chunk.reachabilityCount);
            deployment.setReachabilityCount(depl_chunk.reachabilityCount);
        }
        else {
            deployment.setGpsQuality(importContext.getLoggerGpsQuality());
        }
        deployment.setReadOperateStartTime(importContext.getLoggerOperateStartTime());
        deployment.setReadOperateStopTime(importContext.getLoggerOperateStopTime());
        deployment.setPosition(importContext.getLoggerPosition());

        Integer rssi = importContext.getLoggerRssi();
        if (rssi != null) {
            deployment.setRssi(rssi);
        }
    }
}
