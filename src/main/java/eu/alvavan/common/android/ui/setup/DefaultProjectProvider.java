/*
 * Supplies the name of a project called "Default", creating and configuring that project on first
 * use. getProjectName looks it up in the shared project repository and calls ensureProject only
 * when it is absent. ensureProject creates the project and its "Default" entry if missing, turns a
 * project property off, and saves sync settings.
 */
package eu.alvavan.common.android.ui.setup;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.ProjectNameSource;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.repository.RecordRepository;

import java.util.Date;

public class DefaultProjectProvider implements ProjectNameSource {

    @Override
    public String getProjectName() {
        Project2<Date> project = SelectionModel.getInstance().getProjectRepository().findByName("Default");
        if (project == null) {
            return ensureProject("Default").getName();
        } else {
            return project.getName();
        }
    }

    /**
     * Existence checks keep repeat calls from adding duplicates, but the property and the sync
     * settings are written again on every call.
     */
    private Project2 ensureProject(String name) {
        RecordRepository<Date> repo = SelectionModel.getInstance().getProjectRepository();
        if (repo.findByName(name) == null) {
            repo.create(name, OperatingType.LIFT_AND_SHIFT);
        }

        // Read back after create rather than using its result, so a silent create failure is
        // caught below.
        Project2<Date> project = repo.findByName(name);
        if (project != null) {
            if (repo.findEntry(project.getId(), "Default") == null) {
                repo.createEntry(project.getId(), "Default");
            }

            // disable Hi-Scan by default
            SelectionModel.getInstance().setProjectProperty(project.getId(), "project.hiscan", false);

            // save the sync settings for the project
            new SyncSettings(OperatingType.LIFT_AND_SHIFT).save(project.getId());
        } else {
            // Thrown when the project is still missing after create, so getProjectName never
            // dereferences a null project.
            throw new IllegalStateException("Project could not be created");
        }
        return project;
    }
}
