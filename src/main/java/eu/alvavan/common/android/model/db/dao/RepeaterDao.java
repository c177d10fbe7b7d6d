package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.data.device.DeviceFamily;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite DAO for Repeater rows keyed by an Integer id.
 */
public interface RepeaterDao extends Dao<Repeater, Integer> {

	/**
	 * Returns the repeater for a specific serial number
	 * 
	 * @param serialNo
	 * @return
	 * @throws SQLException
	 */
	public Repeater findRepeaterForSerialNo(int serialNo) throws SQLException;

	/**
	 * Return a list of Repeaters for specified RepeaterDeploymentIds.
	 * 
	 * @param repeaterDeploymentIds
	 * @return
	 * @throws SQLException
	 */
	public List<Integer> findRepeaterSerialNosForDeploymentIds(List<Integer> repeaterDeploymentIds)
			throws SQLException;

	/**
	 * Filters by DeviceFamily, which is used here as the repeater type.
	 */
	public List<Repeater> findRepeatersForRepeaterType(DeviceFamily repeaterType)
			throws SQLException;

}
