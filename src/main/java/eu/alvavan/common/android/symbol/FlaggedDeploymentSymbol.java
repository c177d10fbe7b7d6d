/*
 * Builds a deployment symbol whose dot marker icon MapStorage picks from the flag, enabled state
 * and scale, and keeps the flag so callers can ask whether one was set.
 */
package eu.alvavan.common.android.symbol;

import android.content.Context;

import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.geo.GeoCoord;

public class FlaggedDeploymentSymbol extends DeploymentSymbol {

    /**
     * Storage of the devices flag.
     */
    private Integer flag;

    public FlaggedDeploymentSymbol(int kindId, int variantId, GeoCoord position,
            Context context, double scale, Integer flag, boolean isEnabled) {
        super(kindId, variantId, position, context, scale,
                MapStorage.getDotMarkerResource(context, flag, isEnabled, scale));
        this.flag = flag;
    }
    
    /**
     * @return true if the device is flagged, false otherwise.
     */
    public boolean hasFlag() {
        // Only null counts as unflagged; any non-null value, zero included, counts as flagged.
        return flag != null;
    }
}
