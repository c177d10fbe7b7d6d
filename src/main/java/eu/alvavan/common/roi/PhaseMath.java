package eu.alvavan.common.roi;

/**
 * Helpers for phase correction computation.
 */
public class PhaseMath {

    public static double phaseRamp(double rotation, double step) {
        // This is the phase change per sample for a delay of rotation: -2*pi*rotation*step.
        return -rotation*2*Math.PI*step;
    }

    /**
     * Adds/removes adequate multiples of PI2 to the given angle so that it lies
     * within [-PI+refAngle .. PI+refAngle] (inclusive).
     *
     * @param angle input phase angle
     * @param refAngle the reference angle to be used as center of region when correcting the input angle
     * @return the wrapped angle
     */
    public static double wrapPhase(double angle, double refAngle) {
            // This only terminates for finite input. The loops do not change NaN or infinite
            // angles.
            while (angle - refAngle > Math.PI) {
                angle -= 2 * Math.PI;
            }
            while (angle - refAngle < -Math.PI) {
                angle += 2 * Math.PI;
            }
        return angle;
    }


}
