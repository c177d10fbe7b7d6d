/*
 * Device families, each with a code, serial range bounds, a display name used by toString and a
 * key; ZS800 carries -1 for both bounds.
 */
package eu.alvavan.common.data.device;

public enum DeviceFamily {
	ZS800(0, -1, -1, "ZS 800", "zs_800"), 
	ZS820(1, 1400001, 1499999, "ZS 820", "zs_820");

	private int code, rangeStart, rangeEnd;
	private String displayName, key;

	private DeviceFamily(int code, int rangeStart, int rangeEnd, String displayName, String key) {
		this.code = code;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.displayName = displayName;
		this.key = key;
	}

	/**
	 * Returns the family whose code equals i, or null if none does.
	 */
	public static DeviceFamily fromCode(int i) {
		for (DeviceFamily model : DeviceFamily.values()) {
			if (model.code == i)
				return model;
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	public String toString() {
		return displayName;
	}

}
