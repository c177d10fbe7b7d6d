/*
 * Holds one named value as a string, along with the runtime class needed to convert it back and a
 * state that records how it changed.
 */
package eu.alvavan.common.data.project.attribute;

import eu.alvavan.common.data.project.convert.ValueConverter;

import java.io.Serializable;

public class Attribute implements Serializable {
   
    /**
     * AttributeMap.set assigns NEW or DIRTY and AttributeMap.remove assigns DELETED; any other
     * state comes in through the four-argument constructor.
     */
    public enum AttributeState {
        CLEAN,
        NEW,
        DIRTY,
        DELETED
    }


    /**
     * Package-private, so AttributeMap and code in this package read and assign these directly.
     */
    String name;
    String value;
    Class<?> type;
    AttributeState state;

    <X> Attribute(String name, X value) {
        this.name = name;
        this.value = ValueConverter.toStringValue(value);
        this.type = value.getClass();
    }

    /**
     * Stores the raw string and the state exactly as given, with no conversion; subclasses outside
     * the package reach it through RecordBuilder.newAttribute.
     */
    Attribute(String name, String value, Class<?> type, AttributeState state) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.state = state;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Converts on every call; for example, raw value "5" with type Integer gives back Integer 5.
     */
    public <X> X getValue() {
        return ValueConverter.fromString(this.value, this.type);
    }

    public String getRawValue() {
        return this.value;
    }

    public Class<?> getType() {
        return this.type;
    }

    public AttributeState getState() {
        return this.state;
    }
}
