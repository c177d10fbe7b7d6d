package eu.alvavan.common.android.model.selection;

/**
 * Callback interface for changes of project data
 *
 */
public interface SelectionListener {
	/**
	 * Called on the main thread, and only for the project currently selected.
	 */
	void onNameChanged(int projectId, String name);
	void onCounterChanged(int projectId, int stdId);
	void onValueChanged(int projectId, int stdId, Double value);
	void onStatusChanged(int projectId);
}
