package eu.alvavan.common.sensor.logger.signal;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.project.Area2;
import java.util.Date;

/**
 * Represents a time span and an area.
 */
public interface MeasurementPeriod2 extends Identifiable {

    /**
     * Returns the area associated with this period.
     *
     * @return The area associated with this period.
     */
    Area2 getArea();

    String getComment();

    Date getEndDate();

    Date getStartDate();
}
