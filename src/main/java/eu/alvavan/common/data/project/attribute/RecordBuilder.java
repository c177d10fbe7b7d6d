/*
 * Gathers source items and turns each one into an Attribute through the subclass's
 * createAttribute, producing an AttributeMap whose entries keep the states the subclass gave them.
 */
package eu.alvavan.common.data.project.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RecordBuilder<T> {
   
    private List<T> items = new ArrayList<>();

    public RecordBuilder<T> addAll(Collection<T> items) {
        this.items.addAll(items);
        return this;
    }

    public AttributeMap build() {
        AttributeMap map = new AttributeMap();
        for (T item : this.items) {
            // Uses put rather than set, so states are not recomputed; an item whose name repeats
            // replaces the earlier one. Items are not cleared, so build can run again.
            map.put(createAttribute(item));
        }
        return map;
    }

    protected Attribute newAttribute(String name, String value, Class<?> type, Attribute.AttributeState state) {
        return new Attribute(name, value, type, state);
    }

    protected abstract Attribute createAttribute(T item);
}
