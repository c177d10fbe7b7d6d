/*
 * Converts stored SI values to the active unit system and formats them with locale-specific number
 * formats and unit suffixes. getInstance creates one instance and sets it to METRIC. setUnitSystem
 * picks the English locale for IMPERIAL and German otherwise, then rebuilds the locale-dependent
 * static formats through initFormats; these stay null until the first getInstance call. Distance
 * and speed multiply metres by a feet factor, small lengths divide millimetres by 25.4, and
 * temperature converts Celsius to Fahrenheit. parseNumber accepts either a comma or a point as the
 * decimal separator.
 */
package eu.alvavan.common.units;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats dates and values with their units according to the selected unit system. <br>
 * Singleton
 */
public class UnitFormatter {

  /**
   * ISO-style local timestamp with milliseconds, fixed regardless of locale and unit system.
   */
  static final DateFormat isoTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * Shared by all callers and replaced whenever setUnitSystem runs.
   */
  static DateFormat dateTimeFormat;
  static DateFormat dateFormat;
  static DateFormat timeFormat;
  static NumberFormat numberFormat;
  static DecimalFormat decimalFormat;
  static NumberFormat lengthFormat;
  static NumberFormat oneDecimalFormat;
  static NumberFormat twoDecimalFormat;
  static NumberFormat threeDecimalFormat;
  static NumberFormat preciseFormat;
  private static UnitFormatter instance;
  @Deprecated
  private UnitSystem unitSystem;
  private Locale locale;
  private Logger log = LoggerFactory.getLogger(getClass());

  private UnitFormatter() {
  }

  @Deprecated
  public UnitSystem getUnitSystem() {
    return unitSystem;
  }

  @Deprecated
  public UnitSystem unitSystemForCountry(String country) {
    // Three-letter country codes; any other code, or null, maps to METRIC.
    if ("GBR".equals(country) || "USA".equals(country) || "CAN".equals(country)) {
      return UnitSystem.IMPERIAL;
    } else {
      return UnitSystem.METRIC;
    }
  }

  @Deprecated
  public void setUnitSystem(UnitSystem unitSystem) {
    this.unitSystem = unitSystem;
    // The German locale formats 1234.5 as 1.234,5, and English formats it as 1,234.5.
    locale = (unitSystem == UnitSystem.IMPERIAL) ? Locale.ENGLISH : Locale.GERMAN;
    initFormats();
  }

  private void initFormats() {
    dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.SHORT, locale);
    dateFormat = getDateFormat(DateFormat.MEDIUM);
    timeFormat = getTimeFormat(DateFormat.SHORT);

