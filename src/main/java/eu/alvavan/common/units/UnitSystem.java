package eu.alvavan.common.units;

/**
 * Used to define which units should be used:
 * <ul>
 *   <li> METRIC: use SI units (m, °C, m/s, ...)
 *   <li> IMPERIAL: use imperial units (ft, °F, ft/s, ...)
 * </ul>
 */
@Deprecated
public enum UnitSystem {
  METRIC,
  IMPERIAL
}
