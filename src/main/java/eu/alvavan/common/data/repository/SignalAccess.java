package eu.alvavan.common.data.repository;

import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.series.DatedSeries;

import java.util.Date;

public interface SignalAccess<DA> {
    DatedSeries<Double> getDoubleSeries(int id, DA from, DA to);

    void storeCurve(DataCurve dataCurve, int id);

    void appendCurve(DataCurve dataCurve, int id);

    DatedSeries<Integer> getIntSeries(int id, Date from, Date to);

    DataCurve loadCurve(int id);

    void saveCurve(DataCurve dataCurve, int id);

    DataCurve getCurve(int id);
}
