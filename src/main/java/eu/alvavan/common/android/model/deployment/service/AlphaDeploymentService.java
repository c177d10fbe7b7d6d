/*
 * Records where alpha devices are deployed, collected and pictured, reading and writing through
 * the DAOs of the shared database that SelectionModel returns. Deploying by ids first closes the
 * alpha's open deployment, then stores the new one and marks the device deployed. It then moves
 * the repeater and logger deployments that pointed at the closed deployment onto the new one. Most
 * other methods pass a query straight to a DAO. The two save methods insert or update, depending
 * on whether the id is already stored.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaPictureDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.geo.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every time type of AlphaDataAccess is java.util.Date. Apart from the logger, no state is held:
 * each call fetches the database from SelectionModel.
 */
public class AlphaDeploymentService implements AlphaDataAccess<LoggerDevice<Date>, Date, Date> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Builds the deployment in memory only and stores nothing. The casts require area to be an
     * Area and device an Alpha, otherwise a ClassCastException is thrown.
     */
    public AlphaDeployment createDeployment(Area2 area, Device<Date> device, GeoPoint location, Date deploymentTime) {
        return new AlphaDeployment((Area) area, (Alpha) device, location, deploymentTime);
    }

    public AlphaDeployment createDeployment(int alphaDeviceId, int areaId, GeoPoint location, Date deploymentTime) {

        // check if the alpha is still deployed
        AlphaDeployment collected = collectAlpha(alphaDeviceId, deploymentTime);

        // collectAlpha runs before the new row is created, so its lookup of the current deployment
        // cannot return the deployment made here. The old deployment receives deploymentTime as
        // its collect time.
        Alpha device = SelectionModel.getDatabaseManager().getDb().getAlphaDao().queryForId(alphaDeviceId);
        Area area = SelectionModel.getDatabaseManager().getDb().getAreaDao().queryForId(areaId);
        AlphaDeployment deployment = new AlphaDeployment(area, device, location, deploymentTime);

        SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().create(deployment);


        // This leaves the device DEPLOYED, overriding the COLLECTED state that collectAlpha just
        // wrote for the same device.
        device.setDeviceState(DeviceState.DEPLOYED);
        SelectionModel.getDatabaseManager().getDb().getAlphaDao().update(device);

        // With no earlier deployment, nothing is relinked. Otherwise children found under the old
        // deployment's id are moved to the one just stored.
        if (collected != null) {
            // link up all deployed repeaters and loggers to the new deployment
            relinkDeployments(collected, deployment);
        }
        return deployment;
    }

    /**
     * Closes the alpha's current deployment by setting and storing its collect time and marking
     * its device COLLECTED. Returns null and changes nothing when the alpha has no current
     * deployment.
     */
    public AlphaDeployment collectAlpha(int alphaDeviceId, Date collectTime) {

        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        AlphaDeploymentDaoImpl dao = db.getAlphaDeploymentDao();

        AlphaDeployment collected = dao.findCurrentAlphaDeploymentForAlpha(alphaDeviceId);

        if (collected == null) {
            return null;
        }

        // refresh all dependencies
        dao.refresh(collected);
        db.getAreaDao().refresh(collected.getArea());

        log.info("Alpha " + collected.getDevice().getSerialNo() + " collected from " + collected.getArea().getName());

        collected.setCollectTime(collectTime);
        SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().update(collected);

        Device<Date> device = collected.getDevice();
        AlphaDaoImpl alphaDao = SelectionModel.getDatabaseManager().getDb().getAlphaDao();
        // The device row is refreshed before its state changes, so the update writes the new state
        // onto the stored fields.
        alphaDao.refresh((Alpha)device);
        device.setDeviceState(DeviceState.COLLECTED);
        SelectionModel.getDatabaseManager().getDb().getAlphaDao().update((Alpha)device);
        return collected;
    }

    /**
     * Points each repeater deployment, then each logger deployment, found for the old deployment's
     * id at the new deployment, with one update per row. A null list from either query is skipped.
     */
    private void relinkDeployments(AlphaDeployment oldDeployment, AlphaDeployment newDeployment) {
        List<RepeaterDeployment> deployedRepeaters =
                SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForAlpha(oldDeployment.getId());

        if (deployedRepeaters != null) {
            for (RepeaterDeployment rd : deployedRepeaters) {
                rd.setAlphaDeployment(newDeployment);

                SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(rd);
            }
        }
        List<LoggerDeployment> deployedLoggers =
                SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAlpha(oldDeployment.getId());

        if (deployedLoggers != null) {
            for (LoggerDeployment ld : deployedLoggers) {
                ld.setAlphaDeployment(newDeployment);
                SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update(ld);
            }
        }
    }

    public AlphaDeployment findDeploymentById(int id) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().queryForId(id);
    }

    public AlphaDeployment findCurrentDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentForProjectAndSerialNo(projectId, serialNo);
    }

    public LoggerDevice<Date> findDeploymentAtExactDeployTime(int projectId, int serialNo, Date deployTime) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo, deployTime);
    }

    @Override
    public Map findDeploymentsForIds(Collection ids) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentsForIds(ids);
    }

    public AlphaDeployment findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentForAreaAndSerialNo(areaId, serialNo);
    }

    @Override
    public List<AlphaDeployment> findDeploymentsForProject(Integer projectId) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentsForProject(projectId);
    }

    @Override
    public List<AlphaDeployment> findCurrentDeploymentsForProject(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentsForProject(projectId);
    }

    @Override
    public List<AlphaDeployment> findCurrentDeploymentsForArea(int areaId) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentsForArea(areaId);
    }

    public List<AlphaDeployment> findDeploymentsForProjectAndDate(int projectId, Date deployTime) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentsForProjectAndDate(projectId, deployTime);
    }

    public List<? extends LoggerDevice<Date>> findDeploymentsForSerialNoOverlappingRange(int serialNo, Date startDate, Date endDate) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentsForSerialNoOverlappingWithDateRange(serialNo, startDate, endDate);
    }

    public List<AlphaDeployment> findDeploymentsForAreaAndDate(int areaId, Date deployTime) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().findAlphaDeploymentsForAreaAndDate(areaId, deployTime);
    }

    /**
     * Wraps the id in a one-element list to reuse the batch serial-number query. Returns the first
     * hit, or null when the query yields null or an empty list.
     */
    @Override
    public Integer findSerialNoForDeployment(int deploymentId) {
        List<Integer> ids = new ArrayList<>(1);
        ids.add(deploymentId);
        List<Integer> serialNos = SelectionModel.getDatabaseManager().getDb().getAlphaDao().findAlphaSerialNosForDeploymentIds(ids);
        if(serialNos != null && serialNos.size() > 0) {
            return serialNos.get(0);
        }
        return null;
    }

    /**
     * The picture is not stored here; savePicture stores it.
     */
    public AlphaPicture createPicture() {
        return new AlphaPicture();
    }

    /**
     * Looks up the id first: an existing row is updated, otherwise a new one is created. The
     * argument must be an AlphaPicture or the cast throws.
     */
    @Override
    public void savePicture(Picture alphaPicture) {
        AlphaPictureDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getAlphaPictureDao();
        if(dao.queryForId(alphaPicture.getId()) != null) {
            dao.update((AlphaPicture)alphaPicture);
        } else {
            dao.create((AlphaPicture)alphaPicture);
        }
    }

    /**
     * serialNo is not read; only the deployment id selects the picture.
     */
    @Override
    public Picture findPictureForDeployment(int serialNo, int deploymentId)
    {
        return SelectionModel.getDatabaseManager().getDb().getAlphaPictureDao().findAlphaPictureForDeployment(deploymentId);

    }

    /**
     * Uses the same insert-or-update check as savePicture, against the deployment DAO. The
     * argument must be an AlphaDeployment.
     */
    @Override
    public void saveDeployment(Deployment deployment) {
        AlphaDeploymentDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao();
        if(dao.queryForId(deployment.getId()) != null) {
            dao.update((AlphaDeployment)deployment);
        } else {
            dao.create((AlphaDeployment)deployment);
        }
    }
}
