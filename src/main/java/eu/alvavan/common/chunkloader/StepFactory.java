/*
 * Creates ChunkState instances for a type-parameter pair chosen by the caller.
 */
package eu.alvavan.common.chunkloader;

public interface StepFactory
{
    public <DT, TI> ChunkState<DT, TI> newInstance();
}
