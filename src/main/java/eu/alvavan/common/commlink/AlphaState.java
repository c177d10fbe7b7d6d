/*
 * Decodes a status reply frame into a number, a clock time, a battery voltage and a version. These
 * are read at payload offsets 0, 4, 12 and 14.
 */
package eu.alvavan.common.commlink;

import java.util.Date;

public class AlphaState {

    private int alphaNumber;
    private Date alphaTime;
    private double batteryVoltage;
    private int version;

    AlphaState(TimedFrame response) {
        if (response.ack == 0) {
            alphaNumber = response.getInt(0);
            alphaTime = response.readDateTime(4);
            // The raw value is scaled linearly: 4095 gives 6.21 and 2048 gives about 3.11.
            batteryVoltage = response.getUnsignedShort(12) / 4095.0 * 6.21;
            version = response.getUnsignedShort(14);
        } else {
            // With a non-zero ack the time stays null, and the voltage and version stay 0.
            alphaNumber = 0;
        }
    }

    public int getAlphaNumber() {
        return alphaNumber;
    }

    public Date getAlphaTime() {
        return alphaTime;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "AlphaState{" +
                "alphaNumber=" + alphaNumber +
                ", alphaTime=" + alphaTime +
                ", batteryVoltage_V=" + batteryVoltage +
                ", version=" + version +
                '}';
    }
}
