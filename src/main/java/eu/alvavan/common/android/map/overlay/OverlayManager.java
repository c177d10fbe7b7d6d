/*
 * Builds typed mapsforge layers for deployments, correlations, device text labels and pipe
 * segments from SelectionModel data and keeps them on a MapView. showOverlays drives the normal
 * path: for each MapElement it removes that type's layers and rebuilds them, while pipe segments
 * go to a PipeLayerUpdater. Install markers load on a worker thread, attach on the main looper and
 * then notify the UpdateListener. Markers from addDeviceOverlay and addPipeSegment wait in a
 * pending list until restorePending attaches them. As a map model observer it reschedules pipe
 * updates and shows or hides text labels when the zoom crosses 15.
 */
package eu.alvavan.common.android.map.overlay;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import eu.alvavan.common.android.resources.ResourceIds;
import eu.alvavan.common.android.symbol.CorrLeakNoPipeSymbol;
import eu.alvavan.common.android.symbol.CorrelationLeakSymbol;
import eu.alvavan.common.android.symbol.DeploymentSymbol;
import eu.alvavan.common.android.symbol.FlaggedDeploymentSymbol;
import eu.alvavan.common.android.symbol.IconSymbol;
import eu.alvavan.common.android.symbol.PipeSymbol;
import eu.alvavan.common.android.symbol.TextSymbol;
import eu.alvavan.common.android.map.point.MapPoint;
import eu.alvavan.common.android.map.util.DrawableCache;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.mapoverlay.LayerFactory;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.mapoverlay.PolygonOverlay;
import eu.alvavan.common.android.mapoverlay.TypedLayer;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.timing.IndexedStopWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;

/**
 * Overlay manager
 */
public class OverlayManager implements Observer {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Notified on the main thread once install markers and their labels are attached. onLoaded
     * calls it directly, so it must be set before any install element is shown.
     */
    private UpdateListener updateListener;

    /**
     * Holds the layers queued by addDeviceOverlay and addPipeSegment. They reach the map only
     * through restorePending and stay listed until clearPending.
     */
    private List<Layer> pendingLayers = new ArrayList<>();

    /**
     * Divisor in getZoomRatio; it stays 0 until setMaxZoom is called.
     */
    private int maxZoom;

    /**
     * getZoomRatio uses this in place of the zoom level when the map is at zoom 0.
     */
    private double defaultZoom;

    private Context context;

    /**
     * When true, SelectionModel's logger, project-measurement and connected-repeater lists are
     * used instead of the general ones, and logger signals are looked up for the current time.
     */
    private boolean deviceMode;

    /**
     * Gates device text labels in showOverlays, refreshTextOverlays, addDeviceTextOverlays and
     * onChange, but not in addDeviceOverlay or addLoggerLayers.
     */
    private boolean textEnabled;

    final private MapView mapView;

    /**
     * Holds the zoom at the last showOverlays or onChange call; onChange compares against it to
     * detect a crossing of zoom 15.
     */
    private byte lastZoomLevel;

    private PipeLayerUpdater pipeLayerUpdater;

