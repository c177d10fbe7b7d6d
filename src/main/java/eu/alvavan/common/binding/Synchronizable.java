package eu.alvavan.common.binding;

/**
 * An object that takes part in synchronization.
 */
public interface Synchronizable {
  /**
   * Used to schedule this object in the synchronization process.
   */
  public void synchronize();

  /**
   * An object will be marked as synchronized when this method returns true.
   * @return true when synchronized, else false
   */
  public boolean isSynchronized();
}
