/*
 * Persists a project: the root that pipe layers, nodes and segments reference with cascading
 * deletes, plus areas and calculation statuses reached through foreign collections. Names are
 * unique across projects, and creation and modification times are set at construction. Areas come
 * back ordered by creation time and layers by name. Several Project2 members are fixed stubs: they
 * return 0, null or true, and their setters keep nothing. The time zone comes from the running JVM
 * rather than from a column.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.project.Project2;

import java.util.Date;
import java.util.TimeZone;

@DatabaseTable
public class Project implements Project2<Date> {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Unique index: inserting a second project with the same name fails at the database.
	 */
	@DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_project_name")
	private String name;

	@DatabaseField(canBeNull = false)
	private OperatingType operatingType;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date created;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date modified;

	@ForeignCollectionField(orderColumnName = "created")
	private ForeignCollection<Area> areas;

	@ForeignCollectionField(orderColumnName = "name")
	private ForeignCollection<PipeLayer> pipeLayers;

	@ForeignCollectionField
	private ForeignCollection<PipeSegment> pipeSegments;

	@ForeignCollectionField
	private ForeignCollection<PipeNode> pipeNodes;

	@ForeignCollectionField
	private ForeignCollection<CalculationStatus> calculationStatuses;

	@DatabaseField
	private int zsNetId;

	@DatabaseField
	private String zsNetName;


	/**
	 * this constructor is necessary for {@link DatabaseTable}
	 */
	public Project() {
		// ORMLite also builds rows through this constructor and then overwrites both dates with
		// the stored columns, so these values persist only for new projects. The two separate Date
		// calls may differ by a millisecond.
		setCreated(new Date());
		setModified(new Date());
	}

	public Project(final String name, final OperatingType operatingType) {
		// Chains to the no-arg constructor so the timestamps are set before name and type.
		this();
		setName(name);
		setOperatingType(operatingType);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public OperatingType getOperatingType() {
		return operatingType;
	}

	@Override
	public void setOperatingType(final OperatingType operatingType) {
		this.operatingType = operatingType;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(final Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(final Date modified) {
		this.modified = modified;
	}

	@Override
	public ForeignCollection<Area> getAreas() {
		return areas;
	}

	public ForeignCollection<PipeLayer> getPipeLayers() {
		return pipeLayers;
	}

	public ForeignCollection<PipeNode> getPipeNodes() {
		return pipeNodes;
	}

	public ForeignCollection<PipeSegment> getPipeSegments() {
		return pipeSegments;
	}

	public ForeignCollection<CalculationStatus> getCalculationStatuses() {
		return calculationStatuses;
	}

	@Override
	public String getTimeZoneId() {
		// Not stored per project: returns the JVM's default zone ID at call time, so it follows
		// the host setting.
		return TimeZone.getDefault().getID();
	}

	@Override
	public String toString() {
		// Returns null while no name is set, which is the case for a project made with the no-arg
		// constructor.
		return getName();
	}

	public void setZsNetId(int zsNetId) {
		this.zsNetId = zsNetId;
	}

	public int getZsNetId() {
		return zsNetId;
	}

	public void setZsNetName(String zsNetName) {
		this.zsNetName = zsNetName;
	}

	public String getZsNetName() {
		return zsNetName;
	}


	@Override
	public double getSoundVelocity() {
		// Fixed at 0, and setSoundVelocity discards its value, so no project-level velocity is
		// ever stored.
		return 0;
	}

	public void setSoundVelocity(double soundVelocity) {
	}

	public PipeDiameter getPipeDiameter() {
		return null;
	}

	public void setPipeDiameter(PipeDiameter pipeDiameter) {
	}

	public PipeMaterial getPipeMaterial() {
		return null;
	}

	public void setPipeMaterial(PipeMaterial pipeMaterial) {
	}

	@Override
	public Date getLastCalculationRun() {
		// Always null, and the setter keeps nothing.
		return null;
	}

	@Override
	public void setLastCalculationRun(Date creationDate) {
	}

	public boolean isActive() {
		// Always true, and setActive ignores its argument.
		return true;
	}

	public void setActive(boolean active) {
	}
}
