/*
 * Lists device types, each with an integer code used for lookup.
 */
package eu.alvavan.common.sound;

/**
 * This enum represents device types.
 */
public enum DeviceType {
	UNDEFINED(-1),
	LAPTOP(0),
	PDA(1),
	ALPHA(2),
	AMI(3),
	NBIOT(-2)
	;
	
	final int code;
	
	private DeviceType(int code) {
		this.code = code;
	}
	
	/**
	 * Linear scan by code; a code matching no constant, such as 5, returns null rather than
	 * throwing.
	 */
	public static DeviceType fromCode(int code) {
		for (DeviceType deviceType : DeviceType.values()) {
			if(deviceType.code == code) return deviceType;
		}
		return null;
	}
	
	public int getCode() {
		return code;
	}
}
