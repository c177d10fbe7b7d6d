/*
 * Applies a unit replacement record to the current project. It moves the current deployment of the
 * old serial onto the device with the new serial, creates that device if it is missing, and notes
 * the swap in the deployment comment. replaceUnit picks the repositories by unit type, and
 * moveDeployment does the work through them, taking the project and time source from the import
 * context.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.CrudAccess;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceReplacer {

	private static Logger log = LoggerFactory.getLogger(DeviceReplacer.class);
	
	private ImportContext<?, ?, ?> context;
	
	public DeviceReplacer(ImportContext<?, ?, ?> context) {
		this.context = context;
	}
	
	public void replaceUnit(UnitReference<?, ?> unitRef) {

		DataFactory<?, ?, ?> source = context.getSource();
		
		// Only types 0, 1 and 2 are handled; any other type is logged and nothing is changed.
		switch (unitRef.unitType) {
			
			case 0 : // logger
				moveDeployment(unitRef, "Logger", source.getConfigAccess(), source.getLoggerAccess());
				break;
				
			case 1 : // repeater
				moveDeployment(unitRef, "Repeater", source.getSeriesRepository(), source.getTypedRepository());
				break;
				
			case 2 : // alpha
				moveDeployment(unitRef, "Alpha", source.getDataAccess(), source.getAlphaDataAccess());
				break;
				
			default :
				log.warn("Unsupported unit type: [{}]", unitRef.unitType);
		}
	}

	private void moveDeployment(UnitReference<?, ?> unitRef, String unitName,
			CrudAccess<?, ?> unitBox, DeploymentAccess<?, ?, ?> deploymentBox) {

		// Only a current deployment of the old serial in the context's project is moved; without
		// one, the method stops before touching any device.
		Deployment source = deploymentBox.findCurrentDeploymentForProjectAndSerialNo( context.getProjectOrNull().getId(), unitRef.oldSerial);
		
		if (source == null) {
			
			log.warn("Replacement: Could not find [{}] deployment for serial # [{}]", unitName, unitRef.oldSerial);
			return;
		}
	
		Device unit = unitBox.findBySerialNo(unitRef.newSerial);
		
		if (unit == null) {
			
			unit = unitBox.create(unitRef.newSerial);
			
			log.info("Replacement: Could not find [{}] for serial # [{}] - created it", unitName, unitRef.newSerial);
		}
		
		assignDevice(source, unit);
		
		String comment = source.getComment();
		// Appends one line, joined by a newline unless the comment is empty, such as the current
		// date followed by ": replaced Logger # 100 with # 200".
		source.setComment( (comment.length()>0 ? comment + "\n" : comment) +
				context.getTimeSource().currentDate() +
				": replaced " + unitName + " # " + unitRef.oldSerial + " with # " + unitRef.newSerial );
		
		// The device and the changed deployment are both saved here.
		unitBox.store(unit);
		deploymentBox.saveDeployment(source);
		
		log.info("Replacement: moved [{}] deployment from serial # [{}] to [{}]", unitName, unitRef.oldSerial, unitRef.newSerial);
		
	}


	private void assignDevice(Deployment source, Device unit) {
		
		source.setDevice(unit);
		
	}
	
}
