/*
 * Records one measurement start time per row under a project; the class has only setters, so it
 * only fills rows.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Start time of a measurement that a correlation run of the project covered; deleting the project
 * deletes these rows.
 */
@DatabaseTable
public class CorrelationCalculationDate {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, foreign = true,
			columnDefinition = "integer references project(id) on delete cascade")
	private Project project;

	/**
	 * Required and stored as a date string; setMeasurementTime fills this field despite the
	 * different name.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date measDate;

	public void setProject(final Project project) {
		this.project = project;
	}

	public void setMeasurementTime(final Date measurementTime) {
		this.measDate = measurementTime;
	}
}
