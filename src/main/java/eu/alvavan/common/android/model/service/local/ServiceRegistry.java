/*
 * Bundles one instance of each local service and repository and exposes them through DataFactory's
 * access interfaces. Each interface getter forwards to the typed getter of one field, so both
 * routes return the same object. The services are created with the registry and never replaced, so
 * every new registry brings new service instances. All date types are java.util.Date.
 */
package eu.alvavan.common.android.model.service.local;

import eu.alvavan.common.android.model.deployment.service.AlphaDeploymentService;
import eu.alvavan.common.android.model.deployment.service.AlphaMeasurementService;
import eu.alvavan.common.android.model.deployment.service.AlphaService;
import eu.alvavan.common.android.model.deployment.service.CorrelationService;
import eu.alvavan.common.android.model.deployment.service.EventService;
import eu.alvavan.common.android.model.deployment.service.LoggerDeploymentService;
import eu.alvavan.common.android.model.deployment.service.LoggerRepository;
import eu.alvavan.common.android.model.deployment.service.MeasurementRepository;
import eu.alvavan.common.android.model.deployment.service.MeasurementService;
import eu.alvavan.common.android.model.deployment.service.PipeNetworkStore;
import eu.alvavan.common.android.model.deployment.service.Placeholder;
import eu.alvavan.common.android.model.deployment.service.ProjectAreaRepository;
import eu.alvavan.common.android.model.deployment.service.RepeaterDeploymentRepository;
import eu.alvavan.common.android.model.deployment.service.RepeaterMeasurementRepository;
import eu.alvavan.common.android.model.deployment.service.RepeaterStore;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.repository.DataAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.ReportAccess;
import eu.alvavan.common.data.repository.SeriesRepository;
import eu.alvavan.common.data.repository.SignalAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.JavaDateType;

import java.util.Date;

/**
 * All three DataFactory type parameters are fixed to java.util.Date, matching the type returned by
 * getDateTimeType.
 */
public class ServiceRegistry extends DataFactory<Date, Date, Date> {

    /**
     * Fields are built eagerly at construction and have no setters, so every getter keeps
     * returning the same instance for the registry's lifetime.
     */
    private Placeholder placeholder = new Placeholder();
    private ProjectAreaRepository projectAreaRepository = new ProjectAreaRepository();
    private LoggerRepository loggerRepository = new LoggerRepository();
    private AlphaService alphaService = new AlphaService();
    private RepeaterStore repeaterStore = new RepeaterStore();
    private LoggerDeploymentService loggerDeploymentService = new LoggerDeploymentService();
    private AlphaDeploymentService alphaDeploymentService = new AlphaDeploymentService();
    private RepeaterDeploymentRepository repeaterDeploymentRepository = new RepeaterDeploymentRepository();
    private CorrelationService correlationService = new CorrelationService();
    private PipeNetworkStore pipeNetworkStore = new PipeNetworkStore();
    private MeasurementService measurementService = new MeasurementService();
    private MeasurementRepository measurementRepository = new MeasurementRepository();
    private AlphaMeasurementService alphaMeasurementService = new AlphaMeasurementService();
    private RepeaterMeasurementRepository repeaterMeasurementRepository = new RepeaterMeasurementRepository();
    private EventService eventService = new EventService();

    /**
     * The interface-to-service mapping lives only in these overrides, and the names often differ.
     * For example, DataAccess resolves to AlphaService and ConfigAccess to LoggerRepository.
     */
    @Override
    public DataAccess getDataAccess() {
        return getAlphaService();
    }

    @Override
    public ConfigAccess getConfigAccess() {
        return getLoggerRepository();
    }

    /**
     * Records are served by the project and area repository.
     */
    @Override
    public RecordRepository getRecordRepository() {
        return getProjectAreaRepository();
    }

    @Override
    public ReportAccess getReportAccess() {
        return getEventService();

    }

    /**
     * Counts come from the repeater measurement repository, not from a measurement service.
     */
    @Override
    public CountRepository getCountRepository() {
        return getRepeaterMeasurementRepository();
    }

    /**
     * The map data access is AlphaMeasurementService, whose countMeasurementsByDate always returns
     * an empty map.
     */
    @Override
    public MapDataAccess getMapDataAccess() {
        return getAlphaMeasurementService();
    }

    /**
     * StreamAccess resolves to MeasurementRepository, while SignalAccess below resolves to
     * MeasurementService.
     */
    @Override
    public StreamAccess getStreamAccess() {
        return getMeasurementRepository();
    }

    @Override
    public SignalAccess getSignalAccess() {
        return getMeasurementService();
    }

    /**
     * Chart data comes from the pipe network store.
     */
    @Override
    public ChartAccess getChartAccess() {
        return getPipeNetworkStore();
    }

    /**
     * MeasurementAccess resolves to CorrelationService, not to either measurement class.
     */
    @Override
    public MeasurementAccess getMeasurementAccess() {
        return getCorrelationService();
    }

    /**
     * TypedRepository resolves to the repeater deployment repository, and SeriesRepository below
     * resolves to RepeaterStore.
     */
    @Override
    public TypedRepository getTypedRepository() {
        return getRepeaterDeploymentRepository();
    }

    /**
     * Returns the same AlphaDeploymentService as getAlphaDeploymentService, typed by its
     * AlphaDataAccess interface.
     */
    @Override
    public AlphaDataAccess getAlphaDataAccess() {
        return getAlphaDeploymentService();
    }

    /**
     * LoggerAccess resolves to the logger deployment service, not to LoggerRepository.
     */
    @Override
    public LoggerAccess getLoggerAccess() {
        return getLoggerDeploymentService();
    }

    @Override
    public SeriesRepository getSeriesRepository() {
        return getRepeaterStore();
    }

    /**
     * The typed getters return concrete classes for callers that need methods beyond the
     * interfaces, such as the id-based createDeployment of AlphaDeploymentService.
     */
    public ProjectAreaRepository getProjectAreaRepository() {
        return projectAreaRepository;
    }

    public LoggerRepository getLoggerRepository() {
        return loggerRepository;
    }

    public AlphaService getAlphaService() {
        return alphaService;
    }

    public RepeaterStore getRepeaterStore() {
        return repeaterStore;
    }

    public LoggerDeploymentService getLoggerDeploymentService() {
        return loggerDeploymentService;
    }

    public AlphaDeploymentService getAlphaDeploymentService() {
        return alphaDeploymentService;
    }

    public RepeaterDeploymentRepository getRepeaterDeploymentRepository() {
        return repeaterDeploymentRepository;
    }

    public CorrelationService getCorrelationService() {
        return correlationService;
    }

    public PipeNetworkStore getPipeNetworkStore() {
        return pipeNetworkStore;
    }

    public MeasurementService getMeasurementService() {
        return measurementService;
    }

    public MeasurementRepository getMeasurementRepository() {
        return measurementRepository;
    }

    public AlphaMeasurementService getAlphaMeasurementService() {
        return alphaMeasurementService;
    }

    public RepeaterMeasurementRepository getRepeaterMeasurementRepository() {
        return repeaterMeasurementRepository;
    }

    public EventService getEventService() {
        return eventService;
    }

    /**
     * Returns the shared JavaDateType.INSTANCE rather than an object per registry.
     */
    @Override
    public DateTimeType<Date, Date, Date> getDateTimeType() {
        return JavaDateType.INSTANCE;
    }


}
