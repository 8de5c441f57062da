package com.ellanex.sae.dockme.utils;

/**
 * Reads the values of second-generation characteristics, which are little-endian.
 */
public final class BinaryConverter {

    private BinaryConverter() {
    }

    /**
     * A signed 16-bit value from two bytes, low byte first; null for anything but two bytes.
     */
    public static Short toSignedInt(byte[] data) {
        if (data == null || data.length != 2) {
            return null;
        }
        return (short) ((data[0] & 0xFF) | (data[1] << 8));
    }
}
