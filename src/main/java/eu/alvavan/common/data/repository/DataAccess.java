package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.alpha.AlphaDevice;

public interface DataAccess<DT> extends CrudAccess<AlphaDevice<DT>, DT> {
}
