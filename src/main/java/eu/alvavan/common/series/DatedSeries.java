package eu.alvavan.common.series;

import java.util.Date;

/**
 * A {@link Date}-indexed series.
 */
public interface DatedSeries<Y> extends PairCollection<Date, Y> {

}
