/*
 * Persists a pipe between two nodes of a project, with material, diameter, sound velocity, map
 * line style, length, a UUID and modification info. Node links are loaded together with the
 * segment and cascade when a node is deleted, and the layer link is cleared when its layer is
 * deleted. Diameter is held both as an enum and as a millimetre value, which the setters keep in
 * step. The sound velocity, line width and line opacity getters replace a zero field with a
 * computed or default value and write it back. The import setters discard their input.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.sound2.PipeSoundVelocity;

import java.util.Date;
import java.util.UUID;

@DatabaseTable
public class PipeSegment extends PipeSoundVelocity<Date> {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnDefinition = "integer references pipeLayer(id) on delete set null",
			foreign = true)
	private PipeLayer pipeLayer;

	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references project(id) on delete cascade", foreign = true)
	private Project project;

	/**
	 * foreignAutoRefresh loads the node's columns when the segment is read, so getNode1 returns a
	 * filled PipeNode rather than one holding only its id. Deleting the node deletes this segment.
	 */
	@DatabaseField(columnDefinition = "integer references pipeNode(id) on delete cascade", foreign = true,
			foreignAutoRefresh = true)
	private PipeNode node1;

	@DatabaseField(columnDefinition = "integer references pipeNode(id) on delete cascade", foreign = true,
			foreignAutoRefresh = true)
	private PipeNode node2;

	/**
	 * The two UUID halves share one index name, so together they form a single composite index;
	 * rows that predate them default to 0 in both.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", indexName = "idx_pipe_segment_uuid")
	private long uuidLsb;

	@DatabaseField(canBeNull = false, defaultValue = "0", indexName = "idx_pipe_segment_uuid")
	private long uuidMsb;

	@DatabaseField
	private String importSource;

	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date imported;

	@DatabaseField(canBeNull = false, defaultValue = "CAST_IRON")
	private PipeMaterial material;

	@DatabaseField(canBeNull = false, defaultValue = "DIAM_100")
	private PipeDiameter diameter;

	/**
	 * Read only when diameter is DIAM_CUSTOM; otherwise getDiameterMm uses the enum's own size.
	 */
	@DatabaseField(defaultValue = "0")
	private double diameter_mm;

	@DatabaseField(canBeNull = false, defaultValue = "0")
	private double soundVelocity;

	@DatabaseField(canBeNull = false, defaultValue = "#7080d0")
	private String lineColor;

	@DatabaseField(canBeNull = false, defaultValue = "0.7")
	private double lineOpacity;

	@DatabaseField(canBeNull = false, defaultValue = "2")
	private double lineWidth;

	@DatabaseField(canBeNull = false, defaultValue = "0")
	private double pipeLength;

	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date modified;

	@DatabaseField
	private String modifiedBy;

	@ForeignCollectionField
	private ForeignCollection<LoggerConnectionEntry> loggerConnectionEntries;


	public boolean isUuidSet() {
		// Both halves must be non-zero, so a UUID with one all-zero half is reported as not set.
		return uuidLsb != 0 && uuidMsb != 0;
	}


	// ---------- Getter & setter ----------

	/** Untyped accessor; delegates to {@link #getImportedDate()} */
	public Object getImported() {
		return getImportedDate();
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public double getPipeLength() {
		return pipeLength;
	}

	@Override
	public void setPipeLength(final double pipeLength) {
		this.pipeLength = pipeLength;
	}

	@Override
	public PipeMaterial getMaterial() {
		return material;
	}

	@Override
	public void setMaterial(final PipeMaterial pipeMaterial) {
		material = pipeMaterial;
	}

	@Override
	public PipeDiameter getDiameter() {
		return diameter;
	}

	@Override
	public void setDiameter(final PipeDiameter pipeDiameter) {
		// The custom case needs an explicit millimetre value, which only setDiameterMm supplies. A
		// null argument passes this check and then fails with NullPointerException on
		// getDiameterMm.
		if (PipeDiameter.DIAM_CUSTOM == pipeDiameter) {
			throw new IllegalArgumentException(
					"Don't call setDiameter(DIAM_CUSTOM) - Call setOtherDiameter instead");
		} else {
			diameter = pipeDiameter;
			// Copies the enum's size so that diameter_mm holds no stale custom value after a
			// switch back to a standard diameter.
			diameter_mm = pipeDiameter.getDiameterMm();
		}
	}

	@Override
	public double getDiameterMm() {
		// diameter must have been set first, because a null diameter fails the custom check and
		// then throws NullPointerException on the dereference.
		return diameter != PipeDiameter.DIAM_CUSTOM ? diameter.getDiameterMm()
				: diameter_mm;
	}

	@Override
	public void setDiameterMm(final double pipeDiameterMm) {
		// If fromMm returns DIAM_CUSTOM, getDiameterMm reads back this exact value; otherwise it
		// reads the enum's size.
		diameter = PipeDiameter.fromMm(pipeDiameterMm);
		diameter_mm = pipeDiameterMm;
	}

	public double getOtherDiameter() {
		return getDiameterMm();
	}

	public void setOtherDiameter(final double otherDiameter) {
		setDiameterMm(otherDiameter);
	}

	@Override
	public double getSoundVelocity() {
		// Zero means not yet known, so the value is computed from material and diameter, cached in
		// the field and saved with the next update of this row. Once non-zero, it is not
		// recomputed when material or diameter change, and setSoundVelocity(0) forces a recompute
		// on the next read.
		soundVelocity = soundVelocity == 0.0 //
				? calcSoundVelocity(getMaterial(), getDiameterMm()) : soundVelocity;

		return soundVelocity;
	}

	@Override
	public void setSoundVelocity(final double soundVelocity) {
		this.soundVelocity = soundVelocity;
	}

	@Override
	public String getLineColor() {
		return lineColor;
	}

	@Override
	public void setLineColor(final String lineColor) {
		this.lineColor = lineColor;
	}

	@Override
	public double getLineWidth() {
		// A zero width falls back to 2, matching the column default, and is written back to the
		// field; opacity falls back to 0.7 the same way below.
		lineWidth = lineWidth == 0.0 ? 2 : lineWidth;
		return lineWidth;
	}

	@Override
	public void setLineWidth(final double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public double getLineOpacity() {
		lineOpacity = lineOpacity == 0.0 ? 0.7 : lineOpacity;
		return lineOpacity;
	}

	@Override
	public void setLineOpacity(final double lineOpacity) {
		this.lineOpacity = lineOpacity;
	}

	@Override
	public PipeNode getNode1() {
		return this.node1;
	}

	public void setNode1(final PipeNode node1) {
		this.node1 = node1;
	}

	@Override
	public PipeNode getNode2() {
		return this.node2;
	}

	@Override
	public void setNode1(final PipeNode2 node1) {
		this.node1 = (PipeNode) node1;
	}

	@Override
	public void setNode2(final PipeNode2 node2) {
		this.node2 = (PipeNode) node2;
	}

	public void setNode2(final PipeNode node2) {
		this.node2 = node2;
	}

	public PipeLayer getPipeLayer() {
		return pipeLayer;
	}

	public void setPipeLayer(final PipeLayer pipeLayer) {
		this.pipeLayer = pipeLayer;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(final Project project) {
		this.project = project;
	}

	@Override
	public String getUuid() {
		// Rebuilds the text form from the two halves, most significant first.
		return new UUID(uuidMsb, uuidLsb).toString();
	}

	public void setUuid(final String uuid) {
		// UUID.fromString throws IllegalArgumentException on malformed text and
		// NullPointerException on null, in both cases before either half is changed.
		final UUID uuidObj = UUID.fromString(uuid);
		uuidLsb = uuidObj.getLeastSignificantBits();
		uuidMsb = uuidObj.getMostSignificantBits();
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(final Date modified) {
		this.modified = modified;
	}

	@Override
	public String getModifiedBy() {
		return modifiedBy;
	}

	@Override
	public void setModifiedBy(final String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	@Override
	// not stored
	public void setImportSource(final String importSource) {
	}

	@Override
	// not stored
	public void setImported(final Date imported) {
	}

	// not stored; always null
	public String getImportSource() {
		return null;
	}

	// not stored; always null
	public Date getImportedDate() {
		return null;
	}

}
