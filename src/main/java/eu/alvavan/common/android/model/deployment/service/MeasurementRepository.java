/*
 * Implements StreamAccess storage for logger measurements and their histograms, sound signals and
 * their signal blocks, correlation calculation dates, and per-area measurement periods. The
 * interface methods take dates as Object and cast them to java.util.Date before forwarding to
 * typed public methods. Each method fetches the DatabaseHelper from SelectionModel's database
 * manager on every call, and the only field is the log. Save methods write the parent row first
 * and refresh it, then write child rows against that stored parent. Measurement periods are kept
 * merged: a new time range absorbs every period for the area that lies within a given number of
 * days of it.
 */
package eu.alvavan.common.android.model.deployment.service;

import com.j256.ormlite.dao.ForeignCollection;

import eu.alvavan.common.android.model.comparator.EndDateComparator;
import eu.alvavan.common.android.model.comparator.MeasurementComparator;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.CorrelationCalculationDate;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.MeasurementPeriodDao;
import eu.alvavan.common.android.model.db.dao.impl.LoggerMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementHistogramDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementPeriodDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.SignalMeasBlockDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.SoundSignalDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.datetime.DateUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementRepository implements StreamAccess {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger log = LoggerFactory
            .getLogger(this.getClass());

    @Override
    public int replaceDuplicates(LoggerMeasurement streamMeasurement) {
        return replaceDuplicateMeasurements((SoundSignal2) streamMeasurement);
    }

    @Override
    public List findMeasurementsBetweenDates(int deploymentId, Object fromDate, Object toDate) {
        // Date arguments must be java.util.Date instances, or the cast throws ClassCastException;
        // the same holds for every Object date below.
        return findMeasurementsForLoggerDeploymentBetweenDates(
                deploymentId, (Date)fromDate, (Date)toDate);
    }

    @Override
    public Map findMeasurementMapForArea(int areaId, Object time) {
        return findMeasurementMapForAreaAndDate(areaId, (Date)time);
    }

    @Override
    public SignalBlock createSignalMeasBlock(SignalRecording signal) {
        return newSignalMeasBlock(signal);
    }

    @Override
    public SignalRecording createSoundSignal() {
        return newSoundSignal();
    }

    @Override
    public SignalRecording findSoundSignalById(Integer signalId) {
        return findSoundSignal(signalId);
    }

    @Override
    public LoggerMeasurement findMeasurementInTimeSlot(int deploymentId, Object time, Object time2) {
        return findMeasurementForLoggerDeploymentInTimeSlot(deploymentId, (Date)time, (Date)time2);
    }

    @Override
    public LoggerMeasurement createMeasurement(Project2 project2) {
        return newMeasurement(project2);
    }

    @Override
    public Map findMeasurementMapForProject(int projectId, Object time) {
        return findMeasurementMapForProjectAndDate(projectId, (Date)time);
    }

    @Override
    public LoggerMeasurement findMeasurementForDeploymentAndDate(int deploymentId, Object time) {
        return findMeasurementForLoggerDeploymentAndDate(deploymentId, (Date)time);
    }

    @Override
    public List findMeasurementsInTimeSlot(int areaId, Object fromDate, Object toDate) {
        return findMeasurementsForAreaInTimeSlot(areaId, (Date)fromDate, (Date)toDate);
    }

    @Override
    public LoggerMeasurement findLatestMeasurement(int deploymentId) {
        return findLatestMeasurementForDeployment(deploymentId);
    }

    @Override
    public LoggerMeasurement lookupMeasurementById(int measurementId) {
        return findMeasurementById(measurementId);
    }

    public Measurement newMeasurement(Project2<?> project){
        // Returns a new unsaved Measurement; the project argument is not read.
        return new Measurement();
    }

    @Override
    public void saveMeasurement(SoundSignal2 streamMeasurement, byte[] histogramData){
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        Measurement measurement = (Measurement) streamMeasurement;
        // Upsert by id: an existing row is updated and any other is inserted.
        if(dao.queryForId(measurement.getId()) != null) {
            dao.update(measurement);
        } else {
            dao.create(measurement);
        }
        // Refresh reloads the row from the database, so the histogram check below sees the stored
        // link and not only what the caller set.
        dao.refresh(measurement);

        // With null histogram data, any stored histogram is left as it is.
        if (histogramData != null) {
            MeasurementHistogramDaoImpl histogramDao = db.getMeasurementHistogramDao();

            MeasurementHistogram histogram;

            // An existing histogram object is reused, so its row is overwritten instead of a
            // second histogram being created for the measurement.
            if (measurement.getHistogram() != null) {
                histogram = measurement.getHistogram();
            } else {
                histogram = new MeasurementHistogram();
            }

            histogram.setRawData(histogramData);
            histogram.setMeasurement(measurement);

            // The test is repeated because histogram was chosen from the same value above: create
            // when it is new, update when it was reused.
            if (measurement.getHistogram() == null) {
                histogramDao.create(histogram);
            } else {
                histogramDao.update(histogram);
            }
        }
    }

    public SoundSignal newSoundSignal(){
        return new SoundSignal();
    }

    @Override
    public void saveSoundSignal(SignalRecording recording, List measBlocks){
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        SoundSignalDaoImpl dao = db.getSoundSignalDao();

        SoundSignal signal = (SoundSignal) recording;
        // Existence is decided by looking the signal up by id, then the signal is updated or
        // inserted.
        SoundSignal signalDb = findSoundSignal(signal.getId());
        if (signalDb != null) {
            dao.update(signal);
        } else {
            dao.create(signal);
        }
        // Refresh loads the stored block collection, so the loop below sees the blocks already in
        // the database.
        dao.refresh(signal);

        SignalMeasBlockDaoImpl signalMeasBlockDao = db.getSignalMeasBlockDao();

        ForeignCollection<SignalMeasBlock> signalMeasBlocks = signal.getMeasBlocks();
        // Every stored block of the signal is deleted before the new list is written, so the
        // blocks are replaced as a whole. With null measBlocks the signal ends up with no blocks.
        if (signalMeasBlocks != null) {
            for (SignalMeasBlock signalMeasBlock : signalMeasBlocks) {
                signalMeasBlockDao.delete(signalMeasBlock);
            }
        }

        if (measBlocks != null) {
            for(SignalBlock block: (List<SignalBlock>) measBlocks){
                // Each element must be a SignalMeasBlock; its signal link is set to this signal
                // before it is inserted, whatever it linked to before.
                SignalMeasBlock signalMeasBlock = (SignalMeasBlock) block;
                signalMeasBlock.setSoundSignal(signal);
                signalMeasBlockDao.create(signalMeasBlock);
            }
        }
    }

    public SignalMeasBlock newSignalMeasBlock(SignalRecording<Date> aSignal){
        // The block is linked to the signal but not stored; saveSoundSignal writes it.
        SignalMeasBlock signalMeasBlock = new SignalMeasBlock();
        signalMeasBlock.setSoundSignal((SoundSignal) aSignal);
        return signalMeasBlock;
    }

    public List<Measurement> findMeasurementsForAreaInTimeSlot(int areaId, Date fromDate, Date toDate) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        return dao.findMeasurementsForAreaInTimeSlot(areaId, fromDate, toDate);
    }

    public SoundSignal findSoundSignal(Integer signalId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        SoundSignalDaoImpl dao = db.getSoundSignalDao();

        return dao.queryForId(signalId);
    }

    /**
     * Replaces duplicate measurements with the measurement that is passed.
     * Duplicates are measurements which have the same measurement date and start time.
     *
     * @return Number of deleted measurements
     */
    public int replaceDuplicateMeasurements(SoundSignal2 measurement) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        int duplicateCount = 0;
        // The date range is the measurement's own measDate as both bounds, so only rows of the
        // same deployment on that date are candidates.
        for (Measurement m : findMeasurementsForLoggerDeploymentBetweenDates(
                measurement.getDeploymentId(), ((Measurement) measurement).getMeasDate(),
                ((Measurement) measurement).getMeasDate())) {
            // A candidate is a duplicate when its id differs and its start time is equal. Example:
            // rows with ids 4, 7 and 9 on that date have start times 10:00, 10:00 and 11:00;
            // passing id 4 at 10:00 deletes only id 7 and returns 1.
            if (!m.getId().equals(measurement.getId())
                    && m.getMeasStartTime().equals(measurement.getMeasStartTime())) {
                dao.delete(m);
                duplicateCount++;
            }
        }

        // The passed measurement is stored only after the duplicates are gone, inserted or updated
        // as needed.
        dao.createOrUpdate((Measurement) measurement);

        return duplicateCount;
    }

    public Measurement findMeasurementForLoggerDeploymentAndDate(int deploymentId, Date date) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        return dao.findMeasurementForLoggerDeploymentAndDate(deploymentId, date);
    }

    public Measurement findMeasurementForLoggerDeploymentInTimeSlot(int deploymentId, Date fromDate, Date toDate) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        return dao.findMeasurementForLoggerDeploymentInTimeSlot(deploymentId, fromDate, toDate);
    }

    public List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int deploymentId, Date fromDate, Date toDate) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        return dao.findMeasurementsForLoggerDeploymentBetweenDates(deploymentId, fromDate, toDate);
    }

    public Measurement findLatestMeasurementForDeployment(int deploymentId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        // Takes two queries: the latest measurement date of the deployment, then the measurement
        // at that date. A null date means the deployment has no measurements, and null is
        // returned.
        Date maxDate = dao.findMaxMeasurementDateForLoggerDeployment(deploymentId);
        if (maxDate == null) {
            return null;
        }
        return dao.findMeasurementForLoggerDeploymentAndDate(deploymentId, maxDate);
    }

    public Map<Integer, Measurement> findMeasurementMapForProjectAndDate(int projectId, Date date) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        // Keyed by measurement id; a row whose id is already in the map replaces the earlier
        // entry.
        Map<Integer, Measurement> m = new HashMap<>();

        for (Measurement measurement : dao.findMeasurementsForProjectAndDate(projectId, date)) {
            m.put(measurement.getId(), measurement);
        }

        return m;
    }

    public Map<Integer, Measurement> findMeasurementMapForAreaAndDate(int areaId, Date time) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        Map<Integer, Measurement> m = new HashMap<>();
        for (Measurement measurement : dao.findMeasurementsForAreaAndDate(areaId, time)) {
            m.put(measurement.getId(), measurement);
        }

        return m;
    }

    public Measurement findMeasurementById(int measurementId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        return dao.queryForId(measurementId);
    }

    @Override
    public void recordCorrelationDate(int projectId, SoundSignal2 meas) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        // Each start time is recorded once per project; when it is already stored, nothing is
        // written or logged. The start time must be a Date.
        if (!db.getCorrelationCalculationDateDao().containsCalculationDateForProject(projectId, (Date) meas.getMeasStartTime())) {
            log.info("project calculation date stored in DB " + meas.getMeasStartTime());
            CorrelationCalculationDate date = new CorrelationCalculationDate();
            // The project is loaded by id so the new row links to the stored project.
            date.setProject(SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(projectId));
            date.setMeasurementTime((Date) meas.getMeasStartTime());
            db.getCorrelationCalculationDateDao().create(date);
        }
    }

    @Override
    public void deleteCorrelationDates(int projectId, Date dateFrom, Date dateTo) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        db.getCorrelationCalculationDateDao().deleteCorrelationCalculationDatesForProject(projectId, dateFrom, dateTo);
    }

    /**
     * Recalculates the measurement period for an area for a new measurement period
     * with given start and end date, and a margin in days within which two
     * consecutive measurements are counted to belong to the same
     * measurement period.
     */
    @Override
    public void createOrUpdateMeasurementPeriod(Date from, Date to,
                                                int areaId, int daysMargin) {
        // The search window is widened by the margin at both ends. Example: from day 10 to day 12
        // with a margin of 3 searches day 7 to day 15.
        Date start = DateUtils.subtractDays(from, daysMargin);
        Date end = DateUtils.addDays(to, daysMargin);

        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        MeasurementPeriodDao dao =
                db.getMeasurementPeriodDao();

        // find overlapping measurement periods
        List<MeasurementPeriod> measurementPeriod =
                dao.findOverlappingPeriodsForArea(start, end, areaId);

        try {
            // When nothing overlaps the widened window, the new period spans exactly from and to,
            // without the margin.
            if (measurementPeriod.isEmpty()) {
                Area area = db.getAreaDao().queryForId(areaId);

                MeasurementPeriod measP = new MeasurementPeriod();
                measP.setArea(area);
                measP.setStartDate(from);
                measP.setEndDate(to);
                log.info("creating {}", measP);
                dao.create(measP);
            } else {
                // After sorting with EndDateComparator, the last element of the list is the period
                // kept; all earlier ones are merged into it and deleted.
                Collections.sort(measurementPeriod, new EndDateComparator());

                // find earliest start date and
                // set last measurement period and delete other ones
                int i = 0;
                // Non-empty comments are joined in list order, with "; " after each one that is
                // not the last element.
                String comment = "";
                Date startDate = from;
                for (MeasurementPeriod mp : measurementPeriod) {
                    log.debug("found {}", mp);
                    if (mp.getComment() != null && mp.getComment().length() > 0) {
                        comment = comment.concat(mp.getComment());
                        if (i < measurementPeriod.size()-1) {
                            comment += "; ";
                        }
                    }

                    // startDate becomes the earliest of from and the start dates of all
                    // overlapping periods.
                    if (mp.getStartDate().before(startDate)) {
                        startDate = mp.getStartDate();
                    }

                    if (i < measurementPeriod.size()-1) {
                        dao.delete(mp);
                    }
                    i++;
                }

                // find last end date and overwrite latest measurement period
                MeasurementPeriod mp = measurementPeriod.get(measurementPeriod.size()-1);
                Date endDate = mp.getEndDate();
                // The kept period is only written when something changes: several periods were
                // merged, or from or to reaches past its start or end. A single period that
                // already covers from to to is left untouched. Example: periods day 1 to 3 with
                // comment "x" and day 8 to 9, from and to on day 6, margin 3, and the second
                // sorted last: the first is deleted and the second becomes day 1 to 9 with comment
                // "x; ".
                if (measurementPeriod.size() > 1 ||
                        from.before(mp.getStartDate()) ||
                        to.after(endDate)) {

                    // The end date is the later of the kept period's end and to.
                    endDate = (endDate.after(to))?endDate:to;

                    mp.setStartDate(startDate);
                    mp.setEndDate(endDate);
                    mp.setComment(comment);
                    log.info("updating {}", mp);
                    dao.update(mp);
                }
            }
        } catch (SQLException e) {
            log.error("SQL exception {}", e);
            // The SQLException is logged and rethrown unchecked; periods deleted before the
            // failure are not restored here.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateMeasurementPeriodsForArea(int areaId, int daysMargin) {

        // get all measurements assigned to area
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao =
                db.getMeasurementDao();
        final List<Measurement> measurements =
                dao.findMeasurementsForArea(areaId);

        // A null or empty result leaves the area's periods unchanged.
        if (measurements != null && !measurements.isEmpty()) {
            // sort measurements in descending order
            Collections.sort(measurements, new MeasurementComparator()
                    .setIgnoreSoundSignal(true)
                    .setOrder(MeasurementComparator.DESCENDING));

            // Each measurement is a zero-length range at its start time, merged one by one, so
            // measurements within daysMargin days of each other chain into one period. Existing
            // periods are not cleared first.
            for (Measurement measurement : measurements) {
                createOrUpdateMeasurementPeriod(measurement.getMeasStartTime(),
                        measurement.getMeasStartTime(),
                        areaId, daysMargin);
            }
        }
    }

    @Override
    public void deleteMeasurementPeriodsForArea(int areaId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        MeasurementPeriodDao dao =
                db.getMeasurementPeriodDao();
        dao.deleteMeasurementPeriodsForArea(areaId);
    }

    @Override
    public void deleteMeasurement(SoundSignal2 streamMeasurement) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerMeasurementDaoImpl dao = db.getMeasurementDao();

        dao.delete((Measurement) streamMeasurement);
    }

    @Override
    public List<? extends MeasurementPeriod2> findMeasurementPeriodsForProject(int projectId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        MeasurementPeriodDao dao =
                db.getMeasurementPeriodDao();

       return dao.findMeasurementPeriodsForProject(projectId);
    }

    @Override
    public List<? extends MeasurementPeriod2> findMeasurementPeriodsForArea(int areaId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        MeasurementPeriodDaoImpl dao =
                db.getMeasurementPeriodDao();

        // Queries by the raw column name area_id, which must match the column of
        // MeasurementPeriod's area link.
        return dao.queryForEq("area_id", areaId);
    }
}
