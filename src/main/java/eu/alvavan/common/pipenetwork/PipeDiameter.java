/*
 * Lists nominal pipe sizes with their millimetre and inch values, plus a DIAM_CUSTOM catch-all
 * whose values are zero. Lookups from a measured mm or inch value fall back to DIAM_CUSTOM, and
 * formatting picks the value by unit system. The declaration order of the standard sizes matters
 * outside this enum too, because PipeMaterial indexes its velocity tables by ordinal.
 */
package eu.alvavan.common.pipenetwork;

import eu.alvavan.common.data.UnitSystem;

import java.util.Comparator;
import java.util.EnumSet;

/**
 * A nominal size for a pipe.
 */
public enum PipeDiameter {
	DIAM_18(18.0, 0.75, "diam18"),
	DIAM_25(25.0, 1.0, "diam25"),
	DIAM_32(32.0, 1.25, "diam32"),
	DIAM_38(38.0, 1.5, "diam38"),
	DIAM_50(50.0, 2.0, "diam50"),
	DIAM_65(65.0, 2.5, "diam65"),
	DIAM_80(80.0, 3.0, "diam80"),
	DIAM_100(100.0, 4.0, "diam100"),
	DIAM_125(125.0, 5.0, "diam125"),
	DIAM_150(150.0, 6.0, "diam150"),
	DIAM_200(200.0, 8.0, "diam200"),
	DIAM_250(250.0, 10.0, "diam250"),
	DIAM_300(300.0, 12.0, "diam300"),
	DIAM_400(400.0, 16.0, "diam400"),
	DIAM_500(500.0, 20.0, "diam500"),
	DIAM_600(600.0, 24.0, "diam600"),
	DIAM_800(800.0, 32.0, "diam800"),
	DIAM_1000(1000.0, 40.0, "diam1000"),
	DIAM_1200(1200.0, 48.0, "diam1200"),
	DIAM_1500(1500.0, 60.0, "diam1500"),
	DIAM_1800(1800.0, 70.0, "diam1800"),
	DIAM_2000(2000.0, 78.0, "diam2000"),
	DIAM_CUSTOM(0, 0, "diamCustom");

	/**
	 * All sizes except DIAM_CUSTOM, iterated in declaration order.
	 */
	public static final EnumSet<PipeDiameter> standardDiameters = EnumSet
			.complementOf(EnumSet.of(DIAM_CUSTOM));

	/**
	 * Nulls come first, then ordering is by millimetre value; each argument may be a Double or a
	 * PipeDiameter, and any other type fails the cast. DIAM_CUSTOM, at 0 mm, sorts before every
	 * standard size, and a Double 100.0 compares equal to DIAM_100.
	 */
	public static final Comparator<Object> sizeComparator = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				return (o2 == null) ? 0 : -1;
			} else if (o2 == null) {
				return 1;
			} else {
				Double d1 = (o1 instanceof Double) ? (Double) o1 : ((PipeDiameter) o1)
						.getDiameterMm();
				Double d2 = (o2 instanceof Double) ? (Double) o2 : ((PipeDiameter) o2)
						.getDiameterMm();
				return d1.compareTo(d2);
			}
		}
	};

	private double nominalMm;
	private double nominalInch;

	private String key;
	private String label;

	private PipeDiameter(double nominalMm, double nominalInch, String key) {
		this.nominalMm = nominalMm;
		this.nominalInch = nominalInch;
		this.key = key;
		this.label = key;
	}

	public double getDiameterMm() {
		return nominalMm;
	}

	public double getDiameterInch() {
		return nominalInch;
	}

	/**
	 * Exact double match against each constant's mm value, so 100.0 gives DIAM_100 but 99.9 gives
	 * DIAM_CUSTOM.
	 */
	public static PipeDiameter fromMm(double diameter) {
		for (PipeDiameter d : values()) {
			if (diameter == d.getDiameterMm()) {
				return d;
			}
		}
		return DIAM_CUSTOM;
	}

	/**
	 * Same exact match on inches, e.g. 4.0 gives DIAM_100.
	 */
	public static PipeDiameter fromInch(double diameter) {
		for (PipeDiameter d : values()) {
			if (diameter == d.getDiameterInch()) {
				return d;
			}
		}
		return DIAM_CUSTOM;
	}

	public String formatDiameter(UnitSystem unitSystem) {
		return formatWithUnit(unitSystem);
	}

	/**
	 * Formats the nominal diameter in a given unit system: millimetres for
	 * the metric system, inches otherwise.
	 * 
	 * @param unitSystem
	 *            - unit system to use
	 * @return formatted nominal diameter
	 */
	public String formatWithUnit(UnitSystem unitSystem) {
		// Only METRIC selects millimetres; DIAM_100 renders as 100.0 followed by a space and the
		// unit's string, or as 4.0 in any other system.
		return (unitSystem == UnitSystem.METRIC ? getDiameterMm() : getDiameterInch()) + " " + unitSystem.getUnit();

	}

	@Override
	public String toString() {
		// The label is copied from the key, so name() is used only when that key is null.
		String l = label;
		return l == null ? name() : l;
	}

}
