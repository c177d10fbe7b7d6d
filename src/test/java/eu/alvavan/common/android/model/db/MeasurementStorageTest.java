/*
 * Round-trips rows through the DAOs of the DatabaseHelper from DatabaseManager. The first test
 * chains project, area, logger, deployment, measurement, sound signal and two signal blocks, then
 * reads them back through the finder queries. Those queries also find the project by name, the
 * area by project, and the measurement by deployment and date. The second test checks the overlap
 * query for measurement periods and the lookups for correlation calculation dates. Each test
 * initialises DatabaseManager itself.
 */
package eu.alvavan.common.android.model.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound.SoundCodec;

/** Rows go in through the DAOs and come back through the queries the jobs use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementStorageTest {

    @Test
    public void measurementWithSoundSignalRoundTrip() {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        DatabaseHelper db = DatabaseManager.getInstance().getDb();
        Date deployed = new Date(1700000000000L);
        // 90,000,000 ms, 25 hours, after the deployment date.
        Date start = new Date(1700090000000L);

        Project project = new Project("Town", OperatingType.LIFT_AND_SHIFT);
        db.getProjectDao().create(project);
        Area area = new Area("North", project);
        db.getAreaDao().create(area);
        Logger logger = new Logger(1400123);
        db.getLoggerDao().create(logger);
        LoggerDeployment deployment = new LoggerDeployment(area, logger, new GeoCoord(52.5, 13.4), deployed);
        db.getLoggerDeploymentDao().create(deployment);

        Measurement measurement = new Measurement();
        measurement.setDeployment(deployment);
        measurement.setMeasStartTime(start);
        measurement.setMeasStopTime(new Date(start.getTime() + 60000));
        measurement.setReadTime(start);
        // Stored as peak decibel and read back through getDbMax below, so both accessors reach the
        // same value.
        measurement.setPeakDecibel(42f);
        db.getMeasurementDao().create(measurement);

        SoundSignal signal = new SoundSignal();
        signal.setMeasurement(measurement);
        signal.setMeasStartTime(start);
        // PCM 16-bit: every two bytes of block data make one sample.
        signal.setSoundSignalType(SoundCodec.PCM_16BIT);
        signal.setSamplingRate(4096);
        db.getSoundSignalDao().create(signal);
        // Stored out of order; the signal reads its blocks by block number.
        db.getSignalMeasBlockDao().create(new SignalMeasBlock(1, start, 0, new byte[]{3, 0}, signal));
        // Joined by block number, the bytes are 1,0,-2,-1,3,0. Read as little-endian 16-bit pairs,
        // (1,0) is 1, (-2,-1) is 0xFFFE or -2, and (3,0) is 3, which gives the expected {1, -2,
        // 3}.
        db.getSignalMeasBlockDao().create(new SignalMeasBlock(0, start, 0, new byte[]{1, 0, -2, -1}, signal));

        Project found = db.getProjectDao().findProjectForName("Town");
        assertEquals("North", found.getAreas().iterator().next().getName());
        Area foundArea = db.getAreaDao().findAreaForProjectAndName(found.getId(), "North");
        List<LoggerDeployment> deployments = db.getLoggerDeploymentDao().findLoggerDeploymentsForProject(found.getId());
        assertEquals(1, deployments.size());
        assertEquals(1400123, deployments.get(0).getDevice().getSerialNo());

        Measurement foundMeasurement = db.getMeasurementDao()
                .findMeasurementForLoggerDeploymentAndDate(deployments.get(0).getId(), measurement.getMeasDate());
        assertEquals(measurement.getId(), foundMeasurement.getId());
        assertEquals(42.0, foundMeasurement.getDbMax(), 0);
        // The area query with the same date finds this single measurement.
        assertEquals(1, db.getMeasurementDao().findMeasurementsForAreaAndDate(foundArea.getId(), measurement.getMeasDate()).size());

        List<SoundSignal> signals = db.getSoundSignalDao()
                .findSoundSignalsForProjectInTimeSlot(found.getId(), start, new Date(start.getTime() + 1000));
        assertEquals(1, signals.size());
        assertArrayEquals(new int[]{1, -2, 3}, signals.get(0).getSignalData());
        // The measurement reaches its signal through getSoundSignal and decodes the same samples.
        assertArrayEquals(new int[]{1, -2, 3}, foundMeasurement.getSoundSignal().getSignalData());
    }

    @Test
    public void periodsAndCalculationDatesAreFoundByTheirQueries() {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        DatabaseHelper db = DatabaseManager.getInstance().getDb();
        Project project = new Project("Town", OperatingType.LIFT_AND_SHIFT);
        db.getProjectDao().create(project);
        Area area = new Area("North", project);
        db.getAreaDao().create(area);

        MeasurementPeriod period = new MeasurementPeriod();
        period.setArea(area);
        period.setStartDate(new Date(1700000000000L));
        // The period spans 500,000,000 ms, from 1700000000000 to 1700500000000.
        period.setEndDate(new Date(1700500000000L));
        db.getMeasurementPeriodDao().create(period);
        Date inside = new Date(1700200000000L);
        // A zero-length range inside the period counts as overlapping it.
        assertEquals(1, db.getMeasurementPeriodDao().findOverlappingPeriodsForArea(inside, inside, area.getId()).size());
        assertEquals(0, db.getMeasurementPeriodDao()
                .findOverlappingPeriodsForArea(new Date(1700600000000L), new Date(1700700000000L), area.getId()).size());

        CorrelationCalculationDate date = new CorrelationCalculationDate();
        date.setProject(project);
        date.setMeasurementTime(inside);
        db.getCorrelationCalculationDateDao().create(date);
        assertTrue(db.getCorrelationCalculationDateDao().containsCalculationDateForProject(project.getId(), inside));
        // With only one date stored for the project, the maximum is that date.
        assertEquals(inside, db.getCorrelationCalculationDateDao().findMaxCorrelationCalculationDateForProject(project.getId(), true));
    }
}
