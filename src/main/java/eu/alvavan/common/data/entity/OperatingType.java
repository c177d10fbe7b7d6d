/*
 * Operating types, each with a code, a resource key and a label; toString returns the label.
 */
package eu.alvavan.common.data.entity;

public enum OperatingType {

	UNDEFINED(-1, "undefinedOperatingType", "Undefined"), 
	DRIVEBY(0, "driveByOperatingType", "Drive-By"), 
	ALPHA(1, "alphaOperatingType", "Alpha"), 
	LIFT_AND_SHIFT(2, "liftAndShiftOperatingType", "Lift & Shift"),
	AMI(-2, "amiOperatingType", "AMI"),
	NBIOT(-2, "nbiotOperatingType", "NB-IoT");

	private int code;
	private String key;
	private String label;

	private OperatingType(int code, String key, String label) {
		this.code = code;
		this.key = key;
		this.label = label;
	}

	/**
	 * Negative codes are skipped, so fromCode never returns UNDEFINED (-1), AMI or NBIOT, which
	 * share -2; fromCode(2) gives LIFT_AND_SHIFT and fromCode(-1) gives null.
	 */
	public static OperatingType fromCode(int i) {
		if (i >= 0) {
			for (OperatingType operatingType : OperatingType.values()) {
				if (operatingType.code == i)
					return operatingType;
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

}
