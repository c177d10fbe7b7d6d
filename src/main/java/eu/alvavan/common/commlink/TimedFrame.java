package eu.alvavan.common.commlink;

import eu.alvavan.common.device.ReceiveCommand;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Received frame with date and time fields.
 */
public class TimedFrame extends ReceiveCommand {

    private boolean flag;

    /**
     * Create a timed update object.
     * 
     * @param command
     *            of the update.
     * @param ack
     *            of the update.
     * @param len
     *            of the update.
     * @param data
     *            of the update.
     * @param flag
     *            of the update.
     */
    public TimedFrame(int command, int ack, int len, int[] data, boolean flag) {
        super(command, ack, len, data);
        this.flag = flag;

    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * Read a date/time object.
     * 
     * @param index
     *            of the date and time.
     * @return the date and time.
     */
    public Date readDateTime(int index) {
        int month;
        int year;
        int day;
        int h;
        int m;
        int s;

        // A date-time field needs 7 bytes: day, month, 2-byte year, 2-byte minute of day, second;
        // shorter data gives null.
        if (dataLength < (index + 7)) {
            return null;
        }

        day = getByte(index);
        month = getByte(index + 1);
        year = getUnsignedShort(index + 2);
        m = getUnsignedShort(index + 4);
        s = getByte(index + 6);
        // The 2-byte field counts minutes from midnight, e.g. 754 gives 12:34.
        h = m / 60;
        m = m % 60;

        // Month is 1-based in the frame and 0-based in GregorianCalendar; time is in the default
        // time zone.
        return new GregorianCalendar(year, month - 1, day, h, m, s).getTime();
    }

    /**
     * Read a date object.
     * 
     * @param index
     *            of the date and time.
     * @return the date and time.
     */
    public Date readDate(int index) {
        int month;
        int year;
        int day;

        // A date needs 4 bytes: day, month and 2-byte year.
        if (dataLength < (index + 4)) {
            return null;
        }

        day = getByte(index);
        month = getByte(index + 1);
        year = getUnsignedShort(index + 2);
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
