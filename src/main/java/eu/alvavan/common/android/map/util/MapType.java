/*
 * Describes each map source by title, file suffix and zoom range, and picks a source from a stored
 * file name.
 */
package eu.alvavan.common.android.map.util;

public enum MapType {
    /**
     * Arguments are title, suffix, then min, max and default zoom; ONLINE's empty suffix keeps
     * fromFileName from matching it by suffix.
     */
    ONLINE("Online", "", 0, 20, 16),
    OFFLINE_RASTER("Offline Low Res", ".zip", 0, 18, 16),
    OFFLINE_RASTER_ZL_19("Offline Low Res 19", ".zip", 0, 19, 16),
    OFFLINE_VECTOR("Offline Hi Res", ".map", 0, 22, 19);

    private String title;
    private String suffix;
    private int minZoom;
    private int maxZoom;
    private int defaultZoom;

    MapType(String title, String suffix, int minZoom, int maxZoom, int defaultZoom) {
        this.title = title;
        this.suffix = suffix;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.defaultZoom = defaultZoom;
    }
    
    public String getTitle() { return title; }

    public String getSuffix() {
        return suffix;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getDefaultZoom() {
        return defaultZoom;
    }
    /**
     * Null, empty or the ONLINE title give ONLINE; otherwise the first type in declaration order
     * whose suffix ends the name wins, with _mz_19 in the name forcing OFFLINE_RASTER_ZL_19.
     * Example: area_mz_19.zip gives OFFLINE_RASTER_ZL_19, area.map gives OFFLINE_VECTOR, and
     * anything unmatched falls back to ONLINE.
     */
    public static MapType fromFileName(final String fileName){
        if (fileName != null && !fileName.isEmpty() && !fileName.equalsIgnoreCase(MapType.ONLINE.getTitle())) {
            for (MapType type : values()) {
                if (!type.getSuffix().isEmpty() && fileName.endsWith(type.getSuffix())) {
                    if (fileName.contains("_mz_19")) {
                        return MapType.OFFLINE_RASTER_ZL_19;
                    } else {
                        return type;
                    }
                }
            }
        }

        return MapType.ONLINE;

    }
}
