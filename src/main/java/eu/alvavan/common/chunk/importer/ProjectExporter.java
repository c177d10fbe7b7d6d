/*
 * Writes one project from the repositories to an OutputStream as a sequence of chunks. Callers set
 * the project ID and the date, and optionally deploymentId, which is used as a single area ID;
 * then they call export. export writes a project header and a name record, then each chosen area:
 * its record, then the loggers, repeaters and alphas deployed on that date. Each device is
 * followed by its day measurements and picture. A fresh DeploymentExporter per area groups loggers
 * under repeaters or alphas and repeaters under alphas, and DeploymentList sorts each group.
 */
package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.ChunkRegistry;
import eu.alvavan.common.measurement.mapper.MeasurementMapper;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.HumidityDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.project.deployment.radio.RssiDevice;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.util.function.Mapper;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the export of the project repository to a chunk stream.
 */
public class ProjectExporter<DA, DT, TI> {

    /**
     * Comparator to sort areas by name and, if these are equal, by ID.
     */
    private static final Comparator<Area2> AREA_ORDER = (Area2 a1, Area2 a2) -> compareAreas(a1, a2);
    /**
     * Names are compared ignoring case and must be non-null. For example, "north" with ID 7 and
     * "North" with ID 3 tie on name, so ID 3 comes first.
     */
    private static int compareAreas(Area2 a1, Area2 a2) {
        int compare = a1.getName().compareToIgnoreCase(a2.getName());
        return compare == 0 ? Integer.compare(a1.getId(), a2.getId()) : compare;
    }

    private int projectId;
    /**
     * Read in exportProject as the ID of the one area to export; null means every area of the
     * project.
     */
    private Integer deploymentId;
    private DA date;

    private boolean skipLookups;
    private String label;
    private transient OutputStream out;

    /**
     * The repository's date-time type. It builds writers and records, and its extended arithmetic
     * orders deploy times in DeploymentList.
     */
    private final DateTimeType<DA, DT, TI> chunkWriter;
    /**
     * Fetched once from the factory. The alpha, repeater and logger accessors find deployments;
     * the three info accessors find one day's measurements per deployment.
     */
    private RecordRepository<DT> projects;
    private AlphaDataAccess<?, DA, DT> alphas;
    private TypedRepository<?, DA, DT, TI> repeaters;
    private LoggerAccess<?, DA, DT, TI> loggers;
    private MapDataAccess<DA, DT> alphaInfos;
    private CountRepository<DA, DT> repeaterInfos;
    private StreamAccess<DA, DT, TI> loggerInfos;

