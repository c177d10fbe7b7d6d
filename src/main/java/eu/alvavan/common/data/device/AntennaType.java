/*
 * Four antenna choices, each with an integer code and a label that toString returns.
 */
package eu.alvavan.common.data.device;

public enum AntennaType {
	INTERNAL(0,"Internal"), 
	EXTERNAL_1(1,"External 1"), 
	EXTERNAL_2(2,"External 2"),
	EXTERNAL_3(3,"External 3");
	
	private int code;
	private String label;

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
	
	private AntennaType(int code, String label) {
		this.code = code;
		this.label = label;
	}
	
	/**
	 * Scans the constants in turn; any code outside 0–3 returns null rather than throwing.
	 */
	public static AntennaType fromCode(int i) {
	    for (AntennaType antennaType: values()) {
	    	if (antennaType.code == i) return antennaType;
	    }
	    return  null;
	  }

	public String toString() {
	    return label;
	  }	



}
