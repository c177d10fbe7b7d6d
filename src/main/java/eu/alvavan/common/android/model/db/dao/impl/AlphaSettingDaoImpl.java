/*
 * Reads and removes per-alpha settings stored as property rows keyed by the alpha_id column.
 * Lookups return all settings of one alpha or the row for one property name. Deletion removes a
 * named set of properties for one alpha only. Each SQLException is logged and rethrown as a
 * RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.AlphaSetting;
import eu.alvavan.common.android.model.db.dao.AlphaSettingDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaSettingDaoImpl extends RuntimeExceptionDaoEx<AlphaSetting, Integer> implements AlphaSettingDao {

	private static final Logger log = LoggerFactory.getLogger(AlphaSettingDaoImpl.class);
	
	public AlphaSettingDaoImpl(DatabaseHelper helper,
			Dao<AlphaSetting, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<AlphaSetting> findSettings(int alphaId) {
		try {
			PreparedQuery<AlphaSetting> query = queryBuilder()
					.where()						
					.eq("alpha_id", alphaId)
					.prepare();
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public AlphaSetting findSetting(int alphaId, String property) {
		try {
			PreparedQuery<AlphaSetting> query = queryBuilder()
					.where()
					.eq("property", property).and().eq("alpha_id", alphaId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public void deleteSettings(int alphaId, Collection<String> properties) {
		try {
			DeleteBuilder<AlphaSetting, Integer> deleteBuilder = deleteBuilder();
			// The alpha condition is ANDed with the IN list, so rows of other alphas that have the
			// same property names stay untouched.
			deleteBuilder.where().eq("alpha_id", alphaId).and().in("property", properties);
			
			PreparedDelete<AlphaSetting> delete = deleteBuilder.prepare();
			
			log.debug("Executing query: {}", delete.getStatement());
			delete(delete);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}		
	}

}
