package eu.alvavan.common.project;

/**
 * Objects which contain a reference to the containing project should implement this.
 */
public interface ProjectOwner {
	/**
	 * The project that holds this object.
	 */
	Project2<?> getProject();
}
