/*
 * Steps back and forth through the measurement start times of the selected area and writes the
 * chosen time into the shared SelectionModel. bindViews wires the buttons and builds the entry
 * list from the area's measurement periods, adding a next-day entry when loggers are deployed; it
 * then picks a start entry. Clicks call navigate, which moves to the adjacent entry or, failing
 * that, shifts the selected day. The view is repainted in onEventLogged, which arrives once
 * register() has added this object as a project listener.
 */
package eu.alvavan.common.android.ui.navigation;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.alvavan.common.android.model.comparator.EndDateComparator;
import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.DrawableIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.units.UnitFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A measurement navigator class.
 * With this navigator user can step forward/backward through measurement dates in the selected project area.
 * The dates to step through are taken from the measurement periods of the area.
 */
public class MeasurementNavigator implements View.OnClickListener, DataListener {

	private static Logger log = LoggerFactory.getLogger(MeasurementNavigator.class);
	
	private ImageButton backButton;

	private ImageButton forwardButton;

	/**
	 * Set by bindViews and by findAdjacentDate; the latter clears it first, so it is null after a
	 * step that finds nothing.
	 */
	private NavigationEntry currentEntry = null;

	/**
	 * Holds the last button direction (+1 forward, -1 back); findAdjacentDate only logs it.
	 */
	private int direction = 1;
	private TextView areaText;

	private TextView dateText;
	
	
	/**
	 * Appended to by buildEntries and appendTodayEntry; no method here removes entries.
	 */
	private List<NavigationEntry> entries = new LinkedList<NavigationEntry>(); 
	/**
	 * True only when appendTodayEntry created a new entry rather than reusing a found one.
	 */
	private boolean todayAppended = false;

	public void bindViews(View rootView) {
		LinearLayout linearLayout = (LinearLayout) rootView
				.findViewById(UiIds.lv_meas_navi_id);
		backButton = (ImageButton) linearLayout
				.findViewById(UiIds.ivNavigationBackward);
		forwardButton = (ImageButton) linearLayout
				.findViewById(UiIds.ivNavigationForward);
		areaText = (TextView) linearLayout
				.findViewById(UiIds.tvAreaItem);
		dateText = (TextView) linearLayout
				.findViewById(UiIds.tvDateItem);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		
		buildEntries();
		// Prefers the entry matching the model's start time. Otherwise it takes the second-to-last
		// entry when a next-day entry was created, else the last one, and writes that time back to
		// the model. Example: [10:00, 14:00, next day] with todayAppended true selects 14:00.
		if(!entries.isEmpty()){
			Date date = SelectionModel.getInstance().getMeasStartTime();
			if(date != null){
				currentEntry = findEntryByDate(date);
			}
			if(currentEntry == null){
				if(todayAppended && entries.size() >= 2){
					currentEntry = entries.get(entries.size()-2);
				}else{
					currentEntry = entries.get(entries.size()-1); // set to the last one
				}
				SelectionModel.getInstance().updateMeasStartTime(currentEntry.getDate());
			}
		}
		// Also runs with an empty list; then only the area name is shown.
		updateView(SelectionModel.getInstance().getAreaName(), currentEntry);
	}
	private void buildEntries() {
		StreamAccess<Date, Date, Date> mpr = SelectionModel.getInstance().getMeasurementSeriesRepository();
		Integer areaId = SelectionModel.getInstance().getAreaId();
		// Returning here also skips appendTodayEntry, which unboxes the area id.
		if(areaId == null){
			return;
		}
		List<? extends MeasurementPeriod2> mps = mpr.findMeasurementPeriodsForArea(areaId);
		// Periods are ordered by EndDateComparator, and their entries are appended in that order.
		Collections.sort(mps, new EndDateComparator());
		for(MeasurementPeriod2 mp : mps){
			// The slot end is the period end plus one millisecond, e.g. an end of 12:00:00.000
			// queries up to 12:00:00.001.
			List<? extends SoundSignal2<Date, Date>> measurements = mpr.findMeasurementsInTimeSlot(areaId, mp.getStartDate(), new Date(mp.getEndDate().getTime()+1));
			// The set drops duplicate start times from several signals before they are sorted
			// ascending.
			Set<Date> times = new HashSet<Date>();
			for(SoundSignal2<Date, Date> meas : measurements){
				times.add(meas.getMeasStartTime());
			}
			List<Date> measTimes = new ArrayList<Date>(times.size());
			measTimes.addAll(times);
			Collections.sort(measTimes);
			String comment = SelectionModel.getInstance().getAreaName(); 
			// A non-empty period comment replaces the area name for every entry of that period.
			if(mp.getComment() != null && !mp.getComment().isEmpty()){
				comment = mp.getComment();
			}
			for(int i = 0; i < measTimes.size(); i++){
				NavigationEntry entry = new NavigationEntry(measTimes.get(i), comment);
				// The first/last flags apply within one period; a period with a single time gets
				// both.
				if(i == 0){
					entry.setFirst(true);
				}
				if(i == measTimes.size()-1){
					entry.setLast(true);
				}
				entries.add(entry);
			}
		}
		appendTodayEntry();
		
		// These flags apply to the whole list; a single entry gets both, which disables both
		// buttons.
		if(!entries.isEmpty()){
			entries.get(0).setAtStart(true);
			entries.get(entries.size()-1).setAtEnd(true);
		}
	}
	
