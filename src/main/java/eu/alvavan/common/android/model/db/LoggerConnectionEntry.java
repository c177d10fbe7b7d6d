/*
 * Places one pipe segment at a numbered position in a logger connection's path, as an ORMLite link
 * row between LoggerConnection and PipeSegment. Deleting either the connection or the segment
 * deletes the entry through the cascading foreign keys.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LoggerConnectionEntry {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * segmentNo gives the position used when LoggerConnection orders its entries, and the index
     * serves that ordered lookup.
     */
    @DatabaseField(canBeNull = false, indexName = "idx_logger_connection_segment_no")
    private int segmentNo;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerConnection(id) on delete cascade", foreign = true)
    private LoggerConnection loggerConnection;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references pipeSegment(id) on delete cascade", foreign = true)
    private PipeSegment pipeSegment;

    /**
     * Package-private no-argument constructor for ORMLite; other code builds entries with the
     * three-argument constructor.
     */
    LoggerConnectionEntry() { }

    public LoggerConnectionEntry(int segmentNo, LoggerConnection loggerConnection, PipeSegment pipeSegment) {
        setSegmentNo(segmentNo);
        setLoggerConnection(loggerConnection);
        setPipeSegment(pipeSegment);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSegmentNo() {
        return segmentNo;
    }

    public void setSegmentNo(int segmentNo) {
        this.segmentNo = segmentNo;
    }

    public LoggerConnection getLoggerConnection() {
        return loggerConnection;
    }

    public void setLoggerConnection(LoggerConnection loggerConnection) {
        this.loggerConnection = loggerConnection;
    }

    public PipeSegment getPipeSegment() {
        return pipeSegment;
    }

    public void setPipeSegment(PipeSegment pipeSegment) {
        this.pipeSegment = pipeSegment;
    }
}
