/*
 * Checks UnitFormatter's output for distance, temperature, small length and speed under both unit
 * systems, and its number parsing. The test switches the shared instance between systems.
 */
package eu.alvavan.common.units;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Robolectric: the app's slf4j binding, logback-android, reads the Android environment
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnitFormatterTest {

    /**
     * UnitFormatter is one shared instance, so a unit system set here would carry into later tests
     * unless it is reset.
     */
    @After
    public void backToMetric() {
        UnitFormatter.getInstance().setUnitSystem(UnitSystem.METRIC);
    }

    @Test
    public void formatsMetricAndImperial() {
        UnitFormatter units = UnitFormatter.getInstance();
        units.setUnitSystem(UnitSystem.METRIC);
        // Under METRIC the output has a decimal comma and under IMPERIAL a point, as asserted;
        // parseNumber still reads a point.
        assertEquals("120,5 m", units.formatDistance(120.5));
        assertEquals("20,0 \u00B0C", units.formatTemperature(20));
        assertEquals(1234.5, units.parseNumber("1234.5").doubleValue(), 1e-9);

        units.setUnitSystem(UnitSystem.IMPERIAL);
        // 100 m is 328.08 ft, which is shown to one decimal.
        assertEquals("328.1 ft", units.formatDistance(100));
        assertEquals("68.0 \u00B0F", units.formatTemperature(20));
        // An input of 25.4 gives 1.0, one output unit per 25.4 input units.
        assertEquals("1.0", units.formatSmallLength(25.4));
        // 2 m/s is 6.56 ft/s, which is rounded to a whole 7 with no decimal.
        assertEquals("7 ft/s", units.formatSpeed(2));
    }
}
