/*
 * Pairs an ORMLite DAO wrapper with the DatabaseHelper that built it, so DAO subclasses can reach
 * the helper through getHelper.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

/**
 * Base of the DAO implementations: ORMLite's {@link RuntimeExceptionDao}, which delegates every
 * {@link Dao} method to the wrapped DAO and rethrows a {@link java.sql.SQLException} as a
 * RuntimeException, plus the helper that created it, so that queries can reach the other DAOs.
 */
public class RuntimeExceptionDaoEx<T, ID> extends RuntimeExceptionDao<T, ID> {

    /**
     * Fixed at construction and never replaced.
     */
    private final DatabaseHelper helper;

    public RuntimeExceptionDaoEx(DatabaseHelper helper, Dao<T, ID> dao) {
        // The superclass wraps the given DAO, and every DAO call goes to it.
        super(dao);
        this.helper = helper;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }
}
