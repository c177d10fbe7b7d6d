/*
 * A callback whose default methods only write to the SLF4J logger; none of them changes state or
 * data. Subclasses override the events they want to act on, and ChunkImporter uses a bare
 * anonymous subclass when no listener is given. A position change is logged at debug level. Each
 * skip or fallback is logged at warn level, with the device ID and, where relevant, the project
 * ID.
 */
package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for log messages during chunk import.
 *
 * Provides default implementations.
 */
public class ImportLogger<DT, TI> {

    private static final Logger LOG = LoggerFactory.getLogger(ImportLogger.class);

    /**
     * The deployment must be non-null because its ID and coordinates are read for the message.
     */
    public void logPositionChanged(LoggerDeployment2<DT, TI> logger) {
        LOG.debug("Chunk Import: Position of logger with deployment ID [{}] changed to [{}/{}]",
                logger.getId(), logger.getLat(), logger.getLon());
    }

    /**
     * startTime goes into the message through its toString only; no date check is made here.
     */
    public void logSoundSignalSkipped(int loggerId, DT startTime) {
        LOG.warn("Chunk Import: Skipped sound signal for logger [{}] because its start time [{}] is in the future",
                loggerId, startTime);
    }

    /**
     * deviceType must be non-null since its enum name is read. The 0/0 placement is only reported
     * here, not done.
     */
    public void logMissingCoordinates(DeviceType deviceType, int deviceId, String areaName) {
        LOG.warn("Chunk Import: Due to missing coordinates, [{}] [{}] has been deployed at 0/0" +
                        " latitude/longitude (i. e. at the intersection of equator and Greenwich meridian)" +
                        " and assigned to area [{}]",
                deviceType.name(), deviceId, areaName);
    }

    /**
     * Only logs; the skip of the alpha and its dependents described in the message is not done by
     * this method.
     */
    public void logAlphaSkipped(int alphaId, int projectId) {
        LOG.warn("Chunk Import: Alpha [{}] and all assigned repeaters and loggers have been skipped" +
                        " because it is deployed at the same deploy time or measurement time in project with ID [{}]",
                alphaId, projectId);
    }

    public void logRepeaterSkipped(int repeaterId, int projectId) {
        LOG.warn("Chunk Import: Repeater [{}] and all assigned loggers have been skipped" +
                        " because it is deployed at the same deploy time or measurement time in project with ID [{}]",
                repeaterId, projectId);
    }

    /**
     * The message covers both a whole skipped logger and a partly skipped one; the method cannot
     * tell which case applies.
     */
    public void logLoggerSkipped(int loggerId, int projectId) {
        LOG.warn("Chunk Import: Logger [{}] has been skipped, or some or all of its measurements have been skipped" +
                        " because it is deployed at the same deploy time or measurement time in project with ID [{}]",
                loggerId, projectId);
    }
}
