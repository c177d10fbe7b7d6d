package eu.alvavan.common.android.ui.filter;

import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.correlation.CorrelationMode;

/**
 * Provides methods for updating registered views on the
 * state of the filter bands.
 */
public interface FilterListener {

    /**
     * Is called when the range of the selected band changes.
     */
    public void onRangeChanged(Range range);

    /**
     * Is notified about a band switch, i.e. it changes the filter type.
     *
     * @param type the new filter type
     */
    public void onBandChanged(CorrelationMode type);
}
