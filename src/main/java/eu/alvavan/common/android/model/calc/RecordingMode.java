/*
 * Recording modes, each tied to an integer code and to fixed per-mode constants for channel count,
 * block size, recording time and filter type. getValue and fromValue convert between a mode and
 * its code, and the constants are read through switches on the mode.
 */
package eu.alvavan.common.android.model.calc;

public enum RecordingMode {
    SHORT(0),
    STANDARD(1),
    HI_RES(2),
    /**
     * Codes are not contiguous: 3 is unused, and the hiscan and multiscan codes run from 4 to 9.
     */
    HISCAN_STANDARD(0x4),
    HISCAN_LONG(0x5),
    MULTISCAN_1_RECORDING(0x6),
    MULTISCAN_2_RECORDINGS(0x7),
    MULTISCAN_3_RECORDINGS(0x8),
    MULTISCAN_4_RECORDINGS(0x9);


    private int value;

    RecordingMode(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. A code with no mode, such as 3 or 10, returns null, so
     * callers must check the result.
     */
    public static RecordingMode fromValue(int value) {
        for (RecordingMode mode : RecordingMode.values()) {
            if (mode.value == value)
                return mode;
        }

        return null;
    }

    public int getValue() {
        return value;
    }

    /**
     * Every constant has its own case, so the default is reached only by a constant added later
     * without one.
     */
    public int getChannelCount() {
        switch (this) {
            case STANDARD:
                return 3;
            case SHORT:
                return 1;
            case HI_RES:
                return 2;
            case HISCAN_STANDARD:
                return 1;
            case HISCAN_LONG:
                return 3;
            // Multiscan modes use one channel per recording, from 1 up to 4.
            case MULTISCAN_1_RECORDING:
                return 1;
            case MULTISCAN_2_RECORDINGS:
                return 2;
            case MULTISCAN_3_RECORDINGS:
                return 3;
            case MULTISCAN_4_RECORDINGS:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * The four multiscan modes share block size 12 by falling through, and any mode without a case
     * gets 0.
     */
    public int getBlockSize() {
        switch (this) {
            case SHORT:
                return 32;
            case STANDARD:
                return 32;
            case HI_RES:
                return 12;
            case HISCAN_STANDARD:
                return 66;
            case HISCAN_LONG:
                return 66;
            case MULTISCAN_1_RECORDING:
            case MULTISCAN_2_RECORDINGS:
            case MULTISCAN_3_RECORDINGS:
            case MULTISCAN_4_RECORDINGS:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * One multiscan recording gets 40, while two or more get 20 each. A mode without a case gets
     * 0.
     */
    public int getRecordingTime() {
        switch (this) {
            case SHORT:
                return 12;
            case STANDARD:
                return 12;
            case HI_RES:
                return 6;
            case HISCAN_STANDARD:
                return 50;
            case HISCAN_LONG:
                return 30;
            case MULTISCAN_1_RECORDING:
                return 40;
            case MULTISCAN_2_RECORDINGS:
                return 20;
            case MULTISCAN_3_RECORDINGS:
                return 20;
            case MULTISCAN_4_RECORDINGS:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Codes are grouped by mode family through fall-through: the first three modes give 0, the
     * hiscan modes 5 and the multiscan modes 2.
     */
    public int getFilterType() {
        switch (this){
            case SHORT:
            case STANDARD:
            case HI_RES:
                return 0;
            case HISCAN_STANDARD:
            case HISCAN_LONG:
                return 0x5;
            case MULTISCAN_1_RECORDING:
            case MULTISCAN_2_RECORDINGS:
            case MULTISCAN_3_RECORDINGS:
            case MULTISCAN_4_RECORDINGS:
                return 0x2;
            default:
                return 0;
        }
    }

}
