package eu.alvavan.common.kml;

import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Project2;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects placemarks and records and writes in batches.
 */
public class BatchBuffer<DT>
{
  // Buffer sizes.
  private static final int PLACEMARK_BATCH_SIZE = 128;
  /**
   * Either buffer reaching 128 entries flushes both.
   */
  private static final int RECORD_BATCH_SIZE = 128;


  // Buffers.
  private final List<PipeNode2> placemarks = new ArrayList<PipeNode2>(PLACEMARK_BATCH_SIZE);
  /**
   * This list is sized with the placemark batch size; both sizes are 128.
   */
  private final List<Pipe<DT>> records = new ArrayList<Pipe<DT>>(PLACEMARK_BATCH_SIZE);


  // Counting collected totals as the buffers are cleared.
  private int placemarkCount = 0;
  private int valueCount = 0;

  // Dependencies.
  private final ChartAccess<DT> writer;
  private final Project2<?> context;

  /**
   * @param writer Writer that will batch save.
   * @param context Context passed to the writer when creating placemarks.
   */
  public BatchBuffer(ChartAccess<DT> writer, Project2<?> context)
  {
    this.writer = writer;
    this.context = context;
  }

  /**
   * Adds a record to the buffer.
   *
   * @param pipe Record to buffer
   */
  public void addRecord(Pipe<DT> pipe)
  {
    this.records.add(pipe);
    this.flushIfFull();
  }

  /**
   * Adds a placemark to the buffer.
   *
   * @param coord Placemark location
   * @return Latest placemark added
   */
  public PipeNode2 addPlacemark(GeoCoord coord)
  {
    // The node is created at once, but it is only saved on the next flush.
    final PipeNode2 placemark = this.writer.createNode(this.context, coord, null);
    this.placemarks.add(placemark);
    this.flushIfFull();

    return placemark;
  }

  /**
   * Writes out all current buffered data. Always call when finished.
   */
  public void flush()
  {
    // Anything still buffered below the batch size is written only here.
    this.flushBuffers();
  }

  /**
   * @return Number of placemarks collected.
   */
  public int getPlacemarkCount()
  {
    return this.placemarkCount;
  }

  /**
   * @return Number of value records collected.
   */
  public int getValueCount()
  {
    return this.valueCount;
  }

  /**
   * Writes records out when buffers become full.
   */
  private void flushIfFull()
  {
    if (this.placemarks.size() >= PLACEMARK_BATCH_SIZE ||
      this.records.size() >= RECORD_BATCH_SIZE)
      this.flushBuffers();
  }

  /**
   * Perform the actual write.
   */
  public void flushBuffers()
  {
    // The counts add whatever the writer reports as saved, not the number of entries buffered.
    // Placemarks are saved before records in every flush.
    if (!this.placemarks.isEmpty())
    {
      this.placemarkCount += this.writer.saveNodes(
        this.placemarks);
      this.placemarks.clear();
    }

    if (!this.records.isEmpty())
    {
      this.valueCount += this.writer.saveSegments(
        this.records);
      this.records.clear();
    }
  }
}
