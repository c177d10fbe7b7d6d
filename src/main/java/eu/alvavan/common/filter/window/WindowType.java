package eu.alvavan.common.filter.window;

/**
 * Window functions available for filter design.
 */
public enum WindowType {
  /**
   * designFilter accepts only the first two constants.
   */
  KAISER,
  HANNING,
  HAMMING,
}
