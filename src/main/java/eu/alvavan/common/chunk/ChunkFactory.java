package eu.alvavan.common.chunk;

/**
 * Creates new Chunk instances.
 */
public interface ChunkFactory {

  /**
   * Each call is expected to return a new chunk instance.
   */
  public <DT, TI> Chunk<DT, TI> newInstance();

}
