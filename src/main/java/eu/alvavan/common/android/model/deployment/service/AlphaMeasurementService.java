/*
 * Reads and writes alpha measurements through the AlphaMeasurement DAO of the shared
 * SelectionModel database. Lookups pass their parameters straight to the DAO. The map methods key
 * listed measurements by their own id, and findLatestMeasurement chains a max-date query with an
 * exact-date lookup. replaceDuplicates and saveMeasurement write rows; replaceDuplicates first
 * deletes other rows with the same deployment and start time.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.AlphaMeasurement;
import eu.alvavan.common.android.model.db.dao.impl.AlphaMeasurementDaoImpl;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.device.HumidityDevice;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlphaMeasurementService implements MapDataAccess<Date, Date> {

    /**
     * The project argument is not read; the returned measurement is empty.
     */
    public AlphaMeasurement createMeasurement(Project2<?> project) {
        return new AlphaMeasurement();
    }

    public List<AlphaMeasurement> findMeasurementsInTimeSlot(int areaId, Date minDate, Date maxDate) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementsForAreaInTimeSlot(areaId, minDate, maxDate);
    }

    public AlphaMeasurement lookupMeasurementById(int alphaMeasId) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().queryForId(alphaMeasId);
    }

    /**
     * Queries the deployment's measurements using the new measurement's date as both bounds. It
     * deletes each row with a different id but an equal start time, then creates or updates the
     * new row, and returns the number deleted. Example: if two returned rows share the start time
     * and one carries the new row's id, one row is deleted and 1 is returned.
     */
    public int replaceDuplicates(HumidityDevice<Date> newAlphaMeas) {
        AlphaMeasurementDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao();

        int deploymentId = newAlphaMeas.getDeploymentId();
        // The cast requires an AlphaMeasurement; any other HumidityDevice throws a
        // ClassCastException.
        AlphaMeasurement meas = ((AlphaMeasurement)newAlphaMeas);
        int delCount = 0;

        List<AlphaMeasurement> currentMeasurements = findMeasurementsBetweenDates(deploymentId, meas.getMeasDate(), meas.getMeasDate());

        for(AlphaMeasurement currentMeas : currentMeasurements) {
            if(currentMeas.getId().equals(newAlphaMeas.getId())) continue;
            if (currentMeas.getMeasStartTime().equals(newAlphaMeas.getMeasStartTime())) {
                dao.delete(currentMeas);
                delCount++;
            }

        }
        // Runs after the deletes, so among the rows the query returned, only the new one is left
        // at that start time.
        dao.createOrUpdate(meas);
        return delCount;
    }

    public AlphaMeasurement findMeasurementForDeploymentAndDate(int alphaDeploymentId, Date measDate) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementForAlphaDeploymentAndDate(alphaDeploymentId, measDate);
    }

    public AlphaMeasurement findMeasurementInTimeSlot(int alphaDeploymentId, Date minDate, Date maxDate) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementForAlphaDeploymentInTimeSlot(alphaDeploymentId, minDate, maxDate);
    }

    public List<AlphaMeasurement> findMeasurementsBetweenDates(int alphaDeploymentId, Date minDate, Date maxDate) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementsForAlphaDeploymentBetweenDates(alphaDeploymentId, minDate, maxDate);
    }

    /**
     * Makes two queries: the largest measurement date for the deployment, then the row at that
     * date. Returns null when the deployment has no measurements.
     */
    public AlphaMeasurement findLatestMeasurement(int alphaDeploymentId) {
        Date measDate = SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMaxMeasurementDateForAlphaDeployment(alphaDeploymentId);
        if (measDate == null) {
            return null;
        }
        return SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementForAlphaDeploymentAndDate(alphaDeploymentId, measDate);
    }

    /**
     * Keys each row by its own measurement id. An empty query result gives an empty map.
     */
    public Map<Integer, AlphaMeasurement> findMeasurementMapForProject(int projectId, Date measDate) {
         Map<Integer, AlphaMeasurement> result = new HashMap<Integer, AlphaMeasurement>();

        List<AlphaMeasurement> measList =
                SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementsForProjectAndDate(projectId, measDate);

        for (AlphaMeasurement m : measList) {
            result.put(m.getId(), m);
        }

        return result;
    }

    public Map<Integer, AlphaMeasurement> findMeasurementMapForArea(int areaId, Date measDate) {
        Map<Integer, AlphaMeasurement> result = new HashMap<Integer, AlphaMeasurement>();

        List<AlphaMeasurement> measList =
                SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao().findMeasurementsForAreaAndDate(areaId, measDate);

        for (AlphaMeasurement m : measList) {
            result.put(m.getId(), m);
        }
        return result;
    }

    /**
     * Returns an empty immutable map for any project, without running a query.
     */
    @Override
    public Map<Date,Integer> countMeasurementsByDate(int projectId) {
        return Collections.emptyMap();
    }

    @Override
    public void saveMeasurement(HumidityDevice measurement) {
        AlphaMeasurementDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getAlphaMeasurementDao();
        if(dao.queryForId(((AlphaMeasurement)measurement).getId()) != null) {
            dao.update(((AlphaMeasurement)measurement));
        } else {
            dao.create(((AlphaMeasurement)measurement));
        }
    }
}
