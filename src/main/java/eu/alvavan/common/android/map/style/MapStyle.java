package eu.alvavan.common.android.map.style;

/**
 * Plain holder of drawing settings; defaults are rotation 0.0, scale 1.0, stroke width 1 and alpha
 * 75, while color and stroke color start at 0.
 */
public class MapStyle {
    private double rotation = 0.0;
    private double scale = 1.0;
    private int color;
    private int strokeWidth = 1;
    private int alpha = 75;
    private int strokeColor;

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getScale() {
        return scale;
    }
    
    /**
     * The alpha has no setter, so it stays 75 for every instance.
     */
    public int getAlpha() { return alpha; }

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

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }
}
