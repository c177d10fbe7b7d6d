/*
 * Looks up repeaters by serial number or device family, and maps deployment ids to repeater serial
 * numbers through a join on the deployment table. Each SQLException is logged and rethrown wrapped
 * in a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.dao.RepeaterDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.data.device.DeviceFamily;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeaterDaoImpl extends RuntimeExceptionDaoEx<Repeater, Integer> implements RepeaterDao {
	private static final Logger log = LoggerFactory.getLogger(RepeaterDaoImpl.class);

	public RepeaterDaoImpl(DatabaseHelper databaseHA, Dao<Repeater, Integer> centralDao) {
		super(databaseHA, centralDao);
	}

	@Override
	public Repeater findRepeaterForSerialNo(int serialNo) {
		try {
			PreparedQuery<Repeater> query = queryBuilder().where().eq("serialNo", serialNo).prepare();
			log.debug("Executing query: {}", query.getStatement());
			// Returns the first matching repeater, or null when no repeater has that serial
			// number.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Repeater> findRepeatersForRepeaterType(DeviceFamily repeaterFamily) {
		try {
			// The DeviceFamily value is compared against the type column in the form ORMLite
			// persists that field.
			PreparedQuery<Repeater> query = queryBuilder().where().eq("type", repeaterFamily).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Integer> findRepeaterSerialNosForDeploymentIds(List<Integer> deploymentIds) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> dQueryBuilder = getHelper().getRepeaterDeploymentDao().queryBuilder();
			// The deployment query is narrowed to the given ids, and joining it keeps only
			// repeaters that those deployments reference.
			dQueryBuilder.where().in("id", deploymentIds);
			// Only id and serialNo are read, and distinct collapses repeated rows. A repeater
			// referenced by both deployment 5 and deployment 6 is therefore reported once.
			PreparedQuery<Repeater> query = queryBuilder().join(dQueryBuilder).selectColumns("id").selectColumns("serialNo").distinct().prepare();
			List<Repeater> retList = query(query);
			ArrayList<Integer> serialNos = new ArrayList<Integer>();
			// The serial numbers are copied out in result order.
			for (Repeater r : retList)
				serialNos.add(r.getSerialNo());
			return serialNos;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

}
