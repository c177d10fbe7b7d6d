/*
 * Keeps a map layer of pipe polylines matched to the visible map area, loading the current
 * project's pipe segments from the database on background threads. Each schedule call queues the
 * current view bounds and starts an update thread. Update threads share one lock, so only one
 * works at a time, and each takes only the newest queued bounds. An update works out which area is
 * not yet loaded, starts one loader thread per sub-area, and trims pipes that left the expanded
 * area. It then joins the arriving segments into polylines by their shared end nodes. The pipe
 * layer group is expected at index 1 of the map's layer list.
 */
package eu.alvavan.common.android.map.overlay;

import android.content.Context;

import eu.alvavan.common.android.resources.ResourceIds;
import eu.alvavan.common.android.mapoverlay.LayerGroup;
import eu.alvavan.common.android.mapoverlay.PolylineLayer;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.geo.GeoBounds;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.timing.IndexedStopWatch;
import eu.alvavan.common.timing.StopWatch;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

class PipeLayerUpdater {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final Context context;
    private final MapView mapView;

    /**
     * Bounds seen by the last scheduleUpdate call; a view equal to it queues nothing and starts no
     * thread.
     */
    private GeoBounds lastRect = null;
    /**
     * Expanded area whose pipes are currently on the layer; null means nothing is loaded, which
     * sends the next update down the first-load path.
     */
    private GeoBounds loadedRect;

    /**
     * Requested view bounds, guarded by synchronizing on this list together with
     * fullReloadPending; update threads drain it and keep only the last entry.
     */
    private final LinkedList<GeoBounds> pendingRects = new LinkedList<>();
    private boolean fullReloadPending = false;

    /**
     * Held for a whole update, so updates never overlap and loadedRect, pipeCount and the layer
     * are changed by one update thread at a time.
     */
    private final Object loadLock = new Object();

    /**
     * Running total of segments on the layer, raised by segments added and lowered by segments
     * trimmed, reset to zero when the layer is cleared.
     */
    private int pipeCount = 0;

