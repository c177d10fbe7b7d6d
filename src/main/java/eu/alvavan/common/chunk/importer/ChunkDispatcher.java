/*
 * Receives the grouped records from the chunk loader and routes each kind to its own importer. All
 * importers are built around one shared ImportContext. Handlers that receive header or context
 * records first store them in the context, and then call importers that take no such arguments and
 * read them from there. The order of the two steps in each handler therefore matters: swapping
 * them would import data against the previously stored records.
 */
package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.chunkloader.ChunkListener;
import eu.alvavan.common.chunkloader.ImportStatistics;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;
import eu.alvavan.common.importer.AlphaBatchImporter;
import eu.alvavan.common.importer.AlphaDeploymentImporter;
import eu.alvavan.common.importer.AlphaMeasurementImporter;
import eu.alvavan.common.importer.AreaChunkImporter;
import eu.alvavan.common.importer.CorrelationImporter;
import eu.alvavan.common.importer.DeviceConfigImporter;
import eu.alvavan.common.importer.DeviceReplacer;
import eu.alvavan.common.importer.LoggerDeploymentImporter;
import eu.alvavan.common.importer.MeasurementImporter;
import eu.alvavan.common.importer.MeasurementImporter2;
import eu.alvavan.common.importer.PhotoImporter;
import eu.alvavan.common.importer.ProjectImporter;
import eu.alvavan.common.importer.RecordImporter;
import eu.alvavan.common.importer.RepeaterDeploymentImporter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each chunk group of the loader to the importer of its kind; the header records that the
 * importers read their values from are put into the import context first.
 */
public class ChunkDispatcher<DA, DT, TI> implements ChunkListener<DT, TI> {

    private static final Logger LOG = LoggerFactory.getLogger(ChunkDispatcher.class);

    /**
     * The one context shared by this dispatcher and every importer it builds. It carries both the
     * stored records and the import statistics.
     */
    private final ImportContext<DA, DT, TI> context;
    private final ProjectImporter<DT> projectImporter;
    private final AreaChunkImporter<DT> areaImporter;
    private final AlphaDeploymentImporter<DT> alphaDeploymentImporter;
    private final AlphaBatchImporter<DT, TI> alphaBatchImporter;
    private final AlphaMeasurementImporter<DT, TI> alphaMeasurementImporter;
    private final DeviceConfigImporter<DT, TI> deviceConfigImporter;
    private final RepeaterDeploymentImporter<DT, TI> repeaterDeploymentImporter;
    private final MeasurementImporter2<DT, TI> repeaterMeasurementImporter;
    private final LoggerDeploymentImporter<DT, TI> loggerDeploymentImporter;
    private final MeasurementImporter<DA, DT, TI> measurementImporter;
    /**
     * Sound series are imported by this CorrelationImporter.
     */
    private final CorrelationImporter<DT, TI> soundSignalImporter;
    private final PhotoImporter photoImporter;
    private final DeviceReplacer deviceReplacer;
    private final RecordImporter<DT> recordImporter;

    public ChunkDispatcher(ImportContext<DA, DT, TI> context) {
        this.context = context;
        projectImporter = new ProjectImporter<>(context);
        areaImporter = new AreaChunkImporter<>(context);
        alphaDeploymentImporter = new AlphaDeploymentImporter<>(context);
        alphaBatchImporter = new AlphaBatchImporter<>(context);
        alphaMeasurementImporter = new AlphaMeasurementImporter<>(context);
        deviceConfigImporter = new DeviceConfigImporter<>(context);
        repeaterDeploymentImporter = new RepeaterDeploymentImporter<>(context);
        repeaterMeasurementImporter = new MeasurementImporter2<>(context);
        loggerDeploymentImporter = new LoggerDeploymentImporter<>(context);
        // The measurement importer is given the logger deployment importer, so the deployment
        // importer has to be built before it.
        measurementImporter = new MeasurementImporter<>(context, loggerDeploymentImporter);
        soundSignalImporter = new CorrelationImporter<>(context);
        photoImporter = new PhotoImporter(context);
        deviceReplacer = new DeviceReplacer(context);
        recordImporter = new RecordImporter<>(context);
    }

    /**
     * Package-private access to the shared context.
     */
    ImportContext<DA, DT, TI> getContext() {
        return context;
    }

