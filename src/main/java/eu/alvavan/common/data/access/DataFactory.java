/*
 * Declares getters for the repository and access objects that work with one set of type parameters
 * DA, DT and TI, together with the DateTimeType that relates them. Callers get a concrete factory
 * through the static lookups, which all delegate to the one FactoryProvider installed with
 * setProvider. Lookups by project or by the JVM default zone reduce to forZone, which passes the
 * time zone id to the provider as its name key. The caller picks the type arguments, and the
 * unchecked casts do not check them at run time.
 */
package eu.alvavan.common.data.access;

import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.repository.DataAccess;
import eu.alvavan.common.data.repository.EntityFactory;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.ReportAccess;
import eu.alvavan.common.data.repository.SeriesRepository;
import eu.alvavan.common.data.repository.SignalAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.datetime.DateTimeType;

import java.util.TimeZone;

public abstract class DataFactory<DA, DT, TI> {
    /**
     * Static and shared by every lookup. It is null until setProvider runs, so any lookup made
     * before then throws NullPointerException.
     */
    private static FactoryProvider provider;

    public abstract AlphaDataAccess<?, DA, DT> getAlphaDataAccess();

    public abstract ChartAccess<DT> getChartAccess();

    public abstract ConfigAccess<DT, TI> getConfigAccess();

    public abstract CountRepository<DA, DT> getCountRepository();

    public abstract DataAccess<DT> getDataAccess();

    public abstract DateTimeType<DA, DT, TI> getDateTimeType();

    /**
     * Not abstract: a subclass that does not override this inherits a getter that throws
     * UnsupportedOperationException.
     */
    public EntityFactory<DT> getEntityFactory() {
        throw new UnsupportedOperationException();
    }

    public abstract LoggerAccess<?, DA, DT, TI> getLoggerAccess();

    public abstract MapDataAccess<DA, DT> getMapDataAccess();

    public abstract MeasurementAccess<DA, DT> getMeasurementAccess();

    public abstract RecordRepository<DT> getRecordRepository();

    public abstract ReportAccess<DT> getReportAccess();

    public abstract SeriesRepository<DT, TI> getSeriesRepository();

    public abstract SignalAccess<DA> getSignalAccess();

    public abstract StreamAccess<DA, DT, TI> getStreamAccess();

    public abstract TypedRepository<?, DA, DT, TI> getTypedRepository();

    /**
     * The cast is unchecked. If the caller's type arguments do not fit the factory the provider
     * returns, the mismatch only shows as a ClassCastException later, where a returned object is
     * used.
     */
    public static final <DA, DT, TI> DataFactory<DA, DT, TI> forIndex(int index) {
        return (DataFactory<DA, DT, TI>) provider.getByIndex(index);
    }

    /**
     * Only the project's time zone id is used, so two projects in the same zone resolve to
     * whatever the provider returns for that one id.
     */
    public static final <DA, DT, TI> DataFactory<DA, DT, TI> forProject(Project2<?> project) {
        return forZone(project.getTimeZoneId());
    }

    public static final <DA, DT, TI> DataFactory<DA, DT, TI> forZone(String timeZoneId) {
        return (DataFactory<DA, DT, TI>) provider.getByName(timeZoneId);
    }

    /**
     * The result depends on the JVM default time zone, so changing that default changes which
     * factory comes back.
     */
    @Deprecated
    public static final <DA, DT, TI> DataFactory<DA, DT, TI> getDefault() {
        return forZone(TimeZone.getDefault().getID());
    }

    /**
     * Install this before any lookup; a later call replaces the provider for every lookup after
     * it.
     */
    public static void setProvider(FactoryProvider factoryProvider) {
        provider = factoryProvider;
    }

    /**
     * Protected, so instances come only from subclasses.
     */
    protected DataFactory() {
    }
}
