package eu.alvavan.common.android.map.style;

/**
 * Plain holder of drawing settings; defaults are alpha 0.0, scale 1.0, stroke width 1 and default
 * limit 75, while color and threshold start at 0.
 */
public class MapStyle {
    private double alpha = 0.0;
    private double scale = 1.0;
    private int color;
    private int strokeWidth = 1;
    private int defaultLimit = 75;
    private int threshold;

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public double getScale() {
        return scale;
    }
    
    /**
     * The default limit has no setter, so it stays 75 for every instance.
     */
    public int getDefaultLimit() { return defaultLimit; }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
