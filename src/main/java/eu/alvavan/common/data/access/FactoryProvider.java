/*
 * Resolves a DataFactory by integer index or by name; DataFactory's static lookups delegate here.
 */
package eu.alvavan.common.data.access;

public interface FactoryProvider {
    DataFactory<?, ?, ?> getByIndex(int index);

    DataFactory<?, ?, ?> getByName(String name);
}
