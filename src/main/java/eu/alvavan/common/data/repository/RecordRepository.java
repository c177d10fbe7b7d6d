package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.project.attribute.AttributeMap;

import java.util.Date;
import java.util.List;

/**
 * DataBinder Interface for recording access
 *
 * Intended use overview:
 * <pre>
 *  - getEntries : Lists all Projects
 *  - getRange: Returns the interval for date filters
 *  - getEntity : Returns an existing Project by id
 *  - findByName : Returns an existing Project by name
 *  - create : Creates a new Project and stores it
 *  - save : Stores the changes of an existing Project
 *  - createEntry: creates a new Area for a given Project instance and stores it
 *  - insert(Area) : Stores the changes of an existing Area
 *  - listEntries : Returns all Areas for a given project id or entity
 *  - getEntry : Returns the given Area id or entity
 *  - findEntry : Returns the given Area for a given project id or entity
 *  - delete : Deletes a Project
 *  - deleteArea : Deletes an Area
 *  - getTimestamps : Returns all start and stop dates attached to a given project id or entity
 *  - readValue: Reads additional values from a given Area entity and attribute key
 * </pre>
 */
public interface RecordRepository<DT> {

    List<? extends Project2<DT>> getEntries();

    /**
     * Returns the date interval used for date filters of the given area id.
     */
    Date[] getRange(int areaId);

    Project2<DT> getEntity(int id);

    Project2<DT> findByName(String name);

    Project2<DT> create(String name, OperatingType operatingType);

    void save(Project2<DT> entity);

    Area2 createEntry(int projectId, String areaName);

    void insert(Area2 entity);

    List<? extends Area2> listEntries(int projectId);

    Area2 getEntry(int entityId);

    Area2 findEntry(int projectId, String areaName);

    /**
     * Looks up an Area by both project id and entry id, unlike getEntry which takes only the
     * entity id.
     */
    Area2 find(int projectId, int entryId);

    void delete(int id);

    Date[] getTimestamps(int projectId);

    <X> X readValue(int projectId, String key);

    /**
     * Persists the attribute map as the descriptor of the given project id; pairs with
     * findDescriptor.
     */
    void store(int id, AttributeMap descriptor);

    void deleteArea(int areaId);

    /**
     * When includeCalculated is true, the calculated correlation dates are included in the result.
     */
    Date[] getDates(int projectId, boolean includeCalculated);

    AttributeMap findDescriptor(int projectId);
}
