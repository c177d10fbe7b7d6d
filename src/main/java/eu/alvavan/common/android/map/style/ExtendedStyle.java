package eu.alvavan.common.android.map.style;

/**
 * Adds a circle radius to the map style; it starts at 0 until it is set.
 */
public class ExtendedStyle extends MapStyle {

    private float radius;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }


}
