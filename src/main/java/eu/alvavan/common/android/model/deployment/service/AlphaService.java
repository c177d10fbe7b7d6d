/*
 * Maps the generic device repository interface onto the Alpha table, fetching the DAO through
 * SelectionModel's database manager on every call instead of holding a reference. The Device-typed
 * interface methods delegate to the Alpha-typed ones and cast their argument to Alpha, so any
 * other Device implementation ends in a ClassCastException.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDaoImpl;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.sensor.device.AlphaDevice;

public class AlphaService implements eu.alvavan.common.data.repository.DataAccess {

    /**
     * Builds an Alpha in memory only; nothing is persisted until store or a DAO create is called.
     */
    public Alpha createAlpha(int serialNo) {
        return new Alpha(serialNo);
    }

    /**
     * Returns the stored row when one matches the serial number; otherwise builds a new Alpha and
     * persists it through the DAO before returning it, so the caller always gets a database-backed
     * entity.
     */
    public Alpha findOrCreateAlpha(int serialNo) {
        Alpha l = SelectionModel.getDatabaseManager().getDb().getAlphaDao().findAlphaForSerialNo(serialNo);
        if (l == null) {
            l = new Alpha(serialNo);
            SelectionModel.getDatabaseManager().getDb().getAlphaDao().create(l);
        }
        return l;
    }

    public void updateAlpha(AlphaDevice l) {
        SelectionModel.getDatabaseManager().getDb().getAlphaDao().update((Alpha) l);
    }

    public Alpha findAlphaById(int id) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDao().queryForId(id);
    }

    public Alpha findAlphaBySerialNo(int serialNo) {
        return SelectionModel.getDatabaseManager().getDb().getAlphaDao().findAlphaForSerialNo(serialNo);
    }

    @Override
    public Device findBySerialNo(int serialNo) {
        return findAlphaBySerialNo(serialNo);
    }

    @Override
    public Device load(int id) {
        return findAlphaById(id);
    }

    @Override
    public Device getOrCreate(int serialNo) {
        return findOrCreateAlpha(serialNo);
    }

    @Override
    public Device create(int serialNo) {
        return createAlpha(serialNo);
    }

    @Override
    public void store(Device l) {
        // Chooses insert or update by whether a row with the entity's id already exists; an id
        // with no row goes to create.
        AlphaDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getAlphaDao();
        if (dao.queryForId(l.getId()) != null) {
            dao.update((Alpha) l);
        } else {
            dao.create((Alpha) l);
        }
    }

    @Override
    public void update(Device l) {
        updateAlpha((AlphaDevice) l);
    }

    @Override
    public void remove(int id) {
        SelectionModel.getDatabaseManager().getDb().getAlphaDao().deleteById(id);
    }
}
