/*
 * ORMLite data access for MeasurementPeriod rows with Integer keys, adding an area-scoped delete,
 * a per-project list and area lookups by start time or overlapping span.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.MeasurementPeriod;

import java.util.Date;
import java.util.List;

public interface MeasurementPeriodDao extends Dao<MeasurementPeriod, Integer> {

    /**
     * Unlike the neighbouring DAO interfaces, none of these added methods declares SQLException,
     * so callers need no checked-exception handling for them.
     */
    public void deleteMeasurementPeriodsForArea(int areaId);

    public List<MeasurementPeriod> findMeasurementPeriodsForProject(int projectId);

    public List<MeasurementPeriod> findOverlappingPeriodsForArea(Date measStartTime, Date measEndTime, int areaId);

    public MeasurementPeriod loadMeasurementPeriodForAreaAndMeasStartTime(int areaId, Date measStartTime);

}
