/*
 * Stores one image as bytes plus an optional mime type, tied to a RepeaterDeployment by a foreign
 * key whose delete cascade removes the picture with its deployment.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Picture;

/**
 * Photo of a repeater deployment; deleting the deployment deletes its pictures.
 */
@DatabaseTable
public class RepeaterPicture implements Picture {

	/**
	 * Generated by ORMLite on insert; getId returns 0 before that.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, foreign = true,
			columnDefinition = "integer references repeaterdeployment(id) on delete cascade")
	private RepeaterDeployment repeaterDeployment;

	@DatabaseField
	private String mimeType;

	/**
	 * Required: a picture without image data cannot be inserted.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] imageData;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public byte[] getImageData() {
		return imageData;
	}

	@Override
	public void setImageData(final byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Only a RepeaterDeployment can be stored; any other Deployment type throws ClassCastException.
	 */
	@Override
	public void setDeployment(final Deployment<?, ?> deployment) {
		// A null deployment passes the cast, but the non-null column then rejects the insert.
		repeaterDeployment = (RepeaterDeployment) deployment;
	}
}
