package eu.alvavan.common.kml;

/**
 * Unchecked, so callers need not declare it.
 */
public class KmlException extends RuntimeException
{
  /**
   * @param message The explanation.
   */
  public KmlException(String message)
  {
    super(message);
  }

  /**
   * Wrapping constructor.
   * @param message The explanation.
   * @param cause The underlying throwable cause.
   */
  public KmlException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * @param cause The underlying throwable cause.
   */
  public KmlException(Throwable cause)
  {
    super(cause);
  }
}
