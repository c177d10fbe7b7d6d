/*
 * Shared base for device-specific deployment importers, which supply the repository through
 * getDeploymentService and the device type used in messages. importDeployments trims overlapping
 * deployments of the same serial number so that their time ranges no longer overlap, saving each
 * edited one, and aborts on an overlap with a deployment in another project. resolveTime picks a
 * deploy time from a record, a device reference or a default, and rejects implausible device
 * times. writeDeploymentArea reports deployments still at the origin to the import's chunk
 * consumer.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.chunk.importer.ImportLogger;
import eu.alvavan.common.data.chunk.records.DeploymentRecord;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.DateTimeType.ExtendedArithmetic;
import eu.alvavan.common.util.function.Supplier;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeploymentImporter<DD extends Deployment<?, DT>, DT> {

	private static final Logger log = LoggerFactory.getLogger(DeploymentImporter.class);

	private DeviceType deviceType;
	private ImportContext<?, DT, ?> context;
	private DateTimeType<?, DT, ?> timeHelper;

	protected abstract DeploymentAccess<? extends DD, ?, DT> getDeploymentService();

	public DeploymentImporter(DeviceType deviceType, ImportContext<?, DT, ?> context) {
		this.deviceType = deviceType;
		this.timeHelper = context.getTimeSource();
		this.context = context;
	}

	/**
	 * Makes sure that no other deployment for the same device overlaps with
	 * the given deployment. For each overlapping pair, the collect time of the
	 * earlier deployment is set to one second before the deploy time of the
	 * later one.
	 */
	public void importDeployments(DD currentDeployment) {
		int serialNo = currentDeployment.getDevice().getSerialNo();
		DeploymentAccess<? extends DD, ?, DT> deploymentDao = getDeploymentService();
		DT deployTime = currentDeployment.getDeployTime();
		
		if (deployTime == null) {
			// A deploy time is required because it bounds the overlap query and decides which
			// deployment of each pair is the earlier one.
			throw new NullPointerException("Found null deployTime for serialNo " + serialNo);
		}
		
		List<? extends DD> deployments = deploymentDao.findDeploymentsForSerialNoOverlappingRange(serialNo, deployTime, currentDeployment.getCollectTime());

		// Check for deployments overlapping the current one
		for (DD deployment : deployments) {
			Integer newDeploymentId = currentDeployment.getId();
			Integer deploymentId = deployment.getId();
			
			// skip the current deployment itself
			if (newDeploymentId != null && newDeploymentId.equals(deploymentId)) {
				log.debug("Continue loop iteration for deployment ID [{}]", newDeploymentId);
				continue;
			}
			
			// If the other deployment starts later, the current one is cut off just before it;
			// otherwise, including equal deploy times, the other one is cut off before the current
			// one. Example: current deployed at 10:00 and other at 12:00 gives the current one a
			// collect time of 11:59:59.
			if (timeHelper.getExtendedArithmetic().isAfter(deployment.getDeployTime(), currentDeployment.getDeployTime())) {
				shiftCollectTime(serialNo, currentDeployment, deployment, deploymentDao);
			} else {
				shiftCollectTime(serialNo, deployment, currentDeployment, deploymentDao);
			}
		}
	}
	
	private void shiftCollectTime(int serialNo, Deployment<?, DT> toEdit, Deployment<?, DT> toMove, DeploymentAccess<? extends DD, ?, DT> deploymentDao) {
		DT moveDt = toMove.getDeployTime();
		Integer projectId = toEdit.getArea().getProject().getId();

		// The edited deployment's project must match the import project. A mismatch aborts the
		// whole import before anything is changed.
		if (!Objects.equals(context.getProject().getId(), projectId)) {
			throw new RuntimeException("Import aborted because measurement for "
					+ deviceType.name() + " " + serialNo + " is deployed in another project at "
					+ timeHelper.toDisplayString(moveDt));
		}

		// One second before the later deploy time keeps the two ranges from touching.
		DT newCollectTime = timeHelper.getExtendedArithmetic().subtractSeconds(moveDt, 1);
		log.debug("Setting collectTime for deployment ID [{}] to [{}]", toEdit.getId(), newCollectTime);
		toEdit.setCollectTime(newCollectTime);
		deploymentDao.saveDeployment(toEdit);
	}
	
	/**
	 * Reports a deployment whose coordinates are at the origin to the
	 * import logger.
	 */
	protected void writeDeploymentArea(Deployment<?, ?> deployment) {
		if (deployment.getCoord().isOrigin()) {
			ImportLogger<DT, ?> logger = context.getChunkConsumer();
			int serialNo = deployment.getDevice().getSerialNo();
			String arname = deployment.getArea().getName();

			if (arname == null) {
				// A placeholder is used when the area has no name, so the logger always gets a
				// name.
				arname = "[unknown]";
			}
			
			logger.logMissingCoordinates(deviceType, serialNo, arname);
		}
	}
	
	protected DT resolveDeployTime(DeploymentRecord<DT, ?> deploymentRecord, Supplier<DT> deviceRef) {
		return resolveTime(deploymentRecord, deviceRef, context.getDefaultTime(), timeHelper.getExtendedArithmetic());
	}

	/**
	 * The order of choice is: the record's deploy time if set; otherwise the device reference; and
	 * defaultTime when that reference is null, dated before 2010, or within two days before
	 * defaultTime or later. Example: with a default of 1 June 12:00, a device time of 30 May 18:00
	 * plus two days is 1 June 18:00, which is after the default, so the default is returned; a
	 * device time of 20 May is kept.
	 */
	public static <DT> DT resolveTime(DeploymentRecord<DT, ?> deploymentRecord, Supplier<DT> deviceRef, DT defaultTime, ExtendedArithmetic<DT> extendedArithmetic) {
		DT deployTime = null;
		
		if (deploymentRecord != null) {
			deployTime = deploymentRecord.deployTime;
			if (deployTime != null) {
				return deployTime;
			}
		}
		
		// The supplier is only called when the record gives no deploy time.
		deployTime = deviceRef.get();
		
		if (deployTime == null) {
			return defaultTime;
		}
		
		int year = extendedArithmetic.getYear(deployTime);
		if (year < 2010) {
			return defaultTime;
		}
		
		// times within two days before the default time or later fall back to it
		if (extendedArithmetic.isAfter(extendedArithmetic.addDays(deployTime, 2), defaultTime)) {
			return defaultTime;
		}
		
		return deployTime;
	}
}
