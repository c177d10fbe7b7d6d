package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.deployment.Device;

/**
 * store takes any Device, while update and the loaders are bound to D.
 */
public interface CrudAccess<D extends Device<DT>, DT> {
    void store(Device<?> device);

    void update(D device);

    void remove(int id);

    D load(int id);

    D findBySerialNo(int serialNo);

    D getOrCreate(int serialNo);

    /**
     * Builds the device only; nothing is stored until store.
     */
    D create(int serialNo);
}
