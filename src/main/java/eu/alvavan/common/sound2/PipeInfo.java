package eu.alvavan.common.sound2;

import eu.alvavan.common.data.entity.Identifiable;

/**
 * Marker interface to reference a pipe.
 */
public interface PipeInfo extends Identifiable {
	
}
