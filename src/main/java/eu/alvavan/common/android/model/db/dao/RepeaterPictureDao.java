/*
 * ORMLite data access for RepeaterPicture rows with Integer keys, adding one single-result lookup
 * by deployment id.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.RepeaterPicture;

import java.sql.SQLException;

public interface RepeaterPictureDao extends Dao<RepeaterPicture, Integer> {
    public RepeaterPicture findRepeaterPictureForDeployment(int deploymentId) throws SQLException;

}
