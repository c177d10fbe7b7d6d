/*
 * Join row between one event and one measurement; each key cascades on delete.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a measurement to an event; deleting either deletes the link. Both ends are loaded with
 * the entry.
 */
@DatabaseTable
public class MeasurementEventEntry {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole Event when the entry is read, not just its
	 * id.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true,
			columnDefinition = "integer references event(id) on delete cascade")
	private Event event;

	/**
	 * The measurement is loaded the same way as the event.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true,
			columnDefinition = "integer references measurement(id) on delete cascade")
	private Measurement measurement;

	public Event getEvent() {
		return event;
	}

	public Measurement getMeasurement() {
		return measurement;
	}
}
