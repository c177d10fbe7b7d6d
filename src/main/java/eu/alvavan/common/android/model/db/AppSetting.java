/*
 * Keeps one application-wide setting as a property name, a serialized value and the name of the
 * value's class, with no tie to any logger. Values are written through
 * ValueConverter.toStringValue and read back through ValueConverter.fromString. The reading side
 * uses the class loaded from the stored class name.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;

import eu.alvavan.common.data.project.convert.ValueConverter;

/**
 * Class represents values for generic application settings of the app.
 *
 */
public class AppSetting
{

	/**
	 * Internal id.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Name of configuration property.
	 */
	@DatabaseField(canBeNull = false, indexName = "idx_app_setting_property")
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
	 * Constructor for internal use only.
	 */
	public AppSetting()
	{

	}

	/**
	 * value must not be null, because setValue reads value.getClass() after serializing it.
	 */
	public <X> AppSetting(String property, X value)
	{
		setProperty(property);
		setValue(value);
	}

	@SuppressWarnings("DesignForExtension")
	public AppSetting(String property, String value, Class<?> className)
	{
		setProperty(property);
		setSerializedValue(value);
		setValueClass(className);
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
		// The unchecked cast moves any type mismatch to the caller's assignment.
		return (X) ValueConverter.fromString(getSerializedValue(), getValueClass());
	}

	public <X> void setValue(X value)
	{
		this.setSerializedValue(ValueConverter.toStringValue(value));
		// Records the runtime class, so a value of 5 is stored under java.lang.Integer.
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
			// An unknown class name is wrapped in an unchecked exception, so getValue fails as
			// well.
			throw new RuntimeException(ex);
		}
	}

	public void setValueClass(Class<?> valueClass)
	{
		this.className = valueClass.getName();
	}

	@Override
	public String toString()
	{
		return getProperty() + ": " + getSerializedValue();
	}
}
