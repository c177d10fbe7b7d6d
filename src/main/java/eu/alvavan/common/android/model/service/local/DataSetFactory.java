/*
 * Supplies data factories for the local database. Both lookups ignore their qualifier and build a
 * new ServiceRegistry on every call.
 */
package eu.alvavan.common.android.model.service.local;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.access.FactoryProvider;

public class DataSetFactory implements FactoryProvider {


    @Override
    public DataFactory<?, ?, ?> getByName(String qualifier) {
        return new ServiceRegistry();
    }

    @Override
    public DataFactory<?, ?, ?> getByIndex(int qualifier) {
        return new ServiceRegistry();
    }
}
