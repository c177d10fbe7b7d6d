/*
 * Four device kinds whose codes, 0 to 3, equal their declaration order.
 */
package eu.alvavan.common.data.entity;

public enum DeviceType {
	LAPTOP(0),
	PDA(1),
	ALPHA(2), 
	AMI(3);	
	
	
	public int getCode() {
		return code;
	}
	
	int code;
	DeviceType(int code){ this.code =  code; }
	
	
	
}
