/*
 * Converts between chart axis values and pixel positions inside the plot rectangle of an
 * achartengine XYChart. Each axis bound comes from the renderer when one was set explicitly, and
 * otherwise from the chart's calculated range, where elements 0 and 1 are used for x and elements
 * 2 and 3 for y. The pixel conversions map x linearly from the rectangle's left edge and map y
 * inverted, so that the maximum value lands on the rectangle's top edge.
 */
package eu.alvavan.common.android.ui.filter;

import android.graphics.Rect;

import eu.alvavan.common.android.ui.chart.plot.PlotChart;

import org.achartengine.chart.XYChart;

/**
 * Defined to ease the access to the xy-diagram methods.
 */
public class CoordinateMapper {
    private XYChart chart;

    public CoordinateMapper(XYChart chart) {
        this.chart = chart;
    }

    public double xMin() {
        return chart.getRenderer().getXAxisMin();
    }

    public double xMax() {
        return chart.getRenderer().getXAxisMax();
    }

    /**
     * Uses the renderer's fixed minimum only when one was set for this scale, and otherwise falls
     * back to element 2 of the calculated range; yMax does the same with element 3.
     */
    public double yMin(int scale) {
        double rendererMin = chart.getRenderer().getYAxisMin(scale);
        double calculatedMin[] = chart.getCalcRange(scale);
        if (!chart.getRenderer().isMinYSet(scale))
            return calculatedMin[2];
        return rendererMin;
    }

    public double yMax(int scale) {
        double rendererMax = chart.getRenderer().getYAxisMax(scale);
        double calculatedMax[] = chart.getCalcRange(scale);
        if (!chart.getRenderer().isMaxYSet(scale))
            return calculatedMax[3];
        return rendererMax;
    }

    /**
     * Always uses scale 0 and narrows both coordinates to float for drawing.
     */
    public float[] toPixels(double[] point) {
        float result[] = new float[2];
        double values[] = toPixels(point, 0);
        result[0] = (float) values[0];
        result[1] = (float) values[1];
        return result;
    }

    public double[] toPixels(double[] point, int scale) {
        double value[] = new double[2];
        value[0] = xToPixel(point[0], scale);
        value[1] = yToPixel(point[1], scale);
        return value;
    }

    /**
     * From x axis value to screen pixel.
     */
    public double xToPixel(double xPoint, int scale) {
        double minX = chart.getRenderer().getXAxisMin(scale);
        double maxX = chart.getRenderer().getXAxisMax(scale);
        double[] calculatedMinMax = chart.getCalcRange(scale);

        if (!chart.getRenderer().isMinXSet(scale)) {
            minX = calculatedMinMax[0];
        }
        if (!chart.getRenderer().isMaxXSet(scale)) {
            maxX = calculatedMinMax[1];
        }
        // This cast requires the wrapped chart to be a PlotChart; any other XYChart throws
        // ClassCastException here.
        Rect rect = ((PlotChart) chart).getPlotRect();
        double diffAxisX = maxX - minX;
        double diffPixelX = rect.width();
        // Worked example: with minX 0, maxX 100, rect.left 10 and width 200, xPoint 25 gives
        // 25*200/100+10 = 60. Equal minX and maxX would divide by zero.
        return (xPoint - minX) * diffPixelX / diffAxisX + rect.left;
    }

    /**
     * From pixel to axes value.
     */
    public double pixelToX(double pixelX, int scale) {
        double minX = chart.getRenderer().getXAxisMin(scale);
        double maxX = chart.getRenderer().getXAxisMax(scale);
        double[] calculatedMinMax = chart.getCalcRange(scale);

        if (!chart.getRenderer().isMinXSet(scale)) {
            minX = calculatedMinMax[0];
        }
        if (!chart.getRenderer().isMaxXSet(scale)) {
            maxX = calculatedMinMax[1];
        }
        Rect rect = ((PlotChart) chart).getPlotRect();
        double diffAxisX = maxX - minX;
        double diffPixelX = rect.width();
        // Inverse of xToPixel: with the same bounds, pixel 60 gives (60-10)*100/200+0 = 25.
        return (pixelX - rect.left) * diffAxisX / diffPixelX + minX;
    }

    /**
     * From y axis value to screen pixel.
     */
    public double yToPixel(double value, int scale) {
        double minY = yMin(scale);
        double maxY = yMax(scale);

        Rect rect = ((PlotChart) chart).getPlotRect();

        double diffAxisY = maxY - minY;
        double diffPixelY = rect.height();

        // Screen y grows downward, so the distance is taken from maxY. With minY 0, maxY 50,
        // rect.top 20 and height 100, value 50 maps to 20 and value 0 maps to 120.
        return (maxY - value) * diffPixelY / diffAxisY + rect.top;
    }
}
