/*
 * Base map fragment that turns touches on a mapsforge MapView into selection, context menus,
 * marker dragging and two-finger taps, and draws selection rings for whatever SelectionModel
 * currently has selected. On resume it adds the layers of the types from getLayerTypes, redraws
 * the rings, zooms to fit and registers as a project listener; on pause it unregisters. Double
 * taps, long presses and two-finger taps all hit-test through findLayerAt over the element types a
 * subclass returns from createMapProvider. A double tap pushes the hit item into SelectionModel,
 * and a drag that follows a long press writes the new coordinate to the deployment repositories
 * and database. The gesture handlers share state across calls: contextLayer, tapLayer, and the
 * time and positions of the last pointer-down.
 */
package eu.alvavan.common.android.ui.gps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;

import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.mapoverlay.LayerFactory;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.mapoverlay.PolygonOverlay;
import eu.alvavan.common.android.mapoverlay.TextLayer;
import eu.alvavan.common.android.mapoverlay.TypedLayer;
import eu.alvavan.common.android.symbol.CorrLeakNoPipeSymbol;
import eu.alvavan.common.android.symbol.CorrelationLeakSymbol;
import eu.alvavan.common.android.symbol.DeploymentSymbol;
import eu.alvavan.common.android.symbol.IconSymbol;
import eu.alvavan.common.android.symbol.Symbol;
import eu.alvavan.common.android.symbol.SelectionSymbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.navigation.NavigationPanel;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.data.repository.EntityAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.pipenetwork.PipeNode2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapViewProjection;

/**
 * An abstract class to display map data.
 */
