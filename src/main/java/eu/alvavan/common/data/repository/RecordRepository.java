package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.Project;

import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.project.Area;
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
 *  - find : Returns an existing Project by id
 *  - findByName : Returns an existing Project by name
 *  - create : Creates a new Project instance
 *  - insert : Inserts a new Project into persistent storage
 *  - createEntry: creates a new Area for a given Project instance
 *  - insert(Area) : Inserts a new Area into persistent storage
 *  - listEntries : Returns all Areas for a given project id or entity
 *  - getEntry : Returns the given Area id or entity
 *  - findEntry : Returns the given Area for a given project id or entity
 *  - delete : Deletes a Project
 *  - getTimestamps : Returns all start and stop dates attached to a given project id or entity
 *  - readValue: Reads additional values from a given Area entity and attribute key
 * </pre>
 */
public interface RecordRepository<DT> {

    List<? extends Project<DT>> getEntries();

    /**
     * Returns the date interval used for date filters of the given project id.
     */
    Date[] getRange(int id);

    Project<DT> find(int id);

    Project<DT> findByName(String name);

    Project<DT> create(String name, OperatingType operatingType);

    void insert(Project<DT> entity);

    Area createEntry(int projectId, String measuringTag);

    void insert(Area entity);

    List<? extends Area> listEntries(int projectId);

    Area getEntry(int entityId);

    Area findEntry(int projectId, String serialNumber);

    /**
     * Looks up an Area by both project id and entry id, unlike getEntry which takes only the
     * entity id.
     */
    Area lookupEntry(int projectId, int entryId);

    void delete(int id);

    Date[] getTimestamps(int areaId);

    <X> X readValue(int areaId, String key);

    /**
     * Persists the attribute map as the descriptor of the given project id; pairs with
     * findDescriptor.
     */
    void store(int id, AttributeMap descriptor);

    void clearPage(int id);

    /**
     * When addTimestamps is true, the attached start and stop dates are included in the result.
     */
    Date[] getDates(int projectId, boolean addTimestamps);

    AttributeMap findDescriptor(int projectId);
}
