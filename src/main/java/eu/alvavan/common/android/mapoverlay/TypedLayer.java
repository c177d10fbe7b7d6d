package eu.alvavan.common.android.mapoverlay;

import eu.alvavan.common.android.map.util.MapElement;

/**
 * Layers which implement this interface can be identified in a mapsforge layer hierachy.
 */
public interface TypedLayer {

    /**
     * Get the type for this layer.
     *
     * @return the type
     */
    MapElement getType();
}