    PipeLayerUpdater(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Queues the current view and starts an update thread, unless the map has no bounds, the
     * bounds are empty, or they equal the last view. Several quick calls start several threads,
     * but the first to get loadLock takes the newest bounds and the rest find the queue empty and
     * return.
     */
    void scheduleUpdate() {

        final BoundingBox mapRect = mapView.getBoundingBox();
        if (mapRect == null) {
            return;
        }
        GeoBounds rect = MapGraphics.toBoundingBox(mapRect);
        if (rect.isEmpty()) {
            return;
        }

        final boolean needsUpdate;
        synchronized (pendingRects) {
            needsUpdate = lastRect == null || !lastRect.equals(rect);
            if (needsUpdate) {
                pendingRects.add(MapGraphics.toBoundingBox(mapRect));
            }
        }

        if (needsUpdate) {
            log.debug("new mapRec " + rect);

            new PipesUpdateThread().start();

        }

        lastRect = rect;
    }

    /**
     * Works like scheduleUpdate without the equality check: it always queues the view and sets the
     * flag that makes the next update clear the layer first, so the whole expanded area is fetched
     * again.
     */
    void scheduleFullReload(){

        final BoundingBox mapRect = mapView.getBoundingBox();
        if (mapRect == null) {
            return;
        }
        GeoBounds rect = MapGraphics.toBoundingBox(mapRect);
        if (rect.isEmpty()) {
            return;
        }

        synchronized (pendingRects) {
            pendingRects.add(MapGraphics.toBoundingBox(mapRect));
            fullReloadPending = true;
        }

        new PipesUpdateThread().start();

    }

    /**
     * Accepts the layer at index 1 only if it is a LayerGroup of type PIPE_SEGMENT, so another
     * layer sitting at that index is never taken for the pipe group.
     */
    private LayerGroup findPipeLayer(){

        if (mapView.getLayerManager().getLayers().size() >= 2 ) {
            Layer layer = mapView.getLayerManager().getLayers().get(1); // todo don't hardcode index
            if (layer instanceof LayerGroup && ((LayerGroup) layer).getType() == MapElement.PIPE_SEGMENT) {
                return ((LayerGroup) layer);
            }
        }

        return null;

    }

    private void clearPipeLayer(){

        if (findPipeLayer() != null) {
            mapView.getLayerManager().getLayers().remove(1);
        }
        // Resetting loadedRect along with the layer makes the next update rebuild from scratch
        // instead of subtracting from an area that is no longer shown.
        loadedRect = null;
        pipeCount = 0;

    }

    private class PipesUpdateThread extends Thread {

        public void run() {

            try {

                synchronized (loadLock) {  // only one of these should run at a time

                    // empty pending rectangles and take the last
                    GeoBounds rect;
                    boolean fullReload;
                    // Taking the newest rect and clearing the rest collapses a burst of map moves
                    // into a single load; the reload flag is consumed here, so only this update
                    // clears the layer.
                    synchronized (pendingRects) {
                        rect = pendingRects.pollLast();
                        pendingRects.clear();
                        fullReload = fullReloadPending;
                        fullReloadPending = false;
                    }

                    if (fullReload) {
                        clearPipeLayer();
                    }

                    // A null rect means an earlier update already took the queued bounds, so this
                    // thread has nothing to do.
                    if (rect == null || rect.isEmpty()) {
                        return;
                    }

                    // The loaded area is wider than the view, so small pans stay inside it and
                    // need no new query.
                    GeoBounds expandedRect = rect.expand(200);

                    // for large areas clear pipe layer if the project has too many or no pipes
                    if (expandedRect.getAreaMeters() > 9000000) {
                        // The threshold of 9,000,000 square metres is 9 km², for example a 3 km by
                        // 3 km area. This local pipeCount shadows the field and counts the whole
                        // project in the database, not the layer.
                        long pipeCount = SelectionModel
                                .getDatabaseManager().getDb()
                                .getPipeSegmentDao()
                                .countPipeSegmentsForProject(SelectionModel.getInstance().getProjectId());

                        // An empty project, or one with more than 15000 segments, shows no pipes
                        // at this size, and the layer is reset so a later, smaller view loads from
                        // scratch.
                        if (pipeCount > 15000 || pipeCount == 0 ){
                            clearPipeLayer();
                            return;
                        }
                    }

                    GeoBounds[] outsideRects = null;
                    GeoBounds[] rects;
                    if (loadedRect != null) {
                        if (expandedRect.equals(loadedRect)) {
                            // keep if rect identical
                            return;
                        } else {
                            // Only the strips of expandedRect outside loadedRect are queried; when
                            // exactly two non-null strips come back, each is halved so the work
                            // spreads over four loader threads.
                            rects = expandedRect.subtract(loadedRect);
                            rects = splitInHalves(rects);
                        }
                    } else {
                        // First load: the visible rect is loaded as four quadrants in a first
                        // round, and the margin between it and the expanded rect in a second
                        // round, so pipes in view appear before those around them.
                        rects = quadrantRects(rect);
                        outsideRects = expandedRect.subtract(rect);
                    }

                    // Loaders post their lists here; the count returned by startLoaders tells the
                    // update thread how many to take.
                    final BlockingQueue<List<PipeSegmentEntry>> results = new LinkedBlockingQueue<>();

                    // start thread for each rect to load
                    final int loadedSegmentsCount = startLoaders(rects, results);

                    // Remove pipes outside new rect
                    int removed = 0;
                    // Trimming runs while the loaders are still querying and before any new
                    // segment is added, so the two tasks overlap.
                    LayerGroup pipeLayer = findPipeLayer();
                    if (pipeLayer != null) {
                        final StopWatch sw = new StopWatch();
                        sw.start();
                        removed = removeOutsidePipes(pipeLayer, expandedRect);
                        sw.lap();
                    }

                    // wait for loaders to finish
                    int added = awaitLoaders(results, loadedSegmentsCount);

                    if (outsideRects != null)
                    {
                        results.clear(); // empty queue

                        // start thread for each area between the map rect and the expanded rect
                        int remainingPending = startLoaders(outsideRects, results);

                        added += awaitLoaders(results, remainingPending);
                    }

                    // set loaded rect and pipe count
                    loadedRect = expandedRect;
                    // loadedRect is set only after every load has finished; an exception skips
                    // this and keeps the previous value. Example: 120 segments added and 45
                    // trimmed raise the total by 75.
                    pipeCount += added - removed;

                }

            } catch (Exception e) {
                // Any exception ends this update and is logged; the next scheduled update starts
                // from whatever state is left.
                log.error("PipesUpdateThread exception ", e);
            }
        }

        /**
         * Returns four halves when the array holds exactly two non-null bounds, otherwise the
         * array as given; nulls left in it are skipped by startLoaders.
         */
        private GeoBounds[] splitInHalves(GeoBounds[] rects) {

            List<GeoBounds> toSplit = new ArrayList<>(4);
            for (GeoBounds bounds : rects) {
                if (bounds != null)
                    toSplit.add(bounds);
            }
            if (toSplit.size() != 2) {
                return rects;
            } else {
                List<GeoBounds> children = new ArrayList<>(4);
                children.addAll(halveRect(toSplit.get(0)));
                children.addAll(halveRect(toSplit.get(1)));
                return children.toArray(new GeoBounds[4]);
            }
        }

        /**
         * Cuts bounds at its middle latitude into a southern and a northern half with the same
         * west and east edges; for example, south 10 and north 12 give halves 10 to 11 and 11 to
         * 12.
         */
        private Collection<? extends GeoBounds> halveRect(GeoBounds bounds) {
            List<GeoBounds> children = new ArrayList<>(2);
            double midLatitude = (bounds.getSouth() + bounds.getNorth()) * 0.5;
            children.add(new GeoBounds(bounds.getSouthWest(), new GeoCoord(midLatitude, bounds.getEast())));
            children.add(new GeoBounds(new GeoCoord(midLatitude, bounds.getWest()), bounds.getNorthEast()));
            return children;
        }

        /**
         * Splits rect at its centre into south-west, south-east, north-east and north-west
         * quarters; these calls pass the four-number constructor south, west, north, east in that
         * order.
         */
        private GeoBounds[] quadrantRects(GeoBounds rect) {
            GeoBounds[] subRects = new GeoBounds[4];
            GeoCoord centre = rect.getCenter();
            subRects[0] = new GeoBounds(rect.getSouthWest(), centre);
            subRects[1] = new GeoBounds(rect.getSouth(), centre.getLon(), centre.getLat(), rect.getEast());
            subRects[2] = new GeoBounds(centre, rect.getNorthEast());
            subRects[3] = new GeoBounds(centre.getLat(), rect.getWest(), rect.getNorth(), centre.getLon());
            return subRects;
        }

        /**
         * Returns the number of loaders started, which is the number of results awaitLoaders must
         * take.
         */
        int startLoaders(GeoBounds[] rects, BlockingQueue<List<PipeSegmentEntry>> results) {
            int loadedSegmentsCount = 0;
            for(GeoBounds bounds: rects) {
                // Null or empty strips are skipped. This avoids starting a thread and a query
                // for an area that holds nothing.
                if (bounds != null && !bounds.isEmpty()) {

                    log.debug("loadRect  width " + bounds.getWidthMeters() + " height " + bounds.getHeightMeters());
                    new PipesLoaderThread(bounds, results).start();
                    loadedSegmentsCount ++;
                }
            }
            return loadedSegmentsCount;
        }

        /**
         * Shortens each polyline by dropping outside points from its start and its end, keeping
         * the points from removeUntil to removeFrom. Both scans stop at the first kept point, so a
         * line that leaves and re-enters the area keeps its middle. Returns the number of segments
         * trimmed.
         */
        private int removeOutsidePipes(LayerGroup pipeLayer, GeoBounds rect){
            int removed = 0;
            List<Layer> layersToRemove = pipeLayer.getLayers();
            Set<PolylineLayer> polyLayersToRemove = new HashSet<>(100);
            for (Layer layer : layersToRemove) {
                PolylineLayer pipeLayer1 = (PolylineLayer) layer;
                List<PolylineLayer.LatLonPoint> nodesToRemove = pipeLayer1.getPoints();

                // The front scan checks points whose visible flag is set and any point right after
                // an outside one; it stops at the first such point inside rect, and removeUntil
                // ends as the first index to keep.
                int removeUntil = 0;
                boolean pipeOutsideArea = false;
                for (int i = 0; i< nodesToRemove.size(); i++) {
                    PolylineLayer.LatLonPoint pipeNode = nodesToRemove.get(i);
                    boolean beginOfLine = pipeNode.visible;

                    if ( pipeOutsideArea || beginOfLine ) {
                        if (isOutside(pipeNode, rect)){
                            pipeOutsideArea = beginOfLine;
                            removeUntil = beginOfLine? i + 1: i;
                        } else {
                            break;
                        }
                    }
                }

                // start at end of array
                boolean pipeOutsideArea2 = false;
                // The back scan mirrors the front one from the end, never going below removeUntil,
                // and removeFrom ends as the last index to keep.
                int removeFrom = nodesToRemove.size() - 1;
                for (int i = nodesToRemove.size() - 1; i >= removeUntil; i--) {
                    PolylineLayer.LatLonPoint pipeNode = nodesToRemove.get(i);
                    boolean endOfLine = i > 0 && nodesToRemove.get(i - 1).visible == false ;

                    if (endOfLine || pipeOutsideArea2) {
                        if (isOutside(pipeNode, rect)){
                            pipeOutsideArea2 = endOfLine;
                            removeFrom = endOfLine? i - 1 : i;
                        } else {
                            break;
                        }
                    }
                }

                // If fewer than two points would remain, the whole polyline goes. Example: one
                // segment with both points outside gives removeUntil 1 and removeFrom 1, so it is
                // dropped and removed grows by 1.
                if (removeFrom - removeUntil > 0) {

                    // The kept range is copied into a new list that replaces the layer's points,
                    // instead of shrinking the old list.
                    List<PolylineLayer.LatLonPoint> newNodeArray = new CopyOnWriteArrayList<>();
                    for (int j = removeUntil; j <= removeFrom; j++) {
                        newNodeArray.add(nodesToRemove.get(j));
                    }
                    pipeLayer1.setPoints(newNodeArray);
                    removed += nodesToRemove.size() - newNodeArray.size();

                } else {

                    // Collected here and removed after the loop, so the layer list is not changed
                    // while the for-each walks it.
                    polyLayersToRemove.add(pipeLayer1);
                    removed += nodesToRemove.size() - 1;
                }
            }
            if (!polyLayersToRemove.isEmpty()) {
                pipeLayer.getLayers().removeAll(polyLayersToRemove);
            }
            return removed;
        }

        /**
         * Blocks until exactly expectedResults lists have arrived. A loader that fails posts
         * an empty list.
         */
        int awaitLoaders(BlockingQueue<List<PipeSegmentEntry>> results, int expectedResults) throws InterruptedException {
            int addedCount = 0;
            // One stopwatch with three lap slots serves every result: slot 0 times the node map,
            // slot 1 the matching, slot 2 the polyline building.
            final IndexedStopWatch sw = new IndexedStopWatch(3);
            while (expectedResults > 0) {
                // wait for a loader to finish
                List<PipeSegmentEntry> result = results.take();
                expectedResults--;
                addedCount += result.size();

                // go through segments and add to layer
                addSegments(result, sw);
            }
            return addedCount;
        }

        /**
         * Joins one loader's segments into polylines. It indexes the segments by both end nodes,
         * then either builds a new pipe group, or grows the existing polylines with segments
         * touching their ends and builds new polylines from what is left.
         */
        private void addSegments(List<PipeSegmentEntry> segments, IndexedStopWatch sw){

            // fill map with nodes
            sw.start();
            Map<GeoPoint, List<PipeSegmentEntry>> nodeMap = new HashMap<>( (int) (segments.size()  * 1.3));  // extra capacity to avoid rehashing
            for (PipeSegmentEntry seg : segments)
            {
                // Each segment is listed under both of its nodes, so a node shared by two segments
                // maps to a list of two.
                putEntry(nodeMap, seg.node1, seg);
                putEntry(nodeMap, seg.node2, seg);
            }
            sw.recordLap(0);

            // add pipes to pipe layer
            LayerGroup pipeLayer = findPipeLayer();
            if (pipeLayer == null) {

                pipeLayer = new LayerGroup(MapElement.PIPE_SEGMENT);

                List<PolylineLayer> polylines = buildPolylines(segments, nodeMap);

                sw.recordLap(2);

                pipeLayer.addLayers(polylines);

                // special case: no layer group in map yet
                Layers layers = mapView.getLayerManager().getLayers();
                // The group is inserted only when the map already has at least one layer; with
                // none it is not added, and findPipeLayer keeps returning null.
                if (layers != null && layers.size() >= 1) {
                    // insert group layer at index 1
                    mapView.getLayerManager().getLayers().add(1, pipeLayer); // todo don't hardcode index
                }

            } else {

                // Grows the existing polylines at both ends and marks the segments used as
                // visited, so buildPolylines below skips them.
                removeMatchedSegments(pipeLayer, nodeMap);

                sw.recordLap(1);

                List<PolylineLayer> polylines = buildPolylines(segments, nodeMap);

                sw.recordLap(2);

                if (!polylines.isEmpty()) {
                    pipeLayer.addLayers(polylines);
                } else {
                    // With no new polylines, only existing ones changed in place, so the map is
                    // redrawn to show them.
                    mapView.getLayerManager().redrawLayers();
                }
            }

            logSegmentStats();

        }

        /**
         * Appends segment to the list for node, creating a one-element list the first time the
         * node is seen.
         */
        private void putEntry(Map<GeoPoint, List<PipeSegmentEntry>> entryMap, GeoPoint node, PipeSegmentEntry segment){

            List<PipeSegmentEntry> nodeSegments = entryMap.get(node);
            if (nodeSegments != null) {
                nodeSegments.add(segment);
            } else {
                nodeSegments = new ArrayList<>(1);
                nodeSegments.add(segment);
                entryMap.put(node, nodeSegments);
            }
        }

        /**
         * South and west edges count as inside, north and east as outside, so a point on the
         * border between two adjacent rects is inside only one of them.
         */
        private boolean isOutside(GeoPoint point, GeoBounds rect){

              return point.getLat() < rect.getSouth() ||
                      point.getLat() >= rect.getNorth() ||
                      point.getLon() < rect.getWest() ||
                      point.getLon() >= rect.getEast();
        }

        /**
         * Returns the total number of segments joined onto existing polylines.
         */
        private int removeMatchedSegments(LayerGroup pipeLayer, Map<GeoPoint, List<PipeSegmentEntry>> entryMap) {

            int closedCount = 0;
            List<Layer> layers = pipeLayer.getLayers();
            for (Layer single : layers) {
                PolylineLayer polyline = ((PolylineLayer) single);
                closedCount += extendStart(polyline, entryMap);
                closedCount += extendEnd(polyline, entryMap);
            }
            return closedCount;

        }

        /**
         * Turns each still-unvisited segment into a polyline seeded with that segment and grown
         * both ways through shared nodes, so connected segments end up in few lines.
         */
        private List<PolylineLayer> buildPolylines(List<PipeSegmentEntry> segments, Map<GeoPoint, List<PipeSegmentEntry>> entryMap){

            List<PolylineLayer> polylines = new ArrayList<>();

            // Stroke widths scale with screen density using integer division: at 480 dpi they are
            // 9 and 15, at 160 dpi 3 and 5.
            int pipeStrokeWidth = context.getResources().getDisplayMetrics().densityDpi * 3 / 160;
            int pipeWithLayerStrokeWidth = context.getResources().getDisplayMetrics().densityDpi * 5 / 160;

            Paint paint = MapGraphics.createPaint(context.getResources().getColor(ResourceIds.ColorIds.pipe_color), pipeStrokeWidth, Style.STROKE);
            Paint paintWithLayer = MapGraphics.createPaint(context.getResources().getColor(ResourceIds.ColorIds.pipe_color), pipeWithLayerStrokeWidth, Style.STROKE);
            PolylineLayer polyLine;
            for (PipeSegmentEntry segment: segments) {

                if (segment.visited) { continue; }

                // Segments whose hasLayer is true get the thinner stroke, all others the wider
                // one.
                polyLine = new PolylineLayer(segment.hasLayer ? paint : paintWithLayer, AndroidGraphicFactory.INSTANCE);

                // The seed's first point carries visible true and the segment id; its second point
                // carries false and -1.
                polyLine.getPoints().add(new PolylineLayer.LatLonPoint(segment.node1.getLatitude(), segment.node1.getLongitude(), true, segment.id));
                polyLine.getPoints().add(new PolylineLayer.LatLonPoint(segment.node2.getLatitude(), segment.node2.getLongitude(), false, -1));

                segment.visited = true;

                extendStart(polyLine, entryMap);
                extendEnd(polyLine, entryMap);

                polylines.add(polyLine);

            }

            return polylines ;
        }

        /**
         * Walks back from the first point: takes the first unvisited segment at that node,
         * prepends its other end carrying the segment id, and repeats from the new point. The new
         * point's visible flag is true when the segment's node2 was the old first point. Marking
         * each segment visited means it is used only once, so the loop ends even on rings. Returns
         * how many were prepended.
         */
        private int extendStart(PolylineLayer polyLine, Map<GeoPoint, List<PipeSegmentEntry>> segmentMap){

            if (polyLine.getPoints() == null || polyLine.getPoints().isEmpty()){
                return 0;
            }

            PolylineLayer.LatLonPoint firstNode = polyLine.getPoints().get(0);
            List<PipeSegmentEntry> segments = segmentMap.get(firstNode);
            int closed = 0;
            while (segments != null) {

                boolean closing = false;

                PipeSegmentEntry nextSegment = null;
                for (PipeSegmentEntry segment : segments) {
                    if (segment.visited == false) {
                        nextSegment = segment;
                        break;
                    }
                }

                if (nextSegment == null){
                    break;
                }

                GeoPoint nextPt;
                if (firstNode.equals(nextSegment.node2)){
                    nextPt = nextSegment.node1;
                    closing = true;
                } else {
                    nextPt = nextSegment.node2;
                }
                firstNode = new PolylineLayer.LatLonPoint(nextPt.getLat(), nextPt.getLon(), closing, nextSegment.id) ;
                polyLine.getPoints().add(0, firstNode) ;
                closed++;
                nextSegment.visited = true;
                // The new polyline point is the lookup key, so chaining depends on it equalling
                // the PipeNode stored at the same position.
                segments = segmentMap.get(firstNode);
            }

            return closed;
        }

        /**
         * Mirrors extendStart at the end: the new last point gets -1 and the previous last point
         * takes the segment id, so each id sits on the point where its segment begins in list
         * order. The visible flag is true when the old last point was node1.
         */
        private int extendEnd(PolylineLayer polyLine, Map<GeoPoint, List<PipeSegmentEntry>> segmentMap){

            if (polyLine.getPoints() == null || polyLine.getPoints().isEmpty()){
                return 0;
            }

            PolylineLayer.LatLonPoint lastNode = polyLine.getPoints().get(polyLine.getPoints().size() - 1);
            List<PipeSegmentEntry> segments = segmentMap.get(lastNode);
            int closed = 0;
            while (segments != null) {

                PipeSegmentEntry nextSegment = null;
                boolean closing = false;
                for (PipeSegmentEntry segment : segments) {
                    if (segment.visited == false) {
                        nextSegment = segment;
                        break;
                    }
                }

                if (nextSegment == null){ break; }

                GeoPoint nextPt;
                if (lastNode.equals(nextSegment.node1)){
                    nextPt = nextSegment.node2;
                    closing = true;
                } else {
                    nextPt = nextSegment.node1;
                }
                PolylineLayer.LatLonPoint newNode = new PolylineLayer.LatLonPoint(nextPt.getLat(), nextPt.getLon(), closing, -1);
                polyLine.getPoints().add(newNode);
                closed++;
                lastNode.index = nextSegment.id;
                lastNode = newNode;
                nextSegment.visited = true;
                segments = segmentMap.get(newNode);
            }

            return closed;
        }

        /**
         * Counts segments as points minus one per polyline; for example, 30 segments in 4 lines
         * logs 7.5 per line.
         */
        private void logSegmentStats(){

            final LayerGroup group = findPipeLayer();
            if (group != null) {

                List<Layer> layers = group.getLayers();

                if (layers != null && layers.size() > 0) {

                    int pipeSegments = 0;
                    for (Layer layer : layers) {
                        pipeSegments += ((PolylineLayer) layer).getPoints().size() - 1;
                    }

                    DecimalFormat df = new DecimalFormat("0.0");
                    log.debug("segments in poly lines: " + pipeSegments + ";  per poly line: " + df.format( (double)pipeSegments / layers.size()));

                }
            }
        }
    }

    /**
     * Queries the database for one rect of the current project and posts the converted entries to
     * the shared queue, one list per thread.
     */
    private class PipesLoaderThread extends Thread {

        final GeoBounds rect;
        final BlockingQueue<List<PipeSegmentEntry>> resultQueue;

        PipesLoaderThread(GeoBounds rect, BlockingQueue<List<PipeSegmentEntry>> resultQueue) {
            this.rect = rect;
            this.resultQueue = resultQueue;
        }

        @Override
        public void run() {

            try {
                final StopWatch timer = new StopWatch();
                timer.start();

                List<PipeSegment> result = SelectionModel
                        .getDatabaseManager().getDb()
                        .getPipeSegmentDao()
                        .loadPipeSegmentsForProjectAndRect(
                                SelectionModel.getInstance().getProjectId(), rect);

                List<PipeSegmentEntry> shortEntries = new ArrayList<>(result.size());

                for (int i = 0; i < result.size(); i++) {
                    PipeSegment p = result.get(i);
                    PipeSegmentEntry e = new PipeSegmentEntry(p);
                    // Once its entry exists, the list stops holding the full PipeSegment.
                    result.set(i, null);    // discard pipe segment
                    shortEntries.add(e);    // store segment entry
                }
                timer.lap();
                // On an exception an empty result is posted instead, so the waiting update
                // thread is never left one result short.
                resultQueue.put(shortEntries);

            } catch (Exception e) {
                log.error("PipesLoaderThread exception ", e);
                // offer on this unbounded LinkedBlockingQueue does not block.
                resultQueue.offer(new ArrayList<PipeSegmentEntry>());
            }

        }
    }

}
