/*
 * Converts between numeric primitive arrays and little-endian byte encodings. Floats take 4 bytes
 * each and unsigned integers take 2. Writers feed a LittleEndianOutputStream over an in-memory
 * buffer, and readers pull from a LittleEndianInputStream. Any IOException is rethrown as a
 * RuntimeException. Every public converter except decodeFloats returns null for null input.
 */
package eu.alvavan.common.util;

import eu.alvavan.common.util.io.stream.LittleEndianInputStream;
import eu.alvavan.common.util.io.stream.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ArrayConverter {
    public static double[] floatsToDoubles(float[] from) {
        if (from == null) return null;
        double[] result = new double[from.length];
        for (int i = 0; i < from.length; i++) {
            result[i] = from[i];
        }
        return result;
    }

    public static float[] doublesToFloats(double[] from) {
        if (from == null) return null;
        float[] result = new float[from.length];
        for (int i = 0; i < from.length; i++) {
            result[i] = (float) from[i];
        }
        return result;
    }

    public static byte[] floatsToBytes(float[] from) {
        if (from == null) return null;
        // Sized for exactly 4 bytes per float, the width of each encoded value.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(from.length * 4);
        LittleEndianOutputStream dos = new LittleEndianOutputStream(baos);
        try {
            for (float value : from) {
                dos.writeFloat(value);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed even when a write fails. A ByteArrayOutputStream still yields
            // its bytes after close.
            try {
                dos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The result holds 4 * from.length bytes with the lowest byte of each float first.
        return baos.toByteArray();
    }

    // values are stored as 4-byte floats
    public static byte[] doublesToBytes(double[] from) {
        if (from == null) return null;
        // Each double is narrowed to float, so precision and range beyond float are lost in the
        // bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(from.length * 4);
        LittleEndianOutputStream dos = new LittleEndianOutputStream(baos);
        try {
            for (double value : from) {
                dos.writeFloat((float) value);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return baos.toByteArray();
    }

    public static float[] intsToFloats(int[] from) {
        if (from == null) return null;
        float[] fpts = new float[from.length];
        for (int i = 0; i < from.length; i++)
            fpts[i] = from[i];
        return fpts;
    }

    public static float[] bytesToFloats(byte[] from) {
        if (from == null) return null;
        // Handles null here because decodeFloats itself does not check for it.
        return decodeFloats(from);
    }

    public static float[] decodeFloats(byte[] from) {
        ByteArrayInputStream bais = new ByteArrayInputStream(from);
        LittleEndianInputStream dis = new LittleEndianInputStream(bais);
        // Reads length / 4 floats, so 1 to 3 trailing bytes are ignored; 10 bytes decode to 2
        // floats.
        float[] data = new float[from.length / 4];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = dis.readFloat();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return data;
    }

    public static double[] intsToDoubles(int[] ptsBuf) {
        if (ptsBuf == null) return null;
        double[] fpts = new double[ptsBuf.length];
        for (int i = 0; i < ptsBuf.length; i++)
            fpts[i] = ptsBuf[i];
        return fpts;
    }

    // decodes unsigned little-endian 16-bit values
    public static int[] bytesToInts(byte[] ptsBuf) {
        if (ptsBuf == null) return null;
        // An odd final byte is ignored.
        int[] ptsOut = new int[ptsBuf.length / 2];
        for (int i = 0; i < ptsBuf.length / 2; i++) {
            // Masking with 0xFF stops sign extension, so each value lies in 0 to 65535. Bytes 0x34
            // then 0x12 give 0x1234, which is 4660.
            ptsOut[i] = (ptsBuf[2 * i + 1] & 0xFF) << 8 | ptsBuf[2 * i] & 0xFF;
        }
        return ptsOut;
    }
}
