/*
 * Persists a named layer of a project's pipe network, with its nodes and segments reached through
 * two foreign collections. The project link cascades on delete. Nodes and segments reference the
 * layer with on delete set null, so removing a layer keeps them but detaches them.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sound2.ImportableRecord;

import java.util.Date;

@DatabaseTable
public class PipeLayer implements ImportableRecord {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Indexed but not unique, so several layers may share a name.
	 */
	@DatabaseField(canBeNull = false, indexName = "idx_pipe_layer_name")
	private String name;

	@ForeignCollectionField
	private ForeignCollection<PipeNode> nodes;

	@ForeignCollectionField
	private ForeignCollection<PipeSegment> segments;

	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references project(id) on delete cascade", foreign = true)
	private Project project;

	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date imported;


	/**
	 * this constructor is necessary for {@link DatabaseTable}, package-private to avoid accidental calls
	 */
	PipeLayer() {
	}

	public PipeLayer(final String name) {
		// Leaves project unset even though the schema requires it, so setProject must be called
		// before the row is inserted.
		setName(name);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public ForeignCollection<PipeNode> getNodes() {
		return nodes;
	}

	public ForeignCollection<PipeSegment> getSegments() {
		return segments;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(final Project project) {
		this.project = project;
	}

	public Date getImported() {
		return imported;
	}

	@Override
	public void setImported(final Date imported) {
		this.imported = imported;
	}

}
