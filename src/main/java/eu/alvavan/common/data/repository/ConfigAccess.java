package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.data.project.deployment.logger.Logger;

import java.util.List;

/**
 * Named values are stored as ints and addressed by name.
 */
public interface ConfigAccess<DT, TI> extends CrudAccess<Logger<DT, TI>, DT> {
    List<? extends NamedItem> listNamedItems();

    void addNamedItem(NamedItem namedItem);

    void addValue(String name, int value);

    void removeValue(String name);

    void updateValue(String name, int value);

    List<? extends Logger<DT, TI>> findLoggers(String name);

    NamedItem getNamedItem(String name);

    NamedItem findNamedItem(String name);

    NamedItem getNamedItemAt(int id);
}
