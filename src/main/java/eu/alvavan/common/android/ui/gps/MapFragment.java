/*
 * Hosts a mapsforge map view in a layout container, picks a tile source from the project's stored
 * map selection, and positions the map to fit the visible markers or a fallback position. onCreate
 * chooses the source and writes any starting position from the arguments to SelectionModel.
 * onCreateView builds the touchable map view and its tile layer. onActivityCreated creates the
 * OverlayManager and caches the container size after the first layout, then tells the host
 * activity. Between onResume and onPause the fragment observes the map position and copies each
 * change back to SelectionModel, which zoomToFit later reads as the preferred position.
 */
package eu.alvavan.common.android.ui.gps;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import eu.alvavan.common.android.settings.MapPreferenceKeys;
import eu.alvavan.common.android.symbol.FlaggedDeploymentSymbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;
import eu.alvavan.common.android.map.TouchableMapView;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.mapoverlay.TypedLayer;
import eu.alvavan.common.android.map.overlay.OverlayManager;
import eu.alvavan.common.android.map.touch.TouchListener;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.gps.map.source.MapSource;
import eu.alvavan.common.android.ui.gps.map.source.OfflineRasterMapSource;
import eu.alvavan.common.android.ui.gps.map.source.OfflineVectorMapSource;
import eu.alvavan.common.android.ui.gps.map.source.OnlineMapSource;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.sound2.ImportableRecord;
import eu.alvavan.common.pipenetwork.PipeNode2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.util.MapViewProjection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as its own touch handler by default, because onCreate registers this instance. The
 * tap, long-press and double-tap callbacks are empty hooks for subclasses. onScrollEnd forwards to
 * the host activity.
 */
public class MapFragment extends BaseFragment implements View.OnClickListener,TouchListener,OverlayManager.UpdateListener, Observer {
    /**
     * Preference key for whether the overlay manager shows logger number text. It is read and
     * written through PreferenceHelper with the activity as context.
     */
    public static String showLoggerNumbersKey = "showLoggerNumbers";
    protected Logger log = LoggerFactory.getLogger(getClass());
    private TouchableMapView mapView;
    private RelativeLayout mapContainer;
    /**
     * Built once in onActivityCreated and cleared in onDestroyView, so it is null before the
     * activity is created and after the view is torn down.
     */
    private OverlayManager mapController;
    private MapSource mapProvider;
    private TileLayer mapLayer;
    /**
     * When non-null, the overlay manager is also registered as an observer of the map position
     * between onResume and onPause.
     */
    private MapElement[] layerTypes;
    private TouchListener mapEventHandler;
    private MapInteractionListener listener;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private boolean showLabels = false;
    /**
     * Pixel size of the map container. It stays null until the first global layout, and zoomToFit
     * does nothing until it is set.
     */
    private Dimension mapSize;

