package eu.alvavan.common.binding.api;

/**
 * Collects values and performs the update at once in the flush method.
 * 
 * @param <T> the type of the object that should be updated.
 */
public interface Updater<T> {
  /**
   * Is called to flush the collected values and perform the update.
   */
  public boolean flush();
}
