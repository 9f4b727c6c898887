/*
 * Compresses or decompresses a slice of an array in a single call and always returns a new array,
 * using the JDK's GZIP streams and the BZIP2 streams of Apache Commons Compress. GZIP output is
 * kept whole. The BZIP2 pair are each other's inverse: one cuts the four header bytes from its
 * output, and the other puts them back before it decompresses.
 */
package org.priritra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Compresses and decompresses a slice of an array with GZIP or BZIP2. The cache stores BZIP2 data
 * without its 4-byte stream header {@code BZh1}.
 */
public final class CompressionUtils {

    /**
     * The BZIP2 stream header at block size 1, which the cache leaves out.
     */
    private static final byte[] BZIP2_HEADER = { 'B', 'Z', 'h', '1' };

    /**
     * The GZIP stream writes its trailer only when it is closed, so the array is taken after the
     * try block ends; taken inside it, the trailer would be missing.
     */
    public static byte[] gzip(byte[] src, int offset, int length) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bout)) {
            out.write(src, offset, length);
        }
        return bout.toByteArray();
    }

    /**
     * Reads until the GZIP stream ends; corrupt or truncated input makes the stream throw an
     * IOException.
     */
    public static byte[] uGzip(byte[] src, int offset, int length) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(src, offset, length))) {
            return in.readAllBytes();
        }
    }

    public static byte[] bzip2(byte[] src, int offset, int length) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Block size 1 makes the output begin with exactly BZh1, the four bytes stripped below;
        // another block size would start with a different last digit.
        try (OutputStream out = new BZip2CompressorOutputStream(bout, 1)) {
            out.write(src, offset, length);
        }
        byte[] compressed = bout.toByteArray();
        // The header is dropped, so for example a 40-byte compressed stream is returned as 36
        // bytes.
        byte[] stripped = new byte[compressed.length - BZIP2_HEADER.length];
        System.arraycopy(compressed, BZIP2_HEADER.length, stripped, 0, stripped.length);
        return stripped;
    }

    public static byte[] uBzip2(byte[] src, int offset, int length) throws IOException {
        // Rebuilds the full stream: a 36-byte slice becomes a 40-byte array of BZh1 followed by
        // the slice, which is the form the decompressor expects.
        byte[] whole = new byte[length + BZIP2_HEADER.length];
        System.arraycopy(BZIP2_HEADER, 0, whole, 0, BZIP2_HEADER.length);
        System.arraycopy(src, offset, whole, BZIP2_HEADER.length, length);
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(whole))) {
            return in.readAllBytes();
        }
    }

    private CompressionUtils() {
    }

}
