/*
 * Stores one named record per chunk through the entity factory, with its series, serial number,
 * channel, offset, flag and name.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.EntityFactory;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.device.DeviceSeries;

public class RecordImporter<DT> {
    private ImportContext<?, DT, ?> context;

    public RecordImporter(ImportContext<?, DT, ?> context) {
        this.context = context;
    }

    public void importRecord(NameRecord<DT, ?> chunk) {
        EntityFactory<DT> factory = context.getSource().getEntityFactory();
        String name = chunk.name;
        // A missing name is stored as an empty string.
        if (name == null) name = "";
        // The change time lies intervalMinutes before ownerReference; a reference of T with 90
        // gives T minus 90 minutes.
        DT timeOfChange = context.getTimeSource().getExtendedArithmetic().subtractMinutes(chunk.ownerReference, chunk.intervalMinutes);
        factory.createRecord(DeviceSeries.fromOrdinal(chunk.deviceSeries), chunk.serialNo,
            timeOfChange, chunk.channelIndex, chunk.offsetValue, chunk.flagValue,
            name);
    }
}
