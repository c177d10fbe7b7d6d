/*
 * Converts values to strings and back, given a target class, so that attribute values can be kept
 * as text. Dates go through DateUtils' formatter in both directions and enums go by name, so both
 * round-trip when the same class is supplied.
 */
package eu.alvavan.common.data.project.convert;

import eu.alvavan.common.datetime.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class ValueConverter {
  
    public static <X> String toStringValue(X value) {
        if (value instanceof Date) {
            return DateUtils.getFormatter().format((Date)value);
        } else if (value instanceof Enum) {
            // Uses name() rather than toString() so that Enum.valueOf in fromString finds the
            // constant.
            return ((Enum<?>)value).name();
        } else {
            // A null value throws NullPointerException here.
            return value.toString();
        }
    }

    public static <X> X fromString(String stringValue, Class<?> type) {
        try {
            // Enums are checked first; a name with no matching constant makes Enum.valueOf throw
            // IllegalArgumentException.
            if (type.isEnum()) {
               return (X)Enum.valueOf((Class<Enum>)type,stringValue);
            }
            // Each check asks whether type is a supertype of the listed class, in this order.
            // Object or CharSequence therefore match String and get the raw string, while Number
            // skips Date and Boolean and is parsed as an Integer.
            if (type.isAssignableFrom(String.class)) {
                return (X)stringValue;
            }
            if (type.isAssignableFrom(Date.class)) {
                return (X)DateUtils.getFormatter().parse(stringValue);
            }
            // Boolean.valueOf gives true only for "true" in any letter case; anything else, null
            // included, gives false.
            if (type.isAssignableFrom(Boolean.class)) {
                return (X)Boolean.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Integer.class)) {
                return (X)Integer.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Double.class)) {
                return (X)Double.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Float.class)) {
                return (X)Float.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Short.class)) {
                return (X)Short.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Long.class)) {
                return (X)Long.valueOf(stringValue);
            }
            if (type.isAssignableFrom(Byte.class)) {
                return (X)Byte.valueOf(stringValue);
            }
            // A type that matches none of the checks, such as BigDecimal, gives null.
            return null;
        } catch (ParseException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
}
