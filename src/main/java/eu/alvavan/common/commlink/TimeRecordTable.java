/*
 * Formats up to four time records from a cloned raw byte table, with eight values per record.
 */
package eu.alvavan.common.commlink;

public class TimeRecordTable {
    int[] rawTimeRecords;

    public TimeRecordTable(int[] rawTimeRecords) {
        this.rawTimeRecords = rawTimeRecords.clone();
    }

    public String formatTimeRecord(int no) {
        // Only records 0 to 3 exist; any other number yields an empty string.
        if (no < 0 || no >= 4) {
            return "";
        }
        int address = no *8;
        // Bytes 0 and 1 give the measurement number and bytes 2 and 3 a start time in minutes,
        // both low byte first. For example, 0x5D and 0x02 give 605, shown as 10:05.
        int measurementNo = rawTimeRecords[address] + 256 * rawTimeRecords[address+1];
        int start = rawTimeRecords[address+2] + 256* rawTimeRecords[address+3];
        int hours = start/60;
        int minutes = start %60;
        return String.format("%02d. %02d:%02d %02d %02d %02d %02d", measurementNo, hours, minutes, rawTimeRecords[address+4],
                rawTimeRecords[address+5], rawTimeRecords[address+6] , rawTimeRecords[address+6]);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Wraps each of the four records in braces and joins them with no separator.
        for (int no = 0; no < 4; no++) {
            builder.append("{" + formatTimeRecord(no) + "}");
        }
        return builder.toString();
    }


}
