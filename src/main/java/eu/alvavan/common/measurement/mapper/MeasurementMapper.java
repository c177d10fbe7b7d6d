/*
 * Converts project, device, deployment and signal objects into chunk record objects, with one
 * builder for each record kind. Each public static builder creates a new record, copies fields
 * from its source and fills missing values with defaults: a fallback enum constant, zero, or a
 * time from the DateTimeType passed as ops. The class holds no state, so builders can be called in
 * any order. The ops object supplies the current time, zero times and second spans in the caller's
 * DT type. The three position-style builders share fillTimingFields, which copies the deploy and
 * collect times, coordinates and reachability count from a Deployment.
 */
package eu.alvavan.common.measurement.mapper;

import eu.alvavan.common.data.device.DeviceFamily;
import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.data.device.AntennaType;
import eu.alvavan.common.data.device.DeviceSeries;
import eu.alvavan.common.sound.DeviceType;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sound.SoundPurpose;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.function.Fallback;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.DeploymentRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.HumidityDevice;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.project.deployment.radio.RssiDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeasurementMapper {

    /**
     * The reference time comes from ops.now(), so two calls produce different headers. The device
     * type is always LAPTOP, and the sequence number, access level and status are fixed constants.
     */
    public static <DT, TI> OperatorRecord<DT, TI> buildHeader(DateTimeType<?, DT, TI> ops, Project2<?> project, String user) {
        OperatorRecord<DT, TI> m = new OperatorRecord<>();
        m.operatingTypeCode = project.getOperatingType().getCode();
        m.deviceTypeCode = DeviceType.LAPTOP.getCode();
        m.sequenceNumber = 0;
        m.operatorReference = ops.now();
        m.operatorName = user;
        m.accessLevel = 1;
        m.statusCode = 1;
        return m;
    }

    /**
     * The project id is fixed at 1 and only the name is taken from the project. DT and TI are not
     * tied to any argument here, so they are inferred from the call site.
     */
    public static <DT, TI> ProjectRecord<DT, TI> buildNameRecord(Project2<?> project) {
        ProjectRecord<DT, TI> m = new ProjectRecord<>();
        m.projectId = 1;
        m.projectName = project.getName();
        return m;
    }

    public static <DT, TI> ServiceAreaRecord<DT, TI> buildServiceAreaRecord(Area2 area) {
        ServiceAreaRecord<DT, TI> m = new ServiceAreaRecord<>();
        // The area number is a fixed constant, so records built here differ only in the area name.
        m.areaNo = 0x01;
        m.area = area.getName();
        return m;
    }

    /**
     * Reads model, time and version from the inner AlphaDevice. A missing model falls back to
     * AL820, a missing device time to ops.now() and a missing version to 0. Position and GPS
     * quality come from the LoggerDevice wrapper, not from the inner device.
     */
    public static <DT, TI> AlphaRecord<DT, TI> buildDeviceRecord(DateTimeType<?, DT, TI> ops, LoggerDevice<DT> ad) {
        AlphaRecord<DT, TI> m = new AlphaRecord<>();
        AlphaDevice<DT> d = ad.getDevice();

        DeviceModel t = d.getType();
        DT r = d.getDeviceTime();
        Integer v = d.getVersion();

        m.alphaNo = d.getSerialNo();
        m.modelCode = (t != null ? t : DeviceModel.AL820).getCode();
        m.deviceRef = (r != null ? r : ops.now());
        m.version = (v != null ? v : 0);
        // Voltage and temperature are always written as 0 by this builder.
        m.voltage = 0;
        m.temperature = 0;
        m.latitude = ad.getLat();
        m.longitude = ad.getLon();
        m.gpsQuality = ad.getGpsQuality();
        return m;
    }

    public static <DT, TI> AlphaPositionRecord<DT, TI> buildDeviceDetail(LoggerDevice<DT> ad) {
        AlphaPositionRecord<DT, TI> m = new AlphaPositionRecord<>();
        // LoggerDevice is accepted where fillTimingFields expects a Deployment, so only the five
        // timing and position fields are filled.
        fillTimingFields(ad, m);
        return m;
    }

    public static <DT, TI> AlphaDayRecord<DT, TI> buildAlphaDayRecord(HumidityDevice<DT> device) {
        AlphaDayRecord<DT, TI> m = new AlphaDayRecord<>();
        m.deviceRef = device.getMeasStartTime();
        // The battery voltage and temperature range are packed into a one-element array keyed by
        // the measurement start time.
        m.values = new AlphaDayRecord.AlphaDayValue[]{
            new AlphaDayRecord.AlphaDayValue(device.getBattVoltage(), device.getTempMin(), device.getTempMax())
        };
        return m;
    }

    public static <DT, TI> DeviceInfo<DT, TI> buildAntennaRecord(LoggerDevice<DT> ld, List<LoggerDeployment2<DT, TI>> ll) {
        DeviceInfo<DT, TI> m = new DeviceInfo<>();
        List<DeviceInfo.LoggerEntry> loggers = new ArrayList<>();
        // Produces one LoggerEntry per deployment, in list order, and an empty list yields an
        // empty array. The antenna code is set only when a connector type exists; otherwise it
        // keeps its default.
        for (LoggerDeployment2<DT, TI> dd : ll) {
            DeviceInfo.LoggerEntry le = new DeviceInfo.LoggerEntry();
            le.serialNo = dd.getDevice().getSerialNo();
            AntennaType at = dd.getAntennaConnectorType();
            if (at != null) {
                le.antenna = at.getCode();
            }
            // A logger without a type falls back to ZS820, as in buildLoggerInfoRecord.
            DeviceSeries lt = dd.getDevice().getType();
            le.loggerType = (lt != null ? lt : DeviceSeries.ZS820).getIndex();
            ExtendedDevice<DT, TI> d = dd.getRepeaterDeployment();
            // The repeater serial is set only when both the deployment and its device exist.
            // Otherwise repeaterSerialNo stays at its default.
            if (d != null && d.getDevice() != null) {
                le.repeaterSerialNo = d.getDevice().getSerialNo();
            }
            loggers.add(le);
        }
        // Passing a zero-length array makes toArray allocate a correctly sized LoggerEntry array.
        m.loggers = loggers.toArray(new DeviceInfo.LoggerEntry[0]);
        return m;
    }

    /**
     * The annotation covers the cast of the device time to DT. Because of erasure that cast is not
     * checked at runtime, so a time object of another type only fails where the field is later
     * read as DT.
     */
    @SuppressWarnings("unchecked")
    public static <DT, TI> RepeaterRecord<DT, TI> buildRepeaterRecord(DateTimeType<?, DT, TI> ops, ExtendedDevice<DT, TI> ed) {
        RepeaterRecord<DT, TI> m = new RepeaterRecord<>();
        eu.alvavan.common.data.project.deployment.radio.DeviceInfo<DT, TI> d = ed.getDevice();

        m.repeaterNo = d.getSerialNo();
        DeviceFamily t = d.getType();
        m.typeCode = (t != null ? t : DeviceFamily.ZS820).getCode();
        Object r = d.getDeviceTime();
        m.deviceRef = (DT) (r != null ? r : ops.now());
        Integer v = d.getVersion();
        m.version = (v != null ? v : 0);
        m.battVoltage = 0;
        m.temperature = 0;
        m.latitude = ed.getLat();
        m.longitude = ed.getLon();
        m.gpsQuality = ed.getGpsQuality();
        // The candidates are passed in priority order: the time read from the deployment, then the
        // device's own value, then ops.zero(). The method references defer the device lookup and
        // the zero time until they are invoked.
        m.operateStartTime = Fallback.firstNonNull(ed.getReadOperateStartTime(), d::getOperateStartTime, ops::zero);
        m.operateStopTime = Fallback.firstNonNull(ed.getReadOperateStopTime(), d::getOperateStopTime, ops::zero);
        DT l = ed.getLastDataRcvd();
        // When no last-received time exists, a fixed reference time built by ops.ofDateTime is
        // stored instead of null.
        m.lastDataReceived = (l != null ? l : ops.ofDateTime(1970, 1, 1, 0, 0, 0));
        m.comment = ed.getPosition();
        // The RSSI prefers the device's reading. The deployment's RSSI is used only when the
        // device reports null.
        m.minorVersion = d.getMinorVersion();
        m.rssi = d.getRssi();
        if (m.rssi == null) {
            m.rssi = ed.getRssi();
        }
        return m;
    }

    /**
     * Like buildDeviceDetail, this builder takes any deployment, and the record carries only
     * timing and position fields.
     */
    public static <DT, TI> RepeaterRecord2<DT, TI> buildRepeaterPositionRecord(Deployment<?, DT> ee) {
        RepeaterRecord2<DT, TI> m = new RepeaterRecord2<>();
        fillTimingFields(ee, m);
        return m;
    }

    /**
     * Shared by buildDeviceDetail, buildRepeaterPositionRecord and buildLoggerPrepRecord. It
     * writes five fields into m and leaves every other field of the record at its default.
     */
    private static <DT, TI> void fillTimingFields(Deployment<?, DT> s, DeploymentRecord<DT, TI> m) {
        m.deployTime = s.getDeployTime();
        m.collectTime = s.getCollectTime();
        m.latitude = s.getLat();
        m.longitude = s.getLon();
        m.reachabilityCount = s.getReachabilityCount();
    }

    public static <DT, TI> RepeaterDayRecord<DT, TI> buildRepeaterDayRecord(RssiDevice<DT> ed) {
        RepeaterDayRecord<DT, TI> m = new RepeaterDayRecord<>();
        m.measStartTime = ed.getMeasStartTime();
        // Mirrors buildAlphaDayRecord for repeaters, giving one DayValues entry with battery
        // voltage and minimum and maximum temperature.
        m.dayValues = new RepeaterDayRecord.DayValues[]{
            new RepeaterDayRecord.DayValues(ed.getBattVoltage(), ed.getTempMin(), ed.getTempMax())
        };
        return m;
    }

    /**
     * Follows the same defaulting scheme as buildRepeaterRecord, except that the operate times
     * prefer the deployment's default start and stop times before the device's own.
     */
    @SuppressWarnings("unchecked")
    public static <DT, TI> LoggerInfoRecord<DT, TI> buildLoggerInfoRecord(DateTimeType<?, DT, TI> ops, LoggerDeployment2<DT, TI> dd) {
        LoggerInfoRecord<DT, TI> m = new LoggerInfoRecord<>();
        Logger2<DT, TI> d = dd.getDevice();

        m.loggerNo = d.getSerialNo();
        DeviceSeries t = d.getType();
        m.loggerType = (t != null ? t : DeviceSeries.ZS820).getIndex();
        Object s = d.getDeviceTime();
        m.deviceTime = (DT) (s != null ? s : ops.now());
        Integer v = d.getVersion();
        m.version = (v != null ? v : 0);
        m.battVoltage = 0;
        m.temperature = 0;
        m.latitude = dd.getLat();
        m.longitude = dd.getLon();
        m.gpsQuality = dd.getGpsQuality();
        m.operateStartTime = Fallback.firstNonNull(dd.getDefaultStartTime(), d::getOperateStartTime, ops::zero);
        m.operateStopTime = Fallback.firstNonNull(dd.getDefaultStopTime(), d::getOperateStopTime, ops::zero);
        DT l = dd.getLastDataRcvd();
        m.lastDataReceived = (l != null ? l : ops.ofDateTime(1970, 1, 1, 0, 0, 0));
        m.comment = dd.getPosition();
        m.minorVersion = d.getMinorVersion();
        m.rssi = d.getRssi();
        if (m.rssi == null) {
            m.rssi = dd.getRssi();
        }
        return m;
    }

    public static <DT, TI> LoggerPrepRecord<DT, TI> buildLoggerPrepRecord(LoggerDeployment2<DT, TI> dd) {
        LoggerPrepRecord<DT, TI> m = new LoggerPrepRecord<>();
        fillTimingFields(dd, m);
        return m;
    }

    public static <DT, TI> LoggerDataRecord<DT, TI> buildSamplingRecord(DateTimeType<?, DT, TI> ops, SoundSignal2<DT, TI> ss) {
        LoggerDataRecord<DT, TI> m = new LoggerDataRecord<>();
        m.timestamp = ss.getMeasStartTime();
        int ms = ss.getSamplingTime();
        if (ms != 0) {
            // The sample count is the measurement span in seconds divided by the sampling time.
            // For example, 3600 s at 60 s gives 60. The guard avoids division by zero, and in that
            // case sampleCount keeps its default.
            m.sampleCount = ops.secondsBetween(ss.getMeasStartTime(), ss.getMeasStopTime()) / ms;
        }
        // The sampling time is stored as given, even when it is zero and no sample count was
        // computed.
        m.samplingTime = ms;
        return m;
    }

    public static <DT, TI> ValueArrayRecord<DT, TI> buildValueArrayRecord(SoundSignal2<DT, TI> ss) {
        ValueArrayRecord<DT, TI> m = new ValueArrayRecord<>();
        // The single leak value is wrapped in a one-element array.
        m.values = new int[]{ss.getLeakValue()};
        return m;
    }

    public static <DT, TI> DayValuesRecord<DT, TI> buildAmplitudeRecord(SoundSignal2<DT, TI> ss) {
        DayValuesRecord<DT, TI> m = new DayValuesRecord<>();
        // Each of the five readings becomes a double, and a null source value becomes 0.0. As a
        // result, a missing reading looks the same as a measured zero in the record.
        double al = (ss.getAmpLevel() != null ? ss.getAmpLevel().doubleValue() : 0.0);
        double va = (ss.getBattVoltage() != null ? ss.getBattVoltage().doubleValue() : 0.0);
        double ta = (ss.getTempMin() != null ? ss.getTempMin().doubleValue() : 0.0);
        double td = (ss.getTempMax() != null ? ss.getTempMax().doubleValue() : 0.0);
        double de = (ss.getBandwidth() != null ? ss.getBandwidth().doubleValue() : 0.0);
        m.dayValues = new DayValuesRecord.DayValue[]{
            new DayValuesRecord.DayValue(al, va, ta, td, de)
        };
        return m;
    }

    public static <DT, TI> HistogramRecord<DT, TI> buildHistogram(int[] ints) {
        // The maximum is computed once before the loop, so every value is scaled against the same
        // reference.
        int maxvalue = ArrayMath.maxInt(ints);
        HistogramRecord<DT, TI> m = new HistogramRecord<>();
        m.valueCount = ints.length;
        int[] ds = new int[m.valueCount];
        // scale every value to 0..255 relative to the maximum
        for (int j = 0; j < ints.length; j++) {
            // Integer division truncates: with a maximum of 1000, a value of 500 gives
            // 500*255/1000 = 127. The multiplication runs before the division, so values above
            // Integer.MAX_VALUE / 255 (about 8.4 million) overflow. An all-zero or empty array
            // leaves maxvalue at whatever maxInt returns, and a zero maximum scales every value
            // to 0.
            ds[j] = (maxvalue != 0 ? ints[j] * 0xFF / maxvalue : 0);
        }
        // Exactly one bucket is stored, holding the raw maximum beside the scaled values. An
        // approximate original value is therefore scaled*max/255; for example, 127 with a maximum
        // of 1000 gives about 498.
        m.histograms = new HistogramRecord.HistogramBucket[]{
            new HistogramRecord.HistogramBucket(maxvalue, ds)
        };
        return m;
    }

    public static <DT, TI> SoundRecord<DT, TI> buildSoundSignalRecord(SignalRecording<DT> ss) {
        SoundRecord<DT, TI> m = new SoundRecord<>();
        m.prepareClockSyncTime = ss.getPrepareClockSyncTime();
        m.prepareTime = ss.getPrepareTime();
        // A null time difference becomes 0, and intValue truncates any fractional part.
        m.prepareTimeDiff = (ss.getPrepareTimeDiff() != null ? ss.getPrepareTimeDiff().intValue() : 0);
        m.readClockSyncTime = ss.getReadClockSyncTime();
        m.readTime = ss.getReadTime();
        m.readTimeDiff = (ss.getReadTimeDiff() != null ? ss.getReadTimeDiff().intValue() : 0);
        // A zero or negative sampling rate is stored as 0.
        m.samplingRate = (ss.getSamplingRate() > 0 ? ss.getSamplingRate() : 0);
        SoundCodec st = ss.getSoundSignalType();
        // A missing codec falls back to HIGH_COMPR and a missing purpose to CORRELATION.
        m.signalTypeCode = (st != null ? st : SoundCodec.HIGH_COMPR).getCode();
        SoundPurpose sp = ss.getSoundSignalPurpose();
        m.purposeCode = (sp != null ? sp : SoundPurpose.CORRELATION).getCode();
        double db = ss.getMinAmpLvl();
        // The cast truncates toward zero, so 12.7 becomes 12. Non-positive values become 0, and so
        // does NaN, because the comparison is false for it.
        m.minAmpLevel = (int) (db > 0 ? db : 0);
        return m;
    }

    public static <DT, TI> BinaryRecord<DT, TI> buildMeasurementData(SignalBlock<DT> dd) {
        BinaryRecord<DT, TI> m = new BinaryRecord<>();
        m.measStartTime = dd.getMeasStartTime();
        m.measDelay = dd.getMeasDelay();
        // Arrays.copyOf over the full length gives the record its own array, so later writes to
        // the block's data do not reach the payload.
        m.payload = Arrays.copyOf(dd.getData(), dd.getData().length);
        return m;
    }

    public static <DT, TI> RawDataRecord<DT, TI> buildImageRecord(Picture pp) {
        RawDataRecord<DT, TI> m = new RawDataRecord<>();
        // The image bytes are assigned as returned, without the Arrays.copyOf step used in
        // buildMeasurementData.
        m.data = pp.getImageData();
        return m;
    }
}
