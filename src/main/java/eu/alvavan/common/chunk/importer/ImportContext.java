package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.chunkloader.ImportStatistics;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.datetime.DateTimeInterval;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sound.DeviceType;

import java.util.Map;

/**
 * State of one chunk import: the target project and area, the header records of the device that
 * is being imported, the devices and deployments the following chunks belong to, and what was
 * imported so far. The dispatcher sets the records; the importers read their values.
 * @param <DA> Date Type
 * @param <DT> DateTime Type
 * @param <TI> Time Interval Type
 */
public class ImportContext<DA, DT, TI> {

    private final DataFactory<DA, DT, TI> source;
    private final ImportLogger<DT, TI> chunkConsumer;
    private final DateTimeType<DA, DT, TI> timeSource;
    /** the import time, the deploy time of devices whose files give none */
    private final DT defaultTime;
    private final ImportStatistics stats = new ImportStatistics();

    private Project2<DT> project;
    private Area2 area;

    private OperatorRecord<DT, TI> ouChunk;
    private LoggerInfoRecord<DT, TI> loggerChunk;
    private LoggerPrepRecord<DT, TI> deploymentChunk;
    private LoggerDataRecord<DT, TI> measChunk;
    private SoundRecord<DT, TI> lsChunk;
    private InfoRecord<DT, TI> itChunk;

    private AlphaDevice<DT> alphaDevice;
    private LoggerDevice<DT> alphaDeployment;
    private DeviceInfo<DT, TI> repeater;
    private ExtendedDevice<DT, TI> repeaterDeployment;
    private Logger2<DT, TI> logger;
    /** the deployment whose measurements and pictures follow */
    private Deployment<?, DT> deployment;
    private SoundSignal2<DT, TI> soundSignal;

    private Map<DT, Integer> startIndexMap;
    private Map<DT, Integer> endIndexMap;
    private DT measMin;
    private DT measMax;

    public ImportContext(DataFactory<DA, DT, TI> source, ImportLogger<DT, TI> chunkConsumer) {
        this.source = source;
        this.chunkConsumer = chunkConsumer;
        this.timeSource = source.getDateTimeType();
        this.defaultTime = timeSource.now();
    }

    public DataFactory<DA, DT, TI> getSource() {
        return source;
    }

    public ImportLogger<DT, TI> getChunkConsumer() {
        return chunkConsumer;
    }

    public DateTimeType<DA, DT, TI> getTimeSource() {
        return timeSource;
    }

    public DT getDefaultTime() {
        return defaultTime;
    }

    public ImportStatistics getStats() {
        return stats;
    }

    // project and area

    public Project2<DT> getProject() {
        return project;
    }

    public Project2<DT> getProjectOrNull() {
        return project;
    }

    public void setProject(Project2<DT> project) {
        this.project = project;
    }

    public Area2 getArea() {
        return area;
    }

    public Area2 getAreaOrThrow() {
        if (area == null) {
            throw new IllegalStateException("No area for project " + (project == null ? null : project.getName()));
        }
        return area;
    }

    public void setArea(Area2 area) {
        this.area = area;
    }

    // file header (OU)

    public void setOuChunk(OperatorRecord<DT, TI> ouChunk) {
        this.ouChunk = ouChunk;
    }

    public OperatorRecord<DT, TI> getOuChunk() {
        return ouChunk;
    }

    public String getOuName() {
        return ouChunk == null ? null : ouChunk.operatorName;
    }

    public DT getOuTime() {
        return ouChunk == null ? null : ouChunk.operatorReference;
    }

    public int getOuSeqNumber() {
        return ouChunk == null ? 0 : ouChunk.sequenceNumber;
    }

    public DeviceType getNetworkType() {
        return ouChunk == null ? null : DeviceType.fromCode(ouChunk.deviceTypeCode);
    }

    // logger header (LH, LP)

    public void setLoggerChunks(LoggerInfoRecord<DT, TI> loggerChunk, LoggerPrepRecord<DT, TI> deploymentChunk) {
        this.loggerChunk = loggerChunk;
        this.deploymentChunk = deploymentChunk;
        // a new logger: sound signals attach only to its own measurements
        this.soundSignal = null;
    }

    public LoggerPrepRecord<DT, TI> getDeploymentChunk() {
        return deploymentChunk;
    }

    public int getLoggerSerialNo() {
        return loggerChunk.loggerNo;
    }

    public int getLoggerType() {
        return loggerChunk.loggerType;
    }

    public Integer getLoggerVersion() {
        return loggerChunk.version;
    }

    public Integer getLoggerMinorVersion() {
        return loggerChunk.minorVersion;
    }

    public DT getLoggerDeviceTime() {
        return loggerChunk.deviceTime;
    }

    public Integer getLoggerRssi() {
        return loggerChunk.rssi;
    }

    public Integer getLoggerGpsQuality() {
        return loggerChunk.gpsQuality;
    }

    public TI getLoggerOperateStartTime() {
        return loggerChunk.operateStartTime;
    }

    public TI getLoggerOperateStopTime() {
        return loggerChunk.operateStopTime;
    }

    public String getLoggerPosition() {
        return loggerChunk.comment;
    }

    public double getLatitude() {
        return loggerChunk.latitude;
    }

    public double getLongitude() {
        return loggerChunk.longitude;
    }

    // measurement header (LD)

    public void setMeasChunk(LoggerDataRecord<DT, TI> measChunk) {
        this.measChunk = measChunk;
    }

    public DT getMeasTime() {
        return measChunk.timestamp;
    }

    public int getMeasSampleCount() {
        return measChunk.sampleCount;
    }

