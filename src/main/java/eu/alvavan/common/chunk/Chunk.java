/*
 * Defines the base for every chunk type: each concrete subclass gets its chunk ID from its own
 * @ChunkName annotation when constructed, and implements read and write against a chunk body
 * reader or writer using a date time type for its date and time fields. describeFields builds a
 * debug listing of the subclass's public fields by reflection, routing date and time values
 * through the date time type's display methods. The static encodeSerial and decodeSerial convert
 * serial numbers between their stored form and their 24-bit form, depending on the logger series.
 */
package eu.alvavan.common.chunk;

import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.exception.ChunkError;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.data.device.DeviceSeries;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.function.Mapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of a chunk that is read from and written to chunk data.
 *
 * @param <DT> The date type of the date time type.
 * @param <TI> The time type of the date time type.
 */
public abstract class Chunk<DT, TI> {

  private static final Logger log
          = LoggerFactory.getLogger(Chunk.class);

  /**
   * Set once in the constructor from the annotation and never changed afterwards.
   */
  private String chunkId;

  /**
   * Chunks start enabled; only setEnabled changes this flag.
   */
  private boolean enabled = true;

  public Chunk() {
    // The annotation is looked up on the runtime subclass, so each concrete chunk class needs
    // @ChunkName; without it construction fails with ChunkError before the subclass's own field
    // initializers run.
    ChunkName annotation = this.getClass().getAnnotation(ChunkName.class);
    if (annotation == null) {
      throw new ChunkError("Chunk '" + this.getClass().getName()
              + "' has no ID. You must enter its chunk ID " + "in the @Chunk annotation.");
    } else {
      chunkId = annotation.name();
    }
  }

  public String getChunkId() {
    return chunkId;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return "{Chunk '" + chunkId + "'}";
  }

  public String describeFields(DateTimeType<?, DT, TI> dateTimeType) {
    StringBuilder s = new StringBuilder();
    // Only public fields are listed, inherited public ones included; reflection guarantees no
    // particular order.
    Field[] fields = getClass().getFields();

    List<FieldFormatter<?>> formatters = Arrays.asList(
            new FieldFormatter<>(
                    dateTimeType.getValueType(),
                    dateTimeType::toDisplayString),
            new FieldFormatter<>(
                    dateTimeType.getTimeType(),
                    dateTimeType::toDisplayText));
    for (Field field : fields) {
      s.append(field.getName()).append(": ");
      // A failure reading or formatting one field is logged at debug level and written inline as
      // "<exception text>", so the remaining fields are still described.
      try {
        final Object value = field.get(this);
        s.append(formatValue(value, formatters));
      } catch (Exception e) {
        log.debug("Exception building chunk field description", e);
        s.append("<").append(e.toString()).append(">");
      }
      s.append(System.getProperty("line.separator"));
    }
    return s.toString();
  }

  private String formatValue(Object value, List<FieldFormatter<?>> formatters) {
    if (value == null) {
      return "null";
    } else if (value.getClass().isArray()) {
      // Wrapping the value in an Object array lets deepToString handle primitive and nested arrays
      // alike; an int[] {1, 2} becomes "[[1, 2]]", and stripping the outer brackets leaves "[1,
      // 2]".
      String valuesArrayAsString = Arrays.deepToString(new Object[] { value });
      return valuesArrayAsString.substring(1, valuesArrayAsString.length() - 1);
    } else {
      // The first matching formatter wins, so a value of the date value type is checked before the
      // time type; values matching neither fall back to toString.
      for (FieldFormatter<?> formatter : formatters) {
        if (formatter.matches(value)) {
          return formatter.format(value);
        }
      }
      return value.toString();
    }
  }

  private static class FieldFormatter<T> {
    private Class<T> valueType;
    private Mapper<T, String> converter;

    FieldFormatter(Class<T> valueType, Mapper<T, String> converter) {
      this.valueType = valueType;
      this.converter = converter;
    }

    /**
     * isInstance also accepts subclasses and is false for null, but null values are handled before
     * any formatter is tried.
     */
    boolean matches(Object value) {
      return valueType.isInstance(value);
    }

    String format(Object value) {
      T cast = valueType.cast(value);
      return converter.apply(cast);
    }
  }

  /**
   * Updates chunk data from JSON. Does nothing by default.
   *
   * @param chunkData The JSON data.
   */
  public void fromJson(JSONObject chunkData) {
  }

  public abstract void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dateTimeType)
          throws IOException;

  public abstract void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dateTimeType)
          throws IOException;

  /**
   * Series below the NB-IoT index pass through unchanged; at or above it the series is folded into
   * the top decimal digits, so series 3 with serial 1234 gives 300001234, provided 3 is not below
   * the NB-IoT index.
   */
  public static int encodeSerial(int loggerSeries, int serial) {
    if (loggerSeries >= DeviceSeries.NBIOT.getIndex()) {
      return serial + (loggerSeries * 100000000);
    } else {
      return serial;
    }
  }

  /**
   * Decodes a NB-IoT serial number from its encoded 32 bits form to 24 bits.
   *
   * @param loggerSeries The logger series.
   * @param serial A signed integer read from a 32 bit data source.
   * @return The decoded serial number as a signed integer.
   */
  public static int decodeSerial(int loggerSeries, int serial) {
    int newSerial;
    // Reverses encodeSerial by subtracting the series multiple of 100000000, so 300001234 with
    // series 3 yields 1234 again.
    if (loggerSeries < DeviceSeries.NBIOT.getIndex()) {
      newSerial = serial; // unchanged
    } else {
      newSerial = serial - (100000000 * loggerSeries);
    }
    // The decoded value must fit in 24 unsigned bits, 0 to 16777215; anything else, including a
    // series mismatch that leaves a negative result, throws.
    if ((newSerial < 0) || (newSerial > (256 * 256 * 256 - 1))) {
      throw new RuntimeException("Tried to write an unsupported serial number to chunk: "
              + serial + " loggerType=" + DeviceSeries.fromOrdinal(loggerSeries).name());
    }
    return newSerial;
  }

}
