/*
 * Device models, each with a numeric code, a display name, a key and a networked flag.
 */
package eu.alvavan.common.data.device;

public enum DeviceModel {
	AL800(				0, "Alpha 800", 			"alpha_800",		false), 
	AL820(				1, "Alpha 820", 			"alpha_820",		false), 
	AL820_GSM(			3, "Alpha 820 GSM",			"alpha_820_gsm",	false), 
	AL820_ETH(			4, "Alpha 820 Ethernet",	"alpha_820_eth",	true), 
	ALPHA_V2(			2, "Alpha 820 V2",			"alpha_820_v2",		true);

	private int code;
	private String displayName, key;
	private final boolean networked;

	private DeviceModel(int code, String displayName, String key, boolean networked) {
		this.code = code;
		this.displayName = displayName;
		this.key = key;
		this.networked = networked;
	}

	/**
	 * Matches the stored code, not the ordinal: ALPHA_V2 is declared last, yet fromCode(2) returns
	 * it; unknown codes give null.
	 */
	public static DeviceModel fromCode(int i) {
		for (DeviceModel model : DeviceModel.values()) {
			if (model.code == i)
				return model;
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	/**
	 * True only for AL820_GSM or AL820_ETH given AL820; for example, AL820.isUpgradeOf(AL820) and
	 * ALPHA_V2.isUpgradeOf(AL820) are both false.
	 */
	public boolean isUpgradeOf(DeviceModel possiblyObsoleteModel) {
		return possiblyObsoleteModel == AL820 && (this == AL820_GSM || this == AL820_ETH);
	}

	@Override
	public String toString() {
		return displayName;
	}

}
