/*
 * Resolves the project for an import. A project already in the context is kept. Otherwise one is
 * found by the project record's name or created from the operator record's operating type or
 * device type, then saved and stored in the context.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.sound.DeviceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectImporter<DT> {
    private static final Logger log = LoggerFactory.getLogger(ProjectImporter.class);

    private ImportContext<?, DT, ?> context;

    public ProjectImporter(ImportContext<?, DT, ?> context) {
        this.context = context;
    }

    public void importProject(ProjectRecord<?, ?> chunk) {
        // The operator record is read only when a new project must be created, and it must be
        // non-null then.
        OperatorRecord<DT, ?> ouChunk = context.getOuChunk();
        String projName = chunk.projectName;

        RecordRepository<DT> projectService = context.getSource().getRecordRepository();

        if (projName == null) {
            throw new NullPointerException("projName");
        }

        Project2<DT> project = context.getProject();
        if (project != null) {
            // A project already in the context is kept even when the names differ. The names are
            // compared ignoring case, a mismatch is only logged, and nothing is saved.
            if (!projName.equalsIgnoreCase(project.getName())) {
                log.info("Project chunk has name [{}] but import is occurring in project [{}]", projName, project.getName());
            }
        } else {
            Project2<DT> newProject = projectService.findByName(projName);

            if (newProject == null) {

                // A known operating type creates a project only for drive-by, alpha or
                // lift-and-shift; any other known type leaves newProject null and ends in the
                // exception below. An AMI project is created only when the code is not a known
                // operating type and the device type is AMI.
                OperatingType operatingType = OperatingType.fromCode(ouChunk.operatingTypeCode);
                if (operatingType != null) {
                    if ((ouChunk.operatingTypeCode == OperatingType.DRIVEBY.getCode()
                        || ouChunk.operatingTypeCode == OperatingType.ALPHA.getCode()
                        || ouChunk.operatingTypeCode == OperatingType.LIFT_AND_SHIFT.getCode())) {
                        log.info("Creating project [{}] with operating type [{}]", projName, operatingType);

                        newProject = projectService.create(projName, operatingType);
                        newProject.setOperatingType(OperatingType.fromCode(ouChunk.operatingTypeCode));
                    }
                } else if (ouChunk.deviceTypeCode == DeviceType.AMI.getCode()) {
                    newProject = projectService.create(projName, OperatingType.AMI);
                    newProject.onCalculationRun(context.getTimeSource().now());
                    newProject.setOperatingType(OperatingType.AMI);
                }

                if (newProject == null) {
                    throw new RuntimeException("Unsupported or unavailable operatingType [" + ouChunk.operatingTypeCode + "] trying to create new Project [" + projName + "]");
                }
            }
            // A project found by name is saved, just as a newly created one is, before it goes in
            // the context.
            projectService.save(newProject);
            context.setProject(newProject);
        }
    }
}
