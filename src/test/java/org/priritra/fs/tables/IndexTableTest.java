/*
 * Packs raw header bytes into a GZIP container, builds an IndexTable from it and checks the parsed
 * protocol and entry count. In protocol 5 the count is the two bytes after bytes 0 and 1. Protocol
 * 6 has four more bytes before that, and other protocols are refused.
 */
package org.priritra.fs.tables;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.priritra.fs.archives.FileContainer;
import org.junit.jupiter.api.Test;

class IndexTableTest {

    private static IndexTable table(int... bytes) throws IOException {
        byte[] src = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            src[i] = (byte) bytes[i];
        FileContainer container = new FileContainer();
        container.setCompression(FileContainer.GZIP);
        container.pack(src);
        return new IndexTable(container);
    }

    @Test
    void readsTheHeaderOfEachProtocol() throws IOException {
        IndexTable five = table(5, 1, 0x01, 0x02);
        assertEquals(5, five.getProtocol());
        // The count is read big-endian: 0x01, 0x02 gives 258.
        assertEquals(0x0102, five.getAmountEntries());

        IndexTable six = table(6, 9, 9, 9, 9, 3, 0x00, 0x07);
        assertEquals(6, six.getProtocol());
        // After the protocol byte come four bytes of 9, then byte 5, then the count 0x0007.
        assertEquals(7, six.getAmountEntries());
    }

    @Test
    void refusesAnUnknownProtocol() {
        assertThrows(RuntimeException.class, () -> table(4, 0, 0, 1));
        assertThrows(RuntimeException.class, () -> table(8, 0, 0, 0, 0, 0, 0, 1));
    }

}
