package eu.alvavan.common.series;

import java.util.Date;

/**
 * An implementation of the {@link DatedSeries} interface using a {@link java.util.List}.
 */
public class DateSeries<Y> extends PairList<Date, Y> implements DatedSeries<Y> {

}
