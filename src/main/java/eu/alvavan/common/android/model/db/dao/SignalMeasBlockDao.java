/*
 * Plain ORMLite data access for SignalMeasBlock rows keyed by Integer ids.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.SignalMeasBlock;

public interface SignalMeasBlockDao extends Dao<SignalMeasBlock, Integer> {

}
