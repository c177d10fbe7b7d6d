package eu.alvavan.common.android.map.style;

/**
 * Adds a text size to the map style; it starts at 0 until it is set.
 */
public class ExtendedStyle extends MapStyle {

    private float textSize;

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }


}