    numberFormat = NumberFormat.getNumberInstance(locale);
    // parseNumber reads this format's decimal separator to choose how it rewrites its input.
    decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);

    lengthFormat = NumberFormat.getInstance(locale);
    // Rounds to whole numbers, so 12.6 formats as 13.
    lengthFormat.setMinimumFractionDigits(0);
    lengthFormat.setMaximumFractionDigits(0);

    oneDecimalFormat = NumberFormat.getInstance(locale);
    oneDecimalFormat.setMinimumFractionDigits(1);
    oneDecimalFormat.setMaximumFractionDigits(1);

    twoDecimalFormat = NumberFormat.getInstance(locale);
    twoDecimalFormat.setMinimumFractionDigits(2);
    twoDecimalFormat.setMaximumFractionDigits(2);

    threeDecimalFormat = NumberFormat.getInstance(locale);
    threeDecimalFormat.setMinimumFractionDigits(3);
    threeDecimalFormat.setMaximumFractionDigits(3);

    preciseFormat = NumberFormat.getInstance(locale);
    preciseFormat.setMinimumFractionDigits(0);
    // Shows up to nine fraction digits and drops trailing zeros.
    preciseFormat.setMaximumFractionDigits(9);
  }

  public static UnitFormatter getInstance() {
    // Created on the first call, and that first instance is set to METRIC.
    if (instance == null) {
      instance = new UnitFormatter();
      instance.setUnitSystem(UnitSystem.METRIC);
    }

    return instance;
  }

  public String formatTimestamp(Date timestamp) {
    return isoTimestampFormat.format(timestamp);
  }

  public DateFormat getDateFormat(int style) {
    // Built fresh on each call from the current locale.
    return DateFormat.getDateInstance(style, locale);
  }

  public DateFormat getTimeFormat(int style) {
    return DateFormat.getTimeInstance(style, locale);
  }

  public String formatDistance(Number value) {
    // Converts metres to feet under IMPERIAL, so 10 m gives 32.8 ft.
    double convertedValue = value.doubleValue() * getLengthFactor();
    return formatWithUnit(
        oneDecimalFormat, convertedValue, " " + getLengthUnit());
  }

  public double convertLength(Number value) {
    return value.doubleValue() * getLengthFactor();
  }

  public String formatDistanceValue(Number value) {
    double convertedValue = value.doubleValue() * getLengthFactor();
    return oneDecimalFormat.format(convertedValue);
  }

  public String formatSmallLength(Number value) {
    double convertedValue = value.doubleValue() * getSmallLengthFactor();
    return oneDecimalFormat.format(convertedValue);
  }

  public String formatTemperature(Number value) {
    double temperatureValue = value.doubleValue();
    if (unitSystem == UnitSystem.IMPERIAL) {
      // Celsius to Fahrenheit, so 20 gives 68.0 °F.
      temperatureValue = temperatureValue * 1.8 + 32;
    }

    return formatWithUnit(
        oneDecimalFormat,
        temperatureValue,
        " " + getTemperatureUnit());
  }

  public String formatSpeed(Number value) {
    double convertedValue = value.doubleValue() * getLengthFactor();
    // Speed reuses the length factor, so 10 m/s becomes 33 ft/s with no decimals.
    return formatWithUnit(
        lengthFormat, convertedValue, " " + getSpeedUnit());
  }

  public String formatVoltage(Number value) {
    // Voltage is not converted; 12 formats as 12,00 V under the German locale.
    return formatWithUnit(
        twoDecimalFormat,
        value,
        " " + getVoltageUnit());
  }

  public double getLengthFactor() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      // Feet per metre.
      return 3.2808399;
    } else {
      return 1;
    }
  }

  public String getLengthUnit() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      return "ft";
    } else {
      return "m";
    }
  }

  public double getSmallLengthFactor() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      // Millimetres to inches, so 25.4 mm gives 1.0 in.
      return 1d / 25.4d;
    } else {
      return 1;
    }
  }

  public String getSmallLengthUnit() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      return "in";
    } else {
      return "mm";
    }
  }

  public String getTemperatureUnit() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      return "\u00B0F";
    } else {
      return "\u00B0C";
    }
  }

  public String getSpeedUnit() {
    if (unitSystem == UnitSystem.IMPERIAL) {
      return "ft/s";
    } else {
      return "m/s";
    }
  }

  public String getVoltageUnit() {
    return "V";
  }

  public Number parseNumber(String value) {
    String parseString;
    // Turns every comma and point into the locale's decimal separator, so "2,5" and "2.5" both
    // read as 2.5 in either locale.
    switch (decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) {
      case '.':
        parseString = value.replaceAll(",", ".");
        break;
      case ',':
        parseString = value.replaceAll("\\.", ",");
        break;
      default:
        throw new RuntimeException("Unsupported decimal separator: " +
            decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
    }
    try {
      // Parse errors are logged and return null, so callers must handle a null result.
      return oneDecimalFormat.parse(parseString);
    } catch (ParseException e) {
      log.error("Parse error : " + e.getMessage());
      return null;
    }
  }

  private String formatWithUnit(NumberFormat format, Number value, String unit) {
    // A null value formats as "-", without the unit.
    if (value == null) {
      return "-";
    }

    return format.format(value) + unit;
  }
}