    public int getMeasSamplingTime() {
        return measChunk.samplingTime;
    }

    // sound signal header (LS)

    public void setLsChunk(SoundRecord<DT, TI> lsChunk) {
        this.lsChunk = lsChunk;
    }

    public DT getLsPrepareClockSyncTime() {
        return lsChunk.prepareClockSyncTime;
    }

    public DT getLsPrepareTime() {
        return lsChunk.prepareTime;
    }

    public Integer getLsPrepareTimeDiff() {
        return lsChunk.prepareTimeDiff;
    }

    public DT getLsReadClockSyncTime() {
        return lsChunk.readClockSyncTime;
    }

    public DT getLsReadTime() {
        return lsChunk.readTime;
    }

    public Integer getLsReadTimeDiff() {
        return lsChunk.readTimeDiff;
    }

    public double getLsSamplingRate() {
        return lsChunk.samplingRate;
    }

    public int getLsSignalTypeCode() {
        return lsChunk.signalTypeCode;
    }

    public int getLsPurposeCode() {
        return lsChunk.purposeCode;
    }

    public double getLsMinAmpLevel() {
        return lsChunk.minAmpLevel;
    }

    // radio statistics (IT)

    public void setItChunk(InfoRecord<DT, TI> itChunk) {
        this.itChunk = itChunk;
    }

    public InfoRecord<DT, TI> getItChunk() {
        return itChunk;
    }

    // devices and deployments

    /** the alpha device of the chunks that follow */
    public void setAlphaDevice(AlphaDevice<DT> alpha) {
        this.alphaDevice = alpha;
    }

    public AlphaDevice<DT> getAlphaDevice() {
        return alphaDevice;
    }

    /** the logger of the chunks that follow */
    public void setLogger(Logger2<DT, TI> logger) {
        this.logger = logger;
    }

    public Logger2<DT, TI> getLogger() {
        return logger;
    }

    public void setAlphaDeployment(LoggerDevice<DT> alphaDeployment) {
        this.alphaDeployment = alphaDeployment;
    }

    public LoggerDevice<DT> getAlphaDeployment() {
        return alphaDeployment;
    }

    public void setDeviceInfo(DeviceInfo<DT, TI> repeater) {
        this.repeater = repeater;
    }

    public void setRepeaterInfo(DeviceInfo<DT, TI> repeater) {
        this.repeater = repeater;
    }

    public DeviceInfo<DT, TI> getRepeater() {
        return repeater;
    }

    public void setRepeaterDeployment(ExtendedDevice<DT, TI> repeaterDeployment) {
        this.repeaterDeployment = repeaterDeployment;
    }

    public ExtendedDevice<DT, TI> getRepeaterDeployment() {
        return repeaterDeployment;
    }

    public void setDeployment(Deployment<?, DT> deployment) {
        this.deployment = deployment;
    }

    public void setCurrentDeployment(Deployment<?, DT> deployment) {
        this.deployment = deployment;
    }

    public Deployment<?, DT> getCurrentDeployment() {
        return deployment;
    }

    /** the current deployment if it is a logger's, else null */
    @SuppressWarnings("unchecked")
    public LoggerDeployment2<DT, TI> getCurrentLoggerDeployment() {
        return deployment instanceof LoggerDeployment2 ? (LoggerDeployment2<DT, TI>) deployment : null;
    }

    /** the current deployment if it is a repeater's, else null */
    @SuppressWarnings("unchecked")
    public ExtendedDevice<DT, TI> getCurrentRepeaterDeployment() {
        return deployment instanceof ExtendedDevice ? (ExtendedDevice<DT, TI>) deployment : null;
    }

    public void setSoundSignal(SoundSignal2<DT, TI> soundSignal) {
        this.soundSignal = soundSignal;
    }

    /** the measurement that the next sound signal belongs to */
    public SoundSignal2<DT, TI> getSoundSignal() {
        return soundSignal;
    }

    /** measurement ids by start time of the current alpha deployment, null for a new one */
    public void setStartIndexMap(Map<DT, Integer> startIndexMap) {
        this.startIndexMap = startIndexMap;
    }

    public Map<DT, Integer> getStartIndexMap() {
        return startIndexMap;
    }

    /** measurement ids by start time of the current repeater deployment, null for a new one */
    public void setEndIndexMap(Map<DT, Integer> endIndexMap) {
        this.endIndexMap = endIndexMap;
    }

    public Map<DT, Integer> getEndIndexMap() {
        return endIndexMap;
    }

    // results

    public void recordMeasStartTime(DT time) {
        DateTimeType.ExtendedArithmetic<DT> arithmetic = timeSource.getExtendedArithmetic();
        if (measMin == null || arithmetic.isBefore(time, measMin)) {
            measMin = time;
        }
        if (measMax == null || arithmetic.isAfter(time, measMax)) {
            measMax = time;
        }
    }

    /** the earliest and latest measurement start time imported, null if there was none */
    public DateTimeInterval<DT> getMeasRange() {
        return measMin == null ? null : new DateTimeInterval<>(measMin, measMax);
    }

    public void incrementLoggers() {
        stats.incrementLoggers();
    }

    public void incrementLoggerDeployments() {
        stats.incrementLoggerDeployments();
    }

    public void incrementNoiseLevels() {
        stats.incrementNoiseLevels();
    }

    public void incrementHistograms() {
        stats.incrementHistograms();
    }

    public void incrementSoundSignals() {
        stats.incrementSoundSignals();
    }

    @Override
    public String toString() {
        return "project [" + (project == null ? null : project.getName()) + "], area ["
                + (area == null ? null : area.getName()) + "], " + stats;
    }
}
