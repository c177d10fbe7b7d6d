/*
 * Turns each ProjectSetting row into an attribute for RecordBuilder, carrying its property,
 * serialized value and value class, and marks the attribute CLEAN.
 */
package eu.alvavan.common.android.model.service.local.converter;

import eu.alvavan.common.android.model.db.ProjectSetting;
import eu.alvavan.common.data.project.attribute.Attribute;
import eu.alvavan.common.data.project.attribute.RecordBuilder;

public class ProjectSettingConverter extends RecordBuilder<ProjectSetting> {

    @Override
    protected Attribute createAttribute(ProjectSetting node) {
        return newAttribute(node.getProperty(), node.getSerializedValue(), node.getValueClass(), Attribute.AttributeState.CLEAN);
    }
}
