package eu.alvavan.common.android.ui.correlation.calculation;

import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.mapsforge.core.model.LatLong;

/**
 * Stores correlation meta information and creates logger deployments.
 */
public class CorrelationMetaInfoStore {

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Read once at construction; a repository changed later in the selection model is not seen by
     * this instance.
     */
    private MeasurementAccess<Date, Date> dao = SelectionModel.getInstance().getCorrelationRepository();

    /**
     * Saves new correlation meta information using the provided comment.
     *
     * @param correlation a existing correlation
     * @param comment     the related comment
     */
    public void saveMetaInfo(SignalCorrelation correlation, String comment) {
        // The meta info object is created even when correlation is null, but it is only saved when
        // a correlation is given.
        CorrelationComment metaInfo = dao.newMetaInfo();
        if (correlation != null) {
            metaInfo.setCorrelation(correlation);
            metaInfo.setComment(comment);
            dao.saveMetaInfo(metaInfo);
            log.info("Created a correlation meta info for a new correlation id: " + metaInfo.getCorrelationId());
            metaInfo.getId();
        }
    }


    /**
     * Creates a logger deployment using the given data. An existing deployment of the device in the area
     * without a measurement series is deleted first.
     *
     * @param coordinate the coordinate of the deployment
     * @param device     the device for which the logger deployment will be created
     * @param area       the area for which the deployment will be created
     * @return newly created deployment
     */
    public LoggerDeployment2 createCorrelation(LatLong coordinate, Device device, Area2 area) {
        // A deployment already holding a measurement series is kept, and a second deployment for
        // the same device and area is still created.
        LoggerDeployment2 existingLoggerDeployment = (LoggerDeployment2) SelectionModel.getInstance().getLoggerDeploymentRepository().
                findCurrentDeploymentForAreaAndSerialNo(area.getId(), device.getSerialNo());
        if (existingLoggerDeployment != null) {
            SoundSignal2 soundSignal = (SoundSignal2) SelectionModel.getInstance().getMeasurementSeriesRepository().
                    findLatestMeasurement(existingLoggerDeployment.getId());
            if (soundSignal == null) {
                // The cast requires the repository to return the database entity type.
                SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().delete((LoggerDeployment)existingLoggerDeployment);
            }
        }

        // The deployment start date is the current time.
        return (LoggerDeployment2) SelectionModel.getInstance().getLoggerDeploymentRepository().
                createDeployment(device.getId(), area.getId(), LatLongUtils2.toCoordinate(coordinate), new Date());
    }

    /**
     * Finds the meta information stored for a correlation.
     *
     * @param correlationId an existing correlation id
     * @return the meta information of the correlation with the matching id
     */
    public CorrelationComment findMetaInfoForCorrelation(final int correlationId) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationMetaInfoDao().
                findCorrelationMetaInfoForCorrelationId(correlationId);
    }

}
