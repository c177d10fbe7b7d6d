/*
 * Defines a named, identifiable area that refers back to its project.
 */
package eu.alvavan.common.project;

import eu.alvavan.common.data.entity.Identifiable;

public interface Area2 extends Identifiable, ProjectOwner {
	String getName();
	void setName(String name);
}
