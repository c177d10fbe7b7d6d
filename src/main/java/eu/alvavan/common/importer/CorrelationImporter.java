/*
 * Imports correlation sound-signal chunks as binary records by passing the import context and the
 * correlation purpose to the shared sound-signal chunk importer.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.sound.SoundPurpose;

public class CorrelationImporter<DT, TI> extends SoundSignalChunkImporter<DT, TI, BinaryRecord<DT, TI>> {
    public CorrelationImporter(ImportContext<?, DT, TI> context) {
        super(context, SoundPurpose.CORRELATION);
    }
}
