/*
 * Turns a logger's daily leak, amplitude and histogram records into stored sound-signal
 * measurements, one per day counting back from the context's measurement time. importMeasurements
 * needs the logger and logger deployment that the deployment import put in the context. It widens
 * the deployment's deploy and collect times to cover the imported days. Then, for each day index,
 * it reuses or creates that day's measurement, fills it from the context and from whichever
 * records hold that index, and saves it with an optional encoded spectrum. Days far in the future,
 * or old days in a read-only project, are skipped, and context counters are bumped as measurements
 * and histograms are saved.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalCounters;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.datetime.DateTimeType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementImporter<DA, DT, TI> {
    private static final Logger log = LoggerFactory.getLogger(MeasurementImporter.class);

    /**
     * Shared with the other importers of the same run: it supplies the time, project, logger,
     * deployment and record data read here and receives the counters and the first measurement.
     */
    private ImportContext<DA, DT, TI> context;

    /**
     * Used only to run the base-class deployment import on the logger deployment after its times
     * may have been widened.
     */
    private LoggerDeploymentImporter<DT, TI> deploymentImporter;

    private RecordRepository<DT> projectDao;
    private StreamAccess<DA, DT, TI> measurementDao;
    /**
     * Source of the current time and of the day, second and year arithmetic; every time comparison
     * below goes through it.
     */
    private DateTimeType<DA, DT, TI> timeHelper;

    public MeasurementImporter(ImportContext<DA, DT, TI> context, LoggerDeploymentImporter<DT, TI> deploymentImporter) {
        this.context = context;
        this.deploymentImporter = deploymentImporter;

        DataFactory<DA, DT, TI> source = context.getSource();
        projectDao = source.getRecordRepository();
        measurementDao = source.getStreamAccess();

        timeHelper = context.getTimeSource();
    }

    public void importMeasurements(ValueArrayRecord<DT, TI> leakChunk,
                                   DayValuesRecord<DT, TI> amplitudeChunk,
                                   HistogramRecord<DT, TI> histChunk) {
        // The context's measurement time is the newest day; sample index 0 belongs to it and each
        // later index is one day earlier.
        DT measTime = context.getMeasTime();
        Project2<DT> project = context.getProject();
        LoggerDeployment2<DT, TI> deployment = context.getCurrentLoggerDeployment();
        Logger2<DT, TI> logger = context.getLogger();
        // The deployment comes from LoggerDeploymentImporter.importDeployment, so that must have
        // run first; without it this throws before anything is written.
        if (deployment == null) {
            throw new NullPointerException("Logger deployment is null");
        }

        // With no sample in any record nothing is written, not even the deployment times.
        int count = countSamples(leakChunk, amplitudeChunk, histChunk);
        if (count == 0) {
            return;
        }

        DateTimeType.ExtendedArithmetic<DT> arithmetic = timeHelper.getExtendedArithmetic();

        // The first day covered is count - 1 days before measTime; for example 3 samples ending on
        // day D start on day D-2.
        DT typicalStartTime = arithmetic.subtractDays(measTime, count - 1);
        // Both ends of the imported span are handed to the context.
        context.recordMeasStartTime(typicalStartTime);
        context.recordMeasStartTime(measTime);

        // The deployment is saved here only when its deploy or collect time was widened.
        if (adjustDeploymentTimes(deployment, typicalStartTime, measTime)) {
            context.getSource().getLoggerAccess().saveDeployment(deployment);
        }
        deploymentImporter.importDeployments(deployment);

        for (int i = 0; i < count; i++) {
            DT now = timeHelper.now();
            // A day more than two days ahead of now is skipped, but measTime still steps back one
            // day so the next index stays on its own day.
            if (arithmetic.isAfter(measTime, arithmetic.addDays(now, 2))) {
                // a warning regarding future measurement
                log.warn("Measurement time [{}] for logger# [{}] in project [{}] is in the future. Skipping import!", measTime, logger.getSerialNo(), project.getName());
                measTime = arithmetic.subtractDays(measTime, 1);
                continue;
            } else if (arithmetic.isBefore(measTime, arithmetic.subtractYears(now, 2)) && context.getProject().isReadOnly()) {
                log.warn("Measurement time [{}] for logger# [{}] in project [{}] is more than two years old. Skipping import!", measTime, logger.getSerialNo(), project.getName());
                measTime = arithmetic.subtractDays(measTime, 1);
                continue;
            }
            // A measurement before the project's last calculation run, but less than 31 days
            // before it, pulls the run time back to the measurement time and saves the project.
            // For example, with the run at day R, a measurement at R-10 sets it to R-10 while one
            // at R-40 leaves it. Because the project is updated inside the loop, each following
            // older day is compared with the new value.
            DT calculationRunTime = project.getLastCalculationRun();
            if (calculationRunTime != null) {
                if (arithmetic.isBefore(measTime, calculationRunTime)) {
                    if (arithmetic.isAfter(measTime, arithmetic.subtractDays(calculationRunTime, 31))) {
                        log.info("Measurement time [{}] for logger# [{}] in project [{}] is before the last calculation run [{}]. Setting back last calculation run time for project.", measTime, logger.getSerialNo(), project.getName(), calculationRunTime);
                        project.setLastCalculationRun(measTime);
                        projectDao.save(project);
                    }
                }
            }

            // An existing measurement of the same day is reused and overwritten; otherwise a new
            // one is created for the project.
            SoundSignal2<DT, TI> m = findMeasurement(deployment, measTime);
            if (m == null) {
                m = measurementDao.createMeasurement(project);
            }
            setMeasurementMetadata(m);
            setPositionFields(m);
            m.setReadTime(timeHelper.now());
            setMeasurementTimes(m, measTime);

            if (leakChunk != null) {
                applyLeakValues(i, leakChunk, m);
            }
            if (amplitudeChunk != null) {
                applyAmplifierValues(i, amplitudeChunk, m);
            }
            // Runs after the amplitude values, so when an info record exists its supply voltage
            // and internal temperature replace that day's battery voltage and both temperatures.
            applyRadioStatistics(m);

            // Stays null when there is no histogram record or no bucket for this index, and is
            // saved as null.
            byte[] spectrum = null;
            if (histChunk != null) {
                spectrum = encodeSpectrum(i, histChunk, m);
            }

            m.setDeployment(deployment);
            m.setRepeaterDeployment(context.getRepeaterDeployment());
            m.setDeviceSource(context.getAlphaDeployment());
            // The RSSI comes from the logger entry stored by the deployment import, not from the
            // sample.
            m.setRssi(logger.getRssi());
            measurementDao.saveMeasurement(m, spectrum);
            context.incrementNoiseLevels();

            // Only the measurement of index 0, the newest day, is put in the context, and only if
            // that day was not skipped.
            if (i == 0) {
                context.setSoundSignal(m);
            }
            measTime = timeHelper.getExtendedArithmetic().subtractDays(measTime, 1);
        }
    }

    /**
     * Gives the length of the longest record present, or 0 when all are null; for example 5 leak
     * values, 3 day values and no histogram give 5, and indices 3 and 4 then carry leak values
     * only.
     */
    public static int countSamples(ValueArrayRecord<?, ?> leakChunk, DayValuesRecord<?, ?> amplitudeChunk, HistogramRecord<?, ?> histChunk) {
        int result = 0;
        if (leakChunk != null) {
            result = Math.max(0, leakChunk.values.length);
        }
        if (amplitudeChunk != null) {
            result = Math.max(result, amplitudeChunk.dayValues.length);
        }
        if (histChunk != null) {
            result = Math.max(result, histChunk.histograms.length);
        }
        return result;
    }

    /**
     * Returns null for a deployment with no ID yet, since it can have no stored measurements.
     * Otherwise it queries the single day of measTime, keeps the measurement with the latest start
     * time and deletes every other; on equal start times the one found later is kept.
     */
    private SoundSignal2<DT, TI> findMeasurement(LoggerDeployment2<DT, ?> deployment, DT measTime) {
        Integer deplId = deployment.getId();

        SoundSignal2<DT, TI> result = null;
        if (deplId != null) {
            DA startDay = timeHelper.truncateToDay(measTime);
            // keep the latest measurement of the day and delete the others
            for (SoundSignal2<DT, TI> m : measurementDao.findMeasurementsBetweenDates(deployment.getId(), startDay, startDay)) {
                if (result != null) {
                    if (timeHelper.getExtendedArithmetic().isBefore(m.getMeasStartTime(), result.getMeasStartTime())) {
                        measurementDao.deleteMeasurement(m);
                    }
                    else {
                        measurementDao.deleteMeasurement(result);
                        result = m;
                    }
                }
                else {
                    result = m;
                }
            }
        }

        return result;
    }

    /**
     * Widens the deployment so it covers startTime to stopTime: the deploy time only moves
     * earlier, and the collect time only moves later and only when it is already set. Returns
     * whether anything changed so the caller saves only then; a deployment without a deploy time
     * throws.
     */
    private boolean adjustDeploymentTimes(LoggerDeployment2<DT, ?> deployment, DT startTime, DT stopTime) {
        boolean updated = false;
        DT deployTime = deployment.getDeployTime();
        if (deployTime == null) {
            throw new NullPointerException("deployTime");
        }
        if (timeHelper.getExtendedArithmetic().isBefore(startTime, deployTime)) {
            deployment.setDeployTime(startTime);
            updated = true;
        }
        DT collectTime = deployment.getCollectTime();
        if (collectTime != null) {
            if (timeHelper.getExtendedArithmetic().isAfter(stopTime, collectTime)) {
                log.debug("Setting collectTime for deployment ID [{}] to [{}]", deployment.getId(), stopTime);
                deployment.setCollectTime(stopTime);
                updated = true;
            }
        }
        return updated;
    }

    private void setMeasurementMetadata(SoundSignal2<DT, TI> m) {
        m.setSoundSignalSetting(context.getNetworkType());
        m.setIntValue(Integer.valueOf(context.getOuSeqNumber()));
        m.setRssiValue(context.getLoggerVersion());
        m.setTimeValue(context.getOuTime());
        m.setLabel(context.getOuName());
    }

    private void setMeasurementTimes(SoundSignal2<DT, TI> m, DT measTime) {
        m.setMeasStartTime(measTime);
        int sampleCount = context.getMeasSampleCount();
        int samplingTime = context.getMeasSamplingTime();
        // The stop time is the start time plus sampleCount times samplingTime seconds. For example,
        // 6 samples at 10 s give 60 s.
        m.setMeasStopTime(timeHelper.getExtendedArithmetic().addSeconds(measTime, sampleCount * samplingTime));
        m.setSamplingTime(samplingTime);
    }

    private void setPositionFields(SoundSignal2<DT, TI> m) {
        m.setLatitude(context.getLatitude());
        m.setLongitude(context.getLongitude());
        m.setGpsQuality(context.getLoggerGpsQuality());
    }

    /**
     * Indices beyond a record's length leave the field untouched, because count is the longest
     * record's length and the other records may be shorter.
     */
    private void applyLeakValues(int i, ValueArrayRecord<DT, TI> leakChunk, SoundSignal2<DT, TI> m) {
        if (i < leakChunk.values.length)
            m.setLeakValue(leakChunk.values[i]);
    }

    private void applyAmplifierValues(int i, DayValuesRecord<DT, TI> amplitudeChunk, SoundSignal2<DT, TI> m) {
        if (i < amplitudeChunk.dayValues.length) {
            DayValuesRecord.DayValue dv = amplitudeChunk.dayValues[i];
            m.setAmpLevel(dv.ampLevel);
            m.setBattVoltage(dv.battVoltage);
            m.setTempMin(dv.minTemperature);
            m.setTempMax(dv.maxTemperature);
            m.setBandwidth(dv.bandWidth);
        }
    }

    private void applyRadioStatistics(SoundSignal2<DT, TI> m) {
        InfoRecord<DT, TI> itChunk = context.getItChunk();
        if (itChunk != null) {
            m.setBattVoltage(itChunk.supplyVoltage);
            m.setTempMin(itChunk.internalTemperature);
            m.setTempMax(itChunk.internalTemperature);

            // A measurement without counters gets a fresh counter object from the stream access
            // before the seven values are copied in.
            SignalCounters counters = m.getSoundSignalCounters();
            if (counters == null) {
                counters = measurementDao.getCounters();
                m.setSoundSignalCounters(counters);
            }
            counters.setCounter1(itChunk.thresholdValue);
            counters.setCounter2(itChunk.extendedValue);
            counters.setCounter3(itChunk.codingBits);
            counters.setCounter4(itChunk.windowLength);
            counters.setCounter5(itChunk.gainSetting);
            counters.setCounter6(itChunk.cycleCount);
            counters.setCounter7(itChunk.trailerByte);
        }
    }

    /**
     * Builds two bytes per histogram bucket, or returns null when the record has no bucket for
     * index i. A maxValue of 0 gives a zeroed spectrum and a decibel range of 0 to 0; the
     * histogram counter is bumped in both cases.
     */
    private byte[] encodeSpectrum(int i, HistogramRecord<DT, TI> histChunk, SoundSignal2<DT, TI> m) {
        byte[] spectrum = null;
        if (i < histChunk.histograms.length) {
            HistogramRecord.HistogramBucket hb = histChunk.histograms[i];

            int maxValue = hb.maxValue;
            spectrum = new byte[2 * hb.values.length];

            if (maxValue == 0) {
                Arrays.fill(spectrum, (byte) 0);
                m.setLowestDecibel(0.0f);
                m.setPeakDecibel(0.0f);
            }
            else {
                // Values are scaled so the largest becomes maxValue: buckets 2, 4, 1 with maxValue
                // 100 give 50, 100, 25. Each value is then written low byte first, so 300 becomes
                // 0x2C then 0x01.
                int peak = 0;
                for (int j = 0; j < hb.values.length; j++) {
                    if (hb.values[j] > peak) {
                        peak = hb.values[j];
                    }
                }
                // scale to maxValue and store as little-endian 16-bit values
                for (int j = 0; j < hb.values.length; j++) {
                    int val = Math.round((float)hb.values[j] * (float)maxValue / (float)peak);
                    spectrum[2 * j] = (byte)(val & 0xFF);
                    spectrum[2 * j + 1] = (byte)((val >> 8) & 0xFF);
                }

                computeDecibelRange(m, spectrum);
            }

            context.incrementHistograms();
        }

        return spectrum;
    }

    /**
     * Reads the spectrum back as unsigned little-endian 16-bit values, each bin counting as half a
     * decibel. low is taken from the first non-zero bin and high from the last; for example
     * non-zero bins 4 to 10 give 2.0 and 5.0. An all-zero spectrum leaves both at 0.
     */
    private void computeDecibelRange(SoundSignal2<DT, TI> m, byte[] spectrum) {
        ByteBuffer buf = ByteBuffer.wrap(spectrum);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int size = spectrum.length / 2;
        float low = 0;
        float high = 0;
        for (int k = 0; k < size; k++) {
            if ((0xFFFF & buf.getShort()) > 0) {
                low = 0.5f * k;
                break;
            }
        }
        ((Buffer) buf).position(0);
        for (int k = 0; k < size; k++) {
            if ((0xFFFF & buf.getShort()) > 0) {
                high = 0.5f * k;
            }
        }
        m.setLowestDecibel(low);
        m.setPeakDecibel(high);
    }
}
