/*
 * ORMLite data access for Project rows with Integer keys, adding single-result lookups by project
 * name and by ZSNetId.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Project;

import java.sql.SQLException;

public interface ProjectDao extends Dao<Project, Integer> {

    public Project findProjectForName(String projectName) throws SQLException;

    public Project findProjectForZSNetId(int ZSNetId) throws SQLException;

}
