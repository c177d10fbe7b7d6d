/*
 * An identifiable entry tied to an area and a coordinate, with a comment, a creation date and an
 * event status; ReportAccess returns lists of these.
 */
package eu.alvavan.common.data.project.annotation;

import eu.alvavan.common.project.Area2;
import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.event.EventStatus;
import eu.alvavan.common.geo.GeoCoord;

import java.util.Date;

public interface AnnotatedEntry extends Identifiable {
    Area2 getArea();

    String getComment();

    GeoCoord getCoord();

    Date getCreated();

    EventStatus getStatus();
}