	/**
	 * Appends an entry for the current day to the end of the entry list when logger deployments
	 * exist for the selected project area. If no entry covers that date yet, a new one is created.
	 */
	private void appendTodayEntry() {
		String areaName = SelectionModel.getInstance().getAreaName();
		if(!SelectionModel.getInstance().getLoggerDeploymentRepository()
				.findDeploymentsByArea(SelectionModel.getInstance().getAreaId().intValue()).isEmpty()){
			// Uses midnight of the following day, e.g. a call at 15:30 yields 00:00 of the next
			// day.
			Date currDate = DateUtils.addDays(new Date(), 1);
			currDate = DateUtils.truncateToDay(currDate);
			NavigationEntry entry = findEntryByDate(currDate);
			// If an existing entry covers that date, the same object is appended again and
			// todayAppended stays false.
			if(entry == null){
				todayAppended = true;
				entry = new NavigationEntry(currDate, areaName);
			}
			entries.add(entry);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == UiIds.ivNavigationBackward) {
			direction = -1;
			navigate(direction);
		} else if (v.getId() == UiIds.ivNavigationForward) {
			direction = 1;
			navigate(direction);
		}
	}

	public void register() {
		SelectionModel.getInstance().addProjectListener(this);
	}

	public void unregister() {
		SelectionModel.getInstance().removeProjectListener(this);
	}


	private void navigate(int dir) {
		Date currDateTime = SelectionModel.getInstance().getMeasStartTime();
		if(currDateTime != null){
			// Tries the adjacent entry first. Only when there is no start time, the list is empty,
			// or the step runs past either end does the selected day shift by dir days.
			Date nextDateTime = findAdjacentDate(dir, currDateTime);
			if(nextDateTime != null){
				SelectionModel.getInstance().updateMeasStartTime(nextDateTime);
				return;
			}
		}
		// no adjacent measurement: step the selected day instead
		Date currDate = SelectionModel.getInstance().getDate();
		if(currDate != null){
			Date nextDate = DateUtils.addDays(currDate, dir);
			SelectionModel.getInstance().setDate(nextDate);
		}
	}

	/**
	 * Finds index i where entry i equals arg or arg lies strictly between entries i and i+1.
	 * Forward returns i+1 (nothing at the last entry). Backward returns i when arg lies between,
	 * or i-1 on an exact match. Example: for [10:00, 14:00, 18:00] and 12:00, forward gives 14:00
	 * and back gives 10:00; from 10:00, back gives null. Times before the first entry or after the
	 * last never match.
	 */
	private Date findAdjacentDate(int dir, Date arg) {
		if(entries.isEmpty()){
			currentEntry = null;
			return null;
		}
		currentEntry = null;
		for(int i = 0; i < entries.size(); i++){
			if(entries.get(i).getDate().equals(arg) ||
					(i < entries.size()-1 && entries.get(i).getDate().before(arg) && entries.get(i+1).getDate().after(arg))){
				if(dir >= 0){
					if(i < entries.size()-1){
						currentEntry = entries.get(i+1);
					}
				}else{
					if(!entries.get(i).getDate().equals(arg)){
						currentEntry = entries.get(i);
					}else if(i > 0){
						currentEntry = entries.get(i-1);
					}
				}
				break;
			}
		}
		if(currentEntry != null){
			log.info("Next measurement in the direction "+direction+" is "+currentEntry.toString());
			return currentEntry.getDate();
		}
		log.info("Next measurement in the direction "+direction+" is null");
		return null;
	}

