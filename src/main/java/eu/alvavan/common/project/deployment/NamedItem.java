package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;

/**
 * Base interface for simple data objects that have an id and name.
 */
public interface NamedItem extends Identifiable {

	/**
	 * Returns the item's name.
	 */
	String getName();
}
