/*
 * Data access for SignalMeasBlock rows with no queries of its own. All behaviour comes from
 * RuntimeExceptionDaoEx, built from the helper and the wrapped ORMLite Dao.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.dao.SignalMeasBlockDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

public class SignalMeasBlockDaoImpl extends RuntimeExceptionDaoEx<SignalMeasBlock, Integer> implements SignalMeasBlockDao {
    public SignalMeasBlockDaoImpl(DatabaseHelper databaseHelper, Dao<SignalMeasBlock, Integer> dao) {
        super(databaseHelper, dao);
    }
}
