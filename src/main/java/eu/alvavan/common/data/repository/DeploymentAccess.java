package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.Area;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.data.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.geo.GeoPoint;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DD ties the returned deployments to the deployment type; DA is the key or range type used by the
 * queries.
 */
public interface DeploymentAccess<DD extends Deployment<?, DT>, DA, DT> {
    DD createDeployment(int id, int otherId, GeoPoint geoPoint, DT time);

    DD createDeployment(int id, int otherId, DT time);

    DD createDeployment(Area area, Device<DT> device, GeoPoint geoPoint, DT time);

    List<? extends DD> listDeploymentsByKey(int id, DA key);

    List<? extends DD> listDeploymentsInRange(int id, DT from, DT to);

    /**
     * Takes a boxed Integer, unlike the int id parameters of the other list methods.
     */
    List<? extends DD> listDeployments(Integer id);

    /**
     * The result is keyed by integer id for the ids that were requested.
     */
    Map<Integer, ? extends DD> getDeploymentMap(Collection<Integer> ids);

    void addDeployment(Deployment<?, DT> deployment);

    void addPicture(Picture picture);

    Picture getPicture();

    List<? extends DD> listAllDeployments(int id);

    List<? extends DD> listDeploymentsFor(int id, DA key);

    Picture findPicture(int id, int otherId);

    List<? extends DD> listDeploymentsByProject(int id);

    DD findDeployment(int id, int otherId);

    Integer countDeployments(int id);

    DD getDeployment(int id);

    DD getDeploymentAt(int id, int otherId);
}
