/*
 * Holds one named setting for a specific alpha logger, stored as a string value plus the name of
 * the value's class. setValue turns a typed value into that string with ValueConverter and records
 * its runtime class. getValue loads the class with Class.forName and hands both to ValueConverter
 * to rebuild the typed value. The alpha column cascades on delete, so a logger's settings
 * disappear with its row.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.data.project.convert.ValueConverter;

/**
 * Class represents values for settings of a specific alpha logger.
 *
 */
@DatabaseTable
public class AlphaSetting
{

	/**
	 * Internal id.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Name of configuration property.
	 */
	@DatabaseField(canBeNull = false, indexName = "idx_project_setting_property")
	private String property;

	/**
	 * Configuration value.
	 */
	@DatabaseField(canBeNull = false)
	private String value;

	/**
	 * Each value has to have it's class for conversion.
	 */
	@DatabaseField(canBeNull = false)
	private String className;

	/**
	 * Sensor configured by this value.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnDefinition =
			"integer references alpha(id) on delete cascade")
	private Alpha alpha;

	/**
	 * Constructor for internal use only.
	 */
	public AlphaSetting()
	{

	}

	/**
	 * setValue must see a non-null value, because it calls value.getClass().
	 */
	public <X> AlphaSetting(Alpha alpha, String property, X value)
	{
		setProperty(property);
		setValue(value);
		setAlpha(alpha);
	}

	/**
	 * The string is stored as given, so it must be in the form ValueConverter can parse back into
	 * className, or getValue fails later.
	 */
	@SuppressWarnings("DesignForExtension")
	public AlphaSetting(Alpha alpha, String property, String value, Class<?> className)
	{
		setProperty(property);
		setSerializedValue(value);
		setValueClass(className);
		setAlpha(alpha);
	}

	public int getId()
	{
		return id;
	}

	@SuppressWarnings("unused")
	public void setId(int id)
	{
		this.id = id;
	}

	public String getProperty()
	{
		return property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public String getSerializedValue()
	{
		return value;
	}

	public void setSerializedValue(String value)
	{
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public <X> X getValue()
	{
		// The cast is unchecked, so asking for the wrong X only fails with ClassCastException
		// where the caller uses the result.
		return (X) ValueConverter.fromString(getSerializedValue(), getValueClass());
	}

	public <X> void setValue(X value)
	{
		this.setSerializedValue(ValueConverter.toStringValue(value));
		// The runtime class is recorded, so setValue(5) stores java.lang.Integer.
		this.setValueClass(value.getClass());
	}

	@SuppressWarnings("DesignForExtension")
	public Class<?> getValueClass()
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
			// A stored class name that no longer resolves, for example a renamed class, makes
			// every getValue call throw.
			throw new RuntimeException(ex);
		}
	}

	public void setValueClass(Class<?> valueClass)
	{
		this.className = valueClass.getName();
	}

	public Alpha getAlpha()
	{
		return alpha;
	}

	public void setAlpha(Alpha alpha)
	{
		this.alpha = alpha;
	}

	@Override
	public String toString()
	{
		// Shows the serialized string, not the rebuilt typed value.
		return getProperty() + ": " + getSerializedValue();
	}
}
