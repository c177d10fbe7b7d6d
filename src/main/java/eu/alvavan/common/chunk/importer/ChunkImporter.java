/*
 * Reads a chunk stream and stores its content through a DataFactory. importStream builds an
 * ImportContext and binds it to an existing project when an ID is given. It then hands the stream
 * to a ChunkLoader, whose chunks pass through a FilteringDispatcher into a ChunkDispatcher that
 * fills the context. After a load that does not throw, the measurement range and project name are
 * copied into fields. getResult and getProjectName therefore report the last import that
 * completed, or null before any.
 */
package eu.alvavan.common.chunk.importer;

import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.chunkloader.ChunkLoader;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.datetime.DateTimeInterval;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports an {@code InputStream} and writes its imported data
 * to a (persistent) repository.
 * @param <DA> Date Type
 * @param <DT> DateTime Type
 * @param <TI> Time Interval Type
 */
public class ChunkImporter<DA, DT, TI> {

    private static final Logger LOG = LoggerFactory.getLogger(ChunkImporter.class);
    private DateTimeInterval<DT> result;
    private String projectName;

    private final DataFactory<DA, DT, TI> projectRepository;
    private ImportLogger<DT, TI> listener;

    /**
     * The repository is kept for every later import; the listener receives the import events.
     */
    public ChunkImporter(DataFactory<DA, DT, TI> repository, ImportLogger<DT, TI> listener) {
        projectRepository = repository;
        // A null listener is replaced by an anonymous subclass, which keeps ImportLogger's
        // log-only default behaviour.
        if (listener == null) {
            this.listener = new ImportLogger<DT, TI>() {
            };
        } else {
            this.listener = listener;
        }
    }

    /**
     * Imports the chunk stream.
     * @throws UnexpectedChunkException if a chunk occurs in an unexpected order
     */
    public void importStream(InputStream in, Integer projectId) throws UnexpectedChunkException, IOException {
        try {
            // Configure logging and chunk reading
            ImportContext<DA, DT, TI> context = new ImportContext<>(projectRepository, listener);
            // Without an ID the context starts with no project set.
            if (projectId != null) {
                context.setProject(projectRepository.getRecordRepository().getEntity(projectId));
            }
            // The FilteringDispatcher sits in front of the ChunkDispatcher and gets the listener,
            // the repository and the context's default time. Chunks are decoded with the
            // repository's date-time type.
            new ChunkLoader<>(
                    new FilteringDispatcher<>(listener,
                            new ChunkDispatcher<>(context),
                            projectRepository,
                            context.getDefaultTime())).load(in, projectRepository.getDateTimeType());

            result = context.getMeasRange();
            // The project can still be null here. In that case projectName keeps any earlier value
            // and only a warning is logged.
            Project2<DT> project = context.getProjectOrNull();
            if (project != null) {
                projectName = project.getName();
                LOG.info("Import completed for project [{}]. Context: {}", projectName, context.toString());
            } else {
                LOG.warn("Import completed for null project. Context: {}", context.toString());
            }

        } catch (UnexpectedChunkException ex) {
            // Each catch logs and rethrows the same exception unchanged, so callers see the
            // original type and message.
            LOG.warn("Invalid Chunk Order Exception during import of chunk stream: " + ex.getMessage());
            throw ex;
        } catch (IOException ex) {
            LOG.warn("I/O Exception during import of chunk stream: ", ex);
            throw ex;
        } catch (RuntimeException ex) {
            LOG.warn("RunTime Exception during import of chunk stream: ", ex);
            throw ex;
        }
    }

    public DateTimeInterval<DT> getResult() {
        return result;
    }

    public String getProjectName() {
        return projectName;
    }
}
