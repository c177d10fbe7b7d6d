package eu.alvavan.common.android.model.calc;

import android.content.Context;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.sound2.PipeSoundVelocity;

import java.util.Date;

/**
 * Reads the pipe settings from the android shared preferences and creates a pipe from them.
 */
public class PipeSettings {

    /**
     * Retrieves the pipe material from the android shared preferences.
     *
     * @param context The context to get the android shared preferences from.
     * @return The pipe material from the shared preferences.
     */
    public static PipeMaterial getPipeMaterial(Context context) {
        // Stored as the ordinal of PipeMaterial, so reordering that enum changes which material a
        // saved value selects.
        String sPipeMaterial = AppSettings.getStringPreference(context, "pipe_material");

        if (sPipeMaterial != null && !sPipeMaterial.isEmpty()) {
            // A non-numeric stored value throws NumberFormatException; an out-of-range ordinal
            // falls back to the default.
            int iMat = Integer.parseInt(sPipeMaterial);
            for (PipeMaterial r : PipeMaterial.values()) {
                if (iMat == r.ordinal()) {
                    return r;
                }
            }
        }

        return PipeMaterial.DUCTILE_IRON;
    }

    /**
     * Retrieves the pipe diameter from the android shared preferences.
     *
     * @param context The context to get the android shared preferences from.
     * @return The pipe diameter from the shared preferences.
     */
    public static PipeDiameter getPipeDiameter(Context context) {
        String sPipeDiam = AppSettings.getStringPreference(context, "pipe_diameter");

        if (sPipeDiam != null && !sPipeDiam.isEmpty()) {
            // Same ordinal encoding as material: reordering PipeDiameter changes the meaning of
            // saved values. Only the standard sizes the settings list offers are read; a custom
            // size, stored after a pipe ending in one, has no millimetre value of its own and
            // falls back to the default.
            int iDiam = Integer.parseInt(sPipeDiam);
            for (PipeDiameter r : PipeDiameter.standardDiameters) {
                if (iDiam == r.ordinal()) {
                    return r;
                }
            }
        }

        return PipeDiameter.DIAM_100;
    }

    /**
     * Retrieves the correlation distance from the android shared preferences.
     *
     * @param context The context to get the android shared preferences from.
     * @return The correlation distance from the shared preferences.
     */
    public static Double getCorrelationDistance(Context context) {
        String sCorrelationDistance = AppSettings.getStringPreference(context, "correlation_distance");

        if (sCorrelationDistance != null && !sCorrelationDistance.isEmpty()) {
            // A non-numeric value throws NumberFormatException rather than falling back to 600.
            return Double.valueOf(sCorrelationDistance);
        }

        return 600.0;
    }

    /**
     * Builds a pipe from the saved distance, diameter and material, with the sound velocity
     * derived from material and diameter in mm.
     */
    public static Pipe createCorrelation(Context context) {
        Pipe<Date> correlation = SelectionModel.getInstance().getPipeNetworkRepository().createSegment(null, null, null);
        correlation.setPipeLength(getCorrelationDistance(context));
        PipeDiameter diameter = getPipeDiameter(context);
        correlation.setDiameter(diameter);
        PipeMaterial material = getPipeMaterial(context);
        correlation.setMaterial(material);
        correlation.setSoundVelocity(PipeSoundVelocity
                .calcSoundVelocity(material, Double.valueOf(diameter.getDiameterMm())));

        return correlation;

    }

}
