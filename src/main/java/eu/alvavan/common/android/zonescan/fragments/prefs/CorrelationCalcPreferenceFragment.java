/*
 * Backs the correlation settings screen: alarm thresholds, database storage quality, correlation
 * distance, and the pipe diameter and material lists. On each resume it refreshes the summaries of
 * the four text preferences through buildSummary and the inherited setEditTextSummary. It then
 * fills both list preferences from the shared diameter and material collections, storing each
 * choice as its enum ordinal in string form. onSharedPreferenceChanged sends the changed key back
 * through the same refresh, so the lists are rebuilt and follow the unit system and material
 * labels that are current at that moment.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.ui.pipe.MaterialLabels;
import eu.alvavan.common.android.ui.preferences.BaseSettingsFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

/**
 * Correlation settings
 */
public class CorrelationCalcPreferenceFragment extends BaseSettingsFragment {

    /**
     * Decimal places passed to setEditTextSummary for the two thresholds, for storage quality, and
     * for any other key handled by the default branch; the correlation distance passes null
     * instead.
     */
    private static final int PRECISION = 2;

    @Override
    protected int getTitleRes() {
        return ZonescanResources.StringIds.Correlation_Settings;
    }

    @Override
    protected int getPreferencesRes() {
        return ZonescanResources.XmlIds.calc_correlation_pref;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each threshold summary puts the stored string value into a localized format string from
        // the resources.
        setEditTextSummary("threshold_red",
                buildSummary("threshold_red"), PRECISION);
        setEditTextSummary("threshold_yellow",
                buildSummary("threshold_yellow"), PRECISION);
        setEditTextSummary("correlation_database_storage_quality",
                buildSummary("correlation_database_storage_quality"), PRECISION);
        setEditTextSummary("correlation_distance", buildSummary("correlation_distance"), null);

        initPipeDiameterPref();
        initPipeMaterialPref();
    }

    /**
     * Builds the summary of the preference referred by the given key.
     *
     * @param key The preference key.
     * @return The summary text, or an empty string for other keys.
     */
    private String buildSummary(String key) {

        // A switch on a String compares with equals, so a null key here throws
        // NullPointerException.
        switch (key) {
            case "threshold_red":
                return String.format(this.getResources()
                                .getString(ZonescanResources.StringIds.Show_correlations_quality_red),
                        AppSettings.getStringSetting(getActivity(), key));
            case "threshold_yellow":
                return String.format(this.getResources()
                                .getString(ZonescanResources.StringIds.Show_correlations_quality_yellow),
                        AppSettings.getStringSetting(getActivity(), key));
            // Unlike the thresholds, this value is read through PrefsHelper instead of
            // AppSettings.
            case "correlation_database_storage_quality":
                return String.format(this.getResources()
                                .getString(ZonescanResources.StringIds.Database_storage_quality),
                        PrefsHelper.getPref(getActivity(), "correlation_database_storage_quality"));
            case "correlation_distance":
                // The distance comes back already formatted, which is why the callers pass a null
                // precision for this key.
                return AppSettings.getFormattedCorrelationDistance(getActivity());

            // Keys outside the four known ones give an empty summary text, which
            // onSharedPreferenceChanged's default branch still hands to setEditTextSummary.
            default:
                return "";
        }
    }

    private void initPipeDiameterPref() {

        // The cast assumes the XML declares "pipe_diameter" as a ListPreference; if the key were
        // missing, findPreference would return null and setEntries would throw.
        ListPreference pipeDiamPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("pipe_diameter");

        // Labels and values come from the same collection in the same order, so label i always
        // pairs with value i.
        pipeDiamPref.setEntries(getDiameterEntries());
        pipeDiamPref.setEntryValues(getDiameterEntryValues());

        String prefValue = pipeDiamPref.getValue();
        // With nothing stored yet, DIAM_100 becomes the choice; ListPreference.setValue also
        // persists that ordinal string, so later reads find a value.
        if (prefValue == null || prefValue.isEmpty()) {
            pipeDiamPref.setValue(Integer.toString(PipeDiameter.DIAM_100.ordinal()));
        }
        // The summary comes from the diameter that PipeSettings resolves, not from the raw list
        // value; a null result leaves the old summary in place.
        PipeDiameter diameter = PipeSettings.getPipeDiameter(getActivity());
        if (diameter != null) {
            pipeDiamPref.setSummary(diameter
                    .formatDiameter(getUnitSystem(UnitFormatter.getInstance())));
        }
    }

