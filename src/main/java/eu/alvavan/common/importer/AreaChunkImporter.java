/*
 * Makes the area named in an area chunk the current area of the import context, creating the area
 * for the project when the repository has no entry with that name. A chunk without an area name
 * aborts with a RuntimeException.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

public class AreaChunkImporter<DT> {

	private ImportContext<?, DT, ?> context;

	public AreaChunkImporter(ImportContext<?, DT, ?> context) {
		this.context = context;
	}

	public void importAreaChunk(ServiceAreaRecord<?, ?> areaChunk) {
		String areaName = areaChunk.area;

		if (areaName == null) {
			throw new RuntimeException("AreaChunk.areaName is null");
		}

		Project2<DT> project = context.getProjectOrNull();
		RecordRepository<DT> pd = context.getSource().getRecordRepository();

		// make sure that this name already exists as an area name,
		// otherwise create it
		Area2 area = pd.findEntry(project.getId(), areaName);

		if (area == null) {
			area = pd.createEntry(project.getId(), areaName);
		}

		// Because an area is now set, DefaultAreaResolver leaves it in place for the deployment
		// imports that follow.
		context.setArea(area);
	}
}
