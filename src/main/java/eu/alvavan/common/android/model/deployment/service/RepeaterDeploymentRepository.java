/*
 * Manages repeater deployments: placing a repeater in an area, collecting it again, and looking
 * deployments up by project, area, serial number, date or id. `deployRepeater` is the main write
 * path. It first closes the repeater's current deployment through `collectRepeaterDeployment`,
 * then stores the new deployment and marks the repeater DEPLOYED. It then moves the alpha flag and
 * the linked logger deployments from the old deployment to the new one. The `TypedRepository`
 * methods take `Object` dates and abstract types; they cast them to `Date`, `Area` or `Repeater`
 * and forward to the typed methods. DAOs are fetched from `SelectionModel` on every call; the only
 * field is the logger.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterPictureDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.data.device.DeviceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeaterDeploymentRepository implements TypedRepository {
	/**
	 * Used only to record which repeater was collected from which area.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Builds an unsaved deployment; nothing is written. The casts require an `Area` and a
     * `Repeater`.
     */
    public RepeaterDeployment newDeployment(Area2 area, Device<Date> device,
                                            GeoPoint location, Date dateDeployed) {
        return new RepeaterDeployment((Area) area, (Repeater) device, location, dateDeployed);
    }

    public RepeaterDeployment deployRepeater(int repeaterId, int areaId,
                                             GeoPoint location, Date now) {

        // Collecting must come first. Otherwise the current-deployment lookup inside it could find
        // the deployment created below. Also, its COLLECTED state would then overwrite the
        // DEPLOYED state set further down.
        final RepeaterDeployment currentRepeaterDeployment = collectRepeaterDeployment(repeaterId, now);
        // Loaded after collection, so this copy already carries the COLLECTED state, which is then
        // replaced by DEPLOYED.
        final Repeater repeater = SelectionModel.getDatabaseManager().getDb().getRepeaterDao().queryForId(repeaterId);
        final Area area = SelectionModel.getDatabaseManager().getDb().getAreaDao().queryForId(areaId);
        final RepeaterDeployment repeaterDeployment = new RepeaterDeployment(area, repeater, location, now);

        // The new deployment is written before the handover, so logger deployments can be pointed
        // at a stored row.
        SelectionModel.getDatabaseManager()
                .getDb()
                .getRepeaterDeploymentDao()
                .create(repeaterDeployment);

        repeater.setDeviceState(DeviceState.DEPLOYED);
        SelectionModel.getDatabaseManager()
                .getDb()
                .getRepeaterDao()
                .update(repeater);

        // Hand over the alpha flag and the logger deployments from the previous deployment
        if (currentRepeaterDeployment != null) {
            // Handover step: the alpha flag is copied to the new deployment here and cleared on
            // the old one below, so only the new deployment keeps it. For example, if the old
            // deployment holds flag A, the new one ends with A and the old one with null.
            repeaterDeployment.setAlphaDeployment(currentRepeaterDeployment.getAlphaDeployment());
            SelectionModel.getDatabaseManager()
                    .getDb()
                    .getRepeaterDeploymentDao()
                    .update(repeaterDeployment);

            // The logger deployments are found by the old deployment's id and each one is
            // re-linked to the new deployment.
            final List<LoggerDeployment> loggerDeployments = SelectionModel.getDatabaseManager()
                    .getDb()
                    .getLoggerDeploymentDao()
                    .findLoggerDeploymentsForRepeater(currentRepeaterDeployment.getId());
            if (loggerDeployments != null) {
                for (LoggerDeployment deployment : loggerDeployments) {
                    deployment.setRepeaterDeployment(repeaterDeployment);
                    SelectionModel.getDatabaseManager()
                            .getDb()
                            .getLoggerDeploymentDao()
                            .update(deployment);
                }
            }

            currentRepeaterDeployment.setAlphaDeployment(null);
            SelectionModel.getDatabaseManager()
                    .getDb()
                    .getRepeaterDeploymentDao()
                    .update(currentRepeaterDeployment);

            SelectionModel.getDatabaseManager()
                    .getDb()
                    .getRepeaterDeploymentDao()
                    .update(repeaterDeployment);
        }

        // The new deployment is returned whether or not a previous deployment existed to hand over
        // from.
        return repeaterDeployment;
    }

    public RepeaterDeployment collectRepeaterDeployment(int repeaterId, Date now) {
        final DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        final RepeaterDeploymentDaoImpl rDDao = db.getRepeaterDeploymentDao();
        final RepeaterDeployment rD = rDDao.findCurrentRepeaterDeploymentForRepeater(repeaterId);
        // When the repeater has no current deployment, nothing is changed and null is returned.
        if(rD == null) return null;

        // Refreshing the deployment and its area loads the device serial number and the area name
        // used in the log line.
        rDDao.refresh(rD);
        db.getAreaDao().refresh(rD.getArea());
        log.info("Repeater " + rD.getDevice().getSerialNo() + " collected from " + rD.getArea().getName());
        // Setting the collect time closes the deployment.
        rD.setCollectTime(now);
        SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(rD);

        RepeaterDaoImpl rDao = SelectionModel.getDatabaseManager().getDb().getRepeaterDao();
        DeviceInfo<Date, Date> repeater = rD.getDevice();
        // The repeater is refreshed before its state changes, so the update writes its current
        // stored fields plus COLLECTED.
        rDao.refresh((Repeater) repeater);
        repeater.setDeviceState(DeviceState.COLLECTED);
        SelectionModel.getDatabaseManager().getDb().getRepeaterDao().update((Repeater) repeater);

        return rD;
    }

    @Override
    public List<RepeaterDeployment> findDeploymentsForProject(Integer projectId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForProject(projectId);
    }

    @Override
    public List<RepeaterDeployment> findCurrentDeploymentsForProject(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsForProject(projectId);
    }

    @Override
    public List<RepeaterDeployment> findCurrentDeploymentsForArea(int areaId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsForArea(areaId);
    }

    public List<RepeaterDeployment> listDeploymentsForProjectAndDate(int projectId, Date dateMeasured) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForProjectAndDate(projectId, dateMeasured);
    }

    public List<RepeaterDeployment> listDeploymentsForAreaAndDate(int areaId,
                                                                  Date dateMeasured) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForAreaAndDate(areaId, dateMeasured);
    }

    @Override
    public Integer findSerialNoForDeployment(final int deploymentId) {
        // The single id is wrapped in a list to use the batch serial-number query.
        final List<Integer> deploymentIds = new ArrayList<>(1);
        deploymentIds.add(deploymentId);
        final List<Integer> serialNos = SelectionModel.getDatabaseManager().getDb().getRepeaterDao()
                .findRepeaterSerialNosForDeploymentIds(deploymentIds);
        Integer sNo = null;
        // Only the first serial number is used; null comes back when the query returns null or an
        // empty list.
        if (serialNos != null && serialNos.size() > 0) {
            sNo = serialNos.get(0);
        }
        return sNo;
    }

    public RepeaterDeployment getRepeaterDeployment(int deploymentId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().queryForId(deploymentId);
    }

    @Override
    public Picture findPictureForDeployment(int projectId,
                                            int deploymentId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterPictureDao()
                .findRepeaterPictureForDeployment(deploymentId);
    }

    public RepeaterPicture newPicture() {
        return new RepeaterPicture();
    }

    @Override
    public void savePicture(final Picture picture) {

        final RepeaterPictureDaoImpl repeaterPictureDao = SelectionModel.getDatabaseManager().getDb()
                .getRepeaterPictureDao();
        // Upsert: a lookup by the picture's id decides between update and create. The cast
        // requires a `RepeaterPicture`.
        if (repeaterPictureDao.queryForId(picture.getId()) != null) {
            repeaterPictureDao.update((RepeaterPicture) picture);
        } else {
            repeaterPictureDao.create((RepeaterPicture) picture);
        }
    }

    @Override
    public void saveDeployment(final Deployment newDeployment) {
        final RepeaterDeploymentDaoImpl deploymentDao = SelectionModel.getDatabaseManager().getDb()
                .getRepeaterDeploymentDao();
        // Same id-based upsert as `savePicture`, for deployments. The cast requires a
        // `RepeaterDeployment`.
        if (deploymentDao.queryForId(newDeployment.getId()) != null) {
            deploymentDao.update((RepeaterDeployment) newDeployment);
        } else {
            deploymentDao.create((RepeaterDeployment) newDeployment);
        }
    }

    @Override
    public Deployment createDeployment(int deviceId, int areaId,
                                       GeoPoint location, Object dateDeployed) {
        return deployRepeater(deviceId, areaId, location, (Date) dateDeployed);
    }

    @Override
    public Deployment createDeployment(Area2 area,
                                       Device device,
                                       GeoPoint location,
                                       Object dateDeployed) {
        return newDeployment(area, device,
                location, (Date) dateDeployed);
    }

    @Override
    public List findDeploymentsForSerialNoOverlappingRange(int serialNo, Object startDeployed, Object stopCollected) {
        return findDeploymentsOverlappingRange(serialNo, (Date) startDeployed, (Date) stopCollected);
    }

    @Override
    public List findDeploymentsForAreaAndDate(int areaId, Object dateMeasured) {
        return listDeploymentsForAreaAndDate(areaId, (Date) dateMeasured);
    }

    @Override
    public Deployment findDeploymentAtExactDeployTime(int projectId, int serialNo, Object dateDeployed) {
        return findDeploymentForSerialNoAtExactDeployTime(projectId, serialNo, (Date) dateDeployed);
    }

    @Override
    public List findDeploymentsForProjectAndDate(int projectId, Object dateDeployed) {
        return listDeploymentsForProjectAndDate(projectId, (Date) dateDeployed);
    }

    /**
     * Looks up the deployment currently open for this serial number within the project.
     */
    public Deployment findProjectDeployment(int projectId, int serialNo) {
        return findCurrentDeploymentForProjectAndSerialNo(projectId, serialNo);
    }

    /**
     * Looks up the deployment currently open for this serial number within the area.
     */
    public Deployment findAreaDeployment(int areaId, int serialNo) {
        return findCurrentDeploymentForAreaAndSerialNo(areaId, serialNo);
    }

    @Override
    public Picture createPicture() {
        return newPicture();
    }

    @Override
    public Deployment findDeploymentById(int deploymentId) {
        return getRepeaterDeployment(deploymentId);
    }

    @Override
    public Map findDeploymentsForIds(final Collection ids) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao()
                .findRepeaterDeploymentsForIds(ids);
    }

    public RepeaterDeployment findCurrentDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentForProjectAndSerialNo(projectId, serialNo);
    }

    public ExtendedDevice<Date, Date> findDeploymentForSerialNoAtExactDeployTime(int projectId, int serialNo, Date dateDeployed) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo, dateDeployed);
    }

    public RepeaterDeployment findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentForAreaAndSerialNo(areaId, serialNo);
    }

    /**
     * Finds the deployments of one serial number whose time range overlaps the window from
     * `startDeployed` to `stopCollected`.
     */
    public List<? extends ExtendedDevice<Date, Date>> findDeploymentsOverlappingRange(int serialNo, Date startDeployed, Date stopCollected) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForSerialNoOverlappingWithDateRange(serialNo, startDeployed, stopCollected);
    }

}
