package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.Device;

/**
 * store takes any Device, while update and the loaders are bound to D.
 */
public interface CrudAccess<D extends Device<DT>, DT> {
    void store(Device<?> device);

    void update(D device);

    void remove(int id);

    D load(int id);

    D reload(int id);

    D loadCopy(int id);

    D loadCached(int id);
}
