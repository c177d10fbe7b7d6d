/*
 * A keyed set of Attribute objects that marks, per name, whether a value was added, changed or
 * removed. Values enter through set, which converts them to strings, and come back through
 * getValue, which converts them to the stored class.
 */
package eu.alvavan.common.data.project.attribute;

import eu.alvavan.common.data.project.convert.ValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttributeMap implements Serializable, Iterable<Attribute> {

	/**
	 * Keyed by attribute name, so there is at most one attribute per name.
	 */
	Map<String, Attribute> attributes;

	public AttributeMap() {
		this.attributes = new HashMap<String, Attribute>();
	}

	public <X> X getValue(String attributeName) {
		Attribute attribute = this.attributes.get(attributeName);
		// Returns null for an unknown name or a null raw value, but still returns the value of an
		// attribute marked DELETED.
		if (attribute != null && attribute.value != null) {
			return ValueConverter.fromString(attribute.value,attribute.type);
		}
		return null;
	}

	public Attribute getAttribute(String attributeName) {
		return this.attributes.get(attributeName);
	}

	public <X> void set(String name, X value) {
		Attribute attribute = new Attribute(name, value);
		// The check runs before put, so any name already present becomes DIRTY, even one marked
		// DELETED; for example, remove("a") then set("a", 1) leaves "a" DIRTY.
		if (this.attributes.containsKey(name)) {
			attribute.state = Attribute.AttributeState.DIRTY;
		} else {
			attribute.state = Attribute.AttributeState.NEW;
		}
		this.attributes.put(name, attribute);
	}

	/**
	 * Keeps the attribute's own state instead of working out NEW or DIRTY; RecordBuilder.build
	 * relies on this.
	 */
	void put(Attribute attribute) {
		this.attributes.put(attribute.name, attribute);
	}

	// Only marks the attribute as deleted; the entry stays in the map.
	public void remove(String name) {
		Attribute attribute = this.attributes.get(name);
		if (attribute != null) {
			attribute.state = Attribute.AttributeState.DELETED;
		}
	}

	@Override
	public Iterator<Attribute> iterator() {
		// HashMap order is unspecified, and DELETED attributes are included, both here and in
		// toList.
		return this.attributes.values().iterator();
	}

	public List<Attribute> toList() {
		List<Attribute> result = new ArrayList<Attribute>();
		for (Attribute attribute : this) {
			result.add(attribute);
		}
		return result;
	}

}
