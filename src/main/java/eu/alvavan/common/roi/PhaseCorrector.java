package eu.alvavan.common.roi;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;

/**
 * Class that gets a phase spectrum series and corrects it by subtracting a
 * linear phase ramp.
 */
public class PhaseCorrector {
    DataCurve source;

    DataCurve shifted;

    private double shift;

    public PhaseCorrector(DataCurve src) {
        this.source = src;
    }

    public DataCurve getSource() {
        return source;
    }

    public DataCurve getShifted() {
        return shifted;
    }

    /**
     * Computes a phase series by subtracting a ramp from the input, with the
     * step derived from the given shift and the source step. A 0 shift will
     * result in the input being associated to the output series.
     *
     * @param shift the shift to apply to input phases, or 0 (result reverts to source)
     */
    public void applyShift(double shift) {
        this.shift = shift;

        // The output is not a copy here but the source object itself, so later changes to source
        // show through.
        if (shift == 0) {
            // nothing to do -> copy source
            this.shifted = source;
            return;
        }

        // allocate the output structure
        double[] output = new double[source.getLength()];

        // get the rotation step
        double rotationStep = PhaseMath.phaseRamp(shift, source.getDelta());

        // apply the rotation
        for (int i = 0; i < output.length; i++) {
            // Since rotationStep is -2*pi*shift*delta, subtracting i * rotationStep adds a rising
            // ramp. The result is not wrapped.
            double data = source.valueAt(i) - i * rotationStep;
            output[i] = data;
        }

        shifted = new ArraySeries(output, source.getOffset(), source.getDelta());
    }
}