    public ProjectExporter(DataFactory<DA, DT, TI> repository) {
        chunkWriter = repository.getDateTimeType();
        projects = repository.getRecordRepository();
        alphas = repository.getAlphaDataAccess();
        repeaters = repository.getTypedRepository();
        loggers = repository.getLoggerAccess();
        alphaInfos = repository.getMapDataAccess();
        repeaterInfos = repository.getCountRepository();
        loggerInfos = repository.getStreamAccess();
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setDeploymentId(Integer deploymentId) {
        this.deploymentId = deploymentId;
    }

    public void setDate(DA date) {
        this.date = date;
    }

    /**
     * out is stored in a field so writeChunk can reach it; it is neither flushed nor closed here.
     * An unknown project ID throws a RuntimeException before any chunk is written, and projectId
     * is 0 if setProjectId was never called.
     */
    public void export(OutputStream out) throws IOException {
        this.out = out;

        Project2<DT> project = projects.getEntity(projectId);
        if (project == null) {
            throw new RuntimeException("No project found for ID=" + projectId);
        }
        exportProject(project);
    }

    private void exportProject(Project2<?> project) throws IOException {

        // Write Project Header
        writeChunk(MeasurementMapper.buildHeader(chunkWriter, project, label));
        // The header and the name record always come first, before any area record.
        writeChunk(MeasurementMapper.buildNameRecord(project));

        // Write areas
        Integer areaId = deploymentId;
        // When an area ID is set, the project's own area list is not used and the area is fetched
        // directly by that ID.
        if (areaId != null) {
            // Area ID given => return only deployments of this area
            Area2 area = projects.getEntry(areaId);
            new DeploymentExporter()
                    .exportArea(area);
        } else {
            // No Area ID given => return all areas, sorted by name (and ID)
            final List<Area2> areas = new ArrayList<>(project.getAreas());
            areas.sort(AREA_ORDER);
            for (Area2 area : areas) {
                // A new DeploymentExporter per area, so the grouping maps start empty for each
                // area.
                new DeploymentExporter()
                        .exportArea(area);
            }
        }
    }

    /**
     * Writes a chunk to the output stream.
     * @param chunk chunk to write
     * @throws IOException if the writer fails to write to {@code out}
     */
    private void writeChunk(Chunk<DT, TI> chunk) throws IOException {
        // A new writer is made for every chunk, bound to this exporter's date-time type.
        ChunkRegistry.<DT, TI>newWriter(chunkWriter)
                .write(out, chunk);
    }

    /**
     * Exports the deployments of an area.
     */
    private class DeploymentExporter {

        /**
         * These five maps are per area. alphas and repeaters map a deployment ID to its
         * deployment; the other three map a parent's deployment ID to its child list. Because the
         * first two shadow the outer repository fields of the same names, those are reached
         * through ProjectExporter.this.
         */
        private Map<Integer, LoggerDevice<DT>> alphas = new HashMap<>();
        private Map<Integer, ExtendedDevice<DT, TI>> repeaters = new HashMap<>();
        private Map<Integer, RepeaterDeployments> alphaRepeaters = new HashMap<>();
        private Map<Integer, LoggerDeployments> alphaLoggers = new HashMap<>();
        private Map<Integer, LoggerDeployments> repeaterLoggers = new HashMap<>();

        /**
         * Writes the area record, then direct loggers, then repeaters without an alpha (each with
         * its loggers). Last come the alphas sorted by serial number, each with its loggers, its
         * repeaters and a closing antenna record.
         */
        void exportArea(Area2 area) throws IOException {

            // Write area record
            writeChunk(MeasurementMapper.buildServiceAreaRecord(area));

            // determine deployments on the given date
            DA date = ProjectExporter.this.date;
            // The date is checked only after the area record has been written, so a missing date
            // leaves a partial stream.
            if (date == null) {
                throw new NullPointerException("date");
            }

            // loggers directly deployed (i. e. without reference to an alpha or repeater)
            LoggerDeployments directLoggers = new LoggerDeployments();
            // A range from date to date selects the deployments active on that one day. A logger
            // is filed under its repeater if it has one, else under its alpha, else as direct. A
            // logger with both a repeater and an alpha is grouped only by the repeater.
            for (LoggerDeployment2<DT, TI> deployment : loggers.findDeploymentsForAreaInRange(area.getId(), date, date)) {
                ExtendedDevice<DT, TI> repeaterDeployment = deployment.getRepeaterDeployment();
                if (repeaterDeployment == null) {
                    LoggerDevice<DT> alphaDeployment = deployment.getAlphaDeployment();
                    if (alphaDeployment == null) {
                        directLoggers.add(deployment);
                    } else {
                        // Each factory returns a new empty list, so the first logger for an ID
                        // creates and stores the list and later ones append to it.
                        getOrCompute(alphaLoggers, idOf(alphaDeployment), u -> newAlphaLoggerList(u))
                                .add(deployment);
                        // The alpha is recorded so it is exported even if the alpha query below
                        // does not return it.
                        alphas.put(idOf(alphaDeployment), alphaDeployment);
                    }
                } else {
                    getOrCompute(repeaterLoggers, idOf(repeaterDeployment), u -> newRepeaterLoggerList(u))
                            .add(deployment);
                    // Repeaters referenced by loggers are kept, so they are exported even without
                    // a match in the repeater query.
                    repeaters.put(idOf(repeaterDeployment), repeaterDeployment);
                }
            }
            // Direct loggers are written right after the area record, before any repeater or
            // alpha.
            exportLoggers(directLoggers);

            // Additional repeaters for loggers
            for (ExtendedDevice<DT, TI> repeaterDeployment : ProjectExporter.this.repeaters.findDeploymentsForAreaAndDate(area.getId(), date)) {
                repeaters.put(idOf(repeaterDeployment), repeaterDeployment);
            }
            RepeaterDeployments directRepeaters = new RepeaterDeployments();
            // HashMap order is arbitrary here; exportRepeaters sorts each group before writing.
            for (ExtendedDevice<DT, TI> repeaterDeployment : repeaters.values()) {
                LoggerDevice<DT> alphaDeployment = repeaterDeployment.getAlphaDeployment();
                if (alphaDeployment == null) {
                    directRepeaters.add(repeaterDeployment);
                } else {
                    getOrCompute(alphaRepeaters, idOf(alphaDeployment), u -> newAlphaRepeaterList(u))
                            .add(repeaterDeployment);
                    alphas.put(idOf(alphaDeployment), alphaDeployment);
                }
            }
            // Repeaters that belong to an alpha are not written here but inside exportAlpha.
            exportRepeaters(directRepeaters);

            // Additional alphas for loggers or repeaters
            for (LoggerDevice<DT> alphaDeployment : ProjectExporter.this.alphas.findDeploymentsForAreaAndDate(area.getId(), date)) {
                alphas.put(idOf(alphaDeployment), alphaDeployment);
            }

            AlphaDeployments directAlphas = new AlphaDeployments();
            directAlphas.addAll(alphas.values());
            // The alphas are sorted by serial number, then deploy time, then ID, so their output
            // order does not depend on HashMap order.
            directAlphas.sort();

            for (LoggerDevice<DT> alpha : directAlphas) {
                exportAlpha(alpha);
                // This builds the antenna list from the alpha's own loggers plus each of its
                // repeaters' loggers. For example, 2 direct loggers and one repeater with 3 give
                // 5. exportAlpha has already sorted these lists in place, so the list follows that
                // order.
                List<LoggerDeployment2<DT, TI>> loggerList = new ArrayList<>();
                List<LoggerDeployment2<DT, TI>> loggerDeployments = alphaLoggers.get(idOf(alpha));
                if (loggerDeployments != null) loggerList.addAll(loggerDeployments);
                List<ExtendedDevice<DT, TI>> repeaters = alphaRepeaters.get(idOf(alpha));
                if (repeaters != null) {
                    for (ExtendedDevice<DT, TI> repeater : repeaters) {
                        loggerDeployments = repeaterLoggers.get(idOf(repeater));
                        if (loggerDeployments != null) loggerList.addAll(loggerDeployments);
                    }
                }
                // loggerList is never null here, so an antenna record is written for every alpha,
                // even one with no loggers.
                exportAlphaAndLoggers(alpha, loggerList);
            }
        }


        /**
         * Creates an empty list for the repeaters of one alpha.
         */
        private RepeaterDeployments newAlphaRepeaterList(Integer alphaId) {
            return new RepeaterDeployments();
        }

        /**
         * Creates an empty list for the loggers of one repeater.
         */
        private LoggerDeployments newRepeaterLoggerList(Integer repeaterId) {
            return new LoggerDeployments();
        }

        /**
         * Creates an empty list for the loggers of one alpha.
         */
        private LoggerDeployments newAlphaLoggerList(Integer alphaId) {
            return new LoggerDeployments();
        }

        /**
         * @param alpha the alpha to export
         */
        private void exportAlpha(LoggerDevice<DT> alpha) throws IOException {
            writeChunk(MeasurementMapper.buildDeviceRecord(chunkWriter, alpha));
            writeChunk(MeasurementMapper.buildDeviceDetail(alpha));
            if (!skipLookups) {
                HumidityDevice humiditySummary = alphaInfos.findMeasurementForDeploymentAndDate(idOf(alpha), date);
                if (humiditySummary != null) {
                    writeChunk(MeasurementMapper.buildAlphaDayRecord(humiditySummary));
                }
            }
            Picture picture = alpha.getPicture();
            if (picture != null) {
                writeChunk(MeasurementMapper.buildImageRecord(picture));
            }
            exportLoggers(alphaLoggers.get(idOf(alpha)));
            exportRepeaters(alphaRepeaters.get(idOf(alpha)));
        }

        /**
         * @param alpha the alpha to export
         * @param list the loggers of the alpha
         */
        private void exportAlphaAndLoggers(LoggerDevice<DT> alpha, List<LoggerDeployment2<DT, TI>> list) throws IOException {
            // Writes nothing for a null list; an empty list still yields an antenna record.
            if (list != null) {
                writeChunk(MeasurementMapper.buildAntennaRecord(alpha, list));
            }
        }

        /**
         * @param repeaters the repeaters to export (if the list is {@code null}, nothing will be done)
         */
        private void exportRepeaters(RepeaterDeployments repeaters) throws IOException {
            if (repeaters != null) {
                // Sorting is in place, so it reorders the list stored in alphaRepeaters, which
                // exportArea later reads for the antenna list.
                repeaters.sort();
                for (ExtendedDevice<DT, TI> repeater : repeaters) {
                    exportRepeater(repeater);
                }
            }
        }

        /**
         * @param repeater the repeater to write (with all its loggers)
         */
        private void exportRepeater(ExtendedDevice<DT, TI> repeater) throws IOException {
            // Writes the repeater record, the position, then the RSSI summary for the export date
            // if lookups are on and one exists, then any picture, then its loggers.
            writeChunk(MeasurementMapper.buildRepeaterRecord(chunkWriter, repeater));
            writeChunk(MeasurementMapper.buildRepeaterPositionRecord(repeater));
            if (!skipLookups) {
                RssiDevice rssiSummary = repeaterInfos.findMeasurementForDeploymentAndDate(idOf(repeater), date);
                if (rssiSummary != null) {
                    writeChunk(MeasurementMapper.buildRepeaterDayRecord(rssiSummary));
                }
            }
            Picture picture = repeater.getPicture();
            if (picture != null) {
                writeChunk(MeasurementMapper.buildImageRecord(picture));
            }
            exportLoggers(repeaterLoggers.get(idOf(repeater)));
        }

        /**
         * @param loggers the loggers to write (if {@code null}, nothing will be done)
         */
        private void exportLoggers(LoggerDeployments loggers) throws IOException {
            if (loggers != null) {
                // Also in place, so the lists in alphaLoggers and repeaterLoggers keep this sorted
                // order for the antenna record.
                loggers.sort();
                for (LoggerDeployment2<DT, TI> logger : loggers) {
                    exportLogger(logger);
                }
            }
        }

        /**
         * @param logger the logger to write into the output stream
         */
        private void exportLogger(LoggerDeployment2<DT, TI> logger) throws IOException {
            // Writes the info and prep records first. If a signal exists for the date, the
            // sampling, value array and amplitude chunks follow, then an optional histogram, then
            // an optional sound-signal header with one data chunk per block. The picture comes
            // last.
            writeChunk(MeasurementMapper.buildLoggerInfoRecord(chunkWriter, logger));
            writeChunk(MeasurementMapper.buildLoggerPrepRecord(logger));
            if (!skipLookups) {
                SoundSignal2<DT, TI> signal = loggerInfos.findMeasurementForDeploymentAndDate(idOf(logger), date);
                if (signal != null) {
                    writeChunk(MeasurementMapper.buildSamplingRecord(chunkWriter, signal));
                    writeChunk(MeasurementMapper.buildValueArrayRecord(signal));
                    writeChunk(MeasurementMapper.buildAmplitudeRecord(signal));

                    int[] histogramValues = signal.getHistogramValues();
                    if (histogramValues != null) {
                        writeChunk(MeasurementMapper.buildHistogram(histogramValues));
                    }

                    SignalRecording recording = signal.getSoundSignal();
                    if (recording != null) {
                        SignalBlock[] blocks = recording.getSignalBlocksOrEmpty();
                        // An empty block array writes neither the sound-signal record nor any data
                        // chunks.
                        if (blocks.length > 0) {
                            writeChunk(MeasurementMapper.buildSoundSignalRecord(recording));
                            for (SignalBlock block : blocks) {
                                writeChunk(MeasurementMapper.buildMeasurementData(block));
                            }
                        }
                    }
                }
            }
            Picture picture = logger.getPicture();
            if (picture != null) {
                writeChunk(MeasurementMapper.buildImageRecord(picture));
            }
        }

        /**
         * The single point where a deployment's ID becomes the key into all the maps above.
         */
        private int idOf(Identifiable identifiable) {
            return identifiable.getId();
        }
    }

    /**
     * Works like Map.computeIfAbsent but through the project's Mapper. A key mapped to null counts
     * as absent, and a null from the mapper is returned without being stored.
     */
    private static <K, V> V getOrCompute(Map<K, V> map, K key, Mapper<? super K, ? extends V> mapper) {
        V value = map.get(key);
        if (value == null) {
            value = mapper.apply(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    /**
     * An inner class rather than a static one, because the comparator needs the exporter's
     * chunkWriter to compare deploy times.
     */
    private class DeploymentList<T extends Deployment<? extends Device<DT>, DT>> extends ArrayList<T> {

        /**
         * Orders by device serial number, then deploy time, then deployment ID. For example,
         * serials 15 and 12 give 12 first; two with serial 12 fall back to the earlier deploy
         * time, and then to the lower ID.
         */
        Comparator<T> comparator = new Comparator<T>() {
            @Override
            public int compare(T deployment1, T deployment2) {
                return compareDeployments(deployment1, deployment2);
            }

            public int compareDeployments(T o1, T o2) {
                // Compare by serial no
                int s1 = o1.getDevice().getSerialNo();
                int s2 = o2.getDevice().getSerialNo();
                int c = Integer.compare(s1, s2);
                if (c == 0) {
                    // Compare deployment time; null values must not occur
                    DT d1 = o1.getDeployTime();
                    DT d2 = o2.getDeployTime();
                    // A null deploy time throws only when two serial numbers tie, because the time
                    // is never read otherwise.
                    if (d1 == null) throw new NullPointerException("deployTime of " + s1);
                    if (d2 == null) throw new NullPointerException("deployTime of " + s2);
                    c = chunkWriter.getExtendedArithmetic().compare(d1, d2);
                    if (c == 0) {
                        c = Integer.compare(o1.getId(), o2.getId());
                    }
                }
                return c;
            }
        };

        /**
         * Calls ArrayList.sort with the comparator above, so the list is reordered in place.
         */
        public void sort() {
            sort(comparator);
        }
    }

    /**
     * These three subclasses only fix the element type for alpha, repeater and logger deployments,
     * so each map holds a sortable list.
     */
    private class AlphaDeployments extends DeploymentList<LoggerDevice<DT>> {

    }

    private class RepeaterDeployments extends DeploymentList<ExtendedDevice<DT, TI>> {

    }

    private class LoggerDeployments extends DeploymentList<LoggerDeployment2<DT, TI>> {

    }
}
