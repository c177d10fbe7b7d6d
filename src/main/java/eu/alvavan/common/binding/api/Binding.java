package eu.alvavan.common.binding.api;

/**
 * Encapsulation of a binding with the ability to apply it to an object.
 */
public interface Binding {
  /**
   * Apply the created binding to an object.
   * @param target the object that is pointed to by the binding.
   */
  public void apply(Object target);
}
