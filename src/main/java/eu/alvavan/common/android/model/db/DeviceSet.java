/*
 * Names a set of devices, stored once per name with its creation date. Its logger entries are
 * reached through a foreign collection that ORMLite fills from the rows pointing back to it.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.project.deployment.NamedItem;

import java.util.Date;

@DatabaseTable
public class DeviceSet implements NamedItem {
	
    @DatabaseField(generatedId=true)
    private int id;
	/**
	 * Unique, so inserting a second set with the same name fails in the database.
	 */
	@DatabaseField(canBeNull=false, unique=true, uniqueIndexName="idx_device_set_name")
    private String name;
	@DatabaseField(canBeNull=false, dataType=DataType.DATE_STRING)
	private Date created;
	@ForeignCollectionField
	private ForeignCollection<LoggerSetEntry> loggerEntries;

	/**
	 * Package-private no-argument constructor that ORMLite uses to build rows when reading.
	 */
	DeviceSet() {
	}

	/**
	 * Stamps the creation date with the current time.
	 */
	public DeviceSet(String name) {
		this.setName(name);
		this.setCreated(new Date());
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}

	public ForeignCollection<LoggerSetEntry> getLoggerEntries() {
		return loggerEntries;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
