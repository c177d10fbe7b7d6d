package eu.alvavan.common.pipenetwork;

/**
 * A pipe segment between two nodes.
 */
public interface PipeSegment2 {

	/**
	 * Node order matters to Pipe.getOppositeCoord, which maps each end's coordinate to the other.
	 */
	PipeNode2 getNode1();

	PipeNode2 getNode2();

	double getPipeLength();

}