    /**
     * newInstance constructor for creating fragment with arguments
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance(Double startingLatitude, Double startingLongitude, byte initialZoomLvl){
        // The Double parameters are unboxed by putDouble, so both must be non-null. The keys
        // written here are the ones onCreate reads back.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble("startingPositionLat",startingLatitude);
        args.putDouble("startingPositionLon",startingLongitude);
        args.putByte("startingZoomLvl",initialZoomLvl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A source set before onCreate is kept; otherwise one is chosen from the stored map
        // selection.
        if (mapProvider == null) {
            mapProvider = createMapProvider();
        }

        // The graphic factory must exist before onCreateView builds the map view and its layers.
        if (getActivity() != null) {
            AndroidGraphicFactory.createInstance(getActivity().getApplication());
        }

        // If we were provided with a starting position/zoom level, immediately establish it in the SelectionModel.
        if (getArguments() != null) {
            // Bundle getters return 0 for a missing key, so a bundle without these keys gives
            // position (0,0) at zoom 0. zoomToFit treats both of those values as having no stored
            // position or no stored zoom.
            double latitude = getArguments().getDouble("startingPositionLat");
            double longitude = getArguments().getDouble("startingPositionLon");
            byte zoomLevel = getArguments().getByte("startingZoomLvl");
            final MapPosition m = new MapPosition(new LatLong(latitude,longitude),zoomLevel);
            log.info("MapsForge map view initialized with: "+m);
            // zoomToFit reads this value back as the user-preferred position, so the arguments
            // decide where the map first centres.
            SelectionModel.getInstance().setMapPosition(m);
        }

        // Must run before onCreateView, because initMapView passes the current handler into the
        // TouchableMapView it builds.
        setMapEventHandler(this);
    }

    public OverlayManager getMapController() { return mapController; }

    /**
     * The selected name is looked up in both the vector and raster directories, and its type is
     * derived from the file name. The result falls back to the online source when nothing is
     * selected, when the file is in neither directory, or when an OFFLINE_VECTOR file fails
     * validation. That last case breaks out of the switch to the final return.
     */
    private MapSource createMapProvider() {
        String selectedMapName = (String) SelectionModel.getInstance().getProjectProperty(MapPreferenceKeys.mapSelectionKey);
        if (selectedMapName != null) {
            //Is selected map available?
            File vectorMap = new File(MapStorage.getVectorMapDirectory(), selectedMapName);
            File rasterMap = new File(MapStorage.getRasterMapDirectory(), selectedMapName);
            boolean mapExists = vectorMap.exists() || rasterMap.exists();

            if (mapExists) {
                MapType mapType = MapType.fromFileName(selectedMapName);
                log.info("Selected map name - " + selectedMapName + ", type - " + mapType.name());
                switch (mapType) {
                    case ONLINE:
                        return new OnlineMapSource();
                    case OFFLINE_RASTER:
                        OfflineRasterMapSource offlineRasterMapSource = new OfflineRasterMapSource();
                        offlineRasterMapSource.setMapName(selectedMapName);
                        return offlineRasterMapSource;
                    case OFFLINE_VECTOR:
                        OfflineVectorMapSource offlineVectorMapSource = new OfflineVectorMapSource();
                        if (offlineVectorMapSource.isMapFileValid(selectedMapName)) {
                            offlineVectorMapSource.setMapName(selectedMapName);
                            // Only a valid vector map is recorded as the last used map; the raster
                            // cases do not record it.
                            MapStorage.setLastUsedMap(getActivity(),selectedMapName);
                            return offlineVectorMapSource;
                        }
                        break;
                    case OFFLINE_RASTER_ZL_19:
                        OfflineRasterMapSource offlineRasterMapSource19 = new OfflineRasterMapSource();
                        offlineRasterMapSource19.setMapName(selectedMapName);
                        return offlineRasterMapSource19;
                }
            }
        }
        log.info("Selected online map.");
        return new OnlineMapSource();
    }

    public void setMapEventHandler(TouchListener handler) {
        this.mapEventHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false, so the fragment manager adds the returned root to the container.
        View root = inflater.inflate(UiResources.LayoutIds.fragment_map_container, container, false);
        mapContainer = (RelativeLayout)root.findViewById(UiResources.UiIds.mapview_container);

        this.zoomInButton = (ImageButton)root.findViewById(UiResources.UiIds.ibZoomIn);
        this.zoomOutButton = (ImageButton)root.findViewById(UiResources.UiIds.ibZoomOut);
        this.zoomInButton.setOnClickListener(this);
        this.zoomOutButton.setOnClickListener(this);

        // Needs mapContainer set just above and mapProvider set in onCreate, because it adds the
        // view to the container and reads the source's zoom limits.
        initMapView();

        return root;
    }