public abstract class AbstractMapFragment extends MapFragment implements
		DataListener {

    /**
     * Project and area names are read from SelectionModel once in onCreate. onEventLogged reloads
     * layers only when both equal the event's projectId and areaId, so a null key means it never
     * reloads.
     */
    protected String primaryKey;
    protected String secondaryKey;
	/**
	 * Stored as passed to setSelectedIds; a call with no arguments stores an empty array.
	 */
	protected Integer[] selectedIds;

	/**
	 * Listener that the hosting activity has to implement.
	 */
	public interface OnLayerSelectListener {
		/**
		 * Called when a layer has been selected by the user.
		 */
		void onLayerSelected(Layer layer, int groupId);
	}

	/**
	 * Optional navigation panel, null-checked at each use: onCreate binds it to the action bar's
	 * custom view, onResume refreshes it and onPause resets it.
	 */
	private NavigationPanel callbacks;
	
	/**
	 * Event time when the previous {@link MotionEvent#ACTION_POINTER_DOWN} was recognized
	 */
	private long lastPointerDownTime = 0;
	/**
	 * X-coordinates (in pixels) of first two pointers when the previous {@link MotionEvent#ACTION_POINTER_DOWN} was recognized
	 */
	private final float[] pointerXs = new float[2];
	/**
	 * Y-coordinates (in pixels) of first two pointers when the previous {@link MotionEvent#ACTION_POINTER_DOWN} was recognized
	 */
	private final float[] pointerYs = new float[2];
	/**
	 * Window in milliseconds: a long press within 300 ms of the last pointer-down is ignored, and
	 * a pointer-up within 300 ms of it can count as a two-finger tap.
	 */
	private final long gestureTimeout = 300;
	/**
	 * Display density set in onCreate; findLayerAt scales its 35 dp hit radius with it, so density
	 * 2 gives a 70 px radius.
	 */
	private float density;

	/**
	 * The layer chosen on long press.
	 * Set in {@link #onLongPress(MotionEvent, MapView)} and unset (set to null) after dragging the layer.
	 */
	protected Layer contextLayer = null;
	/**
	 * The layer chosen on double tap.
	 * Set in {@link #onDoubleTap(MotionEvent, MapView)}.
	 */
	protected Layer tapLayer = null;

	/**
	 * See {@link #setSelectable(boolean)}. Default true.
	 */
	protected boolean selectable = true;
	/**
	 * See {@link #setContextMenuEnabled(boolean)}. Default false.
	 */
	protected boolean contextMenuEnabled = false;

	/**
	 * Map element types that findLayerAt hit-tests; CORRELATION and LEAK entries also become
	 * correlation candidates there.
	 */
	public abstract MapElement[] createMapProvider();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Density is read here because every later hit test in findLayerAt depends on it.
        density = getResources().getDisplayMetrics().density;

        // Registers this fragment as the map event handler, which routes double taps, long presses
        // and touch-ups to the overrides below.
        setMapEventHandler(this);

		if (callbacks != null) {
			showMessage(callbacks.getLayoutResId(), Gravity.CENTER);
			callbacks.bindViews(getSupportActionBarSafe().getCustomView());
		}

        this.primaryKey = SelectionModel.getInstance().getProjectName();
        this.secondaryKey = SelectionModel.getInstance().getAreaName();
	}

	public AbstractMapFragment setSelectedIds(Integer... selectedIds){
		this.selectedIds = selectedIds;
		return this;
	}

	private OnLayerSelectListener layerSelectListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a ClassCastException if the host activity does not implement
			// OnLayerSelectListener.
			layerSelectListener = (OnLayerSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Sets whether the layers displayed by this map can be selected.
	 */
	public AbstractMapFragment setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}

	/**
	 * Sets whether the user can long-press layers of this map to open a context menu.
	 */
	public AbstractMapFragment setContextMenuEnabled(boolean contextMenuEnabled) {
		this.contextMenuEnabled = contextMenuEnabled;
		return this;
	}

	public AbstractMapFragment setNavigationPanel(NavigationPanel callbacks) {
		this.callbacks = callbacks;
		return this;
	}

	/**
	 * findItem returns null for ids the menu lacks, so these helpers can be applied to menus that
	 * don't contain the item.
	 */
	protected void setMenuItemTitle(ContextMenu menu, int resId, String text) {
		MenuItem menuItem = menu.findItem(resId);
		if (menuItem != null) {
			menuItem.setTitle(text);
		}
	}

	protected void setMenuItemEnabled(ContextMenu menu, int resId, boolean enabled) {
		MenuItem menuItem = menu.findItem(resId);
		if (menuItem != null) {
			menuItem.setEnabled(enabled);
		}
	}

	protected void setMenuItemVisible(ContextMenu menu, int resId, boolean visible) {
		MenuItem menuItem = menu.findItem(resId);
		if (menuItem != null) {
			menuItem.setVisible(visible);
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		// initialize map layers and zoom to fit them
		addLayers(getLayerTypes());
        // Selection rings are rebuilt after the data layers are added and before the map is zoomed
        // to fit.
        initLoggerNumberPreference();
		zoomToFit();

		// Registered here and removed in onPause, so SelectionModel notifies this fragment only
		// between resume and pause.
		SelectionModel.getInstance().addProjectListener(this);
		if (callbacks != null) {
			callbacks.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SelectionModel.getInstance().removeProjectListener(this);
		if (callbacks != null) {
			callbacks.reset();
		}
	}

    @Override
    public void onEventLogged(String projectId, String areaId, Date time) {
        // do not update map layers, when new event is logged if other project or area is selected
        showLayers(null);
        // Selection rings are always cleared first. Layers are rebuilt only when the event's
        // project and area match the stored keys; otherwise the data layers stay and the map shows
        // no rings.
        if(primaryKey != null && primaryKey.equals(projectId)){
            if(secondaryKey != null && secondaryKey.equals(areaId)){
                addLayers(getLayerTypes());
            }
        }
    }

    @Override
	public void onDataReceived(Deployment loggerDeployment, LoggerMeasurement loggerMeasurement, SignalCorrelation correlation) {
        // Rings are redrawn before any early return. When both a deployment and a correlation are
        // given, the correlation animation is issued last.
        this.initLoggerNumberPreference();
		if (loggerDeployment == null && correlation == null) {
			return;
		}
		if (loggerDeployment != null) {
			animateToPosition(LatLongUtils2.toLatLong(loggerDeployment.getCoord()));
		}
		if (correlation != null) {
			animateToPosition(LatLongUtils2.toLatLong(correlation.getCoord()));
		}
	}

	/**
	 * Rebuilds selection rings from SelectionModel's selected deployment and correlation, and
	 * clears them if neither is selected. Up to four rings are drawn: the deployment, the
	 * correlation (only if its quality reaches the yellow threshold), and each of the
	 * correlation's two loggers that the repository finds. Each ring is scaled by the controller's
	 * current zoom ratio.
	 */
	public void initLoggerNumberPreference() {
		List<Layer> selectedLayers = new ArrayList<Layer>();
		Deployment loggerDeployment = SelectionModel.getInstance().getSelectedDeployment();
		SignalCorrelation<Date> correlation = SelectionModel.getInstance().getSelectedCorrelation();
		if (loggerDeployment == null && correlation == null) {
			showLayers(null);
			return;
		}

		// create selection layers
		LayerFactory selectedLayerFactory = LayerFactory.getInstance();
		double scale = getMapController().getZoomRatio();

		// selection radius depends on whether a logger layer was tapped
		if (loggerDeployment != null && loggerDeployment.getLat() != 0
				&& loggerDeployment.getLon() != 0) {
			// The default is CIRCLE_3; CIRCLE_1 is used when the last double-tapped layer is a
			// TypedLayer of type LOGGER.
			SelectionSymbol.SelectionRadius selectionRadius = SelectionSymbol.SelectionRadius.CIRCLE_3;
			if (tapLayer instanceof TypedLayer) {
				if (((TypedLayer) tapLayer).getType() == MapElement.LOGGER) {
					selectionRadius = SelectionSymbol.SelectionRadius.CIRCLE_1;
				}
			}
			SelectionSymbol selectionSymbol = new SelectionSymbol(getActivity(), scale, new GeoCoord(loggerDeployment.getLat(), loggerDeployment.getLon()), selectionRadius);
			Layer selectionLayer = selectedLayerFactory
					.createLayer(MapElement.SELECTION, selectionSymbol);
			selectedLayers.add(selectionLayer);
		}

		// correlation selection layers
		if (correlation != null
				&& correlation.getLatitude() != 0
				&& correlation.getLongitude() != 0) {
			double quality = getMapController().getYellowThreshold();
			// only correlations with at least the selected quality
			if (correlation.getQuality() >= quality) {
				SelectionSymbol selectionSymbol = new SelectionSymbol(getActivity(), scale, new GeoCoord(correlation.getLatitude(), correlation.getLongitude()), SelectionSymbol.SelectionRadius.CIRCLE_2);
				Layer selectionLayer = selectedLayerFactory
						.createLayer(MapElement.SELECTION, selectionSymbol);
				selectedLayers.add(selectionLayer);
			}
			// primary selection layer for logger 1
			LoggerDeployment logger1 = (LoggerDeployment) SelectionModel.getInstance()
					.getLoggerDeploymentRepository()
					.findDeploymentById(correlation.getLoggerDeploymentId1());
			if (logger1 != null) {
				SelectionSymbol selectionSymbol = new SelectionSymbol(getActivity(), scale, new GeoCoord(logger1.getLat(), logger1.getLon()), SelectionSymbol.SelectionRadius.CIRCLE_1);
				Layer selectionLayer = selectedLayerFactory
						.createLayer(MapElement.SELECTION, selectionSymbol);
				selectedLayers.add(selectionLayer);
			}
			// primary selection layer for logger 2
			LoggerDeployment logger2 = (LoggerDeployment) SelectionModel.getInstance()
					.getLoggerDeploymentRepository()
					.findDeploymentById(correlation.getLoggerDeploymentId2());
			if (logger2 != null) {
				SelectionSymbol selectionSymbol = new SelectionSymbol(getActivity(), scale, new GeoCoord(logger2.getLat(), logger2.getLon()), SelectionSymbol.SelectionRadius.CIRCLE_1);
				Layer selectionLayer = selectedLayerFactory
						.createLayer(MapElement.SELECTION, selectionSymbol);
				selectedLayers.add(selectionLayer);
			}
		}
		// showLayers removes the previous SELECTION overlays, so rings never accumulate.
		showLayers(selectedLayers);
	}

	/**
	 * Removes all SELECTION overlays, then adds the given layers; passing null only clears them.
	 */
	public void showLayers(List<Layer> selectionLayers) {
		clearSelection();
		if (selectionLayers != null) {
			getMapController().addLayers(selectionLayers);
		}
	}

	private void clearSelection() {
		getMapController().removeOverlays(MapElement.SELECTION);
	}

	@Override
	public void onDoubleTap(MotionEvent e, MapView mapView) {
		log.debug("onDoubleTap " + e.getX() + ", " + e.getY());
		// bubbleCorr is true, so correlation and leak layers are candidates. The result stays in
		// tapLayer, which initLoggerNumberPreference reads to size the ring.
		tapLayer = findLayerAt(e.getX(), e.getY(), mapView, true, null);
		isInstallLayer(tapLayer);
	}

	/**
	 * Turns a hit layer into a selection. A CORRELATION polygon or a LEAK marker looks up its
	 * correlation by id and selects it. Any other type must be a MarkerOverlay holding a
	 * DeploymentSymbol and goes to savePipeNode. A correlation that is not a polygon, or a leak
	 * that is not a marker, selects nothing, and a null layer is ignored.
	 */
	protected void isInstallLayer(Layer layer) {
		if (layer != null) {
			MeasurementAccess<Date, Date> measurementAccess = SelectionModel.getInstance().getCorrelationRepository();
			switch (getLayerType(layer)) {
				case CORRELATION:
					if(layer instanceof PolygonOverlay){
						Integer id = ((CorrLeakNoPipeSymbol)((PolygonOverlay)layer).getItem()).getCorrelationId();
						SignalCorrelation<Date> data = measurementAccess.getCorrelation(id);
						SelectionModel.getInstance().selectCorrelation(data);
					}
					break;
				case LEAK:
					if(layer instanceof MarkerOverlay){
						Integer id = ((CorrelationLeakSymbol)((MarkerOverlay)layer).getItem()).getCorrelationId();
						SignalCorrelation<Date> data = measurementAccess.getCorrelation(id);
						SelectionModel.getInstance().selectCorrelation(data);
					}
					break;
				default:
					savePipeNode((MarkerOverlay) layer);
					break;
			}
		}
	}

	protected void openNavigation(Layer layer) {
		// Builds a "google.navigation:q=lat,lon" URI, for example q=52.1,4.3 for a layer at that
		// position.
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q="
				+ layer.getPosition().latitude + ","
				+ layer.getPosition().longitude));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The activity is started only while attached and only if some app resolves the intent, so
		// an unhandled URI is silently skipped.
		if (getActivity() != null) {
			if (PreferenceHelper.isIntentResolvable(getActivity(), intent)) {
				startActivity(intent);
			}
		}
	}

	/**
	 * Finishes a drag begun by a long press: the touch pixel is converted to a LatLong, and if a
	 * context layer exists and eventTime minus the timeout is between 0 and 10000, the shown layer
	 * is moved there. For example, event time 5000 and timeout 300 give 4700, which is within
	 * range. contextLayer is cleared only inside that check.
	 */
	protected void onTouchEnd(final MotionEvent event, final MapView mapView, 
			final long gestureTimeout) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		LatLong position = new MapViewProjection(mapView).fromPixels(x, y);
		
		long downTime = event.getEventTime() - gestureTimeout;
		
		if (contextLayer != null 
				&& downTime >= 0
				&& downTime <= 10000) {
			GeoCoord coord =  new GeoCoord(position.latitude, position.longitude);
			if (isShownLayer(contextLayer)) {
				// shape (e.g. measuring point) has been moved -> assign new coord position
				saveMarkerPosition(coord);
				initLoggerNumberPreference();
			}
			contextLayer = null;
		}
	}

	/**
	 * contextLayer must be a MarkerOverlay. Only IconSymbol markers are moved, and they are cast
	 * to DeploymentSymbol for the kind id. The old position is captured first so the text label
	 * can still be found at its old place through findOverlay.
	 */
	protected void saveMarkerPosition(GeoCoord coord) {
		LatLong geoDeploymentPosition = contextLayer.getPosition();
		MarkerOverlay markerOverlay = 
				(MarkerOverlay)contextLayer;
		Symbol marker = markerOverlay.getItem();
		if (marker instanceof IconSymbol) {
			marker.setMapItem(coord);
			Integer id = ((DeploymentSymbol)marker).getKindId();
			MapElement deploymentType = markerOverlay.getType();
			saveDeploymentCoord(deploymentType, id, coord);
			// move marker
			markerOverlay.refresh();
			// move text
			Layer textMarker = getMapController().findOverlay(MapElement.TEXT, geoDeploymentPosition);
			if (textMarker != null) {
				TextLayer textLayer = (TextLayer)textMarker;
				// move label
				textLayer.getItem().setMapItem(coord);
				textLayer.refresh();
			}
		}
	}

	/**
	 * Sets the coordinate in memory, then persists it through the DAO matching the runtime type;
	 * the first matching instanceof wins. A LoggerDeployment also moves and saves its pipe node. A
	 * type without a repository, or an unknown deployment type, is not written to the database.
	 */
	private void saveDeploymentCoord(MapElement deploymentType, Integer id, GeoCoord coord) {
		DeploymentAccess deploymentRepository = getDeploymentManager(deploymentType); 
		if (deploymentRepository != null) {
			Deployment deployment = deploymentRepository.findDeploymentById(id);
			if (deployment != null) {
				deployment.setCoord(coord);
			}
			if (deployment instanceof LoggerDevice) {
				SelectionModel.getDatabaseManager().getDb().getAlphaDeploymentDao().update((AlphaDeployment)deployment);
			} else if(deployment instanceof ExtendedDevice) {
				SelectionModel.getDatabaseManager().getDb().getRepeaterDeploymentDao().update((RepeaterDeployment)deployment);
			} else if(deployment instanceof LoggerDeployment) {
				LoggerDeployment loggerDeployment = (LoggerDeployment)deployment;
				PipeNode2 pipeNode = loggerDeployment.getPipeNode();
				if(pipeNode != null) {
					pipeNode.setCoord(coord);
					SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().update((PipeNode)pipeNode);
				}
				SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment)deployment);
			}
		}
	}

	/**
	 * Looks up the deployment by the symbol's kind id and selects it. A signal is fetched only
	 * when the deployment exists and the type's settings repository is a StreamAccess; otherwise
	 * the signal is null. A null deployment is still passed to selectDeployment.
	 */
	private void savePipeNode(MarkerOverlay layer) {
		DeploymentAccess deploymentRepository = getDeploymentManager(layer.getType());
		if (deploymentRepository != null) {
			Deployment data = deploymentRepository.findDeploymentById(((DeploymentSymbol)layer.getItem()).getKindId());
			SoundSignal2 signal = null;
			EntityAccess settingsRepository = getDeploymentSettings(layer.getType());
			if (data != null && settingsRepository instanceof StreamAccess) {
				signal = SelectionModel.getInstance().getMeasurementAt(data.getId());
			}
			SelectionModel.getInstance().selectDeployment(data, signal);
		}
	}

	protected DeploymentAccess getDeploymentManager(MapElement type) {
		DeploymentAccess deploymentRepository = null;
		// LOGGER and LOGGER_INSTALL share the logger repository; any other type yields null, which
		// callers skip.
		switch (type) {
			case LOGGER:
			case LOGGER_INSTALL:
				deploymentRepository = SelectionModel.getInstance().getLoggerDeploymentRepository();
				break;
			case REPEATER_INSTALL:
				deploymentRepository = SelectionModel.getInstance().getRepeaterDeploymentRepository();
				break;
			case ALPHA_INSTALL:
				deploymentRepository = SelectionModel.getInstance().getAlphaDeploymentRepository();
				break;
			default:
		}
		return deploymentRepository;
	}

	private EntityAccess getDeploymentSettings(MapElement type) {
		EntityAccess settingsRepository = null;
		// Uses the same type mapping as getDeploymentManager but returns measurement repositories,
		// and null for other types.
		switch (type) {
			case LOGGER:
			case LOGGER_INSTALL:
				settingsRepository = SelectionModel.getInstance().getMeasurementSeriesRepository();
				break;
			case REPEATER_INSTALL:
				settingsRepository = SelectionModel.getInstance().getRepeaterMeasurementRepository();
				break;
			case ALPHA_INSTALL:
				settingsRepository = SelectionModel.getInstance().getAlphaMeasurementRepository();
				break;
			default:
		}
		return settingsRepository;
	}

	/**
	 * Runs two nearest-within-radius passes. The first, only when bubbleCorr is set, finds the
	 * closest correlation or leak layer. The second starts from that result as a fallback, but
	 * because its minimum distance is reset, any regular layer inside the radius replaces it.
	 * exceptLayer is skipped, so a second lookup can return a different layer.
	 */
	protected Layer findLayerAt(float x, float y, MapView mapView, boolean bubbleCorr, Layer exceptLayer) {
		List<Layer> layers = new ArrayList<Layer>();
		List<Layer> corrLayers = new ArrayList<Layer>();
		for (MapElement provider : createMapProvider()) {
			switch (provider) {
			case CORRELATION:
				corrLayers.addAll(getMapController().getLayersOf(
						MapElement.CORRELATION));
				break;
			case LEAK:
				corrLayers.addAll(getMapController().getLayersOf(MapElement.LEAK));
				// leaks are also added to the regular layers
			default:
				layers.addAll(getMapController().getLayersOf(provider));
				break;
			}
		}

		// round tap coordinates to whole pixels
		int xx = Math.round(x);
		int yy = Math.round(y);

		Layer selectedLayer = null;
		MapViewProjection mapViewProjection = new MapViewProjection(mapView);
		Rect drawingRect = new Rect();
		mapView.getDrawingRect(drawingRect);
		// squared hit radius (35 dp) around the tap
		int sufficientMinDistSq = Math.round(1225.0f * density * density);
		double minDistSq = Double.MAX_VALUE;
		// find correlation
		if (bubbleCorr) {
			Layer selectedCorrLayer = null;
			for (int i = 0; i < corrLayers.size(); i++) {
				Layer layer = corrLayers.get(i);
				Point location = mapViewProjection.toPixels(layer
						.getPosition());

				// Subtracting the drawing rect origin puts the projected point in the same frame
				// as the tap. A layer at (120,80) with origin (0,0) and a tap at (100,100) gives
				// dx 20, dy −20 and distSq 800, which is a hit when the limit is 4900.
				double xDist = location.x - drawingRect.left - xx;
				double yDist = location.y - drawingRect.top - yy;
				double distSq = xDist * xDist + yDist * yDist;
				// only layers within the hit radius
				if (distSq < sufficientMinDistSq) {
					// iff distance is below threshold of current
					// minimum distance, pick this layer
					if (selectedCorrLayer == null || distSq < minDistSq) {
						selectedCorrLayer = layer;
						minDistSq = distSq;
					}
				}
			}
			selectedLayer = selectedCorrLayer;
		}

		// Reset so regular layers are not compared against the correlation's distance.
		minDistSq = Double.MAX_VALUE;
		// falls back to the correlation layer if no other layer is hit
		Layer selectedLayer2 = selectedLayer;
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			if (exceptLayer != null && exceptLayer == layer) {
				// skip layer
				continue;
			}
			Point location = mapViewProjection.toPixels(layer.getPosition());

			double xDist = location.x - drawingRect.left - xx;
			double yDist = location.y - drawingRect.top - yy;
			double distSq = xDist * xDist + yDist * yDist;

			// only layers within the hit radius
			if (distSq < sufficientMinDistSq) {
				// iff distance is below threshold of current
				// minimum distance, pick this layer
				if (selectedLayer2 == null || distSq < minDistSq) {
					selectedLayer2 = layer;
					minDistSq = distSq;
				}
			}
		}
		// If no regular layer was hit, selectedLayer2 still equals the correlation layer, and
		// pickLayer returns that same layer.
		if (selectedLayer2 != null && selectedLayer != null) {
			// a correlation and another layer were hit
			selectedLayer = pickLayer(selectedLayer, selectedLayer2);
		} else {
			// copy layer found
			selectedLayer = selectedLayer2;
		}
		return selectedLayer;
	}

	private Layer pickLayer(Layer layer1, Layer layer2) {
		AppUtils.ScanMode[] multiscan = new AppUtils.ScanMode[] { AppUtils.ScanMode.MULTISCAN };
		// Whether the app name matches the MULTISCAN mode decides which of the two hits wins.
		if (!AppUtils.matchesAppName(getActivity(), multiscan)) {
			// no multiscan: prefer the non-correlation layer
			return layer2;
		}
		else {
			// multiscan: prefer the correlation layer
            return layer1;
		}
	}


	@Override
	public void onLongPress(final MotionEvent e, final MapView mapView) {
		log.info("onLongPress ({},{}) at {}", new Object[]{e.getX(), e.getY(), e.getEventTime()});
		// ignore long presses shortly after a multi-touch pointer down
		long timeDif = Math.abs(e.getEventTime() - lastPointerDownTime);
		if (timeDif < gestureTimeout) {
			return;
		}
		// The hit layer is kept in contextLayer, which onTouchEnd later moves.
		contextLayer = findLayerAt(e.getX(), e.getY(), mapView, true, null);
		if (contextLayer != null && contextMenuEnabled) {
			// The context menu is registered only for a hit with menus enabled; otherwise the map
			// view is unregistered so it shows no menu.
			registerForContextMenu(mapView);
			mapView.showContextMenu();
		} else {
			unregisterForContextMenu(mapView);
		}
	}

	@Override
	public void onTouchUp(final MotionEvent event, final MapView mapView) {
		super.onTouchUp(event, mapView);
		// Masking strips the pointer index bits, so secondary pointer down and up are recognised
		// for any finger.
		int actionMasked = (event.getAction() & MotionEvent.ACTION_MASK);
		if(actionMasked == MotionEvent.ACTION_POINTER_DOWN
				&& event.getPointerCount() >= 2) {
			lastPointerDownTime = event.getEventTime();
			log.debug("MotionEvent.ACTION_POINTER_DOWN at {}", lastPointerDownTime);
			// Positions are looked up by pointer ids 0 and 1 and stored only when both ids are
			// present; otherwise the previous positions are kept.
			int pointerIndex0 = event.findPointerIndex(0);
			int pointerIndex1 = event.findPointerIndex(1);
			if (pointerIndex0 >= 0 && pointerIndex1 >= 0) {
				pointerXs[0] = event.getX(pointerIndex0);
				pointerYs[0] = event.getY(pointerIndex0);
				pointerXs[1] = event.getX(pointerIndex1);
				pointerYs[1] = event.getY(pointerIndex1);
			}
			return;
		}
		else if (actionMasked == MotionEvent.ACTION_POINTER_UP 
				&& event.getPointerCount() >= 2) {
			
			if(event.getEventTime() - lastPointerDownTime <= gestureTimeout) {
				// check if pointers have moved
				if(isPointerMoved(event, 0)){
					log.debug("Map move event");
				}
				else if(isPointerMoved(event, 1)){
					log.debug("Map move event");
				}
				else {
					// pointers only taped, not moved
					Layer l1 = findLayerAt(pointerXs[0], pointerYs[0], mapView, false, null);
					Layer l2 = findLayerAt(pointerXs[1], pointerYs[1], mapView, false, l1);

					onLayersSwapped(l1, l2);
				}
			}
		}
	}

	/**
	 * Compares the current position of a pointer id with the one stored at pointer-down. 625 is
	 * 25², so at density 2 the limit is 2500 px²; a move of (30,40) gives exactly 2500 and does
	 * not count as moved. A missing pointer id also returns false.
	 */
	private boolean isPointerMoved(MotionEvent event, int index) {
		int pointerIndex0 = event.findPointerIndex(index);
		if(pointerIndex0 >= 0 && pointerIndex0 < event.getPointerCount()) {
			float x0 = event.getX(pointerIndex0);
			float y0 = event.getY(pointerIndex0);
			float xDistSq = (x0 - pointerXs[index]);
			float yDistSq = (y0 - pointerYs[index]);
			float density = getResources().getDisplayMetrics().density;
			if (xDistSq * xDistSq + yDistSq * yDistSq > 625L * density * density) {
				// big move, do not swap layers
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Hook for subclasses; either layer may be null.
	 */
	protected void onLayersSwapped(Layer l1, Layer l2) {
		// override to provide layer swapping feedback
	}


	/**
	 * Returns the host activity between onAttach and onDetach, and null after detach.
	 */
	public OnLayerSelectListener getLayerSelectListener() {
		return layerSelectListener;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity.
		layerSelectListener = null;
	}
}
