/*
 * Checks FileContainer and GZIPArchive by packing known bytes, looking at the raw packed array
 * through getArray, and unpacking again. The tests cover each compression type with an offset
 * slice, enciphering with keys, the plain GZIP form of GZIPArchive, and the refusal of unknown
 * types and damaged data.
 */
package org.priritra.fs.archives;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.priritra.fs.exception.InvalidArchiveException;
import org.junit.jupiter.api.Test;

class FileContainerTest {

    /**
     * The five-byte prefix and suffix around the text make a packed slice that ignored its offset
     * or length produce different bytes from SLICE.
     */
    private static final byte[] TEXT = "skip|a slice of text, a slice of text, a slice of text|skip"
            .getBytes(StandardCharsets.US_ASCII);

    private static final byte[] SLICE = Arrays.copyOfRange(TEXT, 5, TEXT.length - 5);

    @Test
    void packsAndUnpacksASliceWithEachCompression() throws IOException {
        for (int type : new int[] { FileContainer.NONE, FileContainer.GZIP, FileContainer.BZIP2 }) {
            FileContainer container = new FileContainer();
            container.setCompression(type);
            container.pack(TEXT, 5, SLICE.length);
            // Byte 0 of the packed array holds the compression type.
            assertEquals(type, container.getArray()[0]);
            // Setting NONE before unpacking shows that unpack takes the type from byte 0, not from
            // the setter; the type is then read back after the unpack.
            container.setCompression(FileContainer.NONE);
            assertArrayEquals(SLICE, container.unpack());
            assertEquals(type, container.getCompression());
        }
    }

    @Test
    void enciphersWholeBlocksFromByteFive() throws IOException {
        FileContainer plain = new FileContainer();
        plain.pack(SLICE);
        FileContainer enciphered = new FileContainer();
        enciphered.setKeys(new int[] { 1, 2, 3, 4 });
        enciphered.setEncrypted(true);
        enciphered.pack(SLICE);

        byte[] p = plain.getArray(), e = enciphered.getArray();
        // The bytes from 5 to the last whole 8-byte block change, and a shorter tail is left as it
        // was: for a 30-byte array, end = 5 + 25 / 8 * 8 = 29.
        int end = 5 + (p.length - 5) / 8 * 8;
        assertArrayEquals(Arrays.copyOf(p, 5), Arrays.copyOf(e, 5));
        assertFalse(Arrays.equals(Arrays.copyOfRange(p, 5, end), Arrays.copyOfRange(e, 5, end)));
        assertArrayEquals(Arrays.copyOfRange(p, end, p.length), Arrays.copyOfRange(e, end, e.length));
        assertArrayEquals(SLICE, enciphered.unpack());
        // The second unpack gives the same bytes, so the first one leaves the stored array usable.
        assertArrayEquals(SLICE, enciphered.unpack());
    }

    @Test
    void gzipArchiveHoldsPlainGzip() throws IOException {
        GZIPArchive archive = new GZIPArchive();
        archive.pack(SLICE);
        // 0x1f 0x8b is the GZIP magic, so this archive has no type byte in front of its data.
        assertEquals((byte) 0x1f, archive.getArray()[0]);
        assertEquals((byte) 0x8b, archive.getArray()[1]);
        assertArrayEquals(SLICE, archive.unpack());
    }

    @Test
    void refusesBadTypesAndLengths() throws IOException {
        FileContainer container = new FileContainer();
        assertThrows(RuntimeException.class, () -> container.setCompression(3));
        // A new container has no index or file yet, and both print as null.
        assertEquals("Index null, File null", container.toString());

        container.setCompression(FileContainer.GZIP);
        container.pack(SLICE);
        // Changing byte 8 of the packed GZIP data makes decompression throw an IOException, while
        // an unknown type in byte 0 is refused with InvalidArchiveException.
        container.getArray()[8]++;
        assertThrows(IOException.class, container::unpack);
        container.getArray()[0] = 3;
        assertThrows(InvalidArchiveException.class, container::unpack);
    }

}
