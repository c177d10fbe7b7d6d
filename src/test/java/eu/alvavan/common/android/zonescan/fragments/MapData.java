/*
 * Builds a fixed map scenario in a freshly started selection model: one project and area, three
 * loggers deployed two days before the main measurement, and a measurement for each logger at the
 * same start time, with an extra measurement for the first logger one day earlier. The first two
 * measurements get square-wave sound recordings, and from them a correlation with a curve and a
 * spectrum is stored. Measurement periods are computed last and the project and area are selected,
 * so any screen opened afterwards shows this data. A caller must stop FreshSelectionModel when
 * done.
 */
package eu.alvavan.common.android.zonescan.fragments;

import java.util.Calendar;
import java.util.Date;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound.SoundCodec;

/**
 * Test data: a project area with three deployed loggers, measured together on one day (the first
 * logger also the day before), and one correlation of the first two; the area is selected.
 */
class MapData {
    /**
     * Samples per second for the recordings, the correlation and its spectrum.
     */
    static final double RATE = 4096;
    /** A square wave of 128 Hz at the recording rate: 16 samples high, 16 low. */
    static final int PERIOD = 32;
    /**
     * Four seconds of samples at RATE, which is also the 4000 ms measurement length set in
     * measure.
     */
    static final int SAMPLES = 4 * 4096;

    final DatabaseHelper db;
    final Project project;
    final Area area;
    /**
     * Index i holds logger 7001 + i.
     */
    final LoggerDeployment[] loggers = new LoggerDeployment[3];
    final Measurement[] measurements = new Measurement[3];
    final Correlation correlation;
    final Date day1;
    final Date start;

    /**
     * The selection model is started before the database is fetched, and every later repository
     * call goes through its shared instance.
     */
    MapData() throws ReflectiveOperationException {
        FreshSelectionModel.start();
        db = DatabaseManager.getInstance().getDb();
        project = new Project("Harbour", OperatingType.LIFT_AND_SHIFT);
        db.getProjectDao().create(project);
        area = new Area("North", project);
        db.getAreaDao().create(area);
        Calendar calendar = Calendar.getInstance();
        // Milliseconds are cleared so start can be compared for equality with times read back from
        // the database.
        calendar.set(2024, Calendar.MAY, 14, 10, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        start = calendar.getTime();
        day1 = new Date(start.getTime() - 24 * 3600000L);

        double[][] coords = {{52.5000, 13.4000}, {52.5100, 13.4000}, {52.5000, 13.4200}};
        // Leak scores for the three loggers, used to order them in the map panel: 20, then 80,
        // then none for the third.
        Double[] leakScores = {20.0, 80.0, null};
        for (int i = 0; i < 3; i++) {
            Logger logger = new Logger(7001 + i);
            db.getLoggerDao().create(logger);
            // Each deployment starts a day before day1, so both measurement days lie inside the
            // deployment.
            loggers[i] = new LoggerDeployment(area, logger, new GeoCoord(coords[i][0], coords[i][1]), new Date(day1.getTime() - 24 * 3600000L));
            db.getLoggerDeploymentDao().create(loggers[i]);
            measurements[i] = measure(loggers[i], start, leakScores[i]);
        }
        // The extra earlier measurement of the first logger gives the day navigator a previous day
        // to step to.
        measure(loggers[0], day1, 30.0);
        SoundSignal signal1 = record(measurements[0]);
        SoundSignal signal2 = record(measurements[1]);

        correlation = new Correlation();
        correlation.setSoundSignal1(signal1);
        correlation.setSoundSignal2(signal2);
        correlation.setLoggerDeployment1(loggers[0]);
        correlation.setLoggerDeployment2(loggers[1]);
        correlation.setMeasStartTime(start);
        correlation.setQuality(85);
        correlation.setSamplingRate(RATE);
        // A lag of -10 samples. The curve peak below sits at index 118, which is 10 before the
        // middle of 256 points.
        correlation.setMaxTime(-10 / RATE);
        correlation.setDistA(40);
        correlation.setDistB(70);
        correlation.setCoord(new GeoCoord(52.5040, 13.4000));
        db.getCorrelationDao().create(correlation);
        double[] curveData = new double[256];
        curveData[118] = 0.9;
        CorrelationCurve curve = new CorrelationCurve();
        curve.setCorrelation(correlation);
        curve.setCurveData(curveData);
        db.getCorrelationCurveDao().create(curve);
        CorrelationSpectrum spectrum = new CorrelationSpectrum();
        spectrum.setCorrelation(correlation);
        spectrum.setSamplingRate(RATE);
        spectrum.setSpectrumData(new double[]{0.1, 0.5, 0.2, 0.1});
        db.getCorrelationSpectrumDao().create(spectrum);

        StreamAccess<Date, Date, Date> streams = SelectionModel.getInstance().getMeasurementSeriesRepository();
        SelectionModel.getInstance().selectProject(project.getName());
        // Periods are computed after every measurement is saved and after the project is selected,
        // so both measurement days are included.
        streams.updateMeasurementPeriodsForArea(area.getId(), 2);
        SelectionModel.getInstance().selectArea(area.getName());
    }

    private Measurement measure(LoggerDeployment deployment, Date time, Double leakScore) {
        StreamAccess<Date, Date, Date> streams = SelectionModel.getInstance().getMeasurementSeriesRepository();
        Measurement m = (Measurement) streams.createMeasurement(project);
        m.setDeployment(deployment);
        m.setMeasStartTime(time);
        m.setMeasStopTime(new Date(time.getTime() + 4000L));
        m.setReadTime(time);
        m.setLeakScore(leakScore);
        // Stores the measurement together with a short fixed payload.
        streams.saveMeasurement(m, new byte[]{0, 3, 9, 4, 1});
        return m;
    }

    /** Stores a 1-bit sound recording of the square wave for the measurement. */
    private SoundSignal record(Measurement m) {
        SoundSignal s = new SoundSignal();
        s.setMeasurement(m);
        s.setMeasStartTime(m.getMeasStartTime());
        s.setSoundSignalType(SoundCodec.HIGH_COMPR);
        s.setSamplingRate(RATE);
        db.getSoundSignalDao().create(s);
        // One bit per sample, so 16384 samples pack into 2048 bytes.
        byte[] data = new byte[SAMPLES / 8];
        for (int i = 0; i < SAMPLES; i++) {
            // Bits are packed most significant first. Samples 0 to 15 of each period of 32 are
            // high, so bytes 0 and 1 are 0xFF and bytes 2 and 3 stay 0, repeating every four
            // bytes.
            if (i % PERIOD < PERIOD / 2) data[i / 8] |= 1 << (7 - i % 8);
        }
        // The whole signal is stored as one block at offset 0, starting at the measurement's start
        // time.
        db.getSignalMeasBlockDao().create(new SignalMeasBlock(0, m.getMeasStartTime(), 0, data, s));
        return s;
    }
}
