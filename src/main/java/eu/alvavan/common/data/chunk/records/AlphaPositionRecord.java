/*
 * Gives the deployment record layout the chunk name AP; reading and writing are inherited
 * unchanged.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.annotation.ChunkName;

@ChunkName(name="AP")
public class AlphaPositionRecord<DT, TI> extends DeploymentRecord<DT, TI> {
}