	/**
	 * Finds the entry having the given date-time.
	 * @param arg - the date-time to search for.
	 * @return entry or <code>null</code> if not found.
	 */
	private NavigationEntry findEntryByDate(Date arg){
		// Uses the same matching rule, returning the earlier neighbour: for 12:00 between 10:00
		// and 14:00 it returns 10:00; times outside the list return null.
		for(int i = 0; i < entries.size(); i++){
			if(entries.get(i).getDate().equals(arg) ||
					(i < entries.size()-1 && entries.get(i).getDate().before(arg) && entries.get(i+1).getDate().after(arg))){
				return entries.get(i);
			}
		}
		return null;
	}
	@Override
	public void onDataReceived(Deployment deployment, LoggerMeasurement m,
			SignalCorrelation signalCorrelation) {
		// don't care
	}

	@Override
	public void onEventLogged(String areaName, String deploymentName,
			Date measStartTime) {
		// Whenever an entry exists, updateView replaces the deployment name with the entry's
		// comment.
		updateView(deploymentName, currentEntry);
	}

	private void updateView(String deploymentName, NavigationEntry entry){
		if (deploymentName != null)
			areaText.setText(deploymentName);
		if(entry != null){
		areaText.setText(entry.getComment());
		
		// The date part comes from the model's selected day and the time part from the entry.
		String dateString = UnitFormatter.getInstance()
				.getDateFormat(DateFormat.SHORT)
				.format(SelectionModel.getInstance().getDate())+" "+TimeFormat.format(entry.getDate());
		
		dateText.setText(dateString);

		// Icons change at the ends of a measurement period, while enablement below follows the
		// ends of the whole list.
		int backDrawableId = entry.isFirst() ? DrawableIds.track_backward : DrawableIds.action_backward;
		int forwardDrawableId = entry.isLast() ? DrawableIds.track_forward : DrawableIds.action_forward;
		forwardButton.setImageResource(forwardDrawableId);
		backButton.setImageResource(backDrawableId);

		// At a list boundary the button is disabled and dimmed to alpha 130 of 255; mutate() keeps
		// the alpha change from affecting other users of the same drawable.
		forwardButton.setEnabled(!entry.isAtEnd());
		int forwardAlpha = !entry.isAtEnd() ? 255 : 130;
		forwardButton.getDrawable().mutate().setAlpha(forwardAlpha);
		
		backButton.setEnabled(!entry.isAtStart());
		int backAlpha = entry.isAtStart() ? 130 : 255;
		backButton.getDrawable().mutate().setAlpha(backAlpha);
		}
	}
	
	/**
	 * A navigation entry class. Instances contain measurement time and comment.
	 */
	private class NavigationEntry{
		/**
		 * first/last mark the ends of one period's run of times; atStart/atEnd below mark the ends
		 * of the whole list.
		 */
		private boolean first = false;
		private boolean last = false;
		
		private boolean atStart = false;
		private boolean atEnd = false;
		
		private Date date;
		private String comment;
		
		NavigationEntry(Date date, String comment) {
			this.date = date;
			this.comment = comment;
		}

		private boolean isFirst() {
			return first;
		}

		private boolean isLast() {
			return last;
		}

		private void setFirst(boolean first) {
			this.first = first;
		}

		private void setLast(boolean last) {
			this.last = last;
		}

		public String getComment() {
			return comment;
		}

		private Date getDate() {
			return date;
		}

		private void setAtStart(boolean atStart) {
			this.atStart = atStart;
		}

		private void setAtEnd(boolean atEnd) {
			this.atEnd = atEnd;
		}

		private boolean isAtEnd() {
			return atEnd;
		}

		private boolean isAtStart() {
			return atStart;
		}

		@Override
		public String toString() {
			return "Meas. time "+date+" comment: "+comment+" isBoundaryMeas: "+atStart;
		}
	}
}
