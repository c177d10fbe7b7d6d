/*
 * Orders MeasurementPeriod2 values by end date, so periods with no end date sort before all dated
 * ones; compare simply delegates to compareEndDate.
 */
package eu.alvavan.common.android.model.comparator;

import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;

import java.util.Comparator;

public class EndDateComparator implements Comparator<MeasurementPeriod2> {

    @Override
    public int compare(MeasurementPeriod2 p1, MeasurementPeriod2 p2) {
        return compareEndDate(p1, p2);
    }

    /**
     * A null end date sorts first; two null end dates compare as equal.
     */
    public int compareEndDate(MeasurementPeriod2 p1, MeasurementPeriod2 p2) {

        if (p1.getEndDate() == null) {
            return p2.getEndDate() == null ? 0 : -1;
        }
        if (p2.getEndDate() == null) {
            return 1;
        }
        // When both end dates are set, their natural order applies, so the earlier end date sorts
        // first.
        return p1.getEndDate().compareTo(p2.getEndDate());
    }
}
