/*
 * Defines an identifiable image attached to a deployment, with its bytes and MIME type.
 */
package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;

public interface Picture extends Identifiable {
	byte[] getImageData();
	void setImageData(byte[] imageData);
	void setMimeType(String mimeType);
	void setDeployment(Deployment<?,?> deployment);
}
