package eu.alvavan.common.roi;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;

/**
 * Runs a sliding regression along a series of points, and produces outputs
 * (the slope, the mean square error and the intercept of the linear
 * trendline) across the series.
 */
public class SlidingFitter {

    /**
     * The rotation value to subtract from each input point when fitting.
     */
    private double shift;

    DataCurve slopeSeries;

    DataCurve interceptSeries;

    DataCurve errorSeries;

    SlidingRegression regression;

    PhaseCorrector corrector;

    public SlidingFitter(DataCurve sourceSeries) {
        corrector = new PhaseCorrector(sourceSeries);

        reset();
    }

    private void reset() {
        regression = null;
    }

    void setInput(DataCurve sourceSeries, double rotation) {
        corrector = new PhaseCorrector(sourceSeries);
        computeFits(rotation);
    }

    /**
     * Computes fits of the input segments into linear trendlines,
     * with rotation applied in phase domain for given scan position.
     *
     * @param rotation the phase slope to be used for rotational scanning in
     * complex phase domain, or 0.
     */
    public void computeFits(double rotation) {
        reset();
        this.shift = rotation;

        if (regression == null) {
           // The regression is recreated on every call, because reset() clears it first.
           regression = new SlidingRegression(corrector.getSource().getLength());
        }

        corrector.applyShift(rotation);
        DataCurve src = corrector.getShifted();
        // half width of the regression window
        final int regLimit = 11;

        slopeSeries = new ArraySeries(new double[src.getLength()], src.getOffset(), src.getDelta());
        errorSeries = new ArraySeries(new double[src.getLength()], src.getOffset(), src.getDelta());
        interceptSeries = new ArraySeries(new double[src.getLength()], src.getOffset(), src.getDelta());

        // run the computation window, and output channels
        int seriesLength = src.getLength();

        double nextX = 0;

        // add the first Y points and attached X values
        for (int i = 0; i < 2 * regLimit; i++) {
            // add an ascending X value and the corresponding series source value
            regression.addPoint(nextX, src.valueAt(i), i);

            nextX++;
        }

        // This is the last centre index whose window stays inside the series. For example, with
        // length 100 it is 88. Series shorter than 23 points would read past the end.
        final int outPos = seriesLength - regLimit - 1;
        for (int srcPos = regLimit; srcPos <= outPos; srcPos++) {
            final int nextPos = srcPos + regLimit;

            regression.addPoint(nextX, src.valueAt(nextPos), nextPos);

            // store the fit results at the current index
            slopeSeries.setAt(srcPos, regression.getSlope());
            errorSeries.setAt(srcPos, regression.getMeanSquareError());
            interceptSeries.setAt(srcPos, regression.getIntercept());

            // always slide by one
            nextX++;

            // Removes the oldest point, keeping the window at 23 points with X values that stay in
            // step with the added ones.
            regression.removePoint(nextX - 2 * regLimit - 1, srcPos - regLimit);
        }

        // The edges copy the nearest fitted slope and error. The intercept edges stay at 0.
        for (int i = 0; i < regLimit; i++) {
            // fill in curves for front/tail position
            slopeSeries.setAt(i, slopeSeries.valueAt(regLimit));
            errorSeries.setAt(i, errorSeries.valueAt(regLimit));
        }
        for (int i = outPos + 1; i < seriesLength; i++) {
            // fill in curves for front/tail position
            slopeSeries.setAt(i, slopeSeries.valueAt(outPos));
            errorSeries.setAt(i, errorSeries.valueAt(outPos));
        }
    }

    public DataCurve getErrorSeries () {
        return errorSeries;
    }

    public int getHalfWindow() {
        // half width of the regression window
        return 11;
    }

}
