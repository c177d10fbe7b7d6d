package eu.alvavan.common.pipenetwork;

import eu.alvavan.common.data.entity.Auditable;
import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.geo.GeoCoord;

import java.util.Arrays;
import java.util.List;

public interface Pipe<DT> extends Auditable<DT>, Identifiable, PipeSegment2 {

	void setNode1(PipeNode2 node1);

	void setNode2(PipeNode2 node2);

	double getSoundVelocity();

	void setSoundVelocity(double soundVelocity);

	PipeMaterial getMaterial();

	void setMaterial(PipeMaterial material);

	/**
	 * @return the pipe diameter in mm
	 */
	double getDiameterMm();

	void setDiameterMm(double diameterMm);

	PipeDiameter getDiameter();

	void setDiameter(PipeDiameter diameter);

	String getLineColor();

	double getLineOpacity();

	double getLineWidth();

	void setLineColor(String lineColor);

	void setLineOpacity(double lineOpacity);

	void setLineWidth(double lineWidth);

	void setPipeLength(double pipeLength);

	/**
	 * Always a two-element list, node1 first; it may contain nulls if either node is unset.
	 */
	default List<? extends PipeNode2> getNodes() {
		return Arrays.asList(getNode1(), getNode2());
	}

	/**
	 * Retrieve the other coordinate
	 * @param firstCoord must be the coordinate of one of the pipe's nodes
	 * @return the coordinate of the node before/after the given coordinate
	 * @throws IllegalArgumentException when firstCoord does not denote one of
	 * the nodes
	 */
	default GeoCoord getOppositeCoord(GeoCoord firstCoord){
		// Both coordinates are read before comparing, so either node being null fails here before
		// firstCoord is checked.
		GeoCoord node1Coord = getNode1().getCoord();
		GeoCoord node2Coord = getNode2().getCoord();
		// If both nodes share the same coordinate, node1 matches first and node2's coordinate,
		// equal to it, is returned.
		if(firstCoord.equals(node1Coord)){
			return node2Coord;
		} else if(firstCoord.equals(node2Coord)){
			return node1Coord;
		} else {
			throw new IllegalArgumentException("Expected coord to be of either node of this segment, but is of neither: " + firstCoord);
		}
	}
	
	/**
	 * Copies all style attributes from this pipe onto the target.
	 * <p>
	 * These style attributes are:
	 * <ul>
	 * <li>Material</li>
	 * <li>Diameter (mm)</li>
	 * <li>Sound velocity</li>
	 * <li>Lineformatting (color, opacity, width)</li>
	 * </ul>
	 *
	 * @param target the pipe style attributes should be copied onto
	 */
	default void copyStyleTo(Pipe<?> target) {
		// Only the diameter in mm is copied, not the PipeDiameter value; pipe length and nodes are
		// left untouched.
		target.setMaterial(getMaterial());
		target.setDiameterMm(getDiameterMm());
		target.setSoundVelocity(getSoundVelocity());
		target.setLineColor(getLineColor());
		target.setLineOpacity(getLineOpacity());
		target.setLineWidth(getLineWidth());
	}

}
