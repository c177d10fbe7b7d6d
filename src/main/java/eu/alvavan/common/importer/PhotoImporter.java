/*
 * Attaches a photo chunk to whatever deployment the import context currently holds and stores it
 * as a JPEG picture. The repository is chosen by the deployment's runtime type. An existing
 * picture for the same project and deployment is overwritten instead of adding another. Without a
 * current deployment the photo is dropped without a message.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;

public class PhotoImporter {

	private ImportContext<?, ?, ?> context;

	public PhotoImporter(ImportContext<?, ?, ?> context) {
		this.context = context;
	}

	public void importPhoto(RawDataRecord<?, ?> photo) {
		Deployment<?, ?> deployment = context.getCurrentDeployment();

		if (deployment != null) {
			DeploymentAccess daccess;

			// The order of these instanceof checks decides the repository if a deployment matches
			// more than one type. Any other type aborts with a RuntimeException.
			if (deployment instanceof LoggerDevice) {
				daccess = context.getSource().getAlphaDataAccess();
			} else if (deployment instanceof ExtendedDevice) {
				daccess = context.getSource().getTypedRepository();
			} else if (deployment instanceof LoggerDeployment2) {
				daccess = context.getSource().getLoggerAccess();
			} else {
				throw new RuntimeException("Unsupported deployment type: " + deployment.getClass());
			}

			Picture pic = daccess.findPictureForDeployment(context.getProjectOrNull().getId(), deployment.getId());

			if (pic == null) {
				pic = daccess.createPicture();
			}

			pic.setMimeType("image/jpeg");
			pic.setImageData(photo.data);
			pic.setDeployment(deployment);
			daccess.savePicture(pic);
		}
	}
}
