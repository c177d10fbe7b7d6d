package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.chunkloader.ForwardingChunkListener;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.DeploymentRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.datetime.DateTimeType.ExtendedArithmetic;
import eu.alvavan.common.importer.DeploymentImporter;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.util.function.Supplier;

import java.util.List;

/**
 * Drops the chunks of a device that is deployed at the same deploy time in another project,
 * together with the chunks of the devices that follow under it (an alpha's repeaters and loggers,
 * a repeater's loggers), and reports each skipped device to the import logger. Every other chunk
 * goes on to the dispatcher.
 */
public class FilteringDispatcher<DA, DT, TI> extends ForwardingChunkListener<DT, TI> {

    /** levels of the device hierarchy in a chunk file; NONE when nothing is skipped */
    private static final int NONE = 0, ALPHA = 1, REPEATER = 2, LOGGER = 3;

    private final ImportLogger<DT, TI> listener;
    private final ChunkDispatcher<DA, DT, TI> dispatcher;
    private final DataFactory<DA, DT, TI> factory;
    private final DT defaultTime;
    private final ExtendedArithmetic<DT> arithmetic;
    private int skipped = NONE;

    public FilteringDispatcher(ImportLogger<DT, TI> listener, ChunkDispatcher<DA, DT, TI> dispatcher,
            DataFactory<DA, DT, TI> factory, DT defaultTime) {
        super(dispatcher);
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.factory = factory;
        this.defaultTime = defaultTime;
        this.arithmetic = factory.getDateTimeType().getExtendedArithmetic();
    }

    @Override
    public void handleFileHeader(ProjectRecord<DT, TI> c) {
        skipped = NONE;
        super.handleFileHeader(c);
    }

    @Override
    public void handleServiceArea(ServiceAreaRecord<DT, TI> c) {
        skipped = NONE;
        super.handleServiceArea(c);
    }

    @Override
    public void handleHeaderCluster(AlphaRecord<DT, TI> c1, AlphaPositionRecord<DT, TI> c2) {
        Integer otherProject = enter(ALPHA, factory.getAlphaDataAccess(), c1.alphaNo, c2, c1::getDeviceRef);
        if (otherProject != null) {
            listener.logAlphaSkipped(c1.alphaNo, otherProject);
        } else if (skipped == NONE) {
            super.handleHeaderCluster(c1, c2);
        }
    }

    @Override
    public void handleRepeater(RepeaterRecord<DT, TI> c1, RepeaterRecord2<DT, TI> c2) {
        Integer otherProject = enter(REPEATER, factory.getTypedRepository(), c1.repeaterNo, c2, c1::getDeviceRef);
        if (otherProject != null) {
            listener.logRepeaterSkipped(c1.repeaterNo, otherProject);
        } else if (skipped == NONE) {
            super.handleRepeater(c1, c2);
        }
    }

    @Override
    public void handleLoggerInfo(LoggerInfoRecord<DT, TI> c1, PeriodRecord<DT, TI> c2, LoggerPrepRecord<DT, TI> c3) {
        Integer otherProject = enter(LOGGER, factory.getLoggerAccess(), c1.loggerNo, c3, c1::getDeviceTime);
        if (otherProject != null) {
            listener.logLoggerSkipped(c1.loggerNo, otherProject);
        } else if (skipped == NONE) {
            super.handleLoggerInfo(c1, c2, c3);
        }
    }

    @Override
    public void handleAlphaDay(AlphaDayRecord<DT, TI> c) {
        if (kept(ALPHA)) super.handleAlphaDay(c);
    }

    @Override
    public void handleAlphaStatus(AlphaStatusRecord<DT, TI> c) {
        if (kept(ALPHA)) super.handleAlphaStatus(c);
    }

    @Override
    public void handleDeviceInfo(DeviceInfo<DT, TI> c) {
        if (kept(ALPHA)) super.handleDeviceInfo(c);
    }

    @Override
    public void handleRepeaterDays(RepeaterDayRecord<DT, TI> c) {
        if (kept(REPEATER)) super.handleRepeaterDays(c);
    }

    @Override
    public void handleLoggerData(LoggerDataRecord<DT, TI> c1, ValueArrayRecord<DT, TI> c2, DayValuesRecord<DT, TI> c3,
            HistogramRecord<DT, TI> c4) {
        if (kept(LOGGER)) super.handleLoggerData(c1, c2, c3, c4);
    }

    @Override
    public void handleSeries(SoundRecord<DT, TI> c1, List<BinaryRecord<DT, TI>> c2) {
        if (kept(LOGGER)) super.handleSeries(c1, c2);
    }

    @Override
    public void handleRawData(RawDataRecord<DT, TI> c) {
        if (kept(LOGGER)) super.handleRawData(c);
    }

    /**
     * Records of a device of the given level are dropped while that device or one above it is
     * skipped; e.g. the antenna record of an alpha, which follows its loggers, is kept when only
     * a logger was skipped.
     */
    private boolean kept(int level) {
        return skipped == NONE || skipped > level;
    }

    /**
     * A device of the given level ends the skipping of a device of the same or a lower level; under
     * a skipped parent it stays skipped without a check.
     *
     * @return the id of the other project if the device is deployed there at its deploy time, else
     *         null
     */
    private Integer enter(int level, DeploymentAccess<?, ?, DT> access, int serialNo,
            DeploymentRecord<DT, ?> record, Supplier<DT> deviceTime) {
        if (skipped != NONE && skipped < level) {
            return null;
        }
        skipped = NONE;
        Project2<DT> project = dispatcher.getContext().getProjectOrNull();
        DT deployTime = DeploymentImporter.resolveTime(record, deviceTime, defaultTime, arithmetic);
        List<? extends Deployment<?, DT>> deployments =
                access.findDeploymentsForSerialNoOverlappingRange(serialNo, deployTime, deployTime);
        for (Deployment<?, DT> deployment : deployments) {
            Integer projectId = deployment.getArea().getProject().getId();
            if (project != null && !projectId.equals(project.getId())
                    && arithmetic.compare(deployment.getDeployTime(), deployTime) == 0) {
                skipped = level;
                return projectId;
            }
        }
        return null;
    }
}
