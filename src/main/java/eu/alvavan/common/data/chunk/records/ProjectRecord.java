/*
 * Carries a PR chunk body made of a one-byte project id followed by the project name, read and
 * written in that order.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;

@ChunkName(name = "PR")
public class ProjectRecord<DT, TI> extends Chunk<DT, TI> {

    public int projectId;
    public String projectName;

    @Override
    public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        writer.writeByte(this.projectId);
        writer.writeString(this.projectName);
    }

    @Override
    public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType) throws IOException {
        // Read unsigned, so the id is 0 to 255.
        this.projectId = reader.readUnsignedByte();
        this.projectName = reader.readString();
    }

    @Override
    public String toString() {
        // An unset name shows as null, since string concatenation prints null references that way.
        return super.toString() + " project: " + projectName;
    }
}