    @Override
    public void onDestroy() {
        // Dropping the handler here keeps it from outliving the fragment. The TouchableMapView
        // built earlier was already given its own reference.
        if (mapEventHandler!=null) {
            mapEventHandler = null;
        }
        // Subclass hook that runs before the map view is destroyed.
        getActivityDescription();
        // Releases the map view's resources before its container is emptied.
        destroyMapView();
        if (mapContainer != null) {
            mapContainer.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay manager is bound to this view's map view; a recreated view gets a new one.
        mapController = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MapInteractionListener. Any other host fails at attach
        // time with a ClassCastException.
        try {
            listener = (MapInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The value is persisted first, then applied straight away when an overlay manager exists.
     * Otherwise it takes effect the next time onActivityCreated creates one.
     */
    public void setShowLoggerNumbers(boolean show) {
        PreferenceHelper.setBooleanPref(getActivity(), showLoggerNumbersKey, show);
        if (getMapController() != null) {
            getMapController().setTextEnabled(show);
            getMapController().refreshTextOverlays();
        }
    }

    public boolean isShowLoggerNumbers() {
        // initLoggerNumberPreference writes true the first time, so on a fresh install this reads
        // as enabled.
        return PreferenceHelper.getBooleanPref(getActivity(), showLoggerNumbersKey);
    }

    /**
     * Passed to the overlay manager as its device mode in onActivityCreated. A change after that
     * point is not passed on.
     */
    public MapFragment setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        return this;
    }

    /**
     * Returns this, like setShowLabels, so both can be chained onto newInstance before the
     * fragment is added.
     */
    public MapFragment setLayerTypes(MapElement... layerTypes) {
        this.layerTypes = layerTypes;
        return this;
    }

    /**
     * Combines the lat/long under the view's centre pixel with the current zoom level. It returns
     * null when the centre cannot be projected inside the view.
     */
    public MapPosition getCurrentMapPosition() {
        LatLong geo = getCenterLatLong();
        if (geo != null && this.mapView != null) {
            return new MapPosition(geo, this.mapView.getModel().mapViewPosition.getZoomLevel());
        }
        return null;
    }

    public MapElement[] getLayerTypes() {
        return layerTypes;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tile downloads are paused in onPause and restarted here. Other tile layer types need no
        // resume call.
        if (this.mapLayer instanceof TileDownloadLayer) {
            ((TileDownloadLayer)this.mapLayer).onResume();
        }
        if (this.layerTypes != null) {
            // mapController has been created by onActivityCreated, which the fragment lifecycle
            // runs before onResume.
            this.mapView.getModel().mapViewPosition.addObserver(mapController);
        }
        // Registers onChange so that each pan or zoom is stored in SelectionModel.
        this.mapView.getModel().mapViewPosition.addObserver(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoggerNumberPreference();
        // Created once per map view, so setting the logger-number text here reflects the preference
        // only when the view is set up. Later changes go through setShowLoggerNumbers.
        if (mapController == null) {
            // Only one overlay manager is made per view; onDestroyView clears it so a recreated
            // view gets a new one bound to its own map view.
            mapController = new OverlayManager(getActivity(),mapView);
            // Hands the source's maximum zoom and default zoom to the overlay manager.
            mapController.setMaxZoom(mapProvider.getMaxZoom());
            mapController.setDefaultZoom(mapProvider.getDefaultZoom());
            //Set Logger Number setting, which only reflects when the map view is created
            mapController.setTextEnabled(isShowLoggerNumbers());
            mapController.setDeviceMode(this.showLabels);
            // onUpdate is then called back, and it re-runs zoomToFit.
            mapController.setUpdateListener(this);
        }

        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Runs once. Removing the listener prevents the size from being recaptured and the
                // host from being told again on later layouts.
                mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //Cache the dimension of the visible portion of the map
                mapSize = new Dimension(mapContainer.getWidth(),mapContainer.getHeight());

                if (listener != null) {
                    // Tells the host that mapSize is now set, so a zoomToFit call from there can
                    // take effect.
                    listener.onLayoutReady();
                }

            }
        });
    }

    private void initLoggerNumberPreference() {
        // Writes true only when the key is absent, so a value the user has chosen is never
        // overwritten.
        if (!PreferenceHelper.hasPref(getActivity(), showLoggerNumbersKey)) {
            log.info("Initialized " + showLoggerNumbersKey + " preference");
            PreferenceHelper.setBooleanPref(getActivity(), showLoggerNumbersKey, true);
        }
    }

    public void addLayers(MapElement... layers) {
        // Requires onActivityCreated to have run; before that the overlay manager is null.
        getMapController().showOverlays(layers);
    }

    /**
     * Makes no change to the map until the first layout has set mapSize.
     */
    public void zoomToFit() {
        if (mapSize != null) {
            // Zoom in/out until map elements fit on the screen
            SelectionModel model = SelectionModel.getInstance();
            MapPosition userPreferredMapPosition = model.getMapPosition();
            ChartAccess<Date> pipeNetworkAccess = model.getPipeNetworkRepository();
            List<LatLong> markerPositions = getMarkerPositions();

            // Centres on the markers when there are any; otherwise tries, in order, the stored
            // position, the first pipe segment of a pipe layer, the vector map file's hints, then
            // the source default.
            if (!markerPositions.isEmpty()) {
                BoundingBox boundingBox = new BoundingBox(markerPositions);
                DisplayModel displayModel = this.mapView.getModel().displayModel;
                // Gives the highest zoom at which the marker box still fits in the cached viewport
                // at the display's tile size.
                int zoomLevelToFitMapBounds = LatLongUtils.zoomForBounds(mapSize, boundingBox, displayModel.getTileSize());
                byte zoomLevel;
                // A fit level of 0, or one above the source maximum, falls back to the source's
                // default zoom. For example, with a maximum of 20, a fit level of 15 becomes 14,
                // which leaves one zoom step of margin around the markers. A stored non-zero zoom
                // replaces that computed value.
                if (zoomLevelToFitMapBounds > 0 && zoomLevelToFitMapBounds <= mapProvider.getMaxZoom()) {
                    zoomLevel = ((byte) (zoomLevelToFitMapBounds-1));

                    if (userPreferredMapPosition != null && userPreferredMapPosition.zoomLevel != ((byte)0)) {
                        zoomLevel = userPreferredMapPosition.zoomLevel;
                    }

                    log.info("zoomToFit: Zoom level :" + String.valueOf(zoomLevel));
                    mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
                } else {
                    //default to some predefined zoom level
                    zoomLevel = mapProvider.getDefaultZoom();
                }

                // The markers' box centre is used unless the stored position lies inside the box.
                // This keeps the user's last view when it still shows the markers.
                LatLong targetPosition = boundingBox.getCenterPoint();
                //Did we find a stored map position? Center it...
                if (userPreferredMapPosition != null && boundingBox.contains(userPreferredMapPosition.latLong)) {
                    log.info("zoomToFit: userPreferredMapPosition in bounding box " + userPreferredMapPosition.toString());
                    targetPosition = userPreferredMapPosition.latLong;
                }

                mapView.getModel().mapViewPosition.setCenter(targetPosition);
                // Applied again after setCenter, so the final zoom is the one chosen above even in
                // the default-zoom branch.
                mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
            } else {
                //There's no deployed logger/measurements, so let's find out where we can zoom to
                if (userPreferredMapPosition != null && !userPreferredMapPosition.latLong.equals(new LatLong(0d,0d))) {
                    LatLong targetPosition = userPreferredMapPosition.latLong;
                    // A stored zoom of 0 is replaced by the source's default zoom.
                    byte zoomLevel = ((userPreferredMapPosition.zoomLevel == ((byte) 0)) ? this.mapProvider.getDefaultZoom() : userPreferredMapPosition.zoomLevel);
                    log.info("zoomToFit: userPreferredMapPosition "+userPreferredMapPosition.toString());
                    mapView.getModel().mapViewPosition.setCenter(targetPosition);
                    mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
                } else {
                    //Try locating a pipe segment from the list of pipe layers
                    List<? extends ImportableRecord> pipeLayers = pipeNetworkAccess.getPipeLayers(model.getProjectId()) ;
                    if (!pipeLayers.isEmpty()) {
                        // Only the first pipe layer of the project is used to look up a pipe
                        // segment. Nothing moves if the segment is missing or has no points.
                        PipeSegment pipeSegment = SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().findOnePipeSegmentsForLayer(pipeLayers.iterator().next().getId());
                        if (pipeSegment!=null) {
                            List<? extends PipeNode2> coords = pipeSegment.getNodes();
                            if (!coords.isEmpty()) {
                                LatLong targetPosition = LatLongUtils2.toLatLong(coords.iterator().next().getCoord());
                                // The fixed zoom 17 is applied together with the segment's first
                                // node as the centre.
                                byte zoomLevel = ((byte)17);
                                mapView.getModel().mapViewPosition.setCenter(targetPosition);
                                mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
                            }
                        }
                    } else {
                        //All's failing us, so let's fall back to finding out whether we're using an offline vector map source
                        //then grab the position hints from the map file. Otherwise we resort to the map source's default position.
                        if (this.mapProvider instanceof OfflineVectorMapSource) {
                            // Fetch if we can from offline map file
                            OfflineVectorMapSource vectorMapSource = (OfflineVectorMapSource)this.mapProvider;
                            // The map file is opened only to read its position hints, and it is
                            // closed once the position is built. Nothing moves when createPosition
                            // returns null.
                            MapFile targetHint = vectorMapSource.openMapFile(vectorMapSource.getMapName());
                            MapPosition mapPosition = vectorMapSource.createPosition(targetHint);
                            targetHint.close();
                            if (mapPosition != null) {
                                log.info("zoomToFit: fetching position from map file "+mapPosition.toString());
                                mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                            }
                        } else {
                            //Not a vector map source, so we'll just use the map source's default position
                            MapPosition defaultPosition = this.mapProvider.getDefaultPosition();
                            log.info("zoomToFit: fetching position from map file "+defaultPosition.toString());
                            mapView.getModel().mapViewPosition.setMapPosition(defaultPosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pans only when the point lies outside the current visible bounding box, so points already on
     * screen leave the view still.
     */
    public void moveIfOutsideBounds(LatLong latLong){
        if (mapView!=null) {
            if (!mapView.getBoundingBox().contains(latLong)) {
                animateToPosition(latLong);
            }
        }
    }

    /**
     * Collects the positions of typed markers, skipping the GPS position marker and any layer that
     * isShownLayer rejects. A marker whose item is a FlaggedDeploymentSymbol with its flag set is
     * also added to a priority list. When that priority list is non-empty, only it is returned.
     * For example, with three shown markers of which one is flagged, only that one position is
     * returned, and zoomToFit fits to a box around that single point.
     */
    private List<LatLong> getMarkerPositions() {
        List<LatLong> injectionPoints = new ArrayList<LatLong>();
        List<LatLong> markerPositions = new ArrayList<LatLong>();
        if (mapView!=null) {
            Layers layers = mapView.getLayerManager().getLayers();
            for (Layer layer : layers) {
                if (layer instanceof Marker && layer instanceof TypedLayer) {
                    if (((TypedLayer) layer).getType() != MapElement.GPSPOSITION) {
                        if (isShownLayer(layer)) {
                            //Visible injection points take higher priority in positioning the map view!
                            MarkerOverlay overlay = ((MarkerOverlay) layer);
                            if (overlay.getItem() instanceof FlaggedDeploymentSymbol && ((FlaggedDeploymentSymbol)overlay.getItem()).hasFlag()){
                                injectionPoints.add(((Marker) layer).getLatLong());
                            }
                            markerPositions.add(((Marker) layer).getLatLong());
                        }
                    }
                }
            }
        }
        //If there is any visible injection point, give it a higher priority in positioning the map view!
        if (injectionPoints.isEmpty()) {
            injectionPoints.addAll(markerPositions);
        }
        return injectionPoints;
    }

    /**
     * A layer is shown only if it is one of the three install element types or a logger.
     * Subclasses may widen this rule.
     */
    protected boolean isShownLayer(Layer layer) {
        MapElement mapFeature = getLayerType(layer);
        return isInstallLayer(layer) || mapFeature == MapElement.LOGGER;
    }

    private boolean isInstallLayer(Layer layer) {
        MapElement mapFeature = getLayerType(layer);
        return mapFeature == MapElement.ALPHA_INSTALL ||
                mapFeature == MapElement.REPEATER_INSTALL ||
                mapFeature == MapElement.LOGGER_INSTALL;
    }

    /**
     * Untyped layers yield null, which none of the element comparisons in isShownLayer match.
     */
    protected MapElement getLayerType(Layer layer) {
        if (layer instanceof TypedLayer) {
            return ((TypedLayer) layer).getType();
        } else {
            return null;
        }
    }

    @Override
    public void onTouchUp(MotionEvent m, MapView mapView) {
        //Override this method
    }

    @Override
    public void onClick(View v) {
        // The current zoom is read as an int so that it can be stepped and compared against the
        // source limits before being cast back to a byte.
        int newZoomLevel = (int)mapView.getModel().mapViewPosition.getZoomLevel();
        if (v.getId() == UiResources.UiIds.ibZoomIn) {

            // A step is taken only while the level is below max minus one. For example, with a
            // maximum of 20, level 18 becomes 19 but level 19 stays, so a button press never
            // reaches the maximum itself. Zoom-out mirrors this against min plus one.
            if (newZoomLevel < mapProvider.getMaxZoom()-1) {
                mapView.getModel().mapViewPosition.setZoomLevel(((byte) ++newZoomLevel));
            }

        } else if (v.getId() == UiResources.UiIds.ibZoomOut) {
            if (newZoomLevel > mapProvider.getMinZoom()+1) {
                mapView.getModel().mapViewPosition.setZoomLevel(((byte) --newZoomLevel));
            }
        }
        log.info("Max Zoom: "+String.valueOf(mapProvider.getMaxZoom()));
        log.info("Zoom :"+String.valueOf(newZoomLevel));
        // Runs on every click, even when the level did not change, so the button states always
        // follow the current zoom.
        updateZoomButtons(((byte)newZoomLevel));
    }

    /**
     * A button is disabled and drawn at 30% opacity only when the level equals that limit exactly.
     * Every other level enables both buttons.
     */
    private void updateZoomButtons(byte newZoomLevel) {
        if (newZoomLevel == mapProvider.getMaxZoom()) {
            this.zoomInButton.setClickable(false);
            this.zoomInButton.setAlpha(0.3f);
            this.zoomOutButton.setClickable(true);
            this.zoomOutButton.setAlpha(1f);
        } else if (newZoomLevel == mapProvider.getMinZoom()) {
            this.zoomInButton.setClickable(true);
            this.zoomInButton.setAlpha(1f);
            this.zoomOutButton.setClickable(false);
            this.zoomOutButton.setAlpha(0.3f);
        } else {
            this.zoomInButton.setClickable(true);
            this.zoomInButton.setAlpha(1f);
            this.zoomOutButton.setClickable(true);
            this.zoomOutButton.setAlpha(1f);
        }
    }

    @Override
    public void onUpdate() {
        //Force refresh the map view
        zoomToFit();
    }

    public void animateToPosition(LatLong latLong) {
        // A null position or a view that is not yet built is ignored rather than raising an error.
        if (latLong != null && mapView != null) {
                log.debug("Map animating to new position " + latLong);
                mapView.getModel().mapViewPosition.animateTo(latLong);
        }
    }

    @Override
    public void onLongPress(MotionEvent m, MapView mapView) {
        //Override this method
    }

    @Override
    public void onDoubleTap(MotionEvent m, MapView mapView) {
        //Override this method
    }

    @Override
    public void onSingleTap(MotionEvent m, MapView mapView) {
        //Override this method
    }

    protected void initMapView() {
        // The handler is read at this point, so whatever setMapEventHandler has set before
        // onCreateView is the one the view receives.
        mapView = new TouchableMapView(getActivity(),mapEventHandler);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(shouldShowZoomControls());
        // Zoom limits are set before the tile layer is added, so the layer starts within the
        // source's range.
        configureZoomLimits();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(layoutParams);
        mapContainer.addView(mapView);
        addTileLayer();
        // Subclass hook that runs once the view is in the container and has its tile layer.
        onMapViewReady();
    }

    protected void onMapViewReady(){
        //Override to hook on after map is ready
    }
    protected boolean shouldShowZoomControls() {
        // Override this to show or hide built-in zoom controls
        return false;
    }

    /**
     * The same source limits are applied to both the zoom controls and the position model, so
     * gestures and programmatic zooms share one range.
     */
    private void configureZoomLimits() {
        mapView.getMapZoomControls().setZoomLevelMin(mapProvider.getMinZoom());
        mapView.getMapZoomControls().setZoomLevelMax(mapProvider.getMaxZoom());
        mapView.getModel().mapViewPosition.setZoomLevelMax(mapProvider.getMaxZoom());
        mapView.getModel().mapViewPosition.setZoomLevelMin(mapProvider.getMinZoom());
    }

    private void addTileLayer() {
        DisplayModel displayModel = mapView.getModel().displayModel;
        // The frame buffer is sized at 1.8 times the view, so some area beyond the screen edges is
        // already drawn when the map pans.
        mapView.getModel().frameBufferModel.setOverdrawFactor(1.8);
        if (mapProvider instanceof OfflineRasterMapSource) {
            // Offline raster tiles are drawn at a fixed 256-pixel tile size rather than one scaled
            // to the display.
            displayModel.setFixedTileSize(256);
        }
        // The layer is built by the source from its own map name, and it is then added to the
        // view's layer list.
        mapLayer = mapProvider.createLayer(getActivity(), mapView, mapProvider.getMapName());
        mapView.getLayerManager().getLayers().add(mapLayer);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapLayer instanceof TileDownloadLayer) {
            ((TileDownloadLayer)this.mapLayer).onPause();
        }
        // Mirrors onResume: the overlay manager is removed only when it was registered, that is,
        // when layer types are set.
        if (this.layerTypes!=null) {
            this.mapView.getModel().mapViewPosition.removeObserver(mapController);
        }
        this.mapView.getModel().mapViewPosition.removeObserver(this);
    }

    @Override
    public void onChange() {
        // Called by the map position model on each change while the fragment is resumed. Positions
        // that cannot be projected are skipped.
        MapPosition mp = getCurrentMapPosition();
        if (mp != null) {
            SelectionModel.getInstance().setMapPosition(mp);
        }
    }

    @Override
    public void onScrollEnd(MotionEvent m, MapView mapView) {
        // Only the end of a scroll is passed to the host; taps and long presses stay with the
        // hooks in this class.
        if (this.listener != null) {
            this.listener.onMapTouch(m,mapView);
        }
    }

    protected void getActivityDescription() {
        //Override and utilize this...
    }

    protected void destroyMapView() {
        if (this.mapView != null) {
            // Releases the view's layers and caches, then clears the graphic factory's shared
            // resource cache.
            this.mapView.destroyAll();
            AndroidGraphicFactory.clearResourceMemoryCache();
        }
    }

    public int getCenterX() {
        // The view's offset in its parent plus half its width; for example, a view at x 0 and 1080
        // pixels wide gives 540.
        return (int)(mapView.getX() + (mapView.getWidth() / 2));
    }

    public int getCenterY() {
        return (int) (mapView.getY() + (mapView.getHeight() / 2));
    }

    public LatLong getCenterLatLong() {
        int x = getCenterX();
        int y = getCenterY();
        return pixelToLatLong(x,y);
    }

    /**
     * Returns null, after logging the offending pixel and the visible region, for any pixel
     * outside the range 0 to width by 0 to height. The right and bottom edges themselves are still
     * projected.
     */
    public LatLong pixelToLatLong(int x, int y) {
        MapViewProjection projection = new MapViewProjection(this.mapView);
        if (x < 0 || y < 0 || x > this.mapView.getWidth() || y > this.mapView.getHeight()) {
            log.warn("Invalid screen coordinates "+x+", "+y);
            LatLong out = projection.fromPixels(x,y);
            log.warn("Invalid Geo coordinates "+out);
            LatLong inTopLeft = projection.fromPixels(0,0);
            LatLong inBottomRight = projection.fromPixels(mapView.getWidth(),mapView.getHeight());
            log.info("Visible region in the map view "+inTopLeft+", "+inBottomRight);
            return null;
        } else {
            return projection.fromPixels(x,y);
        }
    }

    /**
     * Must be implemented by the host activity. onMapTouch arrives at the end of each scroll, and
     * onLayoutReady arrives once after the map container's size is known.
     */
    public static interface MapInteractionListener {
        public void onMapTouch(MotionEvent m, MapView mapView);
        public void onLayoutReady();
    }
}
