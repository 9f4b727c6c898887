package org.priritra.util;

import java.nio.ByteBuffer;

/**
 * Reads and writes the three-byte big-endian numbers of the idx entries and block headers.
 */
public final class BufferUtils {

    /**
     * Reads a three-byte unsigned number at the buffer's position and moves past it.
     *
     * @param buffer The buffer.
     * @return The number.
     */
    public static int getTri(ByteBuffer buffer) {
        return ((buffer.get() & 0xff) << 16) | ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
    }

    /**
     * Writes the low three bytes of the number at the buffer's position and moves past them.
     *
     * @param buffer The buffer.
     * @param value  The number.
     */
    public static void putTri(ByteBuffer buffer, int value) {
        buffer.put((byte) (value >> 16));
        buffer.put((byte) (value >> 8));
        buffer.put((byte) value);
    }

    private BufferUtils() {
    }

}
