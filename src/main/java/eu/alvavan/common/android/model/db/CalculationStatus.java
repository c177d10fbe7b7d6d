package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Class represents status of calculation within project at defined time slot.
 *
 */
@DatabaseTable
public class CalculationStatus
{

	/**
	 * Internal identification number.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Project used for this calculation.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnDefinition =
			"integer references project(id) on delete cascade")
	private Project project;

	/**
	 * Time slot for the calculation.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_calculation_time_slot")
	private Date timeSlot;

	/**
	 * Completion state of the calculation - completed or not.
	 */
	@DatabaseField(canBeNull = false)
	private CalculationState calculationState;

	/**
	 * Constructor for internal use only.
	 */
	public CalculationStatus()
	{

	}

	/**
	 * Calculation state is left null here, but its column is not nullable, so it must be set
	 * before the row is written.
	 */
	public CalculationStatus(Project project, Date timeSlot)
	{
		setProject(project);
		setTimeSlot(timeSlot);
	}

	public int getId()
	{
		return id;
	}

	@SuppressWarnings("unused")
	public void setId(int id)
	{
		this.id = id;
	}

	public Date getTimeSlot()
	{
		return timeSlot;
	}

	/**
	 * The value is indexed for lookups by time slot, and the column may not be null.
	 */
	public void setTimeSlot(Date timeSlot)
	{
		this.timeSlot = timeSlot;
	}

	public CalculationState getCalculationState()
	{
		return calculationState;
	}

	public void setCalculationState(CalculationState state)
	{
		this.calculationState = state;
	}

	public Project getProject()
	{
		return project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}
}
