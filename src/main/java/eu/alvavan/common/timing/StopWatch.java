/*
 * Measures elapsed wall-clock milliseconds. start() sets the reference point, each lap() returns
 * the time since the previous lap (or since start for the first lap), and total() spans from start
 * to the latest lap.
 */
package eu.alvavan.common.timing;

public class StopWatch {

  /**
   * The value -1 means not yet started or no lap taken yet; lap and total check for it.
   */
  long startTime = -1;
  long lastTime = -1;

  public void start() {
    lastTime = -1;
    startTime = System.currentTimeMillis();
  }

  public int lap() {
    long currentTime = System.currentTimeMillis();
    if (startTime < 0) {
      throw new IllegalStateException("call start() first");
    }
    long lapTime;
    if (lastTime >= 0) {
      lapTime = currentTime - lastTime;
    } else {
      lapTime = currentTime - startTime;
    }
    lastTime = currentTime;
    return (int) lapTime;
  }

  public int total() {
    if (startTime < 0) {
      throw new IllegalStateException("call start() first");
    }
    if (lastTime < 0) {
      throw new IllegalStateException("call measure() first");
    }
    return (int) (lastTime - startTime);
  }

  @Override
  public String toString() {
    return (lastTime - startTime) + " ms";
  }
}