    @Override
    public ImportStatistics getStats() {
        // The statistics come from the shared context; the dispatcher keeps none of its own.
        return context.getStats();
    }

    @Override
    public void handleStart(OperatorRecord<DT, TI> c) {
        // The start record is only stored in the context, and nothing is imported from it here.
        context.setOuChunk(c);
    }

    @Override
    public void handleFileHeader(ProjectRecord<DT, TI> c) {
        projectImporter.importProject(c);
    }

    @Override
    public void handleServiceArea(ServiceAreaRecord<DT, TI> c) {
        areaImporter.importAreaChunk(c);
    }

    @Override
    public void handleHeaderCluster(AlphaRecord<DT, TI> c1, AlphaPositionRecord<DT, TI> c2) {
        // The two records of a header cluster are always imported together in a single call.
        alphaDeploymentImporter.importAlphaDeployment(c1, c2);
    }

    @Override
    public void handleAlphaDay(AlphaDayRecord<DT, TI> c) {
        alphaBatchImporter.importAlphaBatch(c);
    }

    @Override
    public void handleAlphaStatus(AlphaStatusRecord<DT, TI> c) {
        alphaMeasurementImporter.importMeasurement(c);
    }

    @Override
    public void handleDeviceInfo(DeviceInfo<DT, TI> c) {
        deviceConfigImporter.applyDeviceConfig(c);
    }

    @Override
    public void handleRepeater(RepeaterRecord<DT, TI> c1, RepeaterRecord2<DT, TI> c2) {
        // The two repeater records are passed together, so one deployment is built from both.
        repeaterDeploymentImporter.importRepeaterDeployment(c1, c2);
    }

    @Override
    public void handleRepeaterDays(RepeaterDayRecord<DT, TI> c) {
        // Repeater day records go to MeasurementImporter2, not to the logger measurement importer.
        repeaterMeasurementImporter.importMeasurements(c);
    }

    /**
     * The logger's values come from its info record and its deployment record; the period record
     * carries nothing that is stored.
     */
    @Override
    public void handleLoggerInfo(LoggerInfoRecord<DT, TI> c1, PeriodRecord<DT, TI> c2, LoggerPrepRecord<DT, TI> c3) {
        // importDeployment takes no arguments, so the info and prep records must be stored before
        // it runs. The period record c2 is not passed on.
        context.setLoggerChunks(c1, c3);
        loggerDeploymentImporter.importDeployment();
    }

    @Override
    public void handleLoggerData(LoggerDataRecord<DT, TI> c1, ValueArrayRecord<DT, TI> c2,
            DayValuesRecord<DT, TI> c3, HistogramRecord<DT, TI> c4) {
        context.setMeasChunk(c1);
        // The measurement header c1 is stored first because importMeasurements receives only the
        // value, day and histogram records.
        measurementImporter.importMeasurements(c2, c3, c4);
    }

    @Override
    public void handleSeries(SoundRecord<DT, TI> c1, List<BinaryRecord<DT, TI>> c2) {
        // The sound record is stored before the binary records are imported, which lets the
        // importer read the header from the context.
        context.setLsChunk(c1);
        soundSignalImporter.importSoundSignal(c2);
    }

    @Override
    public void handleRawData(RawDataRecord<DT, TI> c) {
        photoImporter.importPhoto(c);
    }

    @Override
    public void handleUnitReference(UnitReference<DT, TI> c) {
        deviceReplacer.replaceUnit(c);
    }

    /**
     * The radio statistics of a logger; the measurements imported after it take their battery,
     * temperature and counter values from it.
     */
    @Override
    public void handleRadioStatistics(InfoRecord<DT, TI> c1, HistogramRecord<DT, TI> c2, List<BinaryRecord<DT, TI>> c3) {
        // Only the info record is handed on, and the histogram and binary records are ignored.
        // This handler imports nothing by itself.
        context.setItChunk(c1);
    }

    @Override
    public void handleMeasurementLog(MeasurementLog<DT, TI> c) {
        // Log records are only logged, with their serial, and are then skipped.
        LOG.info("Chunk Import: no import for logger log record of serial [{}]", c.serialNo);
    }

    @Override
    public void handleEnd(NameRecord<DT, TI> c) {
        // The end record goes to the record importer, which closes the dispatch of a file.
        recordImporter.importRecord(c);
    }
}
