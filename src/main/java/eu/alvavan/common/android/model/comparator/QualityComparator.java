/*
 * Orders SignalCorrelation values by quality, ascending, with null correlations first; compare
 * delegates to compareQuality.
 */
package eu.alvavan.common.android.model.comparator;

import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Comparator;

public class QualityComparator implements Comparator<SignalCorrelation> {

    @Override
    public int compare(SignalCorrelation sc1, SignalCorrelation sc2) {
        return compareQuality(sc1, sc2);
    }

    public int compareQuality(SignalCorrelation sc1, SignalCorrelation sc2) {
        if (sc1 == null) {
            return sc2 == null ? 0 : -1;
        }
        if (sc2 == null) {
            return 1;
        }
        Double q1 = sc1.getQuality();
        Double q2 = sc2.getQuality();

        // Double.compareTo places NaN above every other value and -0.0 below 0.0.
        return q1.compareTo(q2);
    }
}
