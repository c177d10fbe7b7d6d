package eu.alvavan.common.units;

import java.util.Arrays;
import java.util.List;

public class FractionParser {

  /**
   * Interprets a numeric string value with optional fractional parts. Common examples::
   * <ul>
   *   <li>"7"
   *   <li>"3.14159265"
   *   <li>"1 1/64"
   *   <li>"5 3/16"
   * </ul>
   */
  public static double parse(String candidate) {
    // Text after the first character outside digits, space, '-', '/' and '.' is dropped, so "5
    // 3/16 in" parses as "5 3/16".
    candidate = numericPrefix(candidate);
    final List<String> delimiters = Arrays.asList(" ", "-");
    // Space is tried before '-', so "1 1/2" splits on the space. A leading '-' as a sign, as in
    // "-3", splits into "" and "3" and fails when parsing "".
    for (String delimiter : delimiters) {
      if (candidate.contains(delimiter)) {
        // split drops trailing empty strings, so "7-" yields one component and parses as 7.
        String[] components = candidate.split(delimiter);
        if (components.length == 0 || components.length > 2) {
          throw new NumberFormatException("Unrecognized fractional literal: [" + candidate + "]");
        }
        if (1 == components.length) {
          return Double.parseDouble(components[0]);
        }
        return Double.parseDouble(components[0]) + parseFraction(components[1]);
      }
    }
    // No delimiter: a plain number or a bare fraction such as "3/4".
    return parseFraction(candidate);
  }

  /**
   * @return The subset of the prefix up to the first-seen non-numeric character.<br/>
   *   For example "6 3/4" and "del 2" convert to "6 3/4" and "", respectively.
   */
  private static String numericPrefix(String proposedFraction) {
    int length = proposedFraction.length();
    int i = 0;
    for (; i < length; i++) {
      char c = proposedFraction.charAt(i);
      // Blank body is intentional; the loop index marks where the prefix ends.
      if (Character.isDigit(c) || ' ' == c || '-' == c || '/' == c || '.' == c) {
        // Continue collecting the numeric prefix
      } else {
        // This is where we stop collecting
        break;
      }
    }
    return proposedFraction.substring(0, i).trim();
  }

  public static double parseFraction(String candidate) {
    // An empty candidate splits into one empty string, and parseDouble then throws
    // NumberFormatException.
    final String[] split = candidate.split("/");
    if (split.length > 0) {
      switch (split.length) {
        case 1:
          return Double.parseDouble(split[0]);
        case 2:
          return Double.parseDouble(split[0]) / Double.parseDouble(split[1]);
      }
    }
    throw new NumberFormatException("Unrecognized fractional literal: [" + candidate + "]");
  }
}
