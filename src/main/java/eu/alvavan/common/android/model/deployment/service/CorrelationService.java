/*
 * Serves correlations, their spectra, curves, meta info and filter bands from the ORMLite database
 * that SelectionModel provides on each call. The Date-typed methods do the work; the Generic
 * interface methods take Object times and cast them to Date, so a non-Date argument throws
 * ClassCastException. The new... factories return unsaved entities typed by interface, and the
 * matching save methods cast them back to the concrete entity class before handing them to that
 * class's DAO. findByLoggerDeployment is the one method that builds its own query, joining
 * correlations to sound signals.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;
import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.CorrelationMetaInfo;
import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationRef;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CorrelationService implements eu.alvavan.common.data.repository.MeasurementAccess {

    /**
     * Only builds the object in memory; saveCorrelation is what inserts it.
     */
    public Correlation createCorrelation() {
        return new Correlation();
    }

    @Override
    public List<Correlation> findCorrelationsForProject(int loggerDeploymentId) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProject(loggerDeploymentId);
    }

    /**
     * How the date is matched against stored times is left entirely to the DAO query.
     */
    public List<Correlation> findCorrelationsForProjectOnDate(int loggerDeploymentId, Date date) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectAndDate(loggerDeploymentId, date);
    }

    public List<Correlation> findCorrelationsForProjectInPeriod(int projectId, Date startTime, Date endTime) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectInTimeSlot(projectId,
                startTime, endTime);
    }

    public List<Correlation> findCorrelationsForAreaInPeriod(int areaId, Date startTime, Date endTime) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaInTimeSlot(areaId,
                startTime, endTime);
    }

    /**
     * The Generic interface methods, which take Object times, delegate here.
     */
    public List<Correlation> findCorrelationsForAreaAtMeasurementTime(int areaId, Date measTime) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaAtMeasurementTime(areaId,
                measTime);
    }

    public List<Correlation> findCorrelationsForProjectAtMeasurementTime(int projectId, Date measTime) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectAtMeasurementTime(projectId,
                measTime);
    }

    public List<Correlation> findCorrelationsForAreaOnDate(int areaId, Date date) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaAndDate(areaId, date);
    }

    public Correlation getCorrelationById(int id) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().queryForId(id);
    }

    /**
     * Takes two deployment ids, so it looks up the correlations belonging to that pair on the
     * given date.
     */
    public List<Correlation> findCorrelationsForDeploymentsOnDate(int loggerDeploymentAId, int loggerDeploymentBId, Date date) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForLoggerDeploymentsAndDate(loggerDeploymentAId, loggerDeploymentBId, date);
    }

    /**
     * Delete all correlations and filter bands of a certain project in a given period.
     */
    public void deleteCorrelationsForProjectInPeriod(int projectId, Date fromDate, Date toDate) {
        SelectionModel.getDatabaseManager().getDb().getCorrelationDao().deleteCorrelationsAndFilterBandsForProjectInTimeSlot(projectId,
                fromDate, toDate);
    }

    /**
     * Delete all correlations and filter bands of a certain area in a given period.
     */
    public void deleteCorrelationsForAreaInPeriod(int areaId, Date fromDate, Date toDate) {
        SelectionModel.getDatabaseManager().getDb().getCorrelationDao().deleteCorrelationsAndFilterBandsForAreaInTimeSlot(areaId, fromDate,
                toDate);
    }

    /**
     * Passes the DAO's int[][] result through unchanged; its layout is defined by the DAO.
     */
    @Override
    public int[][] deleteCorrelationsBetweenDeployments(int deploymentA, int deploymentB) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().deleteCorrelationsAndFilterBandsBetweenDeployments(deploymentA, deploymentB);

    }

    public CorrelationCurve createCorrelationCurve() {
        return new CorrelationCurve();
    }

    public CorrelationCoherenceSpectrum createCoherenceSpectrum() {
        return new CorrelationCoherenceSpectrum();
    }

    public CorrelationSpectrum createSpectrum() {
        return new CorrelationSpectrum();
    }

    /**
     * The returned elements are FilterBand2 rows, the same type createFilterProjection builds.
     */
    public List<? extends SpectrumFilter<Date>> findFilterBandsForDeployments(int loggerDeploymentAId, int loggerDeploymentBId,
                                                                              Date date) {
        return SelectionModel.getDatabaseManager().getDb().getFilterBand2Dao().findFilterBandsForLoggerDeploymentsAndDate(loggerDeploymentAId,
                loggerDeploymentBId, date);
    }

    /**
     * Which correlation counts as best is decided inside the DAO by its quality value.
     */
    public Correlation findBestCorrelation(int loggerDeploymentId, Date measurementDate) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().findCorrelationWithMaxQuality(
                loggerDeploymentId, measurementDate);
    }

    public CorrelationMetaInfo createMetaInfo() {
        return new CorrelationMetaInfo();
    }

    /**
     * Returns a raw List so it can satisfy the untyped interface signature.
     */
    @Override
    public List findFilterBandsGeneric(int deployment1Id, int deployment2Id, Object date) {
        return findFilterBandsForDeployments(deployment1Id, deployment2Id, (Date) date);
    }

    @Override
    public SignalCorrelation findBestCorrelationGeneric(int loggerDeploymentId, Object measurementDate) {
        return findBestCorrelation(loggerDeploymentId, (Date) measurementDate);
    }

    @Override
    public void deleteCorrelationsForProjectInPeriodGeneric(int loggerDeploymentId, Object startTime, Object endTime) {
        deleteCorrelationsForProjectInPeriod(loggerDeploymentId, (Date) startTime, (Date) endTime);
    }

    @Override
    public List findCorrelationsForProjectInPeriodGeneric(int projectId, Object startTime, Object endTime) {
        return findCorrelationsForProjectInPeriod(projectId, (Date) startTime, (Date) endTime);
    }

    @Override
    public void deleteCorrelationsForAreaInPeriodGeneric(int areaId, Object startTime, Object endTime) {
        deleteCorrelationsForAreaInPeriod(areaId, (Date) startTime, (Date) endTime);
    }

    @Override
    public List findCorrelationsForAreaInPeriodGeneric(int areaId, Object startTime, Object endTime) {
        return findCorrelationsForAreaInPeriod(areaId, (Date) startTime, (Date) endTime);
    }

    /**
     * The first argument is passed on as a project id, whatever its name says.
     */
    @Override
    public List findCorrelationsForProjectAtMeasurementTimeGeneric(int areaId, Object measTime) {
        return findCorrelationsForProjectAtMeasurementTime(areaId, (Date) measTime);
    }

    /**
     * The first argument is used as an area id.
     */
    @Override
    public List findCorrelationsForAreaOnDateGeneric(int deployment1Id, Object date) {
        return findCorrelationsForAreaOnDate(deployment1Id, (Date) date);
    }

    @Override
    public List findCorrelationsForAreaAtMeasurementTimeGeneric(int areaId, Object measTime) {
        return findCorrelationsForAreaAtMeasurementTime(areaId, (Date) measTime);
    }

    /**
     * The first argument is used as a project id.
     */
    @Override
    public List findCorrelationsForProjectOnDateGeneric(int areaId, Object date) {
        return findCorrelationsForProjectOnDate(areaId, (Date) date);
    }

    /**
     * Finds correlations where the deployment is on either side of the pair and whose joined sound
     * signal starts within the period. The times are bound as they are, without the Date cast the
     * other Generic methods use.
     */
    @Override
    public List findByLoggerDeployment(int loggerDeploymentId, Object startTime, Object endTime) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        try {
            // The signal builder holds only the time filter; it takes effect through the join
            // below.
            QueryBuilder<SoundSignal, Integer> signalQb = db.getSoundSignalDao().queryBuilder();
            // The range is half-open: a start of midnight and an end of the next midnight take
            // signals starting that day, while one starting exactly at the end time is excluded.
            signalQb.where().ge("measStartTime", new SelectArg(startTime))
                    .and().lt("measStartTime", new SelectArg(endTime));
            QueryBuilder<Correlation, Integer> correlationQb = db.getCorrelationDao().queryBuilder();
            // The OR on both foreign-key columns matches the deployment whether it was stored as
            // the first or the second logger of the pair.
            correlationQb.where().eq("loggerDeployment1_id", new SelectArg(loggerDeploymentId))
                    .or().eq("loggerDeployment2_id", new SelectArg(loggerDeploymentId));
            // The join runs over the first sound signal of each correlation.
            return correlationQb.join(signalQb).query();
        } catch (SQLException e) {
            // Wraps the checked SQLException so the interface method needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * These new... methods expose the factories under the interface types; none of them touches
     * the database.
     */
    @Override
    public SignalCorrelation newCorrelation() {
        return createCorrelation();
    }

    @Override
    public CorrelationHolder newCoherenceSpectrum() {
        return createCoherenceSpectrum();
    }

    @Override
    public CorrelationRef newSpectrum() {
        return createSpectrum();
    }

    @Override
    public CorrelationCurveHolder newCorrelationCurve() {
        return createCorrelationCurve();
    }

    @Override
    public CorrelationComment newMetaInfo() {
        return createMetaInfo();
    }

    /**
     * Returns the int from the ORMLite DAO create call, which reports the number of rows affected.
     */
    @Override
    public int saveCorrelation(SignalCorrelation correlation) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().create((Correlation) correlation);
    }

    @Override
    public int updateCorrelation(SignalCorrelation correlation) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().update((Correlation) correlation);
    }

    /**
     * Reloads the object's fields from its stored row, overwriting any values changed in memory.
     */
    @Override
    public int refreshCorrelation(SignalCorrelation correlation) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh((Correlation) correlation);
    }

    @Override
    public SignalCorrelation getCorrelation(int correlationId) {
        return getCorrelationById(correlationId);
    }

    @Override
    public List findCorrelationsForDeploymentsGeneric(int loggerDeploymentId1, int loggerDeploymentId2, Object date) {
        return findCorrelationsForDeploymentsOnDate(loggerDeploymentId1, loggerDeploymentId2, (Date) date);
    }

    @Override
    public int saveCorrelationCurve(CorrelationCurveHolder cc) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationCurveDao().create((CorrelationCurve) cc);
    }

    @Override
    public int saveCoherenceSpectrum(CorrelationHolder cs) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationCoherenceSpectrumDao().create((CorrelationCoherenceSpectrum) cs);
    }

    @Override
    public int saveSpectrum(CorrelationRef cs) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationSpectrumDao().create((CorrelationSpectrum) cs);
    }

    /**
     * A fresh, unsaved FilterBand2; persist it with saveFilterProjection.
     */
    @Override
    public SpectrumFilter<Date> createFilterProjection() {
        return new FilterBand2();
    }

    @Override
    public int saveFilterProjection(SpectrumFilter fb2) {
        // Accepts the raw SpectrumFilter type, but only a FilterBand2 survives the cast.
        return SelectionModel.getDatabaseManager().getDb().getFilterBand2Dao().create((FilterBand2) fb2);
    }

    @Override
    public int updateFilterBand(SpectrumFilter fb) {
        return SelectionModel.getDatabaseManager().getDb().getFilterBand2Dao().update((FilterBand2) fb);
    }

    @Override
    public int deleteFilterBand(SpectrumFilter fb) {
        return SelectionModel.getDatabaseManager().getDb().getFilterBand2Dao().delete((FilterBand2) fb);
    }

    @Override
    public int saveMetaInfo(CorrelationComment metaInfo) {
        return SelectionModel.getDatabaseManager().getDb().getCorrelationMetaInfoDao().create((CorrelationMetaInfo) metaInfo);
    }
}
