package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.annotation.ChunkName;

/**
 * Chunk: Logger deployment data <br>
 **/
@ChunkName (name = "LP")
public class LoggerPrepRecord<DT, TI> extends DeploymentRecord<DT, TI>
{
}
