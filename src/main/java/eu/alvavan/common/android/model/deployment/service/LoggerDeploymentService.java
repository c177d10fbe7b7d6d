/*
 * Stores and queries logger deployments for an Android app, getting DAOs from SelectionModel's
 * database manager on every call instead of holding them. Deploying a logger first collects it
 * from its current deployment, stamps the collect time and device states, and moves the alpha and
 * repeater links onto the new deployment. Many other methods forward a single DAO query unchanged.
 * The two measurement-id methods merge range deployments and daily measurements into one row of
 * measurement ids per deployment, one slot per date, ordered by logger serial number.
 */
package eu.alvavan.common.android.model.deployment.service;

import android.annotation.SuppressLint;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

/**
 * Implements LoggerAccess with Date for every time type parameter and keeps no state besides its
 * log, so any number of instances see the same database. The lint suppression covers the HashMap
 * with Integer keys built below, which Android lint would otherwise flag in favour of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class LoggerDeploymentService
        implements LoggerAccess<LoggerDeployment2<Date, Date>, Date, Date, Date>
{
    /**
     * Logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final org.slf4j.Logger log = LoggerFactory.getLogger(getClass());

    /**
     * deploy logger in area, collecting it from its current deployment first
     */
    @Override
    public LoggerDeployment createDeployment(int loggerId, int areaId, GeoPoint location, Date deployTime)
    {
        // Collecting runs first so the previous deployment is closed at the same instant the new
        // one starts. It writes COLLECTED to the logger, and the DEPLOYED write below comes later,
        // so DEPLOYED is what remains stored.
        final var collectedDeployment = collectLogger(loggerId, deployTime);

        // Loaded again after collectLogger has updated the row, so this copy reflects the
        // collected state before it is set to DEPLOYED.
        final var logger = SelectionModel.getDatabaseManager().getDb().getLoggerDao().queryForId(loggerId);
        final var area = SelectionModel.getDatabaseManager().getDb().getAreaDao().queryForId(areaId);
        final var deployment = new LoggerDeployment(area, logger, location, deployTime);

        // The new deployment must exist in the table before the update below can give it the
        // inherited links.
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().create(deployment);
        logger.setDeviceState(DeviceState.DEPLOYED);
        SelectionModel.getDatabaseManager().getDb().getLoggerDao().update(logger);

        log.info("Logger " + deployment.getDevice().getSerialNo() + " deployed in " + deployment.getArea().getName() + " at " + deployTime.toString());

        // Null when the logger had no current deployment; then there are no links to hand over.
        // Example: the old deployment points to alpha A and repeater R, so the new one receives A
        // and R and the old one is saved with both set to null, leaving each link on a single
        // deployment.
        if (collectedDeployment != null)
        {
            deployment.setAlphaDeployment(collectedDeployment.getAlphaDeployment());
            deployment.setRepeaterDeployment(collectedDeployment.getRepeaterDeployment());
            SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update(deployment);

            collectedDeployment.setAlphaDeployment(null);
            collectedDeployment.setRepeaterDeployment(null);
            SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update(collectedDeployment);
        }


        return deployment;
    }

    @Override
    public LoggerDeployment createDeployment(Area2 area, Device<Date> device, GeoPoint location, Date deployTime)
    {
        // Builds the deployment object only, with no database write and no collecting of earlier
        // deployments. The casts require the concrete Area and Logger types, or a
        // ClassCastException is thrown. saveDeployment can persist the result.
        return new LoggerDeployment((Area) area, (Logger) device, location, deployTime);
    }

    /**
     * collect logger from its current deployment
     */
    public LoggerDeployment collectLogger(int loggerId, Date collectTime)
    {
        final var db = SelectionModel.getDatabaseManager().getDb();
        // Null means nothing to collect; the method then returns without changing the database,
        // and createDeployment skips the handover.
        var deployment = db.getLoggerDeploymentDao().findCurrentLoggerDeploymentForLogger(loggerId);
        if (deployment == null)
        {
            return null;
        }
        // Refreshing the deployment and then its area reloads their fields from the database, so
        // the area name in the log line below is filled in.
        db.getLoggerDeploymentDao().refresh(deployment);
        db.getAreaDao().refresh(deployment.getArea());


        log.info("Logger " + deployment.getDevice().getSerialNo() + " collected from " + deployment.getArea().getName());
        // The deployment row keeps its area and device and only gains the collect time, which
        // closes it.
        deployment.setCollectTime(collectTime);
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update(deployment);


        var logger = deployment.getDevice();
        // The device is refreshed before its state changes, so the update writes the other logger
        // fields as currently stored.
        SelectionModel.getDatabaseManager().getDb().getLoggerDao().refresh(logger);
        logger.setDeviceState(DeviceState.COLLECTED);
        SelectionModel.getDatabaseManager().getDb().getLoggerDao().update(logger);
        return deployment;
    }

    @Override
    public LoggerDeployment findDeploymentById(int id)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().queryForId(id);
    }

    @Override
    public Map findDeploymentsForIds(Collection ids)
    {
        // Raw Map and Collection types pass straight through, so key and value types are whatever
        // the DAO returns.
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForIds(ids);
    }

    /**
     * find the deployment of the logger with the given serial number at the given time
     */
    @Override
    public LoggerDeployment findDeploymentAtTime(int areaId, int loggerSerialNo, Date timeStamp)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentForProjectAndSerialNoAtTime(areaId, loggerSerialNo, timeStamp);
    }

    /**
     * find the deployment of the logger with the given serial number deployed at exactly the given time
     */
    @Override
    public LoggerDeployment2<Date, Date> findDeploymentAtExactDeployTime(int areaId, int loggerSerialNo, Date timeStamp)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime(areaId, loggerSerialNo, timeStamp);
    }

    @Override
    public LoggerDeployment findCurrentDeploymentForProjectAndSerialNo(int areaId, int serialNo)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentForProjectAndSerialNo(areaId, serialNo);
    }

    @Override
    public LoggerDeployment findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentForAreaAndSerialNo(areaId, serialNo);
    }

    /**
     * find from which Deployment the given soundSignal was recorded.
     *
     * @param signal The soundSignal to search for
     * @return The found deployment (Might be null!)
     */
    @Override
    public LoggerDeployment findDeploymentForSignal(SignalRecording signal)
    {
        final var db = SelectionModel.getDatabaseManager().getDb();
        // The chain is walked one reference at a time: signal to measurement to deployment. Each
        // object is refreshed before its reference is followed, so the next link comes from stored
        // data. The signal must be a SoundSignal or the cast throws.
        db.getSoundSignalDao().refresh((SoundSignal) signal);
        var measurement = ((SoundSignal) signal).getMeasurement();
        db.getMeasurementDao().refresh(measurement);
        var deployment = measurement.getDeployment();
        db.getLoggerDeploymentDao().refresh(deployment);
        return deployment;
    }

    @Override
    public Integer findSerialNoForDeployment(int id)
    {
        // The single id is wrapped in a one-element list so the batch serial-number query can be
        // reused.
        ArrayList<Integer> idList = new ArrayList<>(1);
        idList.add(id);
        List<Integer> serialNos = SelectionModel.getDatabaseManager().getDb().getLoggerDao().findLoggerSerialNosForDeploymentIds(idList);
        // A null or empty result yields null, which the comparators below treat as no serial
        // number.
        if (serialNos != null && serialNos.size() > 0)
        {
            return serialNos.get(0);
        }
        return null;
    }

    @Override
    public Picture findPictureForDeployment(int areaId, int loggerDeploymentId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerPictureDao().findLoggerPictureForDeployment(loggerDeploymentId);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForProject(Integer projectId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProject(projectId);
    }

    @Override
    public List<LoggerDeployment> findCurrentDeploymentsForProject(int projectId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsForProject(projectId);
    }

    @Override
    public List<LoggerDeployment> findCurrentDeploymentsForArea(int areaId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsForArea(areaId);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForProjectAndDate(int areaId, Date date)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProjectAndDate(areaId, date);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForAreaAndDate(int areaId, Date date)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaAndDate(areaId, date);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForAreaAtTime(int areaId, Date date)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaAndTime(areaId, date);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsByArea(int areaId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForArea(areaId);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForProjectAtTime(int projectId, Date time)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProjectAndTime(projectId, time);
    }

    /**
     * Not an interface override; findMeasurementIdsForProjectInRange calls it to seed its keys.
     */
    public List<LoggerDeployment> findDeploymentsForProjectInRange(int areaId, Date fromDate, Date toDate)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProjectInDateRange(areaId, fromDate, toDate);
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForAreaInRange(int areaId, Date fromDate, Date toDate)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaInDateRange(areaId, fromDate, toDate);
    }

    @Override
    public LoggerDeployment findLatestDeploymentForProjectAndSerialNo(int projectId, int serialNo)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLatestLoggerDeploymentForProjectAndSerialNo(projectId, serialNo);
    }

    /**
     * find all deployments and attached measurement ids in given time range,
     * ordered by logger serial number
     */
    @Override
    public Map<Integer, List<Integer>> findMeasurementIdsForProjectInRange(int projectId, Date fromDate, Date toDate)
    {
        // Maps deployment id to a list holding one measurement id, or null, per date in the range.
        final var result = new HashMap<Integer, List<Integer>>();
        final var deployments = findDeploymentsForProjectInRange(projectId, fromDate, toDate);
        for (var deployment : deployments)
        {
            // Every deployment overlapping the range gets a row, even one with no measurements in
            // it.
            if (!result.containsKey(deployment.getId()))
            {
                result.put(deployment.getId(), new ArrayList<>());
            }
        }

        // One date list feeds both passes, so they see the same dates in the same order.
        final var datesToCheck = DateUtils.getDatesInRange(fromDate, toDate);
        for (var checkDate : datesToCheck)
        {
            var deployments2 = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementsForProjectAndDate(projectId, checkDate);
            for (var measurement : deployments2)
            {
                // Adds deployments that have a measurement on a checked date but were not returned
                // by the range query.
                if (!result.containsKey(measurement.getDeploymentId()))
                {
                    result.put(measurement.getDeploymentId(), new ArrayList<>());
                }
            }
        }

        for (var checkDate : datesToCheck)
        {
            // Only the list values change inside this loop and the key set does not, so iterating
            // the live key view is allowed. All keys were added before this loop, so each list
            // gets exactly one entry per date.
            var deploymentIds = result.keySet();
            for (var deploymentId : deploymentIds)
            {
                var measurement = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementForLoggerDeploymentAndDate(deploymentId, checkDate);
                // Example: three dates and deployment 7 measured only on the second date give 7 ->
                // [null, 42, null], where 42 is that measurement's id.
                result.get(deploymentId).add(measurement != null ? measurement.getId() : null);
            }
        }

        List<Integer> sortedKeys = new ArrayList<>(result.keySet());
        // Each comparison looks up two serial numbers, one query each. Deployments with equal
        // serials keep the HashMap's iteration order, since Collections.sort is stable.
        Collections.sort(sortedKeys, this::compareSerialNos);
        // A LinkedHashMap keeps the sorted key order for callers that iterate the result.
        Map<Integer, List<Integer>> sortedResult = new LinkedHashMap<>();
        for (Integer key : sortedKeys)
        {
            sortedResult.put(key, result.get(key));
        }

        return sortedResult;
    }

    /**
     * Compares deployment ids by the serial numbers of their loggers; when either serial number is
     * null the pair counts as equal.
     */
    private int compareSerialNos(Integer a, Integer b)
    {
        var serialNoA = findSerialNoForDeployment(a);
        var serialNoB = findSerialNoForDeployment(b);
        if (serialNoA != null && serialNoB != null)
        {
            return serialNoA.compareTo(serialNoB);
        }
        return 0;

    }

    @Override
    public Map<Integer, List<Integer>> findMeasurementIdsForAreaInRange(int areaId, Date fromDate, Date toDate)
    {
        // A TreeMap iterates keys in ascending deployment id, so after the stable sort below,
        // deployments whose loggers share a serial number stay in id order.
        final var result = new TreeMap<Integer, List<Integer>>();
        final var deployments = findDeploymentsForAreaInRange(areaId, fromDate, toDate);
        for (var deployment : deployments)
        {
            if (!result.containsKey(deployment.getId()))
            {
                result.put(deployment.getId(), new ArrayList<>());
            }
        }

        final var datesToCheck = DateUtils.getDatesInRange(fromDate, toDate);
        for (final var checkDate : datesToCheck)
        {
            // Same merge as the project version, but measurements are found per area and date.
            final var deployments2 = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementsForAreaAndDate(areaId, checkDate);
            for (var measurement : deployments2)
            {
                if (!result.containsKey(measurement.getDeploymentId()))
                {
                    result.put(measurement.getDeploymentId(), new ArrayList<>());
                }
            }
        }

        for (final var checkDate : datesToCheck)
        {
            final var deploymentIds = result.keySet();
            for (final var deploymentId : deploymentIds)
            {
                // One lookup per deployment per date: 10 deployments over 30 dates run 300
                // queries.
                final var measurement = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementForLoggerDeploymentAndDate(deploymentId, checkDate);
                result.get(deploymentId).add(measurement != null ? measurement.getId() : null);
            }
        }

        List<Integer> sortedKeys = new ArrayList<>(result.keySet());
        // Sorted by logger serial number with the same rule as compareSerialNos.
        Collections.sort(sortedKeys, this::compareSerialNosOfDeployments);

        Map<Integer, List<Integer>> sortedResult = new LinkedHashMap<>();
        for (final Integer key : sortedKeys)
        {
            sortedResult.put(key, result.get(key));
        }

        return sortedResult;
    }

    /**
     * Comparator for the area grid; returns 0 when either deployment has no serial number.
     */
    private int compareSerialNosOfDeployments(Integer a, Integer b)
    {
        var serialNoA = findSerialNoForDeployment(a);
        var serialNoB = findSerialNoForDeployment(b);
        if (serialNoA != null && serialNoB != null)
        {
            return serialNoA.compareTo(serialNoB);
        }
        return 0;

    }

    @Override
    public LoggerDeployment findDeploymentForMeasurement(Integer measurementId)
    {
        // An unknown measurement id gives null, and null is returned. The deployment is returned
        // as it is held by the measurement, with no refresh.
        var measurement = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().queryForId(measurementId);
        if (measurement != null)
        {
            return measurement.getDeployment();
        }
        return null;
    }

    @Override
    public List<LoggerDeployment> findDeploymentsForAlpha(int alphaDeploymentId)
    {
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAlpha(alphaDeploymentId);
    }

    @Override
    public void saveDeployment(Deployment deployment)
    {
        var dao = SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao();
        // Looks up the id first to choose between update and create, so saving the same object
        // twice updates it rather than inserting a duplicate. The deployment must be a
        // LoggerDeployment for either DAO call.
        var existing = dao.queryForId(deployment.getId());
        if (existing != null)
        {
            dao.update((LoggerDeployment) deployment);
        }
        else
        {
            dao.create((LoggerDeployment) deployment);
        }
    }

    @Override
    public LoggerPicture createPicture()
    {
        // Returns an empty picture that is not stored until savePicture is called.
        return new LoggerPicture();
    }

    @Override
    public void savePicture(Picture picture)
    {
        var dao = SelectionModel.getDatabaseManager().getDb().getLoggerPictureDao();
        // Same lookup-then-update-or-create rule as saveDeployment, keyed on the picture id.
        var existing = dao.queryForId(picture.getId());
        if (existing != null)
        {
            dao.update((LoggerPicture) picture);
        }
        else
        {
            dao.create((LoggerPicture) picture);
        }
    }

    @Override
    public List<? extends LoggerDeployment2<Date, Date>> findDeploymentsForSerialNoOverlappingRange(int serialNo, Date fromDate, Date toDate)
    {
        // The DAO's list is returned as is, typed with a wildcard to match the interface.
        return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForSerialNoOverlappingWithDateRange(serialNo, fromDate, toDate);
    }
}
