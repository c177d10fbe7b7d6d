/*
 * Stores and reads projects, their areas and their settings for the `RecordRepository<Date>`
 * contract, keeping no state of its own. Every method fetches its DAO fresh from
 * `SelectionModel.getDatabaseManager().getDb()`. Interface methods typed on `Project2` and `Area2`
 * forward to concrete `Project` and `Area` methods, casting where an abstract type comes in.
 * Settings are written from an `AttributeMap` by `store` and read back whole by `findDescriptor`
 * or one at a time by `readValue`. The three date queries return a two-element [min, max] array,
 * or null when neither end exists.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.ProjectSetting;
import eu.alvavan.common.android.model.service.local.converter.ProjectSettingConverter;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.project.attribute.Attribute;
import eu.alvavan.common.data.project.attribute.Attribute.AttributeState;
import eu.alvavan.common.data.project.attribute.AttributeMap;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.entity.OperatingType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectAreaRepository implements RecordRepository<Date> {

    @Override
    public Project2<Date> create(String projectName, final OperatingType operatingType) {
        return createProject(projectName, operatingType);
    }

    /**
     * Persists the new project at once through the DAO and returns that same instance, so the
     * result is already stored when the caller gets it.
     */
    public Project createProject(String projectName, final OperatingType operatingType) {
        Project project = new Project(projectName, operatingType);
        SelectionModel.getDatabaseManager().getDb().getProjectDao().create(project);
        return project;
    }

    /**
     * Only updates an existing row; creating a project goes through `createProject`.
     */
    @Override
    public void save(final Project2<Date> project) {
        // The cast requires the entity to be a Project; any other Project2 fails with
        // ClassCastException.
        SelectionModel.getDatabaseManager().getDb().getProjectDao().update((Project) project);
    }

    @Override
    public Project2<Date> getEntity(final int projectId) {
        return getProjectById(projectId);
    }

    public Project getProjectById(final int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
    }

    @Override
    public void delete(final int projectId) {
        SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .deleteById(projectId);
    }

    @Override
    public List<Project> getEntries() {
        return SelectionModel.getDatabaseManager().getDb()
                .getProjectDao().queryForAll();
    }

    @Override
    public Project2<Date> findByName(String projectName) {
        return findProjectForName(projectName);
    }

    public Project findProjectForName(String projectName) {
        return SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .findProjectForName(projectName);
    }

    @Override
    public void store(final int projectId, final AttributeMap descriptor) {
        // The project is loaded first so that each new setting row below can be linked to it.
        final Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);

        // Update the project settings
        final List<Attribute> meta = descriptor.toList();
        // First pass: collect the names of every attribute not in the CLEAN state, so NEW, DIRTY
        // and any other changed state all lose their old rows.
        List<String> properties = new ArrayList<String>();
        for (final Attribute m : meta) {
            if (m.getState() != AttributeState.CLEAN) {
                properties.add(m.getName());
            }
        }
        // Deleting before the inserts keeps a DIRTY attribute from ending up with both its old and
        // its new row.
        SelectionModel.getDatabaseManager().getDb().getProjectSettingDao()
                .deleteSettings(projectId, properties);
        // Second pass: only NEW and DIRTY attributes get a fresh row. A changed attribute in any
        // other state is therefore just deleted. For example, with a CLEAN, b DIRTY and c in some
        // other non-CLEAN state, rows for b and c are removed and only b is written again.
        for (final Attribute m : meta) {
            if (m.getState() == AttributeState.NEW || m.getState() == AttributeState.DIRTY) {
                final ProjectSetting setting = new ProjectSetting();
                setting.setProject(project);
                setting.setProperty(m.getName());
                setting.setSerializedValue(m.getRawValue());
                setting.setValueClass(m.getType());
                SelectionModel.getDatabaseManager().getDb().getProjectSettingDao().create(setting);
            }
        }
    }

    @Override
    public AttributeMap findDescriptor(final int projectId) {
        // Reads every setting of the project and lets the converter rebuild the full attribute map
        // from them.
        final List<ProjectSetting> projectSettings = SelectionModel.getDatabaseManager().getDb()
                .getProjectSettingDao().findSettings(projectId);
        return new ProjectSettingConverter().addAll(projectSettings).build();
    }

    @Override
    public <X> X readValue(int projectId, String property) {
        final ProjectSetting setting = SelectionModel.getDatabaseManager()
                .getDb().getProjectSettingDao().findSetting(projectId, property);
        X result;
        if (setting == null) {
            result = null;
        } else {
            result = setting.getValue();
        }
        return result;
    }

    @Override
    public Area2 createEntry(int projectId, String areaName) {
        return createArea(projectId, areaName);
    }

    /**
     * Looks the owning project up by id, then persists the new area linked to it, so the area is
     * stored before it is returned.
     */
    public Area createArea(int projectId, String areaName) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
        Area area = new Area(areaName, project);
        SelectionModel.getDatabaseManager().getDb().getAreaDao().create(area);
        return area;
    }

    @Override
    public void insert(Area2 area) {
        // Writes through `update`, so the area must already exist in the store; the cast requires
        // an `Area`.
        SelectionModel.getDatabaseManager().getDb().getAreaDao().update((Area) area);
    }

    @Override
    public Area2 findEntry(final int projectId, final String areaName) {
        return findAreaByProjectAndName(projectId, areaName);
    }

    @Override
    public void deleteArea(final int areaId) {
        SelectionModel.getDatabaseManager().getDb().getAreaDao().deleteById(areaId);
    }

    @Override
    public List<Area> listEntries(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getAreaDao()
                .findAreasForProject(projectId);
    }

    public Area findAreaByProjectAndName(final int projectId, final String areaName) {
        return SelectionModel.getDatabaseManager().getDb().getAreaDao()
                .findAreaForProjectAndName(projectId, areaName);
    }

    public Area getAreaById(final int areaId) {
        return SelectionModel.getDatabaseManager().getDb().getAreaDao()
                .queryForId(areaId);
    }

    public Area findAreaByProjectAndId(final int projectId, final int areaId) {
        return SelectionModel.getDatabaseManager().getDb().getAreaDao()
                .findAreaForProjectAndID(projectId, areaId);
    }

    @Override
    public Area2 find(int projectId, int areaId) {
        return findAreaByProjectAndId(projectId, areaId);
    }

    @Override
    public Area2 getEntry(final int areaId) {
        return getAreaById(areaId);
    }

    @Override
    public Date[] getTimestamps(final int projectId) {
        // Element 0 is the earliest and element 1 the latest measurement date of the project.
        Date[] timestamps = new Date[]{
                SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                        .findMinMeasurementDateForProject(projectId),
                SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                        .findMaxMeasurementDateForProject(projectId)};
        // Null is returned only when both ends are missing. If exactly one query returns null, the
        // array is still returned with that slot left null.
        if (timestamps[0] == null && timestamps[1] == null) {
            timestamps = null;
        }
        return timestamps;
    }

    @Override
    public Date[] getDates(int projectId, boolean includeCalculated) {
        Date[] timestamps = new Date[]{
                SelectionModel.getDatabaseManager().getDb().getCorrelationCalculationDateDao()
                        .findMinCorrelationCalculationDateForProject(projectId, includeCalculated),
                SelectionModel.getDatabaseManager().getDb().getCorrelationCalculationDateDao()
                        .findMaxCorrelationCalculationDateForProject(projectId, includeCalculated)};
        if (timestamps[0] == null && timestamps[1] == null) {
            timestamps = null;
        }
        return timestamps;
    }

    @Override
    public Date[] getRange(int areaId) {
        Date[] timestamps = new Date[]{
                SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                        .findMinMeasurementDateForArea(areaId),
                SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                        .findMaxMeasurementDateForArea(areaId)};
        if (timestamps[0] == null && timestamps[1] == null) {
            timestamps = null;
        }
        return timestamps;
    }
}
