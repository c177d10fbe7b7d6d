/*
 * Persists one point of a pipe network with its coordinates, an optional map icon, and links to
 * its project, its layer and a deprecated logger deployment. Coordinates are kept as two indexed
 * doubles and exposed both directly and as a GeoCoord built on each call. Equality is by exact
 * coordinates against any GeoPoint, and the hash comes from the coordinate sum, so two rows at the
 * same position compare equal whatever their ids.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.pipenetwork.PipeNode2;

@DatabaseTable
public class PipeNode implements PipeNode2 {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, indexName = "idx_pipe_node_lat")
	private double latitude;

	@DatabaseField(canBeNull = false, indexName = "idx_pipe_node_lon")
	private double longitude;

	@DatabaseField
	private String iconUrl;

	@DatabaseField
	private Double iconScale;

	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references project(id) on delete cascade", foreign = true)
	private Project project;

	/**
	 * Nullable: deleting the layer clears this column instead of removing the node.
	 */
	@DatabaseField(columnDefinition = "integer references pipeLayer(id) on delete set null",
			foreign = true)
	private PipeLayer pipeLayer;

	@Deprecated
	@DatabaseField(columnDefinition = "integer references loggerDeployment(id) on delete set null",
			foreign = true)
	private LoggerDeployment loggerDeployment;


	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	@Override
	public GeoCoord getCoord() {
		// Builds a new GeoCoord from the two fields on every call.
		return new GeoCoord(latitude, longitude);
	}

	@Override
	public void setCoord(final GeoCoord coord) {
		// Copies latitude and longitude out of the argument; a null coord throws
		// NullPointerException.
		setLatitude(coord.getLat());
		setLongitude(coord.getLon());
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(final String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Double getIconScale() {
		return iconScale;
	}

	public void setIconScale(final Double iconScale) {
		this.iconScale = iconScale;
	}

	@Deprecated
	public LoggerDeployment getLoggerDeployment() {
		return loggerDeployment;
	}

	@Deprecated
	public void setLoggerDeployment(final LoggerDeployment loggerDeployment) {
		this.loggerDeployment = loggerDeployment;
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

	// ---------- Read-only ----------

	@Deprecated
	public Integer getLoggerDeploymentId() {
		return loggerDeployment == null ? null : loggerDeployment.getId();
	}

	@Override
	public double getLat() {
		return latitude;
	}

	@Override
	public double getLon() {
		return longitude;
	}

	// ---------- Utils ----------

	@Override
	public int hashCode() {
		// Sums the coordinates, scales by a million and truncates, so 52.0 and 4.0 give 56000000.
		// Nodes whose coordinates share a sum, such as 50.0 and 6.0, collide, and equals still
		// tells them apart.
		return (int) ((latitude + longitude) * 1e6);
	}

	@Override
	public boolean equals(final Object obj) {
		boolean eq = false;
		// Accepts any GeoPoint, not only PipeNode, and compares with ==, so the coordinates must
		// match exactly; id, project and layer are ignored.
		if (obj == null || !(obj instanceof GeoPoint)) {
			return eq;
		} else {
			final GeoPoint other = (GeoPoint) obj;
			if (this.latitude == other.getLat() && this.longitude == other.getLon()) {
				eq = true;
			}
		}

		return eq;
	}

}
