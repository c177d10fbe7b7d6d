/*
 * Drives the settings activity under Robolectric and checks that values written through its
 * preference pages change what other code computes: formatted distances from UnitFormatter, dot
 * markers from MapStorage and leak icons from CorrelationLeakSymbol. Each test opens a page with
 * openHeader, which clicks a header row, runs the queued main-thread work and takes the first
 * attached fragment, then writes preferences by key on that fragment. tearDown puts the unit
 * system back so a later test does not start in imperial units.
 */
package eu.alvavan.zonescan.multiscan.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.alvavan.common.android.map.point.MapPoint;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.resources.ResourceIds.DrawableIds;
import eu.alvavan.common.android.symbol.CorrelationLeakSymbol;
import eu.alvavan.common.android.zonescan.activities.AppSettingsActivity;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

/** The app settings: units, leak and correlation thresholds as the map and the pipe wizard use them. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Built fresh before each test; the fragments and list views come from it, and it is also the
     * context handed to MapStorage and CorrelationLeakSymbol.
     */
    private PreferenceActivity settings;

    @Before
    public void openSettings() {
        // setup() takes the activity through create, start and resume, so the header list exists
        // when openHeader reads it.
        settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    /** Back to metric; the crash handler that MSApplication installs would end the test JVM on a later error. */
    @After
    public void tearDown() {
        UnitFormatter.getInstance().setUnitSystem(UnitSystem.METRIC);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Clicks the header at the given position and returns the settings fragment it shows. */
    private PreferenceFragment openHeader(int position) {
        ListView headers = settings.getListView();
        shadowOf(headers).performItemClick(position);
        // Idling the main looper lets the work the click queued run, so the page fragment is
        // attached before get(0) looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes fragment 0, so only one page may be attached at a time; a test that opens a second
        // header presses back first.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void imperialUnitsChangeTheFormattedDistances() {
        PreferenceFragment general = openHeader(0);
        ListPreference units = (ListPreference) general.findPreference("metric_imp");
        // Value "1" expects metric output with a decimal comma, "2" imperial: 120.5 m times about
        // 3.2808 gives 395.3 ft.
        units.setValue("1");
        assertEquals("120,5 m", UnitFormatter.getInstance().formatDistance(120.5));

        units.setValue("2");

        assertEquals("395.3 ft", UnitFormatter.getInstance().formatDistance(120.5));
    }

    @Test
    public void thresholdsChangeTheMarkerColours() {
        PreferenceFragment leakScore = openHeader(1);
        // Score 55 gives the yellow dot with the threshold the page starts with; once the yellow
        // threshold is 60, 55 lies below it and the same call must give the green dot.
        assertEquals(DrawableIds.dot_yellow_med, MapStorage.getDotMarkerResource(settings, 55, true, 1000));
        ((EditTextPreference) leakScore.findPreference("leak_threshold_yellow")).setText("60");
        assertEquals(DrawableIds.dot_green_med, MapStorage.getDotMarkerResource(settings, 55, true, 1000));

        // Leaves the leak page so that the fragment openHeader returns next is the correlation
        // page and not the old one.
        settings.onBackPressed();
        PreferenceFragment correlation = openHeader(2);
        ((EditTextPreference) correlation.findPreference("threshold_red")).setText("0.6");
        // The 0.7 passed here lies above the red threshold of 0.6 written just before, and the
        // icon is expected from marker_leak_red.
        MapPoint leak = new MapPoint(1, new GeoCoord(52.0, 13.0), 0.7, 0d);
        // getCreatedFromResId reports which drawable resource the icon bitmap was built from.
        assertEquals(DrawableIds.marker_leak_red, shadowOf(new CorrelationLeakSymbol(leak, settings, 1).getIcon()).getCreatedFromResId());
    }

    @Test
    public void nonNumericThresholdIsRefused() {
        PreferenceFragment correlation = openHeader(2);
        EditTextPreference red = (EditTextPreference) correlation.findPreference("threshold_red");
        ListView list = (ListView) correlation.getView().findViewById(android.R.id.list);
        // Row 0 of the page list must be the threshold_red preference; clicking it opens its edit
        // dialog so getEditText and getDialog are live.
        shadowOf(list).performItemClick(0);
        // The typed text ends in a non-digit; after the positive button, the stored text is
        // expected to be "0.8", not the string as typed.
        red.getEditText().append("0.8x");
        ((AlertDialog) red.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0.8", red.getText());
    }
}
