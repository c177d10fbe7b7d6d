package eu.alvavan.common.kml;

import java.util.regex.Pattern;

/**
 * Held as a base class so writers can use these patterns without qualifying them.
 */
@SuppressWarnings("WeakerAccess")
public class ColorPatterns
{
  /**
   * Pattern for a six-digit hex RGB colour with a leading '#'.
   */
  public static final Pattern HEX_COLOR_PATTERN = Pattern.compile("#[0-9a-f]{6}");

  /**
   * Pattern for an eight-digit hex colour with alpha.
   */
  public static final Pattern HEX_ALPHA_COLOR_PATTERN = Pattern.compile("[0-9a-f]{8}");
}
