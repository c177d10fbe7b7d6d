/*
 * Five device states, each holding a resource key; the numbers noted beside them are ordinals and
 * shift if the constants are reordered.
 */
package eu.alvavan.common.data.device;

public enum DeviceState {
	DISABLED("deviceStateDisabled"),	//0
	ADDED("deviceStateAdded"), 			//1
	SYNCHRONIZED("deviceStateSynchronized"), //2
	DEPLOYED("deviceStateDeployed"), 	//3
	COLLECTED("deviceStateCollected"); 	//4

	private DeviceState(String resourceKey) {
		this.resourceKey = resourceKey;
	}
	private String resourceKey;
}
