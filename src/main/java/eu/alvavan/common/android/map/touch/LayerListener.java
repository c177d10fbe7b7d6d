/*
 * Callback contract with one method that receives a mapsforge Layer.
 */
package eu.alvavan.common.android.map.touch;

import org.mapsforge.map.layer.Layer;

public interface LayerListener {

    void onLayerAdded(Layer layer);

}
