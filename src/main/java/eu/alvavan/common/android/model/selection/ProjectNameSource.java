/*
 * Supplies the name of the project that SelectionModel.ensureProject looks up and selects when no
 * stored project can be restored.
 */
package eu.alvavan.common.android.model.selection;

public interface ProjectNameSource {
    /**
     * ensureProject passes the returned name unchanged to findByName in the project repository.
     */
    String getProjectName();
}
