/*
 * Maps chunk ID strings to factories that create the matching Chunk subclasses. A static
 * initializer registers the built-in record types when the class is first used, and register can
 * add or replace entries later. Each ID is taken from the class's @ChunkName annotation, the same
 * source the Chunk constructor uses. getChunkFactory resolves an ID read from data to a factory,
 * while newReader and newWriter create readers and writers that share one charset.
 */
package eu.alvavan.common.chunk;

import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.exception.ChunkError;
import eu.alvavan.common.chunk.io.ChunkReader;
import eu.alvavan.common.chunk.io.ChunkWriter;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.ExtendedHistogramRecord;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LogRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.data.chunk.records.ScheduleRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;
import eu.alvavan.common.datetime.DateTimeType;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * <p>The chunk registry maintains a link between the ChunkId strings found in files and
 * instances of specific Chunk implementations - or FactoryClasses.
 *
 * <p>It registers the built-in chunk types and may be used to register further ones.
 *
 */
public class ChunkRegistry {

  /**
   * ISO-8859-1 maps each character 0 to 255 to a single byte, and the same charset goes to readers
   * and writers so text written by one is read back unchanged by the other.
   */
  private static Charset CHARSET = Charset.forName("iso-8859-1");

  private static final HashMap<String, ChunkFactory> registry = new HashMap<>();

  static {
    // Runs once when the class is initialised, so these built-in types are registered before any
    // lookup or later register call; if two of these classes shared a name, the later line would
    // win.
    register(OperatorRecord.class, OperatorRecord::new);
    register(ProjectRecord.class, ProjectRecord::new);
    register(ServiceAreaRecord.class, ServiceAreaRecord::new);
    register(AlphaRecord.class, AlphaRecord::new);
    register(AlphaPositionRecord.class, AlphaPositionRecord::new);
    register(AlphaDayRecord.class, AlphaDayRecord::new);
    register(AlphaStatusRecord.class, AlphaStatusRecord::new);
    register(LoggerInfoRecord.class, LoggerInfoRecord::new);
    register(LoggerPrepRecord.class, LoggerPrepRecord::new);
    register(PeriodRecord.class, PeriodRecord::new);
    register(LoggerDataRecord.class, LoggerDataRecord::new);
    register(ValueArrayRecord.class, ValueArrayRecord::new);
    register(DayValuesRecord.class, DayValuesRecord::new);
    register(HistogramRecord.class, HistogramRecord::new);
    register(SoundRecord.class, SoundRecord::new);
    register(BinaryRecord.class, BinaryRecord::new);
    register(RepeaterRecord.class, RepeaterRecord::new);
    register(RepeaterRecord2.class, RepeaterRecord2::new);
    register(RepeaterDayRecord.class, RepeaterDayRecord::new);
    register(RawDataRecord.class, RawDataRecord::new);
    register(UnitReference.class, UnitReference::new);
    register(MeasurementLog.class, MeasurementLog::new);
    register(LogRecord.class, LogRecord::new);
    register(DeviceInfo.class, DeviceInfo::new);
    register(InfoRecord.class, InfoRecord::new);
    register(ExtendedHistogramRecord.class, ExtendedHistogramRecord::new);
    register(ScheduleRecord.class, ScheduleRecord::new);
    register(NameRecord.class, NameRecord::new);
  }

  /**
   * The ID comes from chunkClass, not from what the factory creates, so the caller must pass a
   * factory that builds chunks of that same class.
   */
  public static void register(Class<?> chunkClass, ChunkFactory chunkFactory) {
    ChunkName annotation = chunkClass.getAnnotation(ChunkName.class);
    if (annotation == null) {
      // Rejecting unannotated classes here means a bad registration fails at registration time
      // instead of producing an entry with no usable ID.
      throw new ChunkError("The chunk '" + chunkClass.getName()
              + "' has no ID. You must enter its chunk "
              + "ID in the @Chunk annotation.");
    } else {
      registry.put(annotation.name(), chunkFactory);
    }
  }

  public static ChunkFactory getChunkFactory(String chunkId) {
    // Returns null for an ID that was never registered, so callers reading unknown chunk IDs must
    // check for it.
    return registry.get(chunkId);
  }

  public static <DT, TI> ChunkReader<DT, TI> newReader(
          DateTimeType<?, DT, TI> dateTimeType) {
    // Each call returns a new reader bound to the given date time type, so readers for different
    // date time types do not share state through the registry.
    return new ChunkReader<DT, TI>(CHARSET, dateTimeType);
  }

  public static <DT, TI> ChunkWriter<DT, TI> newWriter(
          final DateTimeType<?, DT, TI> dateTimeType) {
    return new ChunkWriter<DT, TI>(CHARSET, dateTimeType);
  }

}
