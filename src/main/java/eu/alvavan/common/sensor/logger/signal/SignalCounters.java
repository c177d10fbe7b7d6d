/*
 * A setter-only contract for seven integer counters of a sound signal; it declares no getters.
 */
package eu.alvavan.common.sensor.logger.signal;

public interface SignalCounters {

	void setCounter1(int counter);

	void setCounter2(int counter);

	void setCounter3(int counter);

	void setCounter4(int counter);

	void setCounter5(int counter);

	void setCounter6(int counter);

	void setCounter7(int counter);
}
