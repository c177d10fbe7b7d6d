/*
 * Ensures the import context has an area before deployments are created, and leaves any area
 * already set, for example by an area chunk, untouched. A project without areas gets a new area
 * named "Default". Otherwise an area with that name, in any letter case, is preferred, and failing
 * that the first area the collection's iterator returns.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAreaResolver<DT> {

	private final static Logger log = LoggerFactory.getLogger(DefaultAreaResolver.class);

	private ImportContext<?, DT, ?> context;

	public DefaultAreaResolver(ImportContext<?, DT, ?> context) {
		this.context = context;
	}

	public void assignDefaultArea() {
		Project2<DT> project = context.getProjectOrNull();

		if (context.getArea() == null) {
			Area2 defaultArea = null;
			Collection<? extends Area2> allAreas = project.getAreas();

			if (allAreas == null || allAreas.isEmpty()) {
				defaultArea = context.getSource().getRecordRepository().createEntry(project.getId(), "Default");
			} else {
				// find the default area of the project first
				for (Area2 a : allAreas) {
					if ("Default".equalsIgnoreCase(a.getName())) {
						defaultArea = a;
						break;
					}
				}

				// if there's no default area, take any of the project's areas
				if (defaultArea == null) {
					// Which area this is depends on the iteration order of the project's
					// collection.
					defaultArea = allAreas.iterator().next(); // arbitrary
				}
			}

			log.debug("No area found in chunk file for project '{}'. Adding items to area '{}'.", project.getName(), defaultArea.getName());
			context.setArea(defaultArea);
		}
	}
}
