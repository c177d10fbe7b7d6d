/*
 * Attaches a text comment to a Correlation; the comment is kept in the name column and removed
 * when the correlation row is deleted. Unlike the sibling child tables, this foreign key is not
 * unique, so one correlation may carry several comments.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;

import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

public class CorrelationMetaInfo implements CorrelationComment  {

    @DatabaseField(generatedId=true)
    private int id;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade", foreign=true)
    private Correlation correlation;
    @DatabaseField
	private String name;

    public Correlation getCorrelation() {
        return correlation;
    }

    @Override
    public void setCorrelation(SignalCorrelation correlation) {
		this.correlation = (Correlation) correlation;
	}

	@Override
	public Integer getId() {
		return id;
	}

    @Override
    public Integer getCorrelationId() {
        // Throws NullPointerException when no correlation is set.
        return correlation.getId();
    }

    @Override
    public String getComment() {
        return name;
    }

    @Override
    public void setComment(String name) {
        this.name = name;
    }

	
}
