/*
 * Bundles several map layers under one typed layer. Children are added in batches, share the
 * group's display model, and are drawn in insertion order, with later ones painted over earlier
 * ones.
 */
package eu.alvavan.common.android.mapoverlay;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;

import eu.alvavan.common.android.map.util.MapElement;

/**
 * Mapsforge overlay that wraps multiple layers in one Layer.
 */
public class LayerGroup extends Layer implements TypedLayer {
    /**
     * Copy-on-write, so draw can iterate while addLayers appends from another thread; each draw
     * sees a snapshot.
     */
    private List<Layer> layers = new CopyOnWriteArrayList<>();
    private MapElement type;

    public LayerGroup(MapElement type) {
        this.type = type;
    }

    /**
     * Returns the live list, so layers added through it skip the display-model handoff and the
     * redraw that addLayers performs.
     */
    public List<Layer> getLayers() {
        return layers;
    }

    /**
     * Add layers to the group.
     *
     * @param layers overlay layers
     */
    public void addLayers(Collection<? extends Layer> layers) {
        synchronized (this) {
            for (Layer layer : layers) {
                layer.setDisplayModel(this.displayModel);
            }
            this.layers.addAll(layers);
            requestRedraw();
        }
    }

    /**
     * Called when this layer is initially added to a Layers container.
     */
    @Override
    protected void onAdd() {
        // Children added before the group joined a map got the display model the group had then;
        // this hands them the current one.
        for (Layer layer : layers) {
            layer.setDisplayModel(this.displayModel);
        }
    }

    @Override
    public void draw(BoundingBox bb, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        for (Layer layer : layers) {
            layer.draw(bb, zoomLevel, canvas, topLeftPoint);
        }
    }

    @Override
    public MapElement getType() {
        return type;
    }

}
