/*
 * Maps the RP tag onto an unchanged DeploymentRecord layout.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.annotation.ChunkName;

@ChunkName(name = "RP")
public class RepeaterRecord2<DT, TI> extends DeploymentRecord<DT, TI> {

}
