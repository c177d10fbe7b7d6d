package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.data.entity.Identifiable;

/**
 * A text record associated with a signal correlation.
 */
public interface CorrelationComment extends Identifiable {

    /**
     * Returns the actual text record as a string.
     *
     * @return The actual text record as a string.
     */
    String getComment();

    /**
     * Returns the ID of the associated signal correlation used by this text
     * record.
     *
     * @return The ID of the associated signal correlation used by this text
     * record.
     */
    Integer getCorrelationId();

    /**
     * Text is set through setComment and linked to its correlation through setCorrelation.
     */
    void setComment(String comment);

    void setCorrelation(SignalCorrelation<?> correlation);

}
