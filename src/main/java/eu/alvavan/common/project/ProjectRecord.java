/*
 * Marker type for identifiable project records that carry a time type.
 */
package eu.alvavan.common.project;

import eu.alvavan.common.data.entity.Identifiable;

public interface ProjectRecord<DT> extends Identifiable {
}
