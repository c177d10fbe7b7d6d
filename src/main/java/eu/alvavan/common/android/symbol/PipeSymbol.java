package eu.alvavan.common.android.symbol;

import android.content.Context;

import eu.alvavan.common.android.resources.ResourceIds.ColorIds;
import eu.alvavan.common.android.map.style.MapStyle;
import eu.alvavan.common.geo.GeoCoord;

/**
 * Visualize a pipe on the map.
 * 
 * 
 */
public class PipeSymbol extends Symbol {

    /**
     * MapStyle of the pipe.
     */
    private MapStyle style;

    /**
     * Storage of start point.
     */
    private GeoCoord start;

    /**
     * Storage of end point.
     */
    private GeoCoord end;

    /**
     * Storage of the identification of the pipe.
     */
    private int pipeId;

    /**
     * Constructor
     * 
     * @param pipeId
     *            the identification of the pipe
     * @param start
     *            the start point.
     * @param end
     *            the end point.
     * @param context
     *            The applications context
     * @param scale
     *            the map zoom level scale
     * @param selected
     *            Used to decide whether the pipe is selected or not
     */
    public PipeSymbol(int pipeId, GeoCoord start, GeoCoord end,
            Context context, double scale, boolean selected) {
        super("PipeSymbol", "", start, context);
        this.pipeId = pipeId;
        this.start = start;
        this.end = end;

        style = new MapStyle();
        style.setScale(scale);
        // Converts 5 density-independent pixels to pixels with integer division, e.g. 480 dpi
        // gives 15 and 120 dpi gives 3.
        style.setStrokeWidth(5 * context.getResources().getDisplayMetrics().densityDpi / 160);
        
        // Selected pipes get a separate color resource.
        if (selected)
            style.setColor(getContext().getResources().getColor(
                    ColorIds.pipe_color_selected));
        else
            style.setColor(getContext().getResources().getColor(
                    ColorIds.pipe_color));
    }

    /**
     * @return the style
     */
    public MapStyle getStyle() {
        return style;
    }

    /**
     * @return the start
     */
    public GeoCoord getStart() {
        return start;
    }

    /**
     * @return the end
     */
    public GeoCoord getEnd() {
        return end;
    }
}
