/*
 * Persists a link between two logger deployments along a pipe as an ORMLite row that implements
 * PipeInfo. It stores an optional pipe length and two further optional Double values, a selection
 * flag, and foreign keys to both deployments, which delete the row when either deployment is
 * deleted. Two foreign collections expose the ordered pipe segments along the path, through
 * LoggerConnectionEntry, and the Correlation rows attached to this connection.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sound2.PipeInfo;

@DatabaseTable
public class LoggerConnection implements PipeInfo {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Boxed Double so the column can hold null when the length is unknown, unlike the non-null
     * boolean selected.
     */
    @DatabaseField
    private Double pipeLength;

    @DatabaseField(canBeNull = false)
    private boolean selected;

    @DatabaseField
    private Double dtPath;

    @DatabaseField
    private Double shiftWhenSelected;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade", foreign = true)
    private LoggerDeployment loggerDeployment1;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade", foreign = true)
    private LoggerDeployment loggerDeployment2;

    /**
     * Entries come back sorted by segmentNo ascending, so iterating walks the pipe segments in
     * their stored order along the connection.
     */
    @ForeignCollectionField(orderColumnName = "segmentNo")
    private ForeignCollection<LoggerConnectionEntry> loggerConnectionEntries;

    @ForeignCollectionField
    private ForeignCollection<Correlation> correlations;

    public LoggerConnection() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Double getPipeLength() {
        return pipeLength;
    }

    public void setPipeLength(Double pipeLength) {
        this.pipeLength = pipeLength;
    }

    public Double getDtPath() {
        return dtPath;
    }

    public void setDtPath(Double dtPath) {
        this.dtPath = dtPath;
    }

    public Double getShiftWhenSelected() {
        return shiftWhenSelected;
    }

    public void setShiftWhenSelected(Double shiftWhenSelected) {
        this.shiftWhenSelected = shiftWhenSelected;
    }

    public LoggerDeployment getLoggerDeployment1() {
        return loggerDeployment1;
    }

    public void setLoggerDeployment1(LoggerDeployment loggerDeployment1) {
        this.loggerDeployment1 = loggerDeployment1;
    }

    public LoggerDeployment getLoggerDeployment2() {
        return loggerDeployment2;
    }

    public void setLoggerDeployment2(LoggerDeployment loggerDeployment2) {
        this.loggerDeployment2 = loggerDeployment2;
    }

    /**
     * ORMLite assigns this collection when the connection is loaded through a DAO; on an instance
     * built with the constructor it is null.
     */
    public ForeignCollection<LoggerConnectionEntry> getLoggerConnectionEntries() {
        return loggerConnectionEntries;
    }

    public ForeignCollection<Correlation> getCorrelations() {
        return correlations;
    }

    public void setMaxTime(double length) {
        // not implemented
    }

    /**
     * Not implemented
     * @return always 0
     */
    public double getMaxTime() {
        return 0.0f;
    }
}
