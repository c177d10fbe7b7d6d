/*
 * Stores one named setting of a project as a database row, keeping the value as a string plus the
 * name of its runtime class so the value can be rebuilt later. Writing a typed value passes it
 * through ValueConverter to get the string and records value.getClass(). Reading resolves the
 * stored class name with Class.forName and hands both to ValueConverter. The serialized-value
 * constructor and its setters skip conversion and take the string and class as given.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.data.project.convert.ValueConverter;

/**
 * Entity for {@link Project} settings.
 */
@DatabaseTable
public class ProjectSetting {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, indexName = "idx_project_setting_property")
    private String property;

    @DatabaseField(canBeNull = false)
    private String className;
    @DatabaseField(canBeNull = false)
    private String value;

    /**
     * The column definition asks the database to remove settings together with the project row
     * they reference.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    public ProjectSetting() {
    }

    public <X> ProjectSetting(Project project, String property, X value) {
        setProperty(property);
        setValue(value);
        setProject(project);
    }

    public ProjectSetting(Project project, String property, String serializedValue, Class<?> valueClass) {
        setProperty(property);
        setSerializedValue(serializedValue);
        setValueClass(valueClass);
        setProject(project);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getSerializedValue() {
        return value;
    }

    public void setSerializedValue(String value) {
        this.value = value;
    }

    public <X> X getValue() {
        return ValueConverter.fromString(getSerializedValue(), getValueClass());
    }

    /**
     * Needs a non-null value, because its runtime class is taken with value.getClass().
     */
    public <X> void setValue(X value) {
        setSerializedValue(ValueConverter.toStringValue(value));
        setValueClass(value.getClass());
    }

    /**
     * Resolves the class name again on every call; an unknown name becomes an unchecked
     * RuntimeException wrapping the ClassNotFoundException.
     */
    public Class<?> getValueClass() {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setValueClass(Class<?> valueClass) {
        this.className = valueClass.getName();
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public String toString() {
        return getProperty() + ": " + getSerializedValue();
    }
}
