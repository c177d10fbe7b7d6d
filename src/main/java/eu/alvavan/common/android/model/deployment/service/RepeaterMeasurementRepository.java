/*
 * Reads and writes repeater measurements for the `CountRepository` contract. The `Object`-typed
 * interface methods cast their dates to `Date` and forward to typed methods backed by the repeater
 * measurement DAO. There are two write paths. `saveMeasurement`, reached through
 * `replaceDuplicates`, first deletes other rows of the same deployment sharing the measurement's
 * date and start time, then does a create-or-update. `save` only upserts by id. The lookup maps
 * are keyed by measurement id, and `getCounts` always returns an empty map.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.model.db.RepeaterMeasurement;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterMeasurementDaoImpl;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.data.project.deployment.radio.RssiDevice;
import eu.alvavan.common.data.repository.CountRepository;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepeaterMeasurementRepository implements CountRepository {

    public List<RepeaterMeasurement> findMeasurementsForAreaInTimeSlot(
            int mAreaId,
            Date dateOpenSlotStart,
            Date dateCloseSlotStop) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForAreaInTimeSlot(mAreaId, dateOpenSlotStart, dateCloseSlotStop);
    }

    public RepeaterMeasurement getMeasurement(int mId) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().queryForId(mId);
    }

    // Replaces other measurements of the same deployment with the same start time
    public int saveMeasurement(RssiDevice<Date> m) {
        // Counts the rows deleted as duplicates. This count is the return value.
        int replaced = 0;

        final RepeaterMeasurementDaoImpl rmDao = SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao();
        final int deploymentId = m.getDeploymentId();
        final RepeaterMeasurement rM = (RepeaterMeasurement) m;

        // Both bounds are the measurement's own date, so only rows of this deployment recorded at
        // that date are candidates. The deployment id goes into the parameter named `mAreaId`.
        final List<RepeaterMeasurement> sameTimestamp = findMeasurementsForRepeaterDeploymentBetweenDates(
                deploymentId, rM.getMeasDate(), rM.getMeasDate());
        for (final RepeaterMeasurement s : sameTimestamp) {
            // The measurement's own row is kept; any other row with an equal start time is
            // deleted. For example, if deployment 7 holds rows 1 and 2 with the same start time
            // and m has id 1, row 2 is deleted and 1 is returned. A measurement whose id is null
            // matches no row, so every candidate with that start time is removed.
            if (!s.getId().equals(m.getId()) && s.getMeasStartTime().equals(m.getMeasStartTime())) {
                rmDao.delete(s);
                replaced++;
            }
        }
        // Written only after the deletions, so the saved row is the one left for that start time.
        rmDao.createOrUpdate((RepeaterMeasurement) m);

        return replaced;
    }

    public RepeaterMeasurement findMeasurementForDeploymentAndDate(int deploymentId, Date dateMeasured) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentAndDate(deploymentId, dateMeasured);
    }

    public RepeaterMeasurement findMeasurementForRepeaterDeploymentInTimeSlot(
            int repeaterDeploymentId,
            Date dateOpenSlotStart,
            Date dateCloseSlotStop) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentInTimeSlot(repeaterDeploymentId, dateOpenSlotStart, dateCloseSlotStop);
    }

    public List<RepeaterMeasurement> findMeasurementsForRepeaterDeploymentBetweenDates(
            int mAreaId,
            Date dateOpenSlotStart,
            Date dateCloseSlotStop) {
        return SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForRepeaterDeploymentBetweenDates(mAreaId, dateOpenSlotStart, dateCloseSlotStop);
    }

    /**
     * Two steps: find the latest measurement date, then load the measurement at that date. Null
     * comes back when the deployment has no measurements.
     */
    public RepeaterMeasurement findLatestMeasurementForDeployment(final int deploymentId) {
        RepeaterMeasurement latest = null;
        Date maxDate = SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMaxMeasurementDateForRepeaterDeployment(deploymentId);
        if (maxDate != null) {
            latest =
                    SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentAndDate(deploymentId, maxDate);
        }
        return latest;
    }

    public Map<Integer, RepeaterMeasurement> findMeasurementsByProjectAndDate(int projectId,
                                                                              Date dateMeasured) {
        final List<RepeaterMeasurement> measurements =
                SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForProjectAndDate(projectId, dateMeasured);

        // Keyed by measurement id. If the list held two entries with the same id, the later one
        // would replace the earlier.
        final Map<Integer, RepeaterMeasurement> measurementMap = new HashMap<>();
        for (final RepeaterMeasurement m : measurements) {
            measurementMap.put(m.getId(), m);
        }

        return measurementMap;
    }

    public Map<Integer, RepeaterMeasurement> findMeasurementsByAreaAndDate(int areaId, Date dateMeasured) {
        // Same id-keyed map as the project variant, limited to one area.
        final List<RepeaterMeasurement> measurements =
                SelectionModel.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForAreaAndDate(areaId, dateMeasured);

        final Map<Integer, RepeaterMeasurement> measurementMap = new HashMap<>();
        for (final RepeaterMeasurement m : measurements) {
            measurementMap.put(m.getId(), m);
        }

        return measurementMap;
    }

    @Override
    public int replaceDuplicates(LoggerMeasurement measurement) {
        // Raw cast; the argument must be a `RepeaterMeasurement`, or `saveMeasurement` fails on
        // its own cast.
        return saveMeasurement((RssiDevice) measurement);
    }

    @Override
    public LoggerMeasurement findMeasurementInTimeSlot(int deviceId, Object from, Object to) {
        return findMeasurementForRepeaterDeploymentInTimeSlot(deviceId, (Date) from, (Date) to);
    }

    @Override
    public LoggerMeasurement findMeasurementForDeploymentAndDate(int deploymentId, Object dateMeasured) {
        return findMeasurementForDeploymentAndDate(deploymentId, (Date) dateMeasured);
    }

    @Override
    public LoggerMeasurement findLatestMeasurement(int deploymentId) {
        return findLatestMeasurementForDeployment(deploymentId);
    }

    @Override
    public LoggerMeasurement lookupMeasurementById(int measurementId) {
        return getMeasurement(measurementId);
    }

    /**
     * Unlike replaceDuplicates, this never removes rows with the same start time.
     */
    @Override
    public void save(final RssiDevice measurement) {
        // Upsert decided by looking up the measurement's id: update when a row exists, create
        // otherwise.
        final RepeaterMeasurementDaoImpl repeaterMeasurementDao = SelectionModel.getDatabaseManager().getDb()
                .getRepeaterMeasurementDao();

        final RepeaterMeasurement repeaterMeasurement = (RepeaterMeasurement) measurement;
        final RepeaterMeasurement existing = repeaterMeasurementDao.queryForId(repeaterMeasurement.getId());

        if (existing != null) {
            repeaterMeasurementDao.update(repeaterMeasurement);
        } else {
            repeaterMeasurementDao.create(repeaterMeasurement);
        }
    }

    @Override
    public Map findMeasurementMapForArea(int areaId, Object dateMeasured) {
        return findMeasurementsByAreaAndDate(areaId, (Date) dateMeasured);
    }

    @Override
    public Map findMeasurementMapForProject(int projectId, Object dateMeasured) {
        return findMeasurementsByProjectAndDate(projectId, (Date) dateMeasured);
    }

    @Override
    public List findMeasurementsInTimeSlot(int areaId, Object from, Object to) {
        return findMeasurementsForAreaInTimeSlot(areaId, (Date) from, (Date) to);
    }

    @Override
    public List findMeasurementsBetweenDates(int deviceId, Object from, Object to) {
        return findMeasurementsForRepeaterDeploymentBetweenDates(deviceId,
                (Date) from, (Date) to);
    }

    @Override
    public LoggerMeasurement createMeasurement(Project2 project) {
        return newMeasurement(project);
    }

    @Override
    public Map<Date, Integer> getCounts(int projectId) {
        // Always an empty, unmodifiable map, whatever the project.
        return Collections.emptyMap();
    }

    /**
     * The project argument is ignored; a new, unsaved measurement is returned.
     */
    public RepeaterMeasurement newMeasurement(Project2<?> project) {
        return new RepeaterMeasurement();
    }
}
