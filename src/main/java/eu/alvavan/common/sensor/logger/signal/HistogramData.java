/*
 * Exposes histogram values as an int array on an identifiable entity.
 */
package eu.alvavan.common.sensor.logger.signal;

import eu.alvavan.common.data.entity.Identifiable;

/**
 * Holder for histogram data
 */
public interface HistogramData extends Identifiable {

    int[] getHistogramData();
}
