/*
 * Persists an area row with its name, owning project and creation time. The getters back the Area2
 * interface, and toString returns the name, so any display that relies on toString shows it.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.project.Area2;

import java.util.Date;

/**
 * Named part of a project; the project cascade removes it, and it cascades to its deployments and
 * events. The project lists its areas by creation time.
 */
@DatabaseTable
public class Area implements Area2 {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false)
	private String name;

	/**
	 * The delete cascade on the project key removes the area when its project row is deleted.
	 */
	@DatabaseField(canBeNull = false,
			columnDefinition = "integer references project(id) on delete cascade", foreign = true)
	private Project project;

	/**
	 * Stored as a date string; the public constructor sets it to the moment of creation.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date created;

	/**
	 * this constructor is necessary for {@link DatabaseTable}, package-private to avoid accidental calls
	 */
	Area() {
	}

	public Area(final String name, final Project project) {
		this.name = name;
		this.project = project;
		this.created = new Date();
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public String toString() {
		return getName();
	}
}
