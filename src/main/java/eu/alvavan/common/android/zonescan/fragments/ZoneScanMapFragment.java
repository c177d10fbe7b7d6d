/*
 * Shows loggers, correlations and leaks on a map and links them to the shared SelectionModel
 * singleton, whose listener it is from onResume to onPause. A logger's context menu can start a
 * pair action: the first logger is kept in pendingLayer with the press time. A second tap on
 * another logger within 10 seconds then goes to onLayersSwapped. That method either selects,
 * offers or calculates a correlation between the two deployments, or deletes their pipe connection
 * and recalculates. Correlations reported through onCounterChanged for the selected date are
 * collected, and onStatusChanged turns them into a selection or a chooser dialog.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.AppUtils.ScanMode;
import eu.alvavan.common.android.io.wav.SoundReplayer;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.symbol.FlaggedDeploymentSymbol;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.model.calculation.CorrelationCalculationTask;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.gps.AbstractMapFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.dialogs.CorrelationChooserDialog;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * <code>ZoneScanMapFragment</code> displays loggers, correlations and leaks in a
 * map using Mapsforge.
 * 
 */
public class ZoneScanMapFragment extends AbstractMapFragment implements
		SelectionListener {
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.alvavan.common.android.ui.gps.AbstractMapFragment#
	 * createMapProvider()
	 */
	@Override
	public MapElement[] createMapProvider() {
		// Element kinds the base class is asked to provide for this map: loggers, correlations and
		// leaks.
		return new MapElement[] { MapElement.LOGGER, MapElement.CORRELATION, MapElement.LEAK };
	}

	/** first logger layer, waiting for a tap on the second logger */
	private Layer pendingLayer;

	/** time when the tap on the second logger was requested */
	private long                    pressTime;
	
	/** list of correlations found for the selected date */
	private List<SignalCorrelation> selectedCorrelations = new ArrayList<SignalCorrelation>();

	/** unset id = -1 */
	private int                     unsetId              = -1;

	/** logger number of first corellation logger */
	private int                     firstLoggerNumber;
	/** logger number of second corellation logger */
	private int                     secondLoggerNumber   = firstLoggerNumber = unsetId;

	/** mode: clear pipe segments instead of selecting a correlation */
	private boolean                 clearSegmentsMode    = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When the map is selectable, both deployment and correlation selection are cleared so the
		// map starts with nothing highlighted; the null casts pick the intended overloads.
		super.onCreate(savedInstanceState);
		// clear both selections
		if (selectable) {
			SelectionModel.getInstance()
					.selectDeployment((Deployment) null, (LoggerMeasurement) null);
			SelectionModel.getInstance().selectCorrelation((SignalCorrelation) null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered on resume and removed in onPause, so selection events only
		// arrive while the fragment is in the foreground.
		SelectionModel.getInstance().addSelectionListener(this);
	}

	/*********************************************************************
	 * SelectionListener interface 
	 *********************************************************************/

	@Override
	public void onValueChanged(int selectionId, int measId, Double value) {
	}

	@Override
	public void onCounterChanged(int tabPosition, int correlId) {
		// The correlation is kept only if its measurement start equals the selected date exactly
		// (compareTo returns 0), so correlations from other dates are ignored; onStatusChanged
		// later consumes the collected list.
		Correlation corr = (Correlation)SelectionModel.getInstance().getCorrelationRepository().getCorrelation(correlId);
		if (corr != null) 
		{
			// is correlation date equal currently selected date?
			Date selectedDate = SelectionModel.getInstance().getDate();
			if (selectedDate != null && selectedDate.compareTo(corr.getMeasStartTime()) == 0) {
					selectedCorrelations.add(corr);
			}
		}
	}

	@Override
	public void onNameChanged(int logNumber, String newName) {
	}

	/*********************************************************************
	 * View callbacks 
	 *********************************************************************/

	@Override
	public void onDataReceived(Deployment currentDeployment, LoggerMeasurement currentSignal,  SignalCorrelation correlation ) {    
		// Highlighting happens only when a deployment or a correlation arrived, and only while the
		// context menu is enabled; tapLayer is reported to the listener as a Select action.
		super.onDataReceived(currentDeployment, currentSignal, correlation);
		// highlight selected marker
		if ( ! (currentDeployment != null || correlation != null ) )
			return;
		if (getLayerSelectListener() != null && contextMenuEnabled)
		{
			getLayerSelectListener().onLayerSelected(tapLayer, IdRes.Select);
		}
	}

	@Override
	public void onStatusChanged(int status)
	{
		// re-enable menu
		setContextMenuEnabled(true);
		// With exactly one collected correlation it is selected directly. With several, a chooser
		// is shown only once both logger numbers were set by onLayersSwapped; otherwise the list
		// is kept for a later status change.
		if (selectedCorrelations.size() == 1)
		{
			// Only one Correlation found
			SelectionModel.getInstance().selectCorrelation(selectedCorrelations.get(0));
			selectedCorrelations.clear();
		}
		else
		{
			if (firstLoggerNumber != unsetId && secondLoggerNumber != unsetId 
					&& selectedCorrelations.size() > 1 )
			{
				// A copy is handed to the dialog so that clearing selectedCorrelations right
				// afterwards does not empty the dialog's entries.
				ArrayList<SignalCorrelation> splist = new ArrayList<SignalCorrelation>(selectedCorrelations);
				// Two loggers selected with several correlations
				CorrelationChooserDialog correlationChooserDialog = new CorrelationChooserDialog(getActivity(), 
						firstLoggerNumber, secondLoggerNumber, splist);
				correlationChooserDialog.show();
				selectedCorrelations.clear();
			}
		}
	}
	
	//ContextMenu ----------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The menu is built only for a long-pressed layer while the fragment is attached to an
		// activity.
		if( contextLayer == null || getActivity() == null)
			return;

		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		// Each menu resource in selectedIds is inflated into the same menu, in array order.
		if (selectedIds != null && selectedIds.length != 0)
		{
			// inflate ids to menu items
			for (Integer id : selectedIds) {
				inflater.inflate(id, menu);
			}
		}
		Resources res = getResources();
		// Correlation and leak layers share one Select title; the logger-only items are hidden in
		// the else branch below.
		if (getLayerType(contextLayer) == MapElement.CORRELATION ||
				getLayerType(contextLayer) == MapElement.LEAK)
		{
			// Set the menu-item title
			setMenuItemTitle(menu, IdRes.Select, res.getString(StringIds.Select_Correlation));
		}
		if ( getLayerType(contextLayer) == MapElement.LOGGER)
		{
			// Set the menu-item title
			FlaggedDeploymentSymbol msym = (FlaggedDeploymentSymbol) ((MarkerOverlay) contextLayer).getItem();
			// The symbol's kind id is the deployment id, and the logger's serial number from the
			// repository is appended to the Select title.
			int deployId = msym.getKindId();
			Integer loggerNumber = SelectionModel.getInstance().getLoggerDeploymentRepository().findSerialNoForDeployment(deployId);
			setMenuItemTitle(menu, IdRes.Select, res.getString(StringIds.Select_Logger) 
					+ " " + loggerNumber);
			
			SoundSignal2 sampleCorrel = findMeasurement(contextLayer);
			
			if (sampleCorrel != null)
			{
				// reload the measurement from the database
				DatabaseManager.getInstance().getDb().getMeasurementDao().refresh((Measurement) sampleCorrel);

				if (sampleCorrel.getSoundSignal() == null)
				{
					setMenuItemEnabled(menu, IdRes.play_sound, false);
					setMenuItemEnabled(menu, IdRes.Select_Correlation_with, false);
				}
			}
			else
			{
				// Without a measurement in the selected time slot, nothing can be selected, played
				// or correlated. Clearing pipe segments stays enabled only for a logger whose
				// deployment has a pipe node.
				setMenuItemEnabled(menu, IdRes.Select, false);
				setMenuItemEnabled(menu, IdRes.play_sound, false);
				setMenuItemEnabled(menu, IdRes.Select_Correlation_with, false);
				
				// only relevant if there are no measurements 
				// and device is installed on a pipe
				if (!isDeployedOnPipe(contextLayer))
					setMenuItemEnabled(menu, IdRes.Clear_PipeSegments_between, false);
			}
		}
		else
		{
			// For correlation and leak layers the logger-only actions are hidden rather than
			// disabled.
			setMenuItemVisible(menu, IdRes.Clear_PipeSegments_between, false);
			setMenuItemVisible(menu, IdRes.Select_Correlation_with, false);
			setMenuItemVisible(menu, IdRes.move_device, false);
			setMenuItemVisible(menu, IdRes.play_sound, false);
		}
	}
	
	/**
	 * Menu item was clicked
	 * 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Any menu choice cancels a pending logger pair, so an earlier pair action cannot be
		// completed by a later tap.
		pendingLayer = null;
		if (contextLayer == null) // no item selected
			return true;
		
		int itemId = menuItem.getItemId();

		if (itemId == IdRes.Select)
		{
			// set the selection model
			isInstallLayer(contextLayer);
			return true;
		}
		
		if (itemId == IdRes.navigate_to)
		{
			openNavigation(contextLayer);
			return true;
		}
		
		if ( getLayerType(contextLayer) == MapElement.LOGGER)
		{
			if (itemId == IdRes.Select_Correlation_with 
					|| itemId == IdRes.Clear_PipeSegments_between)
			{
				// Both pair actions share one flow, and clearSegmentsMode records which one
				// onLayersSwapped must perform. pressTime starts the window that onTouchUp checks:
				// a second tap is accepted for 10000 ms. The 10 fills the message's format
				// argument.
				clearSegmentsMode = itemId == IdRes.Clear_PipeSegments_between;
				pendingLayer = contextLayer;
				pressTime = SystemClock.uptimeMillis();
				String msg = String.format(getResources().getString(
						StringIds.Tap_on_second_logger), 
						10);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				return true;
			}
			if (itemId == IdRes.move_device)
			{
				String msg = String.format(getResources().getString(StringIds.Tap_on_other_location),
						10);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				// moveStartTime is passed to onTouchEnd by onSingleTap, which handles the move to
				// the tapped location.
				this.moveStartTime = SystemClock.uptimeMillis();
				return true;
			}
			if (itemId == IdRes.play_sound)
			{
				// The measurement is looked up again when the item is clicked, and its id is what
				// the replayer loads.
				SoundSignal2 sampleCorrel = findMeasurement(contextLayer);
				if (sampleCorrel != null) {
					playSound(sampleCorrel.getId());
				}
				return true;
			}
		}
		// Remaining items go to the layer select listener, if one is set, and then to the base
		// class.
		if (getLayerSelectListener() != null)
		{
			getLayerSelectListener().onLayerSelected(contextLayer, itemId);
		}
		return super.onContextItemSelected(menuItem);
	}

	// common helper methods
	private SoundSignal2 findMeasurement(Layer layer) {
		
		// Callers pass only logger layers, which are MarkerOverlays holding a
		// FlaggedDeploymentSymbol; other layers would fail these casts.
		FlaggedDeploymentSymbol msym = (FlaggedDeploymentSymbol) ((MarkerOverlay) layer).getItem();
		Integer deployId = msym.getKindId();
		Date listTime = SelectionModel.getInstance().getMeasStartTime();
		SoundSignal2 sampleCorrel = null;
		
		// When a measurement start time is selected, the slot spans 10 units of DateUtils on each
		// side of it. Otherwise the last measurement of the selected day is taken. The result is
		// null if neither date is set or nothing matches.
		if (listTime != null)
		{
			// get the measurement in the time range around the selected time
			Date measStartTime = DateUtils.subtract(listTime, 10);
			Date measEndTime = DateUtils.add(listTime, 10);
			sampleCorrel = (SoundSignal2) SelectionModel.getInstance().getMeasurementSeriesRepository()
					.findMeasurementInTimeSlot(deployId, measStartTime, measEndTime);
		}
		else
		{
			// get last measurement of selected day
			Date selectedDay = SelectionModel.getInstance().getDate();
			if (selectedDay != null)
			{
				List<?> allCorrelations = null;
					// Both bounds are the selected day, and the last list entry is taken as the
					// day's final measurement.
					allCorrelations = SelectionModel.getInstance().getMeasurementSeriesRepository()
							.findMeasurementsBetweenDates(deployId, selectedDay, selectedDay);
				
				if (allCorrelations.size() > 0)
				{
					sampleCorrel = (SoundSignal2) allCorrelations.get(allCorrelations.size()-1);
				}
			}
		}
		return sampleCorrel;
	}

	private boolean isDeployedOnPipe(Layer layer) {
		FlaggedDeploymentSymbol msym = (FlaggedDeploymentSymbol) ((MarkerOverlay) layer).getItem();
		Integer deployId = msym.getKindId();
		// True only when the deployment row exists and has a pipe node; a missing row counts as
		// not on a pipe.
		LoggerDeployment loggerDeploy = SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().queryForId(deployId);
		return (loggerDeploy != null && loggerDeploy.getPipeNode() != null);
	}

	/**
	 * Play measured Signal of Item
	 * 
	 */
	public void playSound(int correlationId) {
		
		// Playback runs on its own named thread so the replayer does not block the UI thread.
		SoundReplayer replayer = new SoundReplayer(correlationId,null, false);
		replayer.setBoost(configureZoomLimits());
		Thread t = new Thread(replayer);
		String name = "Thread: SoundReplay ";
		t.setName(name);
		t.start();
	}

	private float configureZoomLimits() {
		// The volume preference is read as a percentage and mapped linearly onto 16 to 512: 0
		// gives 16, 50 gives 248 + 16 = 264, and 100 gives 496 + 16 = 512.
		float value = PreferenceHelper.getIntPref(getActivity(), "pref_sound_play_vol");
		value = 496.0f * value * 0.01f;
		value = value + 16.0f;
		return value;
	}

	/**
	 * a tap on the second logger after choosing a logger pair action
	 * in the context menu
	 * 
	 */
	@Override
	public void onTouchUp(MotionEvent event, MapView mapView) {
		super.onTouchUp(event, mapView);
		
		// ACTION_MASK strips the pointer index bits, so only the action code is compared.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Event time and SystemClock.uptimeMillis share one time base. For example, a menu choice
		// at 5000 and a tap at 12000 give 7000, which is accepted; a tap at 16000 gives 11000,
		// which is rejected, and the pending pair stays set.
		long duration = event.getEventTime() - pressTime;
		
		if (action == MotionEvent.ACTION_DOWN 
				&& event.getPointerCount() == 1 
				&& pendingLayer != null
				&& duration > 0	&& duration < 10000L)
		{
			Layer layer = findLayerAt(event.getX(), event.getY(), mapView, false, pendingLayer);
			if (layer != null && getLayerType(layer) == MapElement.LOGGER)
			{
				// pendingLayer is cleared only after a second logger was hit, so a tap beside a
				// marker still allows another try within the window.
				onLayersSwapped(pendingLayer, layer);
				pendingLayer = null;
			}
		} 
	}

	/** time when moving a device was requested */
	private long moveStartTime;

	@Override
	public void onSingleTap(MotionEvent event, MapView map) {
		// The move request is finished with its start time, then the overlays are redrawn to show
		// any new position.
		onTouchEnd(event, map, moveStartTime);
		getMapController().showOverlays(getLayerTypes());
	}

	/**
	 * Two loggers were chosen, now select or calculate the correlation between
	 * both, or clear the pipe segments between them
	 * 
	 */
	@Override
	protected void onLayersSwapped(Layer fixedOverlay, Layer movedOverlay) {

		// Both layers must be loggers and a date must be selected; otherwise the tap is ignored.
		Date currentTime = SelectionModel.getInstance().getDate();
		if (fixedOverlay == null || movedOverlay == null 
				|| !((getLayerType(fixedOverlay) == MapElement.LOGGER) && (getLayerType(movedOverlay) == MapElement.LOGGER))
				|| currentTime == null)
			return;

		MarkerOverlay fixedOverl = (MarkerOverlay) fixedOverlay;
		MarkerOverlay movedOverl = (MarkerOverlay) movedOverlay;
		FlaggedDeploymentSymbol msymFixed = (FlaggedDeploymentSymbol) fixedOverl.getItem();
		FlaggedDeploymentSymbol msymMoved = (FlaggedDeploymentSymbol) movedOverl.getItem();

		// Serial numbers are resolved first; if either deployment has none, nothing is done and
		// the stored logger numbers keep their previous values.
		Integer fix = SelectionModel.getInstance().getLoggerDeploymentRepository().findSerialNoForDeployment(msymFixed.getKindId());
		Integer mov = SelectionModel.getInstance().getLoggerDeploymentRepository().findSerialNoForDeployment(msymMoved.getKindId());
		if (fix == null || mov == null)
			return;
		
		// The logger numbers are stored in tap order (first logger, then second) for the chooser
		// dialog and the no-segments message.
		firstLoggerNumber = fix;
		secondLoggerNumber = mov;
		
		int firstId;
		int secondId;
		// the logger with the smaller number comes first
		if (firstLoggerNumber <= secondLoggerNumber) {
			firstId = msymFixed.getKindId();
			secondId = msymMoved.getKindId();
		} else {
			firstId = msymMoved.getKindId();
			secondId = msymFixed.getKindId();
		}
		
		if (clearSegmentsMode)
		{
			// load pipe segments between two loggers
			loadSegmentsBetween(firstId, secondId);
		}
		else
		{		
			// Without a stored correlation the selection is cleared and a calculation is started
			// for the ordered pair. The task's flag is true unless the app matches ZONESCAN_SMART.
			// One result is selected directly, and several open the chooser.
			List corrSet = SelectionModel.getInstance().listCorrelationsBetween(firstId, secondId);

			if (corrSet.size() < 1)
			{
				SelectionModel.getInstance().selectCorrelation((SignalCorrelation)null);
				// no correlation found. Calculate a new one.
				CorrelationCalculationTask corTask = new CorrelationCalculationTask(
						getActivity(),
						!AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART) );
				corTask.execute(Integer.valueOf(firstId), Integer.valueOf(secondId));
			}
			else
			{
				if (corrSet.size() == 1)
				{
					// Only one correlation found
					SelectionModel.getInstance().selectCorrelation((SignalCorrelation) corrSet.get(0));
				}
				else
				{
					// choose which correlation to use from list
					CorrelationChooserDialog correlationChooser = 
							new CorrelationChooserDialog(getActivity(), 
									firstLoggerNumber, secondLoggerNumber, corrSet);
					correlationChooser.show();
				}
			}
		}
	}
	
	/**
	 * load the pipe segments between the two loggers id 1 and id 2
	 * @param id1 deployment id of logger number 1
	 * @param id2	deployment id of logger number 2
	 */
	private void loadSegmentsBetween(int id1,
			int id2) {
		
		// The existing connection between the two deployments is deleted and the overlays are
		// redrawn; then the correlation is recalculated for the same ordered ids.
		ChartAccess<Date> pipeNetworkAccess = SelectionModel.getInstance().getPipeNetworkRepository();
		PipeInfo pipe = pipeNetworkAccess.getLoggerConnection(id1, id2);
		
		if (pipe != null)
		{
			// remove existing
			pipeNetworkAccess.deleteConnection(pipe.getId());
			getMapController().showOverlays(getLayerTypes());
			
			CorrelationCalculationTask corTask = new CorrelationCalculationTask(getActivity(), 
					!AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART));
			corTask.execute(id1,id2);
		}
		else
		{
			// The message shows the serial numbers in tap order, not in sorted order.
			String msg = String.format(
							getResources().getString(StringIds.No_Pipe_Segments_between_loggers),
							firstLoggerNumber, secondLoggerNumber);
			Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		SelectionModel.getInstance().removeSelectionListener(this);
	}
}