    public OverlayManager(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        // Seeding with the current zoom stops the first onChange from seeing a crossing that never
        // happened.
        this.lastZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        this.pipeLayerUpdater = new PipeLayerUpdater(context, mapView);
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    private boolean isDeviceMode() {
        return deviceMode;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setDefaultZoom(int defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    private double getDefaultZoom() {
        return defaultZoom;
    }

    private int getMaxZoom() {
        return maxZoom;
    }

    public void setDeviceMode(boolean deviceMode) {
        this.deviceMode = deviceMode;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Passing null varargs rebuilds nothing and only records the current zoom.
     */
    public void showOverlays(MapElement... mapElements) {
        logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
        if (mapElements != null) {

            IndexedStopWatch timer = new IndexedStopWatch(mapElements.length);
            timer.start();

            for (int i = 0; i < mapElements.length; ++i) {
                MapElement currentElement = mapElements[i];
                if (currentElement == MapElement.PIPE_SEGMENT) {
                    // Pipe layers are not removed here; the updater rebuilds them on its own
                    // schedule.
                    pipeLayerUpdater.scheduleUpdate();
                }
                else if (currentElement == MapElement.TEXT) {
                    // Old labels are always removed, even with text disabled, so turning text off
                    // clears them on the next call.
                    removeOverlays(currentElement);
                    if (isTextEnabled()) {
                        refreshOverlay(currentElement);
                    }
                }
                else if (currentElement == MapElement.CORRELATION) {
                    // Correlations produce both CORRELATION and LEAK layers, so both types are
                    // removed before rebuilding to avoid duplicates.
                    removeOverlays(MapElement.CORRELATION);
                    removeOverlays(MapElement.LEAK);
                    refreshOverlay(currentElement);
                }
                else {
                    removeOverlays(currentElement);
                    refreshOverlay(currentElement);
                }
                timer.recordLap(i);
            }
            logger.debug("Overlay times: " + timer);
        }
        // Records the zoom these overlays were built at, so onChange reacts only to later
        // crossings of 15.
        lastZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
    }

    public void pause() {
        // Unlike onChange and showOverlays, which schedule a normal update, pausing asks the pipe
        // updater for a full reload.
        pipeLayerUpdater.scheduleFullReload();
    }

    private void refreshOverlay(MapElement element) {
        // Any element not listed here, such as PIPE_SEGMENT or LEAK, adds nothing.
        switch (element) {
            case LOGGER:
                addLoggerOverlays();
                break;
            case CORRELATION:
                addCorrelationOverlays();
                break;
            case TEXT:
                addDeviceTextOverlays();
                break;
            case ALPHA_INSTALL:
            case REPEATER_INSTALL:
            case LOGGER_INSTALL:
                loadInstallOverlays(element);
                break;
        }
    }

    /**
     * Removes overlays of given MapElement.
     *
     * @param mapElement {@link eu.alvavan.common.android.map.util.MapElement}
     */
    public void removeOverlays(MapElement mapElement) {
        if (mapView != null) {
            Layers layers = mapView.getLayerManager().getLayers();
            // Matches are collected first and removed afterwards, so the layer list is not changed
            // while it is being iterated. Tile renderer layers and layers that are not TypedLayer
            // are never removed.
            List<Layer> willBeRemoved = new ArrayList<>();
            for (Layer next : layers) {
                if (next != null && !(next instanceof TileRendererLayer)) {
                    if (next instanceof TypedLayer) {
                        TypedLayer overlay = ((TypedLayer) next);
                        if (overlay.getType() == mapElement) {
                            willBeRemoved.add(next);
                        }
                    }
                }
            }
            for (Layer next : willBeRemoved) {
                mapView.getLayerManager().getLayers().remove(next);
            }
        }
    }

    /**
     * Removes overlays with an element type that is in a given list.
     * @param mapElements
     */
    public void removeOverlaysOf(MapElement... mapElements) {
        if (mapView != null) {
            Layers layers = mapView.getLayerManager().getLayers();
            List<Layer> willBeRemoved = new ArrayList<>();
            for (Layer next : layers) {
                if (next != null && !(next instanceof TileRendererLayer)) {
                    if (next instanceof TypedLayer) {
                        TypedLayer overlay = ((TypedLayer) next);
                        // An empty argument list matches nothing, so no layer is removed.
                        if (Arrays.asList(mapElements).contains(overlay.getType())) {
                            willBeRemoved.add(next);
                        }
                    }
                }
            }
            for (Layer next : willBeRemoved) {
                mapView.getLayerManager().getLayers().remove(next);
            }
        }
    }

    /**
     * Returns the first layer of that type whose position equals coord exactly, or null if none
     * does; layers without a position are skipped.
     */
    public Layer findOverlay(MapElement mapElement, LatLong coord) {
        List<? extends Layer> layers = getLayersOf(mapElement);
        for (Layer layer : layers) {
            if (layer instanceof TileLayer) {
                continue;
            }
            LatLong position = layer.getPosition();
            if (position != null && position.equals(coord)) {
                return layer;
            }
        }
        return null;
    }

    public void addLayer(Layer layer) {
        // Unlike addDeviceOverlay, this attaches the layer at once without going through
        // pendingLayers.
        mapView.getLayerManager().getLayers().add(layer);
    }

    public void addLayers(List<Layer> layers) {
        attachLayers(layers);
    }

    private void removeLayer(Layer layer) {
        mapView.getLayerManager().getLayers().remove(layer);
    }

    private void attachLayers(List<Layer> layers) {
        if (mapView != null) {
            // With a null mapView this does nothing, and the built layers are dropped.
            mapView.getLayerManager().getLayers().addAll(layers);
        }
    }

    public List<Layer> getLayersOf(MapElement element) {
        // Builds a fresh list, so callers may remove the returned layers from the map while
        // iterating it.
        List<Layer> result = new ArrayList<>();
        if (mapView != null) {
            for (Layer layer : mapView.getLayerManager().getLayers()) {
                if (layer instanceof TileLayer) {
                    continue;
                }
                if (layer instanceof TypedLayer) {
                    if (((TypedLayer) layer).getType() == element) {
                        result.add(layer);
                    }
                }
            }
        }
        return result;
    }

    public void restorePending() {
        // pendingLayers is not cleared here, so clearPending can still take the same layers off
        // the map later.
        if (!pendingLayers.isEmpty()) {
            attachLayers(pendingLayers);
        }
    }

    public void clearPending() {
        // Each pending layer is detached from the map before the list is emptied.
        for (Layer layer : pendingLayers) {
            removeLayer(layer);
        }
        pendingLayers.clear();
    }

    public void addDeviceOverlay(MapElement element, LatLong latLong, String text, int drawable) {
        // The icon is sized by the zoom ratio at creation time, and the marker appears only after
        // restorePending.
        IconSymbol symbol = new IconSymbol("", LatLongUtils2.toCoordinate(latLong), context, getZoomRatio(),
                drawable);
        Layer marker = LayerFactory.getInstance().createLayer(element, symbol);
        pendingLayers.add(marker);
        // A null text adds no label. A non-null text queues a TEXT layer at the same coordinate,
        // whatever textEnabled says.
        if (text != null) {
            Layer textOverlay = LayerFactory.getInstance().createLayer(MapElement.TEXT,
                    new TextSymbol(text, LatLongUtils2.toCoordinate(latLong), context, getZoomRatio()));
            pendingLayers.add(textOverlay);
        }
    }

    public Layer createOverlay(MapElement element, LatLong coord, int offsetX, int offsetY) {
        // The layer is returned without being attached; the caller decides where it goes.
        int drawable = MapStorage.getMarkerResource(element);
        IconSymbol symbol = new IconSymbol("", LatLongUtils2.toCoordinate(coord), context, getZoomRatio(), drawable);
        symbol.setOffsetX(offsetX);
        symbol.setOffsetY(offsetY);
        return LayerFactory.getInstance().createLayer(element, symbol);
    }

    public void addPipeSegment(LatLong start, LatLong end, boolean metered) {
        // Pipe symbols are created with id 0 and queued in pendingLayers rather than attached.
        PipeSymbol pipe = new PipeSymbol(0, LatLongUtils2.toCoordinate(start), LatLongUtils2.toCoordinate(end), context,
                getZoomRatio(), metered);
        Layer marker = LayerFactory.getInstance().createLayer(MapElement.PIPE_SEGMENT, pipe);
        pendingLayers.add(marker);
    }

    public void refreshTextOverlays() {
        removeOverlays(MapElement.TEXT);
        if (isTextEnabled()) {
            refreshOverlay(MapElement.TEXT);
        }
    }

    private List<? extends Deployment> loadLoggerDevices() {
        // Returns null when the selection lists no deployments. Otherwise it returns only the
        // deployments whose coordinate is not the origin, so the result may be empty. Example:
        // three deployments, one at the origin, give a list of two.
        List<Deployment> result = new ArrayList<>();
        List<Deployment> free = new ArrayList<>();
        SelectionModel selection = SelectionModel.getInstance();
        if (isDeviceMode()) {
            free.addAll(selection.listLoggerDeployments());
        } else {
            free.addAll(selection.listDeployments());
        }
        if (free.isEmpty()) {
            return null;
        } else {
            for (Iterator<Deployment> it = free.iterator(); it.hasNext(); ) {
                Deployment deployment = it.next();
                if (deployment.getCoord().isOrigin()) {
                    it.remove();
                } else {
                    result.add(deployment);
                }
            }
        }
        return result;
    }

    private List<Layer> collectDeviceTextLayers() {
        List<Layer> result = new ArrayList<>();
        // Labels come from marker layers already on the map, so those markers must be attached
        // before addDeviceTextOverlays runs.
        MapElement[] types = new MapElement[]{
                MapElement.LOGGER,
                MapElement.LOGGER_INSTALL,
                MapElement.REPEATER_INSTALL,
                MapElement.ALPHA_INSTALL
        };
        for (MapElement type : types) {
            result.addAll(getLayersOf(type));
        }
        return result;
    }

    private List<? extends SignalCorrelation> loadCorrelationDeployments() {
        return SelectionModel.getInstance().listCorrelations();
    }

    public double getYellowThreshold() {
        // A missing or NaN preference becomes 0, so every correlation with non-negative quality
        // passes the filter in createCorrelationLayers.
        double yellowD = MapStorage.getDoublePreference(getContext(), "threshold_yellow");
        if (Double.isNaN(yellowD)) {
            yellowD = 0.0;
        }
        return yellowD;
    }

    private void addDeviceTextOverlays() {
        byte zoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        // overlays rendering by device name only from zoom level 15 on.
        if (textEnabled && zoomLevel >= 15) {
            // Existing labels are removed first, so repeated calls do not stack duplicate labels.
            removeOverlays(MapElement.TEXT);
            List<Layer> textLayers = collectDeviceTextLayers();
            List<Layer> overlays = new ArrayList<>();
            if (textLayers != null && textLayers.size() > 0) {
                overlays.addAll(createDeviceTextLayers(textLayers));
            }
            logger.info("device text overlays count: " + overlays.size());
            attachLayers(overlays);
            logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
        }
    }

    private void addLoggerOverlays() {
        // If loadLoggerDevices returns null, nothing is attached and only the log lines are
        // written.
        List<? extends Deployment> devices = loadLoggerDevices();
        List<Layer> overlays = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            overlays.addAll(createLoggerMarkers(devices));
        }
        logger.info("logger overlays count: " + overlays.size());
        attachLayers(overlays);
        logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
    }

    private void loadInstallOverlays(final MapElement type) {
        // The dialog is created and shown on the calling thread, which must therefore be the UI
        // thread. It cannot be cancelled and is dismissed only in onLoaded.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(context.getString(ResourceIds.StringIds.Loading_Data));
        dialog.setMessage(context.getString(ResourceIds.StringIds.Please_Wait));
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                SelectionModel selection = SelectionModel.getInstance();
                List<? extends Deployment> devices = null;
                // Any other type leaves devices null, so no markers are built, but onLoaded still
                // runs and dismisses the dialog.
                switch (type) {
                    case ALPHA_INSTALL:
                        devices = isDeviceMode() ? selection.listProjectMeasurements() : selection.listMeasurements();
                        break;
                    case REPEATER_INSTALL:
                        devices = isDeviceMode() ? selection.listConnectedRepeaters() : selection.listRepeaterDeployments();
                        break;
                    case LOGGER_INSTALL:
                        devices = isDeviceMode() ? selection.listLoggerDeployments() : selection.listDeployments();
                        break;
                }
                List<Layer> deploymentLayers = new ArrayList<>();
                if (devices != null && devices.size() > 0) {
                    for (Deployment device : devices) {
                        // Marker layers are built here on the worker thread but are attached to
                        // the map only on the main thread.
                        Layer marker = createDeviceMarker(device.getId(), device.getDevice().getSerialNo(), type,
                                LatLongUtils2.toLatLong(device.getCoord()), 0, 0, createIconDrawable(type, device));
                        deploymentLayers.add(marker);
                    }
                }
                logger.info("ZSI overlays count: " + deploymentLayers.size());
                // Posting to the main looper moves the dialog dismissal, the layer attachment and
                // the listener call onto the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> onLoaded(dialog, deploymentLayers));
            }

            /**
             * Finalizes loading on the main thread.
             */
            private void onLoaded(ProgressDialog dialog, List<Layer> overlays) {
                dialog.dismiss();
                attachLayers(overlays);
                // Runs after attaching, so the new install markers get labels when text is on and
                // the zoom is at least 15.
                addDeviceTextOverlays();
                updateListener.onUpdate();
                logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
            }
        };
        thread.start();
    }

    private Drawable createIconDrawable(MapElement type, Deployment deployment) {
        // An NB-IoT selection overrides the other choices, but only for logger installs. Otherwise
        // the device display preference selects a signal icon from the RSSI, and failing that an
        // icon by reachability count. Drawables are fetched through DrawableCache.
        int drawable;
        if (type == MapElement.LOGGER_INSTALL && SelectionModel.getInstance().isNbiot()) {
            drawable = MapStorage.getNbiotMarkerResource(deployment.getReachabilityCount());
        } else if (MapStorage.isDeviceDisplayEnabled(getContext())) {
            drawable = MapStorage
                    .getSignalMarkerResource(type, deployment.getRssi());
        } else {
            drawable = MapStorage
                    .getInstallMarkerResource(type, deployment.getReachabilityCount());
        }
        return DrawableCache.getInstance().getDrawable(context, drawable);
    }

    private Layer createDeviceMarker(int id, int serialNr, MapElement type, LatLong coord, int offsetX,
                                     int offsetY, Drawable drawable) {
        // DeploymentSymbol carries the id and serial number; createDeviceTextLayers reads its
        // variant id for the label text.
        DeploymentSymbol symbol = new DeploymentSymbol(
                id, serialNr, LatLongUtils2.toCoordinate(coord), context, getZoomRatio(),
                drawable);
        symbol.setOffsetX(offsetX);
        symbol.setOffsetY(offsetY);
        return LayerFactory.getInstance().createLayer(type, symbol);
    }

    private void addCorrelationOverlays() {
        // Works like addLoggerOverlays, but filters by the stored yellow threshold.
        List<? extends SignalCorrelation> corrs = loadCorrelationDeployments();
        List<Layer> overlays = new ArrayList<>();
        if (corrs != null && corrs.size() > 0) {
            overlays.addAll(createCorrelationLayers(corrs, getYellowThreshold()));
        }
        logger.info("correlation overlays count: " + overlays.size());
        attachLayers(overlays);
        logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
    }

    public void addCorrelationLayers(SignalCorrelation... corrs) {
        // A threshold of 0 keeps every correlation whose quality is at least 0 and ignores the
        // stored yellow threshold.
        List<Layer> layers = createCorrelationLayers(new ArrayList<>(Arrays.asList(corrs)), 0);
        if (!layers.isEmpty()) {
            attachLayers(layers);
        }
    }

    public void addLoggerLayers(LoggerDeployment2... devices) {
        List<Layer> layers = createLoggerMarkers(new ArrayList<>(Arrays.asList(devices)));
        // Labels are built for these markers whatever textEnabled or the zoom says.
        List<Layer> textLayers = createDeviceTextLayers(layers);
        if (!layers.isEmpty()) {
            attachLayers(layers);
        }
        if (!textLayers.isEmpty()) {
            attachLayers(textLayers);
        }
    }

    private List<Layer> createDeviceTextLayers(List<Layer> markerLayers) {
        // Only MarkerOverlay layers whose item is a DeploymentSymbol get a label, placed at that
        // item's map position; all other layers are skipped.
        List<Layer> result = new ArrayList<>();
        LayerFactory factory = LayerFactory.getInstance();
        for (Iterator<Layer> it = markerLayers.iterator(); it.hasNext(); ) {
            Layer layer = it.next();
            if (layer instanceof MarkerOverlay) {
                IconSymbol item = ((MarkerOverlay) layer).getItem();
                if (item instanceof DeploymentSymbol) {
                    DeploymentSymbol deviceLabel = (DeploymentSymbol) item;
                    Layer textLayer = factory.createLayer(
                            MapElement.TEXT,
                            new TextSymbol(String.valueOf(deviceLabel.getVariantId()), item.getMapItem(),
                                    context, getZoomRatio()));
                    result.add(textLayer);
                }
            }
        }
        return result;
    }

    private List<Layer> createCorrelationLayers(List<? extends SignalCorrelation> corrs, double yellowThreshold) {
        // The ids of both loggers of every correlation are gathered first, so all their
        // deployments come from one repository lookup; duplicate ids collapse in the set.
        Set<Integer> ids = new HashSet<>();
        for (SignalCorrelation corr : corrs) {
            ids.add(corr.getLoggerDeploymentId1());
            ids.add(corr.getLoggerDeploymentId2());
        }
        Map<Integer, ? extends LoggerDeployment2> deployments = SelectionModel.getInstance().getLoggerDeploymentRepository().findDeploymentsForIds(ids);
        LayerFactory factory = LayerFactory.getInstance();
        List<Layer> result = new ArrayList<>();
        for (SignalCorrelation corr : corrs) {
            // Correlations below the threshold are dropped. Example: with threshold 0.5, quality
            // 0.4 draws nothing, while 0.5 passes because the test is inclusive.
            if (corr.getQuality() >= yellowThreshold) {
                // A correlation with a logger connection becomes a LEAK point with bearing 0; one
                // without a connection becomes a CORRELATION polygon oriented by calculateBearing.
                if (corr.getLoggerConnection() != null) {
                    MapPoint label = new MapPoint(corr.getId(), corr.getCoord(),
                            corr.getQuality(),
                            0d);
                    CorrelationLeakSymbol symbol = new CorrelationLeakSymbol(
                            label, context, getZoomRatio());
                    result.add(factory.createLayer(MapElement.LEAK, symbol));
                }
                if (corr.getLoggerConnection() == null) {
                    MapPoint newPoint = new MapPoint(corr.getId(), corr.getCoord(),
                            corr.getQuality(), calculateBearing(corr, deployments));
                    result.add((PolygonOverlay) factory
                            .createLayer(MapElement.CORRELATION,
                                    new CorrLeakNoPipeSymbol(newPoint, context, getZoomRatio())));
                }
            }
        }
        return result;
    }

    private double calculateBearing(SignalCorrelation corr, Map<Integer, ? extends LoggerDeployment2> deployments) {
        // When distA exceeds distB the bearing runs from deployment 1 to deployment 2, otherwise
        // from 2 to 1. Example: distA 120 and distB 80 give 1 to 2, and equal distances give 2 to
        // 1.
        LoggerDeployment2 ld1;
        LoggerDeployment2 ld2;
        if (corr.getDistA() > corr.getDistB()) {
            ld1 = deployments.get(corr.getLoggerDeploymentId1());
            ld2 = deployments.get(corr.getLoggerDeploymentId2());
        } else {
            ld2 = deployments.get(corr.getLoggerDeploymentId1());
            ld1 = deployments.get(corr.getLoggerDeploymentId2());
        }
        return GeoCalculator.bearing(ld1.getCoord(), ld2.getCoord());
    }

    private SoundSignal2 findSoundSignal(boolean isComparing, int deploymentId,
                                         SparseArray<SoundSignal2> compareMap) {
        SoundSignal2 signal2;
        if (isComparing) {
            signal2 = (SoundSignal2) SelectionModel.getInstance().getMeasurementSeriesRepository()
                    .findMeasurementForDeploymentAndDate(deploymentId, new Date());
        } else {
            if (compareMap != null) {
                signal2 = compareMap.get(deploymentId);
            } else {
                Date date = SelectionModel.getInstance().getDate() != null
                        ? SelectionModel.getInstance().getDate() : new Date();
                signal2 = (SoundSignal2) SelectionModel.getInstance().getMeasurementSeriesRepository()
                        .findMeasurementForDeploymentAndDate(deploymentId, date);
            }
        }
        if (signal2 == null) {
            return null;
        }
        return signal2;
    }

    private List<Layer> createLoggerMarkers(List<? extends Deployment> devices) {
        List<Layer> result = new ArrayList<>();
        LayerFactory factory = LayerFactory.getInstance();
        Date compared = SelectionModel.getInstance().getMeasStartTime();
        // compareMap stays null unless both a measurement start time and an area id are selected.
        SparseArray<SoundSignal2> compareMap = null;
        // Load the signals of the compared date once, keyed by deployment id.
        if (compared != null && SelectionModel.getInstance().getAreaId() != null) {
            List<? extends SoundSignal2> signals = SelectionModel.getInstance().getMeasurementSeriesRepository()
                    .findMeasurementsInTimeSlot(SelectionModel.getInstance().getAreaId(), compared,
                            new Date(compared.getTime() + 1));
            compareMap = new SparseArray<>();
            for (SoundSignal2 soundSignal : signals) {
                // A later signal for the same deployment id overwrites an earlier one.
                compareMap.put(soundSignal.getDeploymentId(), soundSignal);
            }
        }
        for (int i = 0; i < devices.size(); i++) {
            Deployment device = devices.get(i);
            // find right signal
            SoundSignal2 signal2 = findSoundSignal(isDeviceMode(), device.getId(), compareMap);
            // The leak score and the sound-signal flag both come from the signal, which
            // findSoundSignal may return as null.
            FlaggedDeploymentSymbol symbol = new FlaggedDeploymentSymbol(
                    device.getId(),
                    device.getDevice().getSerialNo(),
                    device.getCoord(),
                    context, getZoomRatio(),
                    AppSettings.getLeakScore(signal2),
                    AppSettings.hasSoundSignal(signal2));
            result
                    .add((Marker) factory
                            .createLayer(MapElement.LOGGER, symbol));
        }
        return result;
    }

    public double getZoomRatio() {
        double result;
        double currentZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        // At zoom level 0 the default zoom is used in place of the zoom level. Example: default
        // zoom 2 with maximum zoom 4 gives 0.5. A maximum zoom of 0 does not throw here; the
        // double division gives Infinity or NaN.
        if (currentZoomLevel == 0) {
            result = getDefaultZoom() / getMaxZoom();
        } else {
            result = currentZoomLevel / getMaxZoom();
        }
        return result;
    }

    public double getZoomLevel() {
        // Reads the same byte zoom as getZoomRatio, widened to double.
        return mapView.getModel().mapViewPosition.getZoomLevel();
    }

    private boolean isTextEnabled() {
        return textEnabled;
    }

    public void setTextEnabled(boolean textEnabled) {
        this.textEnabled = textEnabled;
    }

    @Override
    public void onChange() {
        // Each notification asks the pipe updater for an update, before any zoom check.
        pipeLayerUpdater.scheduleUpdate();
        // we need to check a zoom level. We do not need to call
        // too often an updating of a text layers
        byte zoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        byte lastZoomLevel;
        // mapsforge also calls this from its zoom animator thread: the last zoom is read and
        // replaced in one step, so only one call sees the zoom cross 15.
        synchronized (this) {
            lastZoomLevel = this.lastZoomLevel;
            this.lastZoomLevel = zoomLevel;
        }
        if (isTextEnabled()) {
            // if we increase zoom level to 15 or more, show text
            if (zoomLevel >= 15 && lastZoomLevel < 15) {
                removeOverlays(MapElement.TEXT);
                addDeviceTextOverlays();
            }
            // decrease and remove text
            if (zoomLevel < 15 && lastZoomLevel >= 15) {
                removeOverlays(MapElement.TEXT);
            }
        }
    }

    public interface UpdateListener {
        /**
         * Called once per install-overlay load, after its markers and labels are attached on the
         * main thread.
         */
        void onUpdate();
    }

}
