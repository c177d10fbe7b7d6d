package eu.alvavan.common.kml;

import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.units.FractionParser;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * Detects the pipe size from a placemark by trying to match a message format pattern to text taken from
 * the placemark.
 * <p/>
 * This class should be extended to implement the method for parsing the placemark (e.g., as plain text,
 * simple data, extended data, etc).
 */
public abstract class Scanner implements Serializable
{
  /**
   * Pattern to match; {mm}, {in} and {*} are the placeholders.
   */
  private String pattern = "{mm}";
  /**
   * If the pattern matches the placemark, the groups are stored here.
   * 0 is millimetres. 1 is inches. 2 is the {*} placeholder.
   */
  private transient Object[] groups;

  /** Pipe material reported on a match. */
  private PipeMaterial material;

  /** Pipe diameter reported on a match. */
  private PipeDiameter diameter;

  /**
   * Flag reported by isMatched() on a match.
   */
  private boolean matched;

  /**
   * Number of successful matches.
   */
  private transient int matchCount = 0;

  /**
   * @param context The current context.
   * @return Text to match against the pattern, or null if there is none.
   */
  protected abstract String parse(PlacemarkContext context);

  /**
   * Gets the pipe diameter and material from the information in the placemark.
   *
   * @param context The current context.
   * @return The parsed text. On a match the groups array is populated.
   */
  public String scan(PlacemarkContext context)
  {
    // Groups are reset first so a failed or null parse never reports the result of an earlier
    // scan.
    this.groups = null;

    String key = this.parse(context);
    if (key != null)
    {
      // An empty pattern can only match empty text; this case is handled directly and yields an
      // empty groups array, so the size getters return null.
      if (key.length() == 0 && this.pattern.length() == 0)
      {
        this.matchCount++;
        this.groups = new Object[] {};
      }
      else
      {
        try
        {
          // Placeholders map to indexes {0}, {1} and {2}, and single quotes are doubled so
          // MessageFormat takes them literally rather than as quoting.
          MessageFormat fmt = new MessageFormat(
            this.pattern.replace("{mm}", "{0}").replace("{in}", "{1}").replace("{*}", "{2}")
              .replace("'", "''"));
          Object[] groups = fmt.parse(key);
          String t = fmt.format(groups);

          // MessageFormat.parse accepts a matching prefix, so formatting the groups back and
          // comparing with the whole key rejects trailing or differing text.
          if (key.equals(t))
          {
            this.matchCount++;
            this.groups = groups;
          }
        }
        catch (ParseException e)
        {
          // no match
        }
      }
    }

    return key;
  }

  /**
   * Null on mismatch.
   *
   * @return Pipe material
   */
  public PipeMaterial getMaterial()
  {
    // Material and diameter are reported only while the last scan matched.
    return this.groups == null ? null : this.material;
  }

  /**
   * Null on mismatch.
   *
   * @return Pipe diameter
   */
  public PipeDiameter getDiameter()
  {
    return this.groups == null ? null : this.diameter;
  }

  /**
   * @return Pipe millimetre diameter
   */
  public Double getMillimetres()
  {
    Double diameter = null;

    if (null != this.groups && this.groups.length > 0 && null != this.groups[0])
    {
      // The value "-1" is taken as 0.0 rather than parsed.
      if ("-1".equals(this.groups[0]))
      {
        return 0.0;
      }

      try
      {
        // Text that is not a number gives null instead of an exception.
        diameter = Double.parseDouble(this.groups[0].toString());
      }
      catch (NumberFormatException e)
      {
        diameter = null;
      }
    }

    return diameter;
  }

  /**
   * @return Pipe inch diameter
   */
  public Double getInches()
  {
    Double diameter = null;

    if (null != this.groups && this.groups.length > 1 && null != this.groups[1])
    {
      if ("-1".equals(this.groups[1]))
      {
        return 0.0;
      }

      try
      {
        // Inch text may be a fraction, so it goes through FractionParser rather than
        // Double.parseDouble.
        diameter = FractionParser.parse(this.groups[1].toString());
      }
      catch (NumberFormatException e)
      {
        diameter = null;
      }
    }

    return diameter;
  }

  /**
   * @return True if there is a match and the matched flag is set.
   */
  public boolean isMatched()
  {
    // Requires both a match on the last scan and the configured flag.
    return this.groups != null && this.matched;
  }

  @SuppressWarnings("StringBufferReplaceableByString")
  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("Scanner [patternStr=");
    builder.append(this.pattern);
    builder.append(", ");
    if (this.material != null)
    {
      builder.append("material=");
      builder.append(this.material);
      builder.append(", ");
    }
    if (this.diameter != null)
    {
      builder.append("diameter=");
      builder.append(this.diameter);
      builder.append(", ");
    }
    builder.append("getClass()=");
    builder.append(getClass());
    builder.append("]");
    return builder.toString();
  }
}
