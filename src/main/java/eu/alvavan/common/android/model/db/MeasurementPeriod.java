/*
 * Persists a dated span for an area with an optional comment. The getters implement
 * MeasurementPeriod2, while the setters belong to this class alone and fill the row before it is
 * saved.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;

import java.util.Date;

/**
 * Span of days with measurements in an area; deleting the area deletes its periods.
 */
@DatabaseTable
public class MeasurementPeriod implements MeasurementPeriod2 {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, foreign = true,
			columnDefinition = "integer references area(id) on delete cascade")
	private Area area;

	/**
	 * Both dates are required and stored as date strings; nothing here checks that the start comes
	 * before the end.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date startDate;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date endDate;

	/**
	 * The only nullable column; it may stay unset.
	 */
	@DatabaseField
	private String comment;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public Area getArea() {
		return area;
	}

	/**
	 * Required before insert, since the area key cannot be null.
	 */
	public void setArea(final Area area) {
		this.area = area;
	}

	@Override
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	@Override
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(final Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}
}
