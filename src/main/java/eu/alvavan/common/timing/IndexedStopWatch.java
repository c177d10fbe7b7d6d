/*
 * Extends the stop watch so that each lap's milliseconds are added to a per-index total and count.
 * Repeated timings of numbered stages therefore accumulate across laps.
 */
package eu.alvavan.common.timing;

public class IndexedStopWatch extends StopWatch {

  int[] totals;
  int[] counts;
  int measureCount = 0;

  public IndexedStopWatch(int measurementCount) {
    this.totals = new int[measurementCount];
    this.counts = new int[measurementCount];
  }

  @Override
  public void start() {
    java.util.Arrays.fill(totals, 0);
    measureCount = 0;
    super.start();
  }

  /**
   * The index must be below the size given to the constructor.
   */
  public int recordLap(int index) {
    int time = super.lap();
    totals[index] += time;
    counts[index] += 1;
    return time;
  }

  @Override
  public String toString() {
    return "times: " + java.util.Arrays.toString(totals) + "; counts: " + java.util.Arrays.toString(counts);
  }

}
