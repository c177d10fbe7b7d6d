/*
 * Writes a localized label from the app's string resources onto each given PipeMaterial constant.
 * Enum constants are single shared instances, so these labels stay visible to every later user of
 * PipeMaterial until this method is called again.
 */
package eu.alvavan.common.android.ui.pipe;

import android.content.Context;
import android.content.res.Resources;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.pipenetwork.PipeMaterial;

/**
 * An induitive way for making the material IDs and the strings of localization
 * bound together.
 * 
 */
public class MaterialLabels {

	/**
	 * Apply material string references on the provided materials.
	 * 
	 * @param context
	 *            The context of the activity
	 * @param materials2
	 *            Material objects to apply string references on.
	 */
	public static void applyMaterialLabels(Context context, PipeMaterial[] materials2) {
		// Resources are fetched once from the given context, and every label is resolved against
		// that context's current configuration.
		Resources resources = context.getResources();
		for (PipeMaterial material : materials2) {
			switch (material) {
			case CAST_IRON:
				material.setLabel(resources.getString(UiResources.StringIds.CAST_IRON));
				break;
			case DUCTILE_IRON:
				material.setLabel(resources.getString(UiResources.StringIds.DUCTILE_IRON));
				break;
			case DUCTILE_IRON_CL:
				material.setLabel(resources.getString(UiResources.StringIds.DUCTILE_IRON_CL));
				break;
			case STEEL:
				material.setLabel(resources.getString(UiResources.StringIds.STEEL));
				break;
			case STEEL_CL:
				material.setLabel(resources.getString(UiResources.StringIds.STEEL_CL));
				break;
			case COPPER:
				material.setLabel(resources.getString(UiResources.StringIds.COPPER));
				break;
			case LEAD:
				material.setLabel(resources.getString(UiResources.StringIds.LEAD));
				break;
			case AC:
				material.setLabel(resources.getString(UiResources.StringIds.AC));
				break;
			case PCCP:
				material.setLabel(resources.getString(UiResources.StringIds.PCCP));
				break;
			case UPVC:
				material.setLabel(resources.getString(UiResources.StringIds.UPVC));
				break;
			case MDPE:
				material.setLabel(resources.getString(UiResources.StringIds.MDPE));
				break;
			case HDPE:
				material.setLabel(resources.getString(UiResources.StringIds.HDPE));
				break;
			case GRP:
				material.setLabel(resources.getString(UiResources.StringIds.GRP));
				break;
			case PE_AL_PE:
				material.setLabel(resources.getString(UiResources.StringIds.PE_AL_PE));
				break;
			case OTHER:
				// OTHER reuses the general Other string, which also labels the custom diameter
				// item.
				material.setLabel(resources.getString(UiResources.StringIds.Other));
				break;
			// Any constant not listed here keeps the label it already had. A material that appears
			// twice in the array is simply labelled twice with the same string.
			default:
				break;
			}
		}
	}

}
