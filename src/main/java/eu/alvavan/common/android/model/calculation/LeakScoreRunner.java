/*
 * Filters a day's measurements into correlation pairs and leak score jobs, hands them to the
 * inherited thread pool, and returns how many were started, the number CalculationTask waits for.
 * A pair must come from different deployments, start together as recordedTogether defines it, and
 * lie no farther apart than the pipe length of the settings. Leak scores use the project of the
 * stored id, not the current selection.
 */
package eu.alvavan.common.android.model.calculation;

import android.content.Context;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.correlation2.CorrelationListener;
import eu.alvavan.common.correlation2.CorrelationSettings;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the correlations and leak scores of the measurements of one project, a day and an area
 * at a time.
 */
public class LeakScoreRunner extends CorrelationRunner {

    /**
     * Fixed at construction and resolved again on each getProject call.
     */
    private final int projectId;

    public LeakScoreRunner(int projectId, Context context, CorrelationSettings settings,
                           CorrelationListener correlationListener, LeakScoreListener leakScoreListener) {
        super(context, settings, correlationListener, leakScoreListener);
        this.projectId = projectId;
    }

    /**
     * Correlates each two measurements of different deployments whose sound signals were recorded
     * at the same time and whose loggers lie within the correlation distance of the settings.
     *
     * @return the number of correlations started
     */
    public int startCorrelations(List<Measurement> measurements) {
        // The pipe length serves as the largest logger distance, so it must be in the unit
        // GeoCalculator.distance returns.
        double maxDistance = settings.getPipe().getPipeLength();
        int count = 0;
        for (int i = 0; i < measurements.size(); i++) {
            // j starts after i, so each unordered pair is checked once: 4 measurements give at
            // most 6 correlations.
            for (int j = i + 1; j < measurements.size(); j++) {
                Measurement m1 = measurements.get(i);
                Measurement m2 = measurements.get(j);
                if (m1.getDeploymentId().equals(m2.getDeploymentId())) {
                    continue;
                }
                SoundSignal s1 = m1.getSoundSignal();
                SoundSignal s2 = m2.getSoundSignal();
                if (!recordedTogether(s1, s2)) {
                    continue;
                }
                LoggerDeployment2<?, ?> d1 = dataFactory.getLoggerAccess().findDeploymentById(m1.getDeploymentId());
                LoggerDeployment2<?, ?> d2 = dataFactory.getLoggerAccess().findDeploymentById(m2.getDeploymentId());
                // Deployments farther apart than maxDistance are skipped; a distance exactly equal
                // to it still correlates.
                if (GeoCalculator.distance(d1.getCoord(), d2.getCoord()) > maxDistance) {
                    continue;
                }
                // One-element rows make the inherited method submit exactly one job or make one
                // onMessage call, so count tracks the pairs handed on.
                startCorrelations(d1.getId(), d2.getId(), new int[][]{{s1.getId()}, {s2.getId()}});
                count++;
            }
        }
        return count;
    }

    /**
     * Calculates the leak score of each measurement.
     *
     * @return the number of leak scores started
     */
    public int startLeakScores(List<Measurement> measurements) {
        List<Integer> ids = new ArrayList<>();
        for (Measurement m : measurements) {
            ids.add(m.getId());
        }
        startMeasurements(ids);
        // One task per id, duplicates included, so the return value equals the list size.
        return ids.size();
    }

    @Override
    protected Project2<?> getProject() {
        return SelectionModel.getInstance().getProjectRepository().getEntity(projectId);
    }
}
