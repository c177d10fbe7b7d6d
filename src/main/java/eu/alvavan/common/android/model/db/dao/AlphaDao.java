package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.data.device.DeviceModel;

import java.util.List;

/**
 * ORM DAO for Alpha rows keyed by an integer id. A serial number lookup returns null on a miss,
 * and list lookups return empty lists.
 */
public interface AlphaDao extends Dao<Alpha,Integer> {
    /**
     * Gets the alpha for a SerialNo
     * @param serialNo The SerialNo of the alpha to find
     * @return Model of the specified alpha, or null if none was found.
     */
    public Alpha findAlphaForSerialNo(int serialNo);

    /**
     * Finds a list of serial numbers to the given deployment ids
     *
     * @param deploymentIds Ids of the deployment of the alpha
     * @return List of serialNos, or an empty list if none was found.
     */
    public List<Integer> findAlphaSerialNosForDeploymentIds(List<Integer> deploymentIds);

    /**
     * Finds alphas for the given alpha type
     *
     * @param alphaType Type of alpha to search for
     * @return List of alphas for that type
     */
    public List<Alpha> findAlphasForAlphaType(DeviceModel alphaType);
}
