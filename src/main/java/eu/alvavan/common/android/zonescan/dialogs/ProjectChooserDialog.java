/*
 * Lets the user pick, create, rename or delete a project from a list sorted by name. selectedId
 * tracks the chosen project by id across list rebuilds, and refreshList recreates the adapter from
 * the project repository and re-checks the row with that id. New and Edit open a ProjectEditDialog
 * whose callback saves the project and refreshes the list. Delete asks for confirmation and runs a
 * DeleteProjectsTask with this dialog as its ResultCallback. Before deleting, it notes the next
 * project by name, and onResult moves the selection to that project. Both OK and detaching from
 * the window select the checked project by name in SelectionModel; only OK notifies the listener.
 */
package eu.alvavan.common.android.zonescan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.calc.RecordingMode;
import eu.alvavan.common.android.model.calculation.ResultCallback;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.delete.DeleteProjectsTask;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.project.Project2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProjectChooserDialog extends Dialog implements ResultCallback {

    /**
     * Called only from the OK path with the checked project, after SelectionModel has selected it.
     */
    public interface ProjectSelectionListener {
        void onProjectSelected(Project2 project);
    }

    private ListView projectList;
    /**
     * Id of the project to keep checked. It starts from SelectionModel's current project and
     * changes on row click, on create and after deletion. While it is null, refreshList checks no
     * row.
     */
    private Integer selectedId;
    private ArrayAdapter<Project2> adapter;
    private Button deleteButton;
    /**
     * Successor of the project being deleted, computed before the deletion runs and applied in
     * onResult.
     */
    private Project2 pendingProject;
    private ProjectSelectionListener listener;

    public ProjectChooserDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before refreshList below, so the current project is checked on first
        // display.
        selectedId = SelectionModel.getInstance().getProjectId();
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ZonescanResources.LayoutIds.project_chooser_layout);

        final ProjectChooserDialog dialog = this;

        projectList = (ListView) findViewById(ZonescanResources.IdRes.projectList);
        projectList.setOnItemClickListener((parent, view, position, id) -> dialog.onProjectClicked(parent, view, position, id));
        refreshList();

        final Button newBtn = (Button) findViewById(ZonescanResources.IdRes.newProjectBtn);
        newBtn.setOnClickListener(v -> dialog.onNewProject(v));

        final Button editBtn = (Button) findViewById(ZonescanResources.IdRes.editProjectBtn);
        editBtn.setOnClickListener(v -> dialog.onEditProject(v));

        deleteButton = (Button) findViewById(ZonescanResources.IdRes.deleteProjectBtn);
        // refreshList ran before deleteButton was assigned, and its updateDeleteButton call was
        // skipped by the null check, so the button state is set here.
        updateDeleteButton();
        deleteButton.setOnClickListener(v -> dialog.onDeleteProject(v));

        final Button okBtn = (Button) findViewById(ZonescanResources.IdRes.okBtn);
        okBtn.setOnClickListener(v -> dialog.onOkClicked(v));
    }

    /**
     * Only records the id. OK and onDetachedFromWindow read the ListView's checked row, not
     * selectedId.
     */
    private void onProjectClicked(AdapterView parent, View view, int position, long id) {
        final Project2 project = adapter.getItem(position);
        if (project != null) {
            selectedId = project.getId();
        }
    }

    private void onNewProject(View v) {
        final ProjectChooserDialog dialog = this;
        // A null project opens the edit dialog in create mode with an empty name.
        new ProjectEditDialog(getContext(), null, ZonescanResources.StringIds.New_Project, (name, type, originalName, hiscan) -> dialog.onNewProjectSaved(name, type, originalName, hiscan)).show();
    }

    private void onNewProjectSaved(String name, OperatingType type, String originalName, boolean hiscan) {
        // On success, saveNewProject sets selectedId, so the refreshed list checks the new
        // project, or the existing one with the same name.
        saveNewProject(name, type, hiscan);
        refreshList();
    }

    private void onEditProject(View v) {
        if(selectedId != null) {
            Project2 selectedProject = SelectionModel.getInstance().getProjectRepository().getEntity(selectedId);
            if(selectedProject != null) {
                final ProjectChooserDialog dialog = this;
                // setReadOnly(true) keeps the operating type spinner disabled in ProjectEditDialog.
                new ProjectEditDialog(getContext(), selectedProject, ZonescanResources.StringIds.Edit_Project, (name, type, originalName, hiscan) -> dialog.onProjectEdited(name, type, originalName, hiscan)).setReadOnly(true).show();
            }
        }
    }

    private void onProjectEdited(String name, OperatingType type, String originalName, boolean hiscan) {
        updateProject(name, type, originalName, hiscan);
        refreshList();
    }

    private void onDeleteProject(View v) {
        if(selectedId != null) {
            Project2 selectedProject = SelectionModel.getInstance().getProjectRepository().getEntity(selectedId);
            // project to select once the deletion has finished
            pendingProject = findNextProject();

            if (selectedProject != null) {
                ProjectChooserDialog.this.confirmDelete(selectedProject);
            }
        }
    }

    private void onOkClicked(View v) {
        try {
            // The finally block dismisses the dialog even if selecting throws.
            saveSelection();
        }
        finally {
            dismiss();
        }
    }

    /**
     * Selects by the checked row's name in SelectionModel and then notifies the listener, if one
     * is set.
     */
    private void saveSelection() {
        int position = projectList.getCheckedItemPosition();

        if(position != ListView.INVALID_POSITION) {
            Project2 selectedProject = adapter.getItem(position);
            if(selectedProject != null) {
                SelectionModel.getInstance().selectProject(selectedProject.getName());
                if (listener != null) {
                    listener.onProjectSelected(selectedProject);
                }
            }
        }
    }

    /**
     * Runs however the dialog leaves the window, OK included. The model therefore follows the
     * checked row even when the dialog is closed another way, but the listener is not called then.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        int position = projectList.getCheckedItemPosition();

        if(position != ListView.INVALID_POSITION) {
            Project2 selectedProject = adapter.getItem(position);
            if(selectedProject != null) {
                SelectionModel.getInstance().selectProject(selectedProject.getName());
            }
        }
    }

    /**
     * Enabled unless the repository holds exactly one project, so the last remaining project
     * cannot be deleted here. With zero entries the button stays enabled.
     */
    private void updateDeleteButton() {
        if(deleteButton != null) {
            deleteButton.setEnabled(true);
            RecordRepository<Date> projectRepo = SelectionModel.getInstance().getProjectRepository();

            if(projectRepo.getEntries().size() == 1) {
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Returns the project following the selected one in name order, wrapping
     * around to the first one.
     */
    private Project2 findNextProject() {
        // Example: with projects A, B, C and B selected, it returns C; with C selected, it wraps
        // to A. With a single project, it returns that project. It returns null if selectedId is
        // null or matches no project.
        List<Project2> projects = new ArrayList<>(SelectionModel.getInstance().getProjectRepository().getEntries());
        Collections.sort(projects, (o1, o2) -> compareByName2(o1, o2));

        if(selectedId != null) {

            for (int i = 0; i < projects.size(); i++) {
                Project2 project2 = projects.get(i);
                if (selectedId.equals(project2.getId())) {
                    if (i == projects.size() - 1) {
                        return projects.get(0);
                    } else {
                        return projects.get(i + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * String.compareTo orders by UTF-16 code unit, so the ordering is case-sensitive: "Zeta" sorts
     * before "alpha".
     */
    private static int compareByName2(Project2 o1, Project2 o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * A new adapter leaves no row checked, so the loop re-checks the row whose id equals
     * selectedId. If no project matches, the list has no checked row.
     */
    private void refreshList() {
        List<Project2> projects = new ArrayList<>(SelectionModel.getInstance().getProjectRepository().getEntries());
        Collections.sort(projects, (o1, o2) -> ProjectChooserDialog.compareByName(o1, o2));

        adapter = new ArrayAdapter<Project2>(getContext(), android.R.layout.simple_list_item_single_choice, projects);
        projectList.setAdapter(adapter);

        if(selectedId != null) {

            for(int i = 0; i < adapter.getCount(); i++) {
                Project2 project = adapter.getItem(i);
                if(project != null && selectedId.equals(project.getId())) {
                    // Clears any earlier choice before checking the matching row.
                    projectList.clearChoices();
                    projectList.setItemChecked(i, true);
                    break;
                }
            }
        }
        updateDeleteButton();
    }

    private static int compareByName(Project2 o1, Project2 o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * Trims and validates the name. If a project with that name already exists, it is only
     * selected and left unchanged. Otherwise it is created and given its correlation type, HiScan
     * flag and sync settings.
     */
    private void saveNewProject(String name, OperatingType type, boolean hiScan) {
        name = name.trim();
        if (validateName(name)) {
            RecordRepository<Date> projectRepo = SelectionModel.getInstance().getProjectRepository();
            Project2 project = projectRepo.findByName(name);

            if (project == null) {
                project = SelectionModel.getInstance().getProjectRepository().create(name, type);
                // Example: in the ZONESCAN_SMART app without HiScan the mode is SHORT, and in
                // other apps it is MULTISCAN_1_RECORDING. Ticking HiScan overrides both with
                // HISCAN_STANDARD.
                RecordingMode correlationType = AppUtils.matchesAppName(getContext(), AppUtils.ScanMode.ZONESCAN_SMART) ? RecordingMode.SHORT : RecordingMode.MULTISCAN_1_RECORDING;
                if (hiScan) {
                    correlationType = RecordingMode.HISCAN_STANDARD;
                }
                // The mode is stored through its numeric value, converted to a string.
                SelectionModel.getInstance().setProjectProperty(project.getId(), "proj.correlation.type", String.valueOf(correlationType.getValue()));
                SelectionModel.getInstance().setProjectProperty(project.getId(), "project.hiscan", hiScan);

                applyCorrelationSettings(project, type, correlationType, hiScan);
                selectedId = project.getId();
            } else {
                selectedId = project.getId();
            }
        }
    }

    /**
     * Rejects an empty name or one that cannot be encoded as Latin-1, showing a toast for each.
     * Callers pass an already trimmed name, so a name made only of spaces counts as empty.
     */
    private boolean validateName(String name) {
        if (name.isEmpty()) {
            Toast.makeText(getContext(), UiResources.StringIds.Project_Name_Empty, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!PreferenceHelper.canEncodeLatin1(name)) {
            Toast.makeText(getContext(), UiResources.StringIds.Invalid_project_name, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Noise is enabled only for projects without HiScan. The recording mode is applied when one is
     * given, and the settings are saved under the project's id.
     */
    private void applyCorrelationSettings(Project2 project, OperatingType operatingType, RecordingMode correlationMode, boolean hiScan) {
        SyncSettings settings = new SyncSettings(operatingType);
        settings.setNoiseEnabled(!hiScan);
        if (correlationMode != null) {
            settings.applyRecordingMode(correlationMode);
        }
        settings.save(project.getId());
    }

    /**
     * Renames an existing project. If the old name equals the current name, the
     * current project is renamed
     * @param newName      the new name
     * @param operatingType the new operating type
     * @param oldName      the old name
     * @param hiScan       the HiScan flag to store
     */
    private void updateProject(String newName, OperatingType operatingType, String oldName, boolean hiScan) {
        newName = newName.trim();

        if (validateName(newName)) {
            RecordRepository<Date> projectRepo = SelectionModel.getInstance().getProjectRepository();
            Project2 project = projectRepo.findByName(oldName);
            if (project != null) {
                // A name taken by a different project is rejected with a toast. Keeping the same
                // name is allowed, so only the operating type or HiScan flag may change.
                Project2 existing = projectRepo.findByName(newName);
                if (existing != null) {
                    Integer existingId = existing.getId();
                    if (!existingId.equals(project.getId())) {
                        Toast.makeText(getContext(), UiResources.StringIds.Invalid_project_name, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                project.setName(newName);
                project.setOperatingType(operatingType);
                projectRepo.save(project);
                SelectionModel.getInstance().setProjectProperty(project.getId(), "project.hiscan", hiScan);
                refreshList();
                // If the renamed project is the current one in SelectionModel, it is selected
                // again under its new name.
                if (oldName.equals(SelectionModel.getInstance().getProjectName())) {
                    SelectionModel.getInstance().selectProject(newName);
                }
            }
        }
    }

    /**
     * Resolves a string resource so it can be used as a String.format pattern.
     */
    private String getString(int resId) {
        return getContext().getResources().getString(resId);
    }

    private void confirmDelete(final Project2 project) {
        final ProjectChooserDialog dialog = this;

        // The positive button starts the deletion. The negative button has no listener and just
        // closes the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(ZonescanResources.StringIds.Delete_Project)
                .setMessage(String.format(getString(ZonescanResources.StringIds.Delete_project_measurements), "'"+project.getName()+"'"))
                .setPositiveButton(ZonescanResources.StringIds.OK, (dialog1, which) -> dialog.deleteProject(project, dialog1, which)).setNegativeButton(ZonescanResources.StringIds.Cancel, null);
        builder.create().show();
    }

    private void deleteProject(final Project2 project, DialogInterface dialog, int which) {
        // Gets this dialog as its ResultCallback, which leads to onResult for the reselection.
        final DeleteProjectsTask task = new DeleteProjectsTask(getContext(), this, project.getId());
        task.execute();
        dialog.dismiss();
    }

    /**
     * The bundle's content is not read. Without a pending successor, the list is not refreshed
     * here.
     */
    @Override
    public void onResult(Bundle result) {
        if(pendingProject != null) {
            selectedId = pendingProject.getId();
            updateDeleteButton();
            refreshList();
        }
    }

    /**
     * Returns this so the call can be chained before show().
     */
    public ProjectChooserDialog setListener(ProjectSelectionListener listener) {
        this.listener = listener;
        return this;
    }
}
