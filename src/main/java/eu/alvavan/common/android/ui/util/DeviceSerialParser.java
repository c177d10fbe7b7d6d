/*
 * Turns a scanned or typed serial string into an integer and classifies it as an alpha, repeater
 * or logger device. parseDevice tries the patterns in a fixed order: four or five digits for
 * alpha, then seven digits starting with 1 for repeater, then the logger pattern from
 * getSerialPattern through parseLoggerSerial. The first match wins. The logger pattern depends on
 * the app scan mode, a company check and the NB-IoT flag of the selection model singleton. Most
 * failures are logged and come back as null.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.project.deployment.DeviceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for parsing logger serial numbers
 */
public class DeviceSerialParser {
    private static Logger logger = LoggerFactory.getLogger(DeviceSerialParser.class);

    /**
     * @return serial pattern depending on app requirements
     */
    public static String getSerialPattern(Context ctx){
        // Multiscan apps take seven digits, or six or seven digits for the special company. Other
        // apps, and any call with a null context, take six or seven digits, or nine digits
        // starting with 5 when NB-IoT is selected.
        if(ctx != null) {
            if (AppUtils.matchesAppName(ctx, AppUtils.ScanMode.MULTISCAN)) {
                if (LoggerUtils.isSpecialCompany(ctx))
                    return "\\d\\d\\d\\d\\d\\d\\d?";
                return "\\d\\d\\d\\d\\d\\d\\d";
            }
        }
        return SelectionModel.getInstance().isNbiot()?"^5\\d{8}$" : "\\d\\d\\d\\d\\d\\d\\d?";
    }


    /**
     *
     * @param ctx the context
     * @param serial bar code or entered serial number as string
     * @return the parsed serial, or null if serial does not match the patterns or cannot be parsed
     */
    public static Integer parseLoggerSerial(Context ctx, String serial) {
        // Without a context nothing is parsed, and null comes back even for a valid serial.
        if(ctx != null) {
            if (serial == null) {
                logger.warn("No logger string found");
                return null;
            }
            // strip suffix
            if (serial.matches("\\d\\d\\d\\d\\d\\d\\D") || serial.matches("\\d\\d\\d\\d\\d\\d-\\d"))
                serial = serial.substring(0, 6);
            if (serial.matches("\\d\\d\\d\\d\\d\\d\\d\\D"))
                serial = serial.substring(0, 7);
            // After the suffix stripping above, "123456-7" becomes "123456" and "1234567A" becomes
            // "1234567"; the result must then match the whole logger pattern.
            String serialPattern = getSerialPattern(ctx);
            if (!serial.matches(serialPattern)) {
                logger.warn("bar code or entered serial numbers recognized but does not match with any of the logger patterns");
                return null;
            }
            // found match
            try {
                // Every accepted pattern has at most nine digits, so the value always fits in an
                // int.
                return Integer.parseInt(serial);
            } catch (NumberFormatException e) {
                logger.error("could not parse " + serial);
            }
        }
        return null;

    }

    public static Device parseDevice(Context ctx, String deviceStr) {
        if (deviceStr == null || deviceStr.isEmpty()) {
            logger.warn("No device string found");
            return null;
        }
        // Alpha Serial pattern
        Integer parsed = parseWithPattern(deviceStr, "\\d\\d\\d\\d\\d?");
        // Order matters: a seven-digit string starting with 1 matches the repeater pattern first,
        // so it is never classified as a logger.
        if (parsed != null) {
            return new Device(DeviceType.ALPHA, parsed);
        }
        // Repeater Serial pattern
        parsed = parseWithPattern(deviceStr, "1\\d\\d\\d\\d\\d\\d");
        if (parsed != null) {
            return new Device(DeviceType.REPEATER, parsed);
        }
        // Only strings rejected by both the alpha and the repeater patterns reach the logger
        // parse, which also needs a non-null context.
        parsed = parseLoggerSerial(ctx, deviceStr);
        if(parsed != null) {
            return new Device(DeviceType.LOGGER, parsed);
        }
        // nothing found return null
        return null;
    }

    /**
     * The second argument is the regex, and it must match the whole string. A single non-digit
     * after seven digits is stripped first, so "1234567X" is read as repeater 1234567.
     */
    private static Integer parseWithPattern(String deviceStr, String deviceType) {
        if (deviceStr == null) {
            logger.warn("No device string found");
            throw new IllegalArgumentException("No device string found to parse");
        }
        // handle suffix
        if (deviceStr.matches("\\d\\d\\d\\d\\d\\d\\d\\D"))
            deviceStr = deviceStr.substring(0, 7);
        String serialPattern = deviceType;
        if (!deviceStr.matches(serialPattern)) {
            logger.warn("bar code or entered serial numbers recognized but does not match with any of the alpha or repeater patterns");
            return null;
        }
        // found match
        try {
            return Integer.parseInt(deviceStr);
        } catch (NumberFormatException e) {
            logger.error("could not parse " + deviceStr);
            return null;
        }
    }

    /**
     * Pairs a device kind with its parsed number; only the number has a getter.
     */
    public static class Device {
        private DeviceType type;
        private Integer id;

        Device(DeviceType type, Integer id) {
            this.type = type;
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }

}
