/*
 * Looks up, creates and classifies spectrum filter bands for a correlation through the
 * SelectionModel singleton's repositories and database DAOs. Each band lookup first resolves the
 * correlation's first sound signal. It then queries filter bands by the two logger deployment ids
 * and that signal's measurement start time, and returns null when the signal cannot be found.
 * createFilter fills a new filter object from a frequency range and the record's deployments.
 * FilterManager uses these methods to pick, draw and clear the bands it shows.
 */
package eu.alvavan.common.android.ui.filter;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.sound.SoundCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Static helper methods dealing with interactions with the database.
 */
public class FilterDbHelper {

    /**
     * Returns the first band, in repository order, whose filter type is one of filterTypes. It
     * returns null when the sound signal is missing or no band matches. The cast to FilterBand2
     * assumes the repository yields that class.
     */
    static FilterBand2 findBandForRecord(SignalCorrelation rec, CorrelationMode[] filterTypes) {
        FilterBand2 resultBand = null;
        SoundSignal soundSignal = (SoundSignal) SelectionModel.getInstance().getMeasurementSeriesRepository()
                .findSoundSignalById(rec.getSoundSignalId1());
        if (soundSignal != null) {
            List<? extends SpectrumFilter<Date>> filterList =
                    SelectionModel.getInstance().getCorrelationRepository().
                            findFilterBandsGeneric(rec.getLoggerDeploymentId1(), rec.getLoggerDeploymentId2(), soundSignal.getMeasStartTime());
            // Copied into a list only so that contains can test membership; duplicate modes in the
            // array change nothing.
            List<CorrelationMode> itemsAsList = new ArrayList<>(Arrays.asList(filterTypes));
            for (SpectrumFilter<Date> rangeModel : filterList) {
                FilterBand2 band = (FilterBand2) rangeModel;
                // Each band is refreshed from the DAO before its type is compared, so the stored
                // type is tested; bands after the first match are never refreshed because of the
                // break.
                SelectionModel.getDatabaseManager().getDb().getFilterBand2Dao().refresh(band);
                if (itemsAsList.contains(band.getFilterType())) {
                    resultBand = band;
                    break;
                }
            }
        }
        return resultBand;
    }

    /**
     * Keeps only non-null filters of type AUTO. A null return (sound signal not found) is distinct
     * from an empty list (signal found, no AUTO filters): drawAutoBands requests a new auto filter
     * only for the empty list, and clearAutoFilters deletes only when the result is non-null.
     */
    static List<SpectrumFilter<Date>> loadAutoFilters(Correlation record) {
        List<SpectrumFilter<Date>> autoFilters = new ArrayList<>();
        List<? extends SpectrumFilter<Date>> filters;
        SoundSignal soundSignal = (SoundSignal) SelectionModel.getInstance().getMeasurementSeriesRepository()
                .findSoundSignalById(record.getSoundSignalId1());
        if (soundSignal != null) {
            filters = SelectionModel.getInstance().getCorrelationRepository().
                    findFilterBandsGeneric(record.getLoggerDeploymentId1(), record.getLoggerDeploymentId2(), soundSignal.getMeasStartTime());
            for (SpectrumFilter<Date> filter : filters) {
                if (filter != null && filter.getFilterType() == CorrelationMode.AUTO)
                    autoFilters.add(filter);
            }
        } else {
            return null;
        }
        return autoFilters;
    }

    /**
     * Finds a currently active filter for the passed record.
     *
     * @param rec a record whose sound signals contain filter data
     * @return the active filter type, or null
     */
    public static CorrelationMode activeFilterType(SignalCorrelation rec) {
        if (rec == null)
            return null;

        MeasurementAccess<Date, Date> filterRepository = SelectionModel.getInstance().getCorrelationRepository();
        SoundSignal soundSignal = (SoundSignal) SelectionModel.getInstance().getMeasurementSeriesRepository()
                .findSoundSignalById(rec.getSoundSignalId1());
        if (soundSignal != null) {
            List<? extends SpectrumFilter<Date>> filterSet =
                    filterRepository.
                            findFilterBandsGeneric(rec.getLoggerDeploymentId1(), rec.getLoggerDeploymentId2(), soundSignal.getMeasStartTime());

            // Returns the type of the first active filter in repository order; if several are
            // active, the later ones are ignored.
            for (SpectrumFilter<Date> filter : filterSet) {
                if (filter.isActive())
                    return filter.getFilterType();
            }
        }
        return null;
    }

    /**
     * Whether a SignalRecording pair of the correlation is low compressed.
     *
     * @param correlationId the correlation id of the record.
     * @return true if neither sound signal of the correlation is high compressed
     */
    public static boolean isLowCompression(int correlationId) {
        // An unknown correlation id yields false.
        SignalCorrelation<Date> correlation = SelectionModel.getInstance().getCorrelationRepository().getCorrelation(correlationId);
        if (correlation != null) {
            SignalRecording signalOne = correlation.getSoundSignal1();
            // Both signals are refreshed before their codec type is read; the casts assume they
            // are SoundSignal instances.
            SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().refresh((SoundSignal) signalOne);
            SignalRecording signalTwo = correlation.getSoundSignal2();
            SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().refresh((SoundSignal) signalTwo);
            // A single HIGH_COMPR signal makes the result false; both must use another codec for
            // true.
            return signalOne.getSoundSignalType() != SoundCodec.HIGH_COMPR && signalTwo.getSoundSignalType() != SoundCodec.HIGH_COMPR;
        }
        return false;
    }

    /**
     * Creates a filter for the given boundaries.
     * @param range to create a filter for
     * @param active indicates whether the filter is active
     * @return the created filter
     */
    static SpectrumFilter createFilter(Range range, boolean active, Correlation rec, CorrelationMode filterType) {
        // The range start and end become the minimum and maximum boundaries in Hz, the stop band
        // is off and the spectrum index is 0. The correlation start time is copied from the first
        // sound signal only when that signal is found; otherwise the value createFilterProjection
        // left in place stays.
        SpectrumFilter filter = SelectionModel.getInstance().getCorrelationRepository().createFilterProjection();
        filter.setMinBoundary_Hz(range.getStart());
        filter.setMaxBoundary_Hz(range.getEnd());
        filter.setActive(active);
        filter.setStopBand(false);
        filter.setSpectrumIndex(0);
        filter.setLoggerDeployment1(rec.getLoggerDeployment1());
        filter.setLoggerDeployment2(rec.getLoggerDeployment2());
        SignalRecording soundSignal = SelectionModel.getInstance().getMeasurementSeriesRepository()
                .findSoundSignalById(rec.getSoundSignalId1());
        if (soundSignal != null)
            filter.setCorrStartTime(soundSignal.getMeasStartTime());
        filter.setFilterType(filterType);
        return filter;
    }

}
