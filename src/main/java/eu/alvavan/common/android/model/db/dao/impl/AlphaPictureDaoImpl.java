/*
 * Finds the picture of one alpha deployment by filtering on the alphaDeployment_id column and
 * returning a single matching row; an SQLException is logged and rethrown as a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.dao.AlphaPictureDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaPictureDaoImpl extends RuntimeExceptionDaoEx<AlphaPicture, Integer> implements AlphaPictureDao {

	private static final Logger log = LoggerFactory.getLogger(AlphaPictureDaoImpl.class);
	
	public AlphaPictureDaoImpl(DatabaseHelper helper,
			Dao<AlphaPicture, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public AlphaPicture findAlphaPictureForDeployment(int alphaDeploymentId) {
		try {
			PreparedQuery<AlphaPicture> query = queryBuilder()
					.where()
					.eq("alphaDeployment_id", alphaDeploymentId)						
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// If several pictures share the deployment, the inherited queryForFirst returns just
			// one of them, the first in the order the database gives.
			return queryForFirst(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

}