    /**
     * Labels are formatted in the unit system that UnitFormatter holds right now, so a metric or
     * imperial switch changes them on the next rebuild.
     */
    private CharSequence[] getDiameterEntries() {
        PipeDiameter[] diameters =
                PipeDiameter.standardDiameters
                        .toArray(new PipeDiameter[PipeDiameter.standardDiameters.size()]);
        CharSequence[] choices = new CharSequence[diameters.length];
        for (int i = 0; i < diameters.length; i++) {
            choices[i] = diameters[i].formatDiameter(getUnitSystem(UnitFormatter.getInstance()));
        }
        return choices;
    }

    /**
     * Maps the formatter's unit enum to the data-layer enum of the same name; every value other
     * than METRIC becomes IMPERIAL.
     */
    private eu.alvavan.common.data.UnitSystem getUnitSystem(UnitFormatter formatter) {
        return (formatter.getUnitSystem() == UnitSystem.METRIC)
                ? eu.alvavan.common.data.UnitSystem.METRIC : eu.alvavan.common.data.UnitSystem.IMPERIAL;
    }

    /**
     * Stored values are enum ordinals, not list positions; reordering the PipeDiameter constants
     * would change what an already stored value means.
     */
    private CharSequence[] getDiameterEntryValues() {
        PipeDiameter[] diameters =
                PipeDiameter.standardDiameters
                        .toArray(new PipeDiameter[PipeDiameter.standardDiameters.size()]);

        CharSequence[] choices = new CharSequence[diameters.length];
        for (int i = 0; i < diameters.length; i++) {
            choices[i] = Integer.toString(diameters[i].ordinal());
        }
        return choices;
    }

    private void initPipeMaterialPref() {

        // Same cast assumption as the diameter list: "pipe_material" must be a ListPreference in
        // the XML.
        ListPreference pipeMatPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("pipe_material");

        pipeMatPref.setEntries(getMaterialEntries());
        pipeMatPref.setEntryValues(getMaterialEntryValues());

        String prefValue = pipeMatPref.getValue();
        if (prefValue == null || prefValue.isEmpty()) {
            // An empty or missing stored value defaults to CAST_IRON and is persisted by setValue.
            pipeMatPref.setValue(Integer.toString(PipeMaterial.CAST_IRON.ordinal()));
        }
        // The summary is the toString of the material that PipeSettings resolves from the stored
        // value.
        pipeMatPref.setSummary(PipeSettings.getPipeMaterial(getActivity()).toString());
    }

    private CharSequence[] getMaterialEntries() {
        PipeMaterial[] materials =
                PipeMaterial.knownMaterials
                        .toArray(new PipeMaterial[PipeMaterial.knownMaterials.size()]);
        // Labels are applied to the array before the loop below reads toString for each material.
        MaterialLabels.applyMaterialLabels(getActivity(), materials);

        CharSequence[] choices = new CharSequence[materials.length];
        for (int i = 0; i < materials.length; i++) {
            choices[i] = materials[i].toString();
        }
        return choices;
    }

    private CharSequence[] getMaterialEntryValues() {
        PipeMaterial[] materials =
                PipeMaterial.knownMaterials
                        .toArray(new PipeMaterial[PipeMaterial.knownMaterials.size()]);

        CharSequence[] choices = new CharSequence[materials.length];
        for (int i = 0; i < materials.length; i++) {
            // Stored as the ordinal string, which matches the default written in
            // initPipeMaterialPref.
            choices[i] = Integer.toString(materials[i].ordinal());
        }
        return choices;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        super.onSharedPreferenceChanged(sharedPreferences, key);

        // The list keys rebuild their whole preference, entries included; the distance keeps a
        // null precision; every other key goes to the default branch.
        switch (key) {
            case "correlation_distance":
                setEditTextSummary(key, buildSummary(key), null);
                break;

            case "pipe_diameter":
                initPipeDiameterPref();
                break;

            case "pipe_material":
                initPipeMaterialPref();
                break;

            default:
                // This covers threshold_red, threshold_yellow and
                // correlation_database_storage_quality, and also any unrelated key, which gets an
                // empty summary from buildSummary.
                setEditTextSummary(key, buildSummary(key), PRECISION);
                break;
        }
    }
}
