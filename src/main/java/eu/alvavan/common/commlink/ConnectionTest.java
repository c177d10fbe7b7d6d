/*
 * Accumulates the results of a connection test from received frames. parseTestResult counts
 * successful round trips and records the remote signal strength and an error count, and
 * getPercentComplete reports progress against a fixed total of 12 attempts. A caller sets the
 * TestState, test type and remaining waiting time through setters, and toString combines them into
 * one status line.
 */
package eu.alvavan.common.commlink;

/**
 * Results and status of a connection test.
 */
public class ConnectionTest {

    public enum TestState {
        STOP,
        SEARCHING_MASTER,
        WAITING,
        RESULT;
    }

    // number of successful roundtrips
    private int attempts;

    // total to be performed in the test
    private int totalAttempts = 12;

    private int errorCount;

    private int testType;

    private int dataRate;

    private double peakLevel;

    // last received signal strength
    private int remoteRssi;

    private int frameCount;

    // remaining wait time
    private int waitingTime;

    private TestState state = TestState.STOP;

    /**
     * Update results from the logger frame.
     * 
     * @param frame
     *            with new logger info.
     */
    public void updateFromFrame(TimedFrame frame) {
        LoggerInfo info;

        info = new LoggerInfo(frame);
        peakLevel = info.temperature;
        dataRate = info.firmwareVersion;
        frameCount = info.mode;
    }

    /**
     * Parse the logger data.
     * 
     * @param frame
     *            of the test result.
     */
    public void parseTestResult(TimedFrame frame) {
        LoggerInfo info;

        info = new LoggerInfo(frame);
        // A logger number of zero counts as a failed round trip and resets both the attempt count
        // and the RSSI to zero.
        if (info.loggerNumber != 0) {
            attempts++;
            remoteRssi = frame.getByte(35);
            // Turns the unsigned byte into a signed value, so 200 becomes -56.
            if (remoteRssi > 127) {
                remoteRssi -= 256;
            }

            if (info.loggerNumber < 100000) {
                errorCount = frame.getUnsignedShort(22);
                // ignore invalid values
                if ((errorCount < 0) || (errorCount > 3)) {
                    errorCount = 0;
                }
            }
            // For type 101 this replaces any value read above with bits 12-13 of the short at
            // offset 20, so 0x3000 gives 3.
            if (testType == 101) {
                // 0 - 3
                errorCount = frame.getUnsignedShort(20);
                errorCount = (errorCount >> 12) & 3;
            }
        } else {
            attempts = 0;
            remoteRssi = 0;
        }
    }

    public TestState getState() {
        return state;
    }

    public void setState(TestState state) {
        this.state = state;
    }

    public void setTestType(int type) {
        testType = type;
    }

    public int getTestType() {
        return testType;
    }

    public int getStepSize() {
        return 101 == testType ? 4 : 1;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public double getPercentComplete() {
        double p;

        // Capped at 100 so that extra round trips beyond the total never report more than
        // complete.
        if (attempts >= totalAttempts) {
            return 100;
        }

        // Converted to double before dividing, so 1 of 12 attempts yields 8.33 rather than the
        // integer result 8.
        p = attempts;

        return p * 100 / totalAttempts;
    }

    public int getRemoteRssi() {
        return remoteRssi;
    }

    @Override
    public String toString() {
        // While WAITING, the remaining waiting time is shown in place of the state name, and the
        // percentage is cut to a whole number.
        return "Connection test " + (getState() != TestState.WAITING ? getState() : "Waiting: " + getWaitingTime()) + " Remote RSSI " + getRemoteRssi() + " Test: "
                + (int) getPercentComplete() + "%";
    }

}
