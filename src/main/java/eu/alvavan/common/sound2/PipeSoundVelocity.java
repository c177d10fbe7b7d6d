/*
 * Computes a pipe's sound velocity from its material and diameter, and identifies pipes by UUID.
 * Standard diameters take the material's value directly. Custom diameters interpolate linearly
 * across all standard diameters. Material OTHER gives NaN, or in the Double overloads the
 * user-supplied value. hashCode and equals use the UUID when present and fall back to object
 * identity otherwise.
 */
package eu.alvavan.common.sound2;

import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.spectrum.PiecewiseLinear;

public abstract class PipeSoundVelocity<DT> implements Pipe<DT> {

	public double calcSoundVelocity() {
		return calcSoundVelocity(getMaterial(), getDiameter(), getDiameterMm());
	}
	
	public Double calcSoundVelocity(Double userValue) {
		return calcSoundVelocity(getMaterial(), getDiameterMm(), userValue);
	}
	
	public static Double calcSoundVelocity(PipeMaterial material, Double diameterMm, Double userValue) {
		// Material OTHER or a diameter of 0 returns the user value instead of a computed one.
		return material == PipeMaterial.OTHER || diameterMm == 0 ? userValue : calcSoundVelocity(material, diameterMm);
	}
	
	public static Double calcSoundVelocity(PipeMaterial material, Double diameterMm) {
		return calcSoundVelocity(material, PipeDiameter.fromMm(diameterMm), diameterMm);
	}
	
	public static double calcSoundVelocity(PipeMaterial material, PipeDiameter pipeDiameter, double diameterMm) {
		double newSoundVelocity;
		if (material == PipeMaterial.OTHER) {
			newSoundVelocity = Double.NaN;
		} else if (pipeDiameter == PipeDiameter.DIAM_CUSTOM) {
			// interpolate between the sound velocities of all standard diameters (the last value is the custom one)
			PipeDiameter[] pipeDiameterValues = PipeDiameter.values();
			int numDiameters = pipeDiameterValues.length - 1;
			// Each node pairs a standard diameter in mm with the material's velocity for that
			// diameter.
			double[][] nodes = new double[numDiameters][2];
			for (int i = 0; i < numDiameters; ++i) {
				nodes[i][0] = pipeDiameterValues[i].getDiameterMm();
				nodes[i][1] = material.soundVelocityFor(pipeDiameterValues[i]);
			}
			PiecewiseLinear soundVelocityCurve = new PiecewiseLinear(nodes);
			newSoundVelocity = soundVelocityCurve.valueAt(diameterMm);
		} else {
			newSoundVelocity = material.soundVelocityFor(pipeDiameter);
		}
		return newSoundVelocity;
	}

	@Override
	public int hashCode() {
		String uuid = getUuid();
		// Matches equals: the same UUID gives the same hash.
		return uuid == null ? super.hashCode() : uuid.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof PipeSoundVelocity)) {
			return false;
		}
		String uuid = getUuid();
		return uuid == null ? super.equals(obj) : uuid.equals(((PipeSoundVelocity<?>)obj).getUuid());
	}
	
}
