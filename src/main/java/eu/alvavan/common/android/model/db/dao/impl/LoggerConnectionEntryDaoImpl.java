/*
 * Gives LoggerConnectionEntry rows database access with no queries of its own; every operation
 * comes from the inherited base DAO, set up by the constructor from the helper and the wrapped
 * ORMLite DAO.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerConnectionEntry;
import eu.alvavan.common.android.model.db.dao.LoggerConnectionEntryDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

/**
 * Purpose: Database Access for {@link LoggerConnectionEntry}.
 */
public class LoggerConnectionEntryDaoImpl extends RuntimeExceptionDaoEx<LoggerConnectionEntry, Integer> implements LoggerConnectionEntryDao {

    public LoggerConnectionEntryDaoImpl(DatabaseHelper helper, Dao<LoggerConnectionEntry, Integer> innerDao) {
        super(helper, innerDao);
    }
}
