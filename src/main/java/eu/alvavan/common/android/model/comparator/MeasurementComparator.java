/*
 * Sorts Measurement rows by start time, refreshing both through the measurement DAO before each
 * comparison. The order field sets the direction. Unless ignoreSoundSignal is set, equal start
 * times fall back to the start times of the attached sound signals.
 */
package eu.alvavan.common.android.model.comparator;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.selection.SelectionModel;

import java.util.Comparator;

public class MeasurementComparator implements Comparator<Measurement> {

    public static int DESCENDING = -1;
    private static int ASCENDING = 1;
    /**
     * Current ordering.
     */
    private int order = ASCENDING;
    /**
     * Marks if sound signals should be ignored during comparison. Default is false.
     */
    private boolean ignoreSoundSignal = false;

    @Override
    public int compare(Measurement m1, Measurement m2) {
        return compareMeasurements(m1, m2);
    }

    /**
     * Both setters return this, so a comparator can be configured in one chained expression.
     */
    public MeasurementComparator setOrder(int order) {
        this.order = order;
        return this;
    }

    public MeasurementComparator setIgnoreSoundSignal(boolean ignoreSoundSignal) {
        this.ignoreSoundSignal = ignoreSoundSignal;
        return this;
    }

    public int compareMeasurements(Measurement m1, Measurement m2) {

        if (m1 == null) {
            return m2 == null ? 0 : -1;
        }
        if (m2 == null) {
            return 1;
        }

        // These refreshes run on every comparison, so a sort repeats them for the same measurement
        // each time it is compared.
        SelectionModel.getDatabaseManager().getDb().getMeasurementDao().refresh(m1);
        SelectionModel.getDatabaseManager().getDb().getMeasurementDao().refresh(m2);

        // Example: m1 starts at 10:00 and m2 at 11:00, which gives a positive result, so with
        // order 1 m2 sorts before m1.
        int result = m2.getMeasStartTime().compareTo(m1.getMeasStartTime());

        if (ignoreSoundSignal) {
            return result * order;
        }

        return result == 0 ? compareSoundSignals(m1, m2) : result * order;
    }

    private int compareSoundSignals(Measurement m1, Measurement m2) {
        // The null branches are not multiplied by order, so a measurement without a sound signal
        // sorts first in either direction.
        if (m1.getSoundSignal() == null) {
            return m2.getSoundSignal() == null ? 0 : -1;
        }
        if (m2.getSoundSignal() == null) {
            return 1;
        }

        return m2.getSoundSignal().getMeasStartTime()
                .compareTo(m1.getSoundSignal().getMeasStartTime())
                * order;
    }
}
