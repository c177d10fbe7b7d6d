/*
 * Holds the length being edited and the reference it is compared with, and turns typed text into a
 * length.
 */
package eu.alvavan.common.android.ui.pipe2;

import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

public class PipeLengthBase extends BaseFragment{

    protected Double currentLength;
    protected Double referenceLength;

    protected Double parseLength(String input) {

        // An empty or unreadable input counts as 0, which callers refuse as a length.
        Number parsed = UnitFormatter.getInstance().parseNumber(input);
        Double currentValue = parsed == null ? 0d : parsed.doubleValue();
        // Imperial input is divided by the formatter's length factor, so both unit systems return
        // values on one scale.
        if (UnitFormatter.getInstance().getUnitSystem() == UnitSystem.IMPERIAL) {
            currentValue = currentValue / UnitFormatter.getInstance().getLengthFactor();
        }

        return currentValue;
    }

    /**
     * Stores the value as currentLength as a side effect, and referenceLength must already be set.
     * With a reference of 100: 110 gives delta 10 and true, 90 gives -10 and false, and 89 gives
     * -11 and true.
     */
    protected boolean hasLengthChanged(Double length) {

        this.currentLength = length;
        Double delta = currentLength - referenceLength;
        return (delta >= 10) || (delta < -10);
    }
}
