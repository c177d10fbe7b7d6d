package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDaoImpl;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.repository.SeriesRepository;

import java.util.Date;

/**
 * Repository for repeater rows; every call resolves the DAO anew through SelectionModel, so it
 * always uses the database currently open there.
 */
public class RepeaterStore implements SeriesRepository<Date, Date>
{

	@Override
	public Repeater load(int id)
	{
		return SelectionModel.getDatabaseManager().getDb().getRepeaterDao().queryForId(id);
	}

	@Override
	public Repeater findBySerialNo(int serial)
	{
		return SelectionModel.getDatabaseManager().getDb().getRepeaterDao().findRepeaterForSerialNo(serial);
	}

	@Override
	public Repeater create(int serial)
	{
		return new Repeater(serial);
	}

	/**
	 * Stores repeater instance.
	 *
	 * @param repeater instance
	 */
	@Override
	public void store(Device<?> repeater)
	{
		RepeaterDaoImpl repeaterDao = SelectionModel.getDatabaseManager().getDb().getRepeaterDao();
		// An id lookup picks update or create, so a repeater whose id matches no row is inserted;
		// the cast throws ClassCastException for any Device that is not a Repeater.
		if (repeaterDao.queryForId(repeater.getId()) != null)
		{
			repeaterDao.update((Repeater) repeater);
		}
		else
		{
			repeaterDao.create((Repeater) repeater);
		}
	}

	@Override
	public Repeater getOrCreate(int serial)
	{
		// Looks up by serial number, not by id, and inserts a new row only when none matches, so
		// repeated calls for one serial return the same row.
		Repeater repeater = SelectionModel.getDatabaseManager().getDb().getRepeaterDao()
				.findRepeaterForSerialNo(serial);
		// is the repeater already present in DB?
		if (repeater == null)
		{
			repeater = new Repeater(serial);
			SelectionModel.getDatabaseManager().getDb().getRepeaterDao().create(repeater);
		}
		return repeater;
	}

	@Override
	public void update(DeviceInfo<Date, Date> deviceInfo)
	{
		// Casts to Repeater, so any DeviceInfo of another class throws ClassCastException.
		SelectionModel.getDatabaseManager().getDb().getRepeaterDao().update((Repeater) deviceInfo);
	}

	@Override
	public void remove(int id)
	{
		SelectionModel.getDatabaseManager().getDb().getRepeaterDao().deleteById(id);
	}

}
