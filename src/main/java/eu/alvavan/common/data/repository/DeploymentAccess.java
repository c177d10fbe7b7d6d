/*
 * Declares how deployments of type DD are created, stored and queried; each one places a Device in
 * an area at a location from a DT time. Lookups go by id, project, area or serial number, and
 * return the current deployments or those for a DA day, an exact DT instant or a DT range.
 * Pictures are created, saved and found per deployment.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.geo.GeoPoint;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DeploymentAccess<DD extends Deployment<?, DT>, DA, DT> {
    /**
     * Deploys the device in the area: its current deployment is collected first, and the new one
     * is stored.
     */
    DD createDeployment(int deviceId, int areaId, GeoPoint location, DT time);

    DD findDeploymentAtExactDeployTime(int projectId, int serialNo, DT deployTime);

    /**
     * Builds the deployment only; saveDeployment stores it.
     */
    DD createDeployment(Area2 area, Device<DT> device, GeoPoint location, DT time);

    List<? extends DD> findDeploymentsForAreaAndDate(int areaId, DA date);

    List<? extends DD> findDeploymentsForSerialNoOverlappingRange(int serialNo, DT from, DT to);

    List<? extends DD> findDeploymentsForProject(Integer projectId);

    /**
     * Takes a collection of ids and returns the deployments in an Integer-keyed map, not a list.
     */
    Map<Integer, ? extends DD> findDeploymentsForIds(Collection<Integer> ids);

    /**
     * Accepts any Deployment with the same DT, not only DD.
     */
    void saveDeployment(Deployment<?, DT> deployment);

    void savePicture(Picture picture);

    Picture createPicture();

    List<? extends DD> findCurrentDeploymentsForArea(int areaId);

    List<? extends DD> findDeploymentsForProjectAndDate(int projectId, DA date);

    Picture findPictureForDeployment(int id, int deploymentId);

    List<? extends DD> findCurrentDeploymentsForProject(int projectId);

    DD findCurrentDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    Integer findSerialNoForDeployment(int deploymentId);

    DD findDeploymentById(int id);

    DD findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo);
}
