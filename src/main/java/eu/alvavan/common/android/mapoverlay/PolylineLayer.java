package eu.alvavan.common.android.mapoverlay;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

import eu.alvavan.common.geo.GeoPoint;

/**
 * Overlay to display a polyline from a list of points.
 */

public class PolylineLayer extends Layer {

    /**
     * The default list is copy-on-write, but setPoints replaces it with whatever list the caller
     * passes in, with no copy. After that, changes to the caller's list show up in the next draw.
     */
    private List<LatLonPoint> points = new CopyOnWriteArrayList<>();
    /**
     * When this flag is true, the paint's bitmap shader is shifted to the top-left point on each
     * draw so that a patterned stroke stays fixed to the map while panning.
     */
    private final boolean shaderShift;
    private Paint paint;
    private final GraphicFactory graphicFactory;

    /**
     * @param paint  Polyline be used
     * @param shaderShift should the overlay be shifted by shaderShift
     */
    public PolylineLayer(Paint paint,
                  GraphicFactory graphicFactory,
                  boolean shaderShift) {
        this.shaderShift = shaderShift;
        this.paint = paint;
        this.graphicFactory = graphicFactory;
    }

    /**
     * The list of GPS points to be rendered.
     * @param points points to be rendered.
     */
    public void setPoints(List<LatLonPoint> points) {
        this.points = points;
    }

    /**
     * @param paint the paint that should be used to render trace.
     */
    public PolylineLayer(Paint paint, GraphicFactory graphicFactory) {
        this(paint,graphicFactory, false);
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        synchronized (this) {
            // Nothing is drawn for an empty list or a missing paint. A single point produces only
            // moveTo, so no visible line is drawn.
            if (this.points.isEmpty() || paint == null) {
                return; // nothing to draw
            }
            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
            Iterator<LatLonPoint> it = this.points.iterator();
            // This check covers a list that became empty after the isEmpty test.
            if (!it.hasNext()) {
                return;
            }
            LatLonPoint pt = it.next();
            double startLongitude = MercatorProjection.longitudeToPixelX(pt.longitude,
                    mapSize) - topLeftPoint.x;
            double startLatitude = MercatorProjection.latitudeToPixelY(pt.latitude, mapSize)
                    - topLeftPoint.y;

            Path path = graphicFactory.createPath();
            // start the polyline
            path.moveTo((float) startLongitude, (float) startLatitude);
            // Every point is joined, including points whose visible flag is false, because the
            // flag is not read here.
            while (it.hasNext()) {
                pt = it.next();
                double currentLongitude = MercatorProjection.longitudeToPixelX(pt.longitude,
                        mapSize) - topLeftPoint.x;
                double currentLatitude = MercatorProjection.latitudeToPixelY(pt.latitude, mapSize)
                        - topLeftPoint.y;
                path.lineTo((float) currentLongitude,
                        (float) currentLatitude);

            }
            if (this.shaderShift) {
                paint.setBitmapShaderShift(topLeftPoint);
            }
            canvas.drawPath(path, paint);
        }
    }

    public List<LatLonPoint> getPoints() {
        return points;
    }

    /**
     * Class that its only
     * responsibility is to track a latitude and a longitude point.
     */
    public static class LatLonPoint implements GeoPoint {
        /** Latitude in degrees.*/
        public final double latitude;
        /** Longitude in degrees.*/
        public final double longitude;
        /**  Whether or not the gps coordinate associated with this object is visible */
        public final boolean visible;
        /** Index in trace */
        public int index;

        /**
         * Creates a new latitude longitude tuple.
         *
         * @param latitude  latitude of the lat lon tuple.
         * @param longitude longitude of the lat lon tuple.
         * @param visible  visibility of the lat lon tuple in the trace.
         * @param index  index of the point in the trace.
         */
        public LatLonPoint(double latitude, double longitude, boolean visible, int index) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.visible = visible;
            this.index = index;
        }

        @Override
        public double getLat() {
            return latitude;
        }

        @Override
        public double getLon() {
            return longitude;
        }

        @Override
        public int hashCode() {
            // The hash is built from the sum of the two coordinates, so swapped coordinates give
            // the same hash. For example, 48.1 and 11.5 both give (int)(59.6 * 1e6), which is
            // 59600000. Equal points still hash alike, because equals compares the exact values.
            return (int) ((latitude + longitude) * 1e6);
        }

        @Override
        public boolean equals(Object o) {
            // Any GeoPoint with the same exact latitude and longitude counts as equal. The visible
            // flag and the index are ignored.
            if (o != null && o instanceof GeoPoint) {
                GeoPoint other = (GeoPoint) o;
                return latitude == other.getLat() && longitude == other.getLon();
            }
            return false;
        }
    }
}
