/*
 * Builds one selectable item for each PipeDiameter value. Each item stores its diameter in
 * millimetres and a label in millimetres or inches, depending on the unit system that is current
 * when the item is built. The DIAM_CUSTOM item gets the localized Other string as its label and is
 * also kept on its own. findItem returns it for any diameter that matches no entry exactly, and
 * setDiameter can then give it a concrete value and label.
 */
package eu.alvavan.common.android.ui.pipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

public class DiameterModel {
	private static String otherLabel;
	private List<DiameterItem> items = new ArrayList<DiameterItem>();
	private org.slf4j.Logger log = LoggerFactory.getLogger(this.getClass());
	private DiameterItem customItem;

	public DiameterModel(Context context) {
		// otherLabel is static, so every model shares the most recently loaded string. It is set
		// before the loop because each DiameterItem constructor reads it.
		otherLabel = context.getResources().getString(UiResources.StringIds.Other);
		for (PipeDiameter diam : PipeDiameter.values()) {
			DiameterItem item = new DiameterItem(diam);
			if (diam == PipeDiameter.DIAM_CUSTOM) {
				customItem = item;
			}
			items.add(item);
		}
	}

	public DiameterItem[] getItems() {
		if (items.isEmpty()) {
			log.error("Initialize diam model first");
			return null;
		}
		return items.toArray(new DiameterItem[items.size()]);
	}

	public DiameterItem findItem(double diameter) {
		if (items.isEmpty()) {
			log.error("Initialize diam model first");
			return null;
		}
		for (DiameterItem item : items) {
			// This is an exact double comparison against the millimetre value. A value that
			// differs from a standard diameter only by rounding falls through to customItem.
			if (diameter == item.getDiameter()) {
				return item;
			}
		}
		return customItem;
	}

	public class DiameterItem {
		private PipeDiameter diameterType;
		private double diameter = 0;
		private String label;

		public DiameterItem(PipeDiameter diameter) {
			this.diameterType = diameter;
			this.diameter = diameter.getDiameterMm();
			label = (diameter == PipeDiameter.DIAM_CUSTOM) ? otherLabel
					: String.valueOf(convertToUnit(UnitFormatter.getInstance().getUnitSystem(), diameter));
		}

		private double convertToUnit(UnitSystem unit, PipeDiameter diameter2) {
			return (unit == UnitSystem.METRIC) ? diameter2.getDiameterMm() : diameter2.getDiameterInch();
		}

		/**
		 * Replaces both the value and the label, so the item reads as Other followed by the
		 * formatted length in brackets. Returning this allows the call to be chained straight
		 * after findItem.
		 */
		public DiameterItem setDiameter(double diameter) {
			this.diameter = diameter;
			String unit = String.valueOf(UnitFormatter.getInstance().formatSmallLength(diameter));
			label = otherLabel + "(" + unit + ")";
			return this;
		}

		public PipeDiameter getDiameterType() {
			return diameterType;
		}

		String getLabel() {
			return label;
		}

		public double getDiameter() {
			return diameter;
		}

	}

}
