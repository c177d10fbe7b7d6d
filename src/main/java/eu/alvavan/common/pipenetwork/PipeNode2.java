/*
 * Describes a network node: an identifiable geographic point whose coordinate can be read and
 * replaced.
 */
package eu.alvavan.common.pipenetwork;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;

import java.io.Serializable;

public interface PipeNode2 extends GeoPoint, Identifiable, Serializable {

	GeoCoord getCoord();

	void setCoord(GeoCoord coord);

}
