/*
 * Exercises the data-access services of the DataFactory that FreshSelectionModel.start() returns.
 * The record repository creates the project and area, logger access deploys loggers, and stream
 * access stores measurements, signals and periods. Chart access links deployments by pipes, and
 * measurement access stores correlations. setUp builds the project "East" with area "Main street"
 * and two loggers deployed at DEPLOYED, and tearDown stops the selection model. The services hand
 * back interface types, which the tests cast to the database entities to set their fields.
 */
package eu.alvavan.common.android.model.deployment.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sound.SoundCodec;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Deployments, measurements, periods, pipes and correlations through the data-access services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryTest {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the long factor makes the product long, so multiples such
     * as 20 * DAY cannot overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final Date DEPLOYED = new Date(1600000000000L);

    /**
     * All fields are rebuilt by setUp before every test, so the tests do not share rows.
     */
    private DataFactory<Date, Date, Date> data;
    private Project2<Date> project;
    private int areaId;
    private LoggerDeployment first;
    private LoggerDeployment second;

    @Before
    public void setUp() throws Exception {
        data = FreshSelectionModel.start().getDataRepository();
        project = data.getRecordRepository().create("East", OperatingType.LIFT_AND_SHIFT);
        areaId = data.getRecordRepository().createEntry(project.getId(), "Main street").getId();
        // The project is selected by name after it is created, so services that use the current
        // selection see it.
        SelectionModel.getInstance().selectProject("East");
        first = deploy(31001, DEPLOYED);
        second = deploy(31002, DEPLOYED);
    }

    private LoggerDeployment deploy(int serialNo, Date time) {
        // getOrCreate returns the logger with this serial number, creating one if none exists.
        // Deploying the same serial again therefore reuses the logger.
        int loggerId = data.getConfigAccess().getOrCreate(serialNo).getId();
        // Every deployment uses the same area and coordinates; only the logger and the time
        // differ.
        return (LoggerDeployment) data.getLoggerAccess().createDeployment(loggerId, areaId, new GeoCoord(48.2, 16.3), time);
    }

    private Measurement measure(LoggerDeployment deployment, Date start) {
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        Measurement m = (Measurement) streams.createMeasurement(project);
        m.setDeployment(deployment);
        m.setMeasStartTime(start);
        m.setMeasStopTime(new Date(start.getTime() + 60000L));
        m.setReadTime(start);
        // The four bytes saved with the measurement come back as its histogram data.
        streams.saveMeasurement(m, new byte[]{1, 2, 3, 4});
        return m;
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
    }

    @Test
    public void deploymentsOfProjectAreFoundAtTheirDate() {
        LoggerAccess<?, Date, Date, Date> loggers = data.getLoggerAccess();
        Date later = new Date(DEPLOYED.getTime() + 10 * DAY);
        // Deploying the first logger again collects its current deployment.
        LoggerDeployment moved = deploy(31001, later);

        // At DEPLOYED only the two original deployments exist.
        assertEquals(2, loggers.findDeploymentsForProjectAndDate(project.getId(), DEPLOYED).size());
        List<? extends LoggerDeployment2<Date, Date>> atLater = loggers.findDeploymentsForProjectAndDate(project.getId(), new Date(later.getTime() + DAY));
        // A day after the move there are still two, because the new deployment of 31001 takes the
        // place of the collected one.
        assertEquals(2, atLater.size());
        assertNotNull(loggers.findDeploymentById(first.getId()).getCollectTime());
        assertEquals(moved.getId(), loggers.findCurrentDeploymentForProjectAndSerialNo(project.getId(), 31001).getId());
        assertEquals(Integer.valueOf(31002), loggers.findSerialNoForDeployment(second.getId()));
        // The area query ignores collection, so it returns all three deployments, the collected
        // one included.
        assertEquals(3, loggers.findDeploymentsByArea(areaId).size());
    }

    @Test
    public void measurementAndSoundSignalAreFoundByDeploymentAndDate() {
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        // One day and one hour after deployment; the date lookups below use the start of that day.
        Date start = new Date(DEPLOYED.getTime() + DAY + 3600000L);
        Measurement m = measure(first, start);
        SoundSignal signal = (SoundSignal) streams.createSoundSignal();
        signal.setMeasurement(m);
        signal.setMeasStartTime(start);
        signal.setSoundSignalType(SoundCodec.PCM_16BIT);
        SignalMeasBlock block = (SignalMeasBlock) streams.createSignalMeasBlock(signal);
        block.setMeasStartTime(start);
        block.setData(new byte[]{0, 1, 0, 2});
        // The signal is saved with a one-element block list, which is why exactly one block is
        // read back.
        streams.saveSoundSignal(signal, Collections.<SignalBlock<Date>>singletonList(block));

        SoundSignal2<Date, Date> found = streams.findMeasurementForDeploymentAndDate(first.getId(), DateUtils.startOfDay(start));
        assertEquals(m.getId(), found.getId());
        assertEquals(m.getId(), streams.findLatestMeasurement(first.getId()).getId());
        // The second deployment has no measurement on that day, and the lookup returns null rather
        // than throwing.
        assertNull(streams.findMeasurementForDeploymentAndDate(second.getId(), DateUtils.startOfDay(start)));
        assertEquals(1, streams.findMeasurementMapForArea(areaId, DateUtils.startOfDay(start)).size());
        SoundSignal stored = (SoundSignal) streams.findSoundSignalById(signal.getId());
        assertEquals(m.getId(), stored.getMeasurementId());
        assertEquals(1, stored.getSignalBlocks().length);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, streams.lookupMeasurementById(m.getId()).getHistogramData());
    }

    @Test
    public void periodsAreRecalculatedFromTheAreasMeasurements() {
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        for (int day : new int[]{1, 2, 4, 20}) {
            // Days 2 and 4 go to the first logger and days 1 and 20 to the second. The periods are
            // formed over the whole area, so measurements of different deployments merge.
            measure(day % 2 == 0 ? first : second, new Date(DEPLOYED.getTime() + day * DAY));
        }
        // Days 1, 2 and 4 lie within two days of each other and merge into one period.
        streams.updateMeasurementPeriodsForArea(areaId, 2);

        List<? extends MeasurementPeriod2> periods = streams.findMeasurementPeriodsForArea(areaId);
        assertEquals(2, periods.size());
        // The order of the returned periods is not relied on; the one starting earlier is the
        // merged one.
        MeasurementPeriod2 merged = periods.get(0).getStartDate().before(periods.get(1).getStartDate()) ? periods.get(0) : periods.get(1);
        assertEquals(new Date(DEPLOYED.getTime() + DAY), merged.getStartDate());
        assertEquals(new Date(DEPLOYED.getTime() + 4 * DAY), merged.getEndDate());
        // The project has this one area, so the project query returns the same two periods.
        assertEquals(2, streams.findMeasurementPeriodsForProject(project.getId()).size());

        streams.deleteMeasurementPeriodsForArea(areaId);
        assertEquals(0, streams.findMeasurementPeriodsForArea(areaId).size());
    }

    @Test
    public void pipeBetweenTwoDeploymentsIsSavedAndFound() {
        ChartAccess<Date> pipes = data.getChartAccess();
        PipeNode2 a = pipes.newNode(project, new GeoCoord(48.2, 16.3), null);
        PipeNode2 b = pipes.newNode(project, new GeoCoord(48.21, 16.31), null);
        PipeNode2 c = pipes.newNode(project, new GeoCoord(48.22, 16.32), null);
        // Segment ab runs from a to b, and bc from b to c, so the two form one path of 120 + 80 =
        // 200 metres.
        PipeSegment ab = (PipeSegment) pipes.createSegment(project.getId(), null, a, b, null);
        ab.setPipeLength(120);
        ab.setDiameter(PipeDiameter.DIAM_100);
        ab.setMaterial(PipeMaterial.CAST_IRON);
        PipeSegment bc = (PipeSegment) pipes.createSegment(project.getId(), null, b, c, null);
        bc.setPipeLength(80);
        bc.setDiameter(PipeDiameter.DIAM_150);
        bc.setMaterial(PipeMaterial.UPVC);

        pipes.saveConnection(first.getId(), second.getId(), Arrays.asList(ab, bc));

        // The connection's pipe length is the sum of its segments' lengths, 200.
        assertEquals(200.0, ((LoggerConnection) pipes.getLoggerConnection(first.getId(), second.getId())).getPipeLength(), 1e-9);
        assertEquals(2, pipes.getSegmentsBetween(first.getId(), second.getId()).size());
        // A connection is stored for one direction only; the reversed pair finds nothing.
        assertNull(pipes.getLoggerConnection(second.getId(), first.getId()));
        LoggerDeployment2<?, ?> start = data.getLoggerAccess().findDeploymentById(first.getId());
        // The node found for the first deployment has a's coordinates, which are also that
        // deployment's coordinates and the start of the path.
        assertEquals(a.getCoord(), pipes.getDeploymentNode(start).getCoord());

        // Saving again replaces the connection rather than adding a second one.
        pipes.saveConnection(first.getId(), second.getId(), pipes.getSegmentsBetween(first.getId(), second.getId()));
        // Still two segments, not four, after saving the same path again.
        assertEquals(2, pipes.getSegmentsBetween(first.getId(), second.getId()).size());
    }

    @Test
    public void correlationIsStoredAndFoundBetweenTwoDeployments() {
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        MeasurementAccess<Date, Date> correlations = data.getMeasurementAccess();
        Date start = new Date(DEPLOYED.getTime() + DAY);
        SoundSignal s1 = signalOf(measure(first, start), start);
        SoundSignal s2 = signalOf(measure(second, start), start);
        Correlation correlation = (Correlation) correlations.newCorrelation();
        correlation.setSoundSignal1(s1);
        correlation.setSoundSignal2(s2);
        correlation.setLoggerDeployment1(first);
        correlation.setLoggerDeployment2(second);
        correlation.setMeasStartTime(start);
        // Quality 0.8 is read back below with a tolerance of 1e-9.
        correlation.setQuality(0.8);
        correlations.saveCorrelation(correlation);

        List<? extends eu.alvavan.common.sensor.logger.deployment.SignalCorrelation<Date>> found =
                correlations.findCorrelationsForDeploymentsGeneric(first.getId(), second.getId(), DateUtils.startOfDay(start));
        assertEquals(1, found.size());
        assertEquals(correlation.getId(), found.get(0).getId());
        assertEquals(0.8, correlations.getCorrelation(correlation.getId()).getQuality(), 1e-9);
        // The correlation query is ordered: asking with the deployments swapped finds nothing.
        assertEquals(0, correlations.findCorrelationsForDeploymentsGeneric(second.getId(), first.getId(), DateUtils.startOfDay(start)).size());
        // Searching by the second deployment finds the correlation over a 1 ms window from start,
        // so either side of the pair matches.
        assertEquals(1, correlations.findByLoggerDeployment(second.getId(), start, new Date(start.getTime() + 1)).size());
        // Five days later the area has no correlations.
        assertEquals(0, correlations.findCorrelationsForAreaOnDateGeneric(areaId, new Date(start.getTime() + 5 * DAY)).size());
    }

    /**
     * Stores a sound signal for the measurement with a null block list, so it has no sample data.
     */
    private SoundSignal signalOf(Measurement m, Date start) {
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        SoundSignal signal = (SoundSignal) streams.createSoundSignal();
        signal.setMeasurement(m);
        signal.setMeasStartTime(start);
        signal.setSoundSignalType(SoundCodec.PCM_16BIT);
        streams.saveSoundSignal(signal, null);
        return signal;
    }
}
