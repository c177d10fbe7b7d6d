/*
 * Exposes only the generic ORMLite DAO operations for LoggerConnectionEntry rows, keyed by
 * Integer.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerConnectionEntry;

public interface LoggerConnectionEntryDao extends Dao<LoggerConnectionEntry,Integer> {
}
